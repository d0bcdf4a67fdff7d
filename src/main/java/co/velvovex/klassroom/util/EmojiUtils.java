package co.velvovex.klassroom.util;

/**
 * Emoji tests by code point: pictographs, symbols and dingbats, flags, keycaps, plus the joiners
 * and modifiers that build composed emoji.
 */
public class EmojiUtils {

    public static boolean containsEmoji(String text) {
        if (text == null) {
            return false;
        }
        for (int i = 0; i < text.length(); ) {
            int codePoint = text.codePointAt(i);
            if (isEmoji(codePoint)) {
                return true;
            }
            i += Character.charCount(codePoint);
        }
        return false;
    }

    /**
     * True for a non-empty text made only of emoji, ignoring surrounding whitespace.
     */
    public static boolean isContainsOnlyEmojis(String text) {
        if (text == null || text.trim().isEmpty()) {
            return false;
        }
        String trimmed = text.trim();
        boolean hasEmoji = false;
        for (int i = 0; i < trimmed.length(); ) {
            int codePoint = trimmed.codePointAt(i);
            if (isEmoji(codePoint)) {
                hasEmoji = true;
            } else if (!isEmojiComponent(codePoint)) {
                return false;
            }
            i += Character.charCount(codePoint);
        }
        return hasEmoji;
    }

    private static boolean isEmoji(int cp) {
        return (cp >= 0x1F000 && cp <= 0x1FAFF)     // pictographs, emoticons, transport, flags letters
                || (cp >= 0x2600 && cp <= 0x27BF)   // miscellaneous symbols, dingbats
                || (cp >= 0x2300 && cp <= 0x23FF)   // technical (watch, hourglass)
                || (cp >= 0x2B00 && cp <= 0x2BFF)   // arrows, stars
                || (cp >= 0x2190 && cp <= 0x21FF)   // arrows
                || cp == 0x00A9 || cp == 0x00AE || cp == 0x203C || cp == 0x2049
                || cp == 0x2122 || cp == 0x2139 || cp == 0x3030 || cp == 0x303D
                || cp == 0x3297 || cp == 0x3299;
    }

    private static boolean isEmojiComponent(int cp) {
        return cp == 0x200D                         // zero width joiner
                || cp == 0xFE0F || cp == 0xFE0E     // variation selectors
                || cp == 0x20E3                     // combining keycap
                || (cp >= 0xE0020 && cp <= 0xE007F) // tag characters (subdivision flags)
                || (cp >= '0' && cp <= '9') || cp == '#' || cp == '*';
    }
}
