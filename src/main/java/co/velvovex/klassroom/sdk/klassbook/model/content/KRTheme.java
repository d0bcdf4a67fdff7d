/*
 * Defines colour palettes, each with a name and twelve colour strings in three groups (border,
 * background, foreground) of four slots, plus a fixed set of preset palettes. The presets are
 * derived from one prototype through toBuilder; each changes only the name and the third slot of
 * every group. load maps an exact, case-sensitive name to a preset and otherwise falls back to
 * DEFAULT. getColorByField resolves a colour expression into an Android colour int and falls back
 * to black. That expression may be a page-index ternary, a theme field reference, a hex literal or
 * "transparent".
 */
package co.velvovex.klassroom.sdk.klassbook.model.content;

import android.graphics.Color;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

public class KRTheme implements Serializable {

    /**
     * Static fields initialise in textual order, so PROTO must stay declared above the presets
     * that call toBuilder on it. buildTheme gives each group the same four values: slot 1 from
     * backgroundC, slot 2 from borderC, slot 3 from foregroundC and slot 4 from accentC.
     */
    private static KRTheme PROTO = buildTheme(null, "#ffffff", "#969ba2", "#555555", "#000000");

    /**
     * setColor3 sets slot 3 of all three groups at once; slots 1, 2 and 4 keep the prototype's
     * values.
     */
    public static KRTheme BLUE = PROTO.toBuilder() .setName("BLUE") .setColor3("#1f9aff") .build();
    public static KRTheme BROWN = PROTO.toBuilder() .setName("BROWN") .setColor3("#8b572a") .build();
    public static KRTheme CYAN = PROTO.toBuilder() .setName("CYAN") .setColor3("#00b7ce") .build();
    public static KRTheme INDIGO = PROTO.toBuilder() .setName("INDIGO") .setColor3("#3251ca") .build();
    public static KRTheme ORANGE = PROTO.toBuilder() .setName("ORANGE") .setColor3("#ffb53a") .build();
    public static KRTheme PURPLE = PROTO.toBuilder() .setName("PURPLE") .setColor3("#8f63de") .build();
    public static KRTheme RED = PROTO.toBuilder() .setName("RED") .setColor3("#f15b5b") .build();

    /**
     * The same object as BLUE, not a copy. It is declared after BLUE so it is non-null when
     * assigned. load returns these shared instances directly, so a setter called on a loaded theme
     * changes it for every caller.
     */
    public static KRTheme DEFAULT = BLUE;

    private String name;

    private String borderColor1;
    private String borderColor2;
    private String borderColor3;
    private String borderColor4;

    private String backgroundColor1;
    private String backgroundColor2;
    private String backgroundColor3;
    private String backgroundColor4;

    private String foregroundColor1;
    private String foregroundColor2;
    private String foregroundColor3;
    private String foregroundColor4;

    /**
     * Parameters come in border, background, foreground order. The Builder declares its fields
     * background first, but build copies them by name, so the order difference does not matter.
     */
    public KRTheme(
            String name,
            String borderColor1, String borderColor2, String borderColor3, String borderColor4,
            String backgroundColor1, String backgroundColor2, String backgroundColor3, String backgroundColor4,
            String foregroundColor1, String foregroundColor2, String foregroundColor3, String foregroundColor4
    ) {
        super();

        this.name = name;
        this.borderColor1 = borderColor1;
        this.borderColor2 = borderColor2;
        this.borderColor3 = borderColor3;
        this.borderColor4 = borderColor4;
        this.backgroundColor1 = backgroundColor1;
        this.backgroundColor2 = backgroundColor2;
        this.backgroundColor3 = backgroundColor3;
        this.backgroundColor4 = backgroundColor4;
        this.foregroundColor1 = foregroundColor1;
        this.foregroundColor2 = foregroundColor2;
        this.foregroundColor3 = foregroundColor3;
        this.foregroundColor4 = foregroundColor4;
    }

