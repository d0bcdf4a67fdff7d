package co.velvovex.klassroom.regex;

import android.text.InputFilter;
import android.text.Spanned;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The Class RegexInputFilter.
 */
public class RegexInputFilter implements InputFilter {
    /**
     * The Constant CLASS_NAME.
     */
    private static final String CLASS_NAME = RegexInputFilter.class
            .getSimpleName();

    /**
     * The m pattern.
     */
    private Pattern mPattern;
    /**
     * -1 means no upper bound. Any other value caps the parsed result.
     */
    private double decimal = -1;

    /**
     * Destination text from the last accepted edit. It is returned when a multi-character
     * insertion fails.
     */
    private Spanned lastCorrect = null;


    public RegexInputFilter(Pattern pattern) {
        if (pattern == null) {
            throw new IllegalArgumentException(
                    CLASS_NAME + " requires a regex.");
        }
        mPattern = pattern;
    }

    /**
     * The instantiates a new regex input filter.
     *
     * @param regex the regex
     */
    public RegexInputFilter(String regex) {
        this(Pattern.compile(regex));
    }

    public RegexInputFilter(String regex, double decimal) {
        this(Pattern.compile(regex));
        this.decimal = decimal;
    }

    @Override
    public CharSequence filter(CharSequence source, int start, int end,
                               Spanned dest, int dstart, int dend) {
        String d = dest.toString();
        // A multi-character source is matched on its own. A single character is tested as if
        // appended at the end of the current text.
        String res = source.length() > 1 ? source.toString() : d + source;
        Matcher matcher = mPattern.matcher(res);

        if (!matcher.matches()) {
            // A source longer than two characters restores the last accepted text. Shorter ones
            // are just dropped.
            if (source.length() > 2) {
                return lastCorrect;
            }
            return "";
        } else {
            if (decimal != -1) {
                // A lone dot is accepted without the bound check.
                if(source.equals(".")) {
                    return null;
                }
                // e.g. dest "9" plus source "5" parses to 95.0. With decimal 20 the edit is
                // rejected.
                double res_double = Double.parseDouble(dest + "" + source);
                if (res_double > decimal) return "";
            }
            lastCorrect = dest;
            return null;
        }
    }
}
