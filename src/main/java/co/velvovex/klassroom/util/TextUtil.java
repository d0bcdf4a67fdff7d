/*
 * Builds span-styled text for TextViews and offers small string helpers: underline, bold and color
 * spans, byte-size formatting, number checks, capitalization, escaping, and a parser that turns
 * "<...>" markup into colored mentions and clickable links. Most span helpers find their target
 * with indexOf, so they style only the first occurrence. containsUrl and processTextURL share one
 * pattern and one rule: a "<...>" segment that splits into exactly two parts on "|" is a mention
 * "<id|name>", and anything else is a link. Some helpers return null for null input; boldify,
 * capitalizeWords and capitalizeFirstLetter assume non-null, non-empty text.
 */
package co.velvovex.klassroom.util;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.text.style.UnderlineSpan;
import android.view.View;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import co.velvovex.klassroom.R;
import co.velvovex.klassroom.activity.webView.WebViewActivity;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TextUtil {

    static String escapeChars = "\\.?![]{}()<>*+-=^$|";

    public static void underline(TextView view)
    {
        SpannableString mSpannableString = new SpannableString(view.getText());
        // The span covers the whole current text, and the view's text is replaced by the spanned
        // copy.
        mSpannableString.setSpan(new UnderlineSpan(), 0, mSpannableString.length(), 0);
        view.setText(mSpannableString);
    }

    public static String humanReadableByteCount(long bytes, boolean si) {
        int unit = si ? 1000 : 1024;
        if (bytes < unit) return bytes + " B";
        // Worked example: 1536 bytes with si false gives unit 1024, exp 1, prefix "Ki", and
        // 1536/1024 = 1.5, so the result is "1.5 KiB". The largest long reaches exp 6, which is
        // 'E' in both prefix strings. Values below the unit, including negative ones, take the
        // plain " B" branch. String.format uses the default locale, so the decimal separator can
        // be a comma.
        int exp = (int) (Math.log(bytes) / Math.log(unit));
        String pre = (si ? "kMGTPE" : "KMGTPE").charAt(exp-1) + (si ? "" : "i");
        return String.format("%.1f %sB", bytes / Math.pow(unit, exp), pre);
    }

    public static boolean isNullOrEmpty(String str) {
        // Text that is only whitespace counts as empty.
        if(str == null || str.trim().isEmpty()) {
            return true;
        }
        return false;
    }

    public static boolean isNumber(String str) {
        if(str == null || str.trim().isEmpty()) {
            return false;
        }

        // Only digits are allowed after trimming, so " 42 " is true, while "-1" and "4.2" are
        // false.
        return str.trim().matches("^[0-9]*$");
    }

    /**
     * Only the first occurrence is styled. A styleID of 0, a color of 0 or a size of 0 or below
     * skips that span, so a color int of 0 cannot be applied. The same instance is changed and
     * returned.
     */
    public static SpannableString styleText(SpannableString text, String textToStyle, int styleID, int color, float relativeSize) {
        if (text == null) {
            return null;
        }
        int start = TextUtils.indexOf(text, textToStyle);
        if (start >= 0) {
            if (styleID > 0) {
                text.setSpan(new StyleSpan(styleID), start, start + textToStyle.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            if (color != 0) {
                text.setSpan(new ForegroundColorSpan(color), start, start + textToStyle.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            if (relativeSize > 0) {
                text.setSpan(new RelativeSizeSpan(relativeSize), start, start + textToStyle.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
        return text;
    }

    public static SpannableString strongify(String text, int color, boolean startOfString) {
        if (text == null) {
            return null;
        }
        SpannableString stylizedText = new SpannableString(text);
        String[] subStrings = text.split(" ");

        // A single word is colored whole. Otherwise the first (or last) word is colored, and a
        // one-character word is passed over for its neighbour. For example, "A new post" with
        // startOfString colors "A new" (0 to the end of "new"). The span bounds come from indexOf,
        // which finds the first occurrence of that word.
        if (subStrings.length == 1) {
            stylizedText.setSpan(new ForegroundColorSpan(color), 0, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        } else if (startOfString) {
            String substring = subStrings[0];
            if (substring.length() <= 1) {
                substring = subStrings[1];
            }
            stylizedText.setSpan(new ForegroundColorSpan(color), 0, text.indexOf(substring)+substring.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        } else {
            String substring =  subStrings[subStrings.length - 1];
            if (substring.length() <= 1) {
                substring = subStrings[subStrings.length - 2];
            }
            stylizedText.setSpan(new ForegroundColorSpan(color), text.indexOf(substring), text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        return stylizedText;
    }


    public static SpannableString strongify(String fullText, int color, String textToColor) {
        if (fullText == null || textToColor == null) {
            return null;
        }

        SpannableString stylizedText = new SpannableString(fullText);
        // If textToColor is absent, the text is returned with no span. Otherwise only the first
        // occurrence is colored.
        if (fullText.contains(textToColor)) {
            stylizedText.setSpan(new ForegroundColorSpan(color), fullText.indexOf(textToColor), textToColor.length() + fullText.indexOf(textToColor), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return stylizedText;
    }

    public static SpannableString strongify(String text, int color, boolean startOfString, String split) {
        if (text == null) {
            return null;
        }
        // split treats the marker as a regex, while replace removes it literally. For example,
        // "#Bob# joined" with "#" gives ["", "Bob", " joined"] and the text "Bob joined". The
        // empty first part is shorter than 2, so "Bob" is used and characters 0 to 3 are colored.
        String[] subStrings = text.split(split);

        text = text.replace(split, "");

        SpannableString stylizedText = new SpannableString(text);

        if (subStrings.length == 1) {
            stylizedText.setSpan(new ForegroundColorSpan(color), 0, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        } else if (startOfString) {
            String substring = subStrings[0];
            if (substring.length() <= 1) {
                substring = subStrings[1];
            }
            stylizedText.setSpan(new ForegroundColorSpan(color), 0, text.indexOf(substring)+substring.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        } else {
            String substring =  subStrings[subStrings.length - 1];
            if (substring.length() <= 1) {
                substring = subStrings[subStrings.length - 2];
            }
            stylizedText.setSpan(new ForegroundColorSpan(color), text.indexOf(substring), text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return stylizedText;
    }

    public static SpannableString boldify(String text) {
        SpannableString strong = new SpannableString(text);
        // The whole text is bold.
        strong.setSpan(new StyleSpan(Typeface.BOLD), 0, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return strong;
    }

    public static SpannableString boldifyPartOfText(String fullText, String partToBold) {
        SpannableString strong = new SpannableString(fullText);
        // partToBold must occur in fullText. Otherwise the start is -1 and setSpan rejects the
        // range.
        strong.setSpan(new StyleSpan(Typeface.BOLD), fullText.indexOf(partToBold), fullText.indexOf(partToBold) + partToBold.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return strong;
    }

    public static String capitalizeWords(String text) {
        String[] words = text.split(" ");
        StringBuilder sb = new StringBuilder();
        for (String w : words) {
            // Every word gets a trailing space, so "hello world" becomes "Hello World ". An empty
            // word, for example from two spaces in a row, makes substring(0, 1) throw.
            sb.append(w.substring(0, 1).toUpperCase() + w.substring(1));
            sb.append(" ");
        }
        return sb.toString();
    }

    public static String capitalizeFirstLetter(String text) {
        // Text must have at least one character, or substring throws.
        String capitalized = text.substring(0, 1).toUpperCase() + text.substring(1);
        return "".concat(capitalized);
    }

    public static boolean containsUrl(String text) {

        Matcher m = Pattern.compile("<(.*?)>").matcher(text);
        while (m.find()) {
            String result = m.group().replace("<", "").replace(">", "");

            String[] splits = result.split("\\|");
            if (splits.length != 2) {
                return true;
            }
        }
        return false;
    }

    public static SpannableStringBuilder processTextURL(String text, final Context context, int color) {
        text = text.replace("//<<", "//").replace(">>", "");
        StringBuffer string = new StringBuffer();
        SpannableStringBuilder sb = new SpannableStringBuilder();

        Matcher m = Pattern.compile("<(.*?)>").matcher(text);

        while (m.find()) {
            // The buffer is cleared for each match, so appendReplacement writes only the plain
            // text since the previous match plus the title.
            string.setLength(0);

            String result = m.group().replace("<", "").replace(">", "");
            boolean isLink = false;
            String title = null;

            String[] splits = result.split("\\|");
            if (splits.length != 2) {
                isLink = true;
                title = result;
            } else {
                // A mention "<id|name>" shows as "@name", as in the post and chat views.
                title = "@" + splits[1];
            }

            // The title is quoted, so '$' and '\' in it are appended as written.
            m.appendReplacement(string, Matcher.quoteReplacement(title));
            sb.append(string.toString());
            // The title was just appended, so it ends the builder. For example, "Hi " followed by
            // "@Ann" gives length 7, and 7 - 4 = 3 is the span start.
            int start = sb.length() - title.length();
            // color is a resource id, which is resolved to a color int here.
            sb.setSpan(new ForegroundColorSpan(ContextCompat.getColor(context, color)),start, sb.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

            if (isLink) {
                String linkToOpen = !(result.indexOf("http") == 0) ? "http://".concat(result) : result;

                sb.setSpan(new ClickableSpan() {
                    @Override
                    public void onClick(View widget) {
                        // An external viewer is tried first. If starting it throws, for example
                        // because no app handles the link, the link opens in WebViewActivity with
                        // the api_url and title extras.
                        try {
                            Intent i = new Intent(Intent.ACTION_VIEW);
                            i.setData(Uri.parse(linkToOpen));
                            context.startActivity(i);
                        } catch (Exception e) {
                            Intent i = new Intent(context, WebViewActivity.class);
                            i.putExtra("api_url", linkToOpen);
                            i.putExtra("title", context.getString(R.string.str_title_opened_link));
                            context.startActivity(i);
                        }
                    }
                }, start, sb.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }

        string.setLength(0);
        // appendTail adds the plain text after the last match. Text with no markup at all passes
        // through unchanged.
        m.appendTail(string);
        sb.append(string.toString());

        return sb;
    }

    public static String escapeQuotes(String str) {
        String newStr = "";
        if (str != null && str.length() > 0) {
            // Every character that is not a letter, digit or underscore gets a backslash before
            // it; "$0" is the whole match. For example, "it's" becomes "it\'s". Null or empty
            // input returns "".
            newStr = str.replaceAll("[\\W]", "\\\\$0");
        }
        return newStr;
    }

    public static SpannableString createClickableText(String text, String clickableText, final View.OnClickListener clickListener) {
        SpannableString spanString = new SpannableString(text);

        ClickableSpan clickableSpan = new ClickableSpan() {

            @Override
            public void onClick(View widget) {
                // With a null listener, the span still underlines the text but a click does
                // nothing.
                if (clickListener != null) {
                    clickListener.onClick(widget);
                }
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                super.updateDrawState(ds);
                // The underline is forced on, whatever the default draw state is.
                ds.setUnderlineText(true);
            }
        };

        // Only the first occurrence becomes clickable. If clickableText is absent, the plain text
        // is returned.
        if (text.indexOf(clickableText) > -1) {
            spanString.setSpan(clickableSpan, text.indexOf(clickableText), text.indexOf(clickableText) + clickableText.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        return spanString;

    }
}