    public KRTheme(Builder builder){
        super();

        this.name = builder.name;
        this.borderColor1 = builder.borderColor1;
        this.borderColor2 = builder.borderColor2;
        this.borderColor3 = builder.borderColor3;
        this.borderColor4 = builder.borderColor4;
        this.backgroundColor1 = builder.backgroundColor1;
        this.backgroundColor2 = builder.backgroundColor2;
        this.backgroundColor3 = builder.backgroundColor3;
        this.backgroundColor4 = builder.backgroundColor4;
        this.foregroundColor1 = builder.foregroundColor1;
        this.foregroundColor2 = builder.foregroundColor2;
        this.foregroundColor3 = builder.foregroundColor3;
        this.foregroundColor4 = builder.foregroundColor4;
    }

    /**
     * The null check must come before the switch, because switching on a null String throws
     * NullPointerException. The literal "DEFAULT" matches no case and ends at the fallback.
     * Matching is case-sensitive, so "blue" also returns DEFAULT rather than BLUE.
     */
    public static KRTheme load(String name){
        if (name == null) {
            name = "DEFAULT";
        }

        switch (name) {
            case "BLUE":   return BLUE;
            case "BROWN":  return BROWN;
            case "CYAN":   return CYAN;
            case "INDIGO": return INDIGO;
            case "ORANGE": return ORANGE;
            case "PURPLE": return PURPLE;
            case "RED":    return RED;
        }

        return DEFAULT;
    }

    /**
     * Returns a new array on each call, holding the seven named presets once each; DEFAULT is not
     * added separately because it is BLUE.
     */
    public static KRTheme[] loadThemes(){
        return new KRTheme [] {
                BLUE, BROWN, CYAN, INDIGO, ORANGE, PURPLE, RED
        };
    }

    /**
     * Takes four colours and places them identically in the border, background and foreground
     * groups, so every group of the result holds the same four values.
     */
    public static KRTheme buildTheme(String name, String backgroundC, String borderC, String foregroundC, String accentC) {
        new Date().getYear();

        return new KRTheme(
                name,
                backgroundC, borderC, foregroundC, accentC,
                backgroundC, borderC, foregroundC, accentC,
                backgroundC, borderC, foregroundC, accentC
        );
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getBorderColor1() {
        return borderColor1;
    }

    public void setBorderColor1(String borderColor1) {
        this.borderColor1 = borderColor1;
    }

    public String getBorderColor2() {
        return borderColor2;
    }

    public void setBorderColor2(String borderColor2) {
        this.borderColor2 = borderColor2;
    }

    public String getBorderColor3() {
        return borderColor3;
    }

    public void setBorderColor3(String borderColor3) {
        this.borderColor3 = borderColor3;
    }

    public String getBorderColor4() {
        return borderColor4;
    }

    public void setBorderColor4(String borderColor4) {
        this.borderColor4 = borderColor4;
    }

    public String getBackgroundColor1() {
        return backgroundColor1;
    }

    public void setBackgroundColor1(String backgroundColor1) {
        this.backgroundColor1 = backgroundColor1;
    }

    public String getBackgroundColor2() {
        return backgroundColor2;
    }

    public void setBackgroundColor2(String backgroundColor2) {
        this.backgroundColor2 = backgroundColor2;
    }

    public String getBackgroundColor3() {
        return backgroundColor3;
    }

    public void setBackgroundColor3(String backgroundColor3) {
        this.backgroundColor3 = backgroundColor3;
    }

    public String getBackgroundColor4() {
        return backgroundColor4;
    }

    public void setBackgroundColor4(String backgroundColor4) {
        this.backgroundColor4 = backgroundColor4;
    }

    public String getForegroundColor1() {
        return foregroundColor1;
    }

    public void setForegroundColor1(String foregroundColor1) {
        this.foregroundColor1 = foregroundColor1;
    }

    public String getForegroundColor2() {
        return foregroundColor2;
    }

    public void setForegroundColor2(String foregroundColor2) {
        this.foregroundColor2 = foregroundColor2;
    }

    public String getForegroundColor3() {
        return foregroundColor3;
    }

    public void setForegroundColor3(String foregroundColor3) {
        this.foregroundColor3 = foregroundColor3;
    }

    public String getForegroundColor4() {
        return foregroundColor4;
    }

    public void setForegroundColor4(String foregroundColor4) {
        this.foregroundColor4 = foregroundColor4;
    }

    /**
     * Copies the name and all twelve colours into a fresh Builder, so build produces a new KRTheme
     * with equal values that can change independently of this one.
     */
    public Builder toBuilder(){
        return new Builder()
                .setName(getName())
                .setBackgroundColor1(getBackgroundColor1())
                .setBackgroundColor2(getBackgroundColor2())
                .setBackgroundColor3(getBackgroundColor3())
                .setBackgroundColor4(getBackgroundColor4())
                .setBorderColor1(getBorderColor1())
                .setBorderColor2(getBorderColor2())
                .setBorderColor3(getBorderColor3())
                .setBorderColor4(getBorderColor4())
                .setForegroundColor1(getForegroundColor1())
                .setForegroundColor2(getForegroundColor2())
                .setForegroundColor3(getForegroundColor3())
                .setForegroundColor4(getForegroundColor4());
    }

    /**
     * Fields start as null, and any left unset stay null in the built theme; getColorByField then
     * returns black for them.
     */
    public static class Builder {
        private String name;

        private String backgroundColor1;
        private String backgroundColor2;
        private String backgroundColor3;
        private String backgroundColor4;

        private String borderColor1;
        private String borderColor2;
        private String borderColor3;
        private String borderColor4;

        private String foregroundColor1;
        private String foregroundColor2;
        private String foregroundColor3;
        private String foregroundColor4;

        public Builder setName(String name){
            this.name = name;
            return this;
        }

        /**
         * Changes slot 3 in all three groups together, which is how every preset gets its single
         * distinguishing colour.
         */
        public Builder setColor3(String color3){
            this.borderColor3 = color3;
            this.backgroundColor3 = color3;
            this.foregroundColor3 = color3;
            return this;
        }

        public Builder setBorderColor1(String borderColor1) {
            this.borderColor1 = borderColor1;
            return this;
        }

        public Builder setBorderColor2(String borderColor2) {
            this.borderColor2 = borderColor2;
            return this;
        }

        public Builder setBorderColor3(String borderColor3) {
            this.borderColor3 = borderColor3;
            return this;
        }

        public Builder setBorderColor4(String borderColor4) {
            this.borderColor4 = borderColor4;
            return this;
        }

        public Builder setBackgroundColor1(String backgroundColor1) {
            this.backgroundColor1 = backgroundColor1;
            return this;
        }

        public Builder setBackgroundColor2(String backgroundColor2) {
            this.backgroundColor2 = backgroundColor2;
            return this;
        }

        public Builder setBackgroundColor3(String backgroundColor3) {
            this.backgroundColor3 = backgroundColor3;
            return this;
        }

        public Builder setBackgroundColor4(String backgroundColor4) {
            this.backgroundColor4 = backgroundColor4;
            return this;
        }

        public Builder setForegroundColor1(String foregroundColor1) {
            this.foregroundColor1 = foregroundColor1;
            return this;
        }

        public Builder setForegroundColor2(String foregroundColor2) {
            this.foregroundColor2 = foregroundColor2;
            return this;
        }

        public Builder setForegroundColor3(String foregroundColor3) {
            this.foregroundColor3 = foregroundColor3;
            return this;
        }

        public Builder setForegroundColor4(String foregroundColor4) {
            this.foregroundColor4 = foregroundColor4;
            return this;
        }

        public KRTheme build(){
            return new KRTheme(this);
        }
    }

    /**
     * Steps run in order: a ternary expression is reduced to one branch, a ${page.theme.x} wrapper
     * is stripped, and the result is parsed as hex, matched as "transparent", or looked up as a
     * theme field. Because of this order, a chosen ternary branch may itself be a hex literal.
     */
    public int getColorByField(String field, int pageIndex) {
        String currentMatch = field;

        // Returned when a hex string fails to parse or when the looked-up theme field is null.
        int defaultColor = Color.BLACK;
        if (currentMatch == null || currentMatch.isEmpty()) {
            return Color.BLACK;
        }

        //handle ${page.index % 2 === 0 ? page.theme.backgroundColor1 : page.theme.backgroundColor2}
        if (currentMatch.contains("${page.index % 2 === 0 ? ")) {

            // Every "}" and space is removed before splitting on ":". For example, "${page.index %
            // 2 === 0 ? page.theme.backgroundColor1 : page.theme.backgroundColor2}" becomes
            // "page.theme.backgroundColor1:page.theme.backgroundColor2". Page index 4 then picks
            // the first part and index 3 the second. A negative odd index, such as −3 % 2 = −1,
            // also takes the second. With any number of parts other than two, the string is left
            // whole.
            String cutString = currentMatch
                    .replace("${page.index % 2 === 0 ? ", "")
                    .replace("}", "")
                    .replace(" ", "");

            String[] split = cutString.split(":");
            if (split.length == 2) {
                if (pageIndex % 2 == 0) {
                    currentMatch = split[0];
                } else {
                    currentMatch = split[1];
                }
            }
        }
        //handle ${page.theme.backgroundColor1} and other
        else if (currentMatch.contains("${page.theme.")) {
            // Removes every "$", "{" and "}" anywhere in the string, so
            // "${page.theme.borderColor2}" becomes "page.theme.borderColor2" for the field lookup
            // below.
            currentMatch = currentMatch.replace("$", "").replace("{", "").replace("}", "");
        }

        //handle hex colors such as #141f9aff
        if (currentMatch.contains("#")) {

            // Only the shorthands containing "fff" or "000" are widened to six digits. Other
            // four-character values reach parseColor unchanged; it accepts only six- or
            // eight-digit forms, so they end in the catch and yield black.
            if (currentMatch.length() == 4) {
                //handle #fff
                if (currentMatch.contains("fff")) {
                    currentMatch += "fff";
                }
                //handle #000
                else if (currentMatch.contains("000")) {
                    currentMatch += "000";
                }
            }
            //handle #969ba200
            if (currentMatch.equalsIgnoreCase("#969ba200")) {
                // This one exact eight-digit value, matched in any case, is swapped for a fixed
                // replacement before parsing.
                currentMatch = "#141f9aff";
            }
            try {
                defaultColor = Color.parseColor(currentMatch);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        //handle fix for clean "transparent" word
        else if (currentMatch.equalsIgnoreCase("transparent")) {
            // Returns Color.TRANSPARENT (0) straight away, without reaching the field lookup.
            return Color.TRANSPARENT;
        }

        //resolve theme field references such as page.theme.backgroundColor1
        else {
            String correctField;

            // Only the last dot-separated segment matters, so "page.theme.foregroundColor1" and
            // plain "foregroundColor1" resolve to the same field.
            List<String> segments = Arrays.asList(currentMatch.split("\\."));

            if (segments.size() != 0) {
                String last = segments.get(segments.size()-1);
                switch (last) {
                    case "backgroundColor1":
                        correctField = getBackgroundColor1(); break;
                    case "backgroundColor2":
                        correctField = getBackgroundColor2(); break;
                    case "backgroundColor3":
                        correctField = getBackgroundColor3(); break;
                    case "backgroundColor4":
                        correctField = getBackgroundColor4(); break;
                    case "borderColor1":
                        correctField = getBorderColor1(); break;
                    case "borderColor2":
                        correctField = getBorderColor2(); break;
                    case "borderColor3":
                        correctField = getBorderColor3(); break;
                    case "borderColor4":
                        correctField = getBorderColor4(); break;
                    case "foregroundColor1":
                        correctField = getForegroundColor1(); break;
                    case "foregroundColor2":
                        correctField = getForegroundColor2(); break;
                    case "foregroundColor3":
                        correctField = getForegroundColor3(); break;
                    case "foregroundColor4":
                        correctField = getForegroundColor4(); break;
                    // Any unrecognised name, including the string "null", resolves to
                    // borderColor1.
                    default: correctField = getBorderColor1(); break;
                }
            } else {
                //in case when it filled with 'null' string
                if (field.equalsIgnoreCase("null")) {
                    correctField = null;
                } else {
                    correctField = field;
                }
            }

            if (correctField != null) {
                // No catch here, so a stored colour that parseColor rejects throws
                // IllegalArgumentException out of this method.
                defaultColor = Color.parseColor(correctField);
            }
        }

        return defaultColor;
    }
}
