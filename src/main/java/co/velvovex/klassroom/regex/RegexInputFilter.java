package co.velvovex.klassroom.regex;

import android.text.InputFilter;
import android.text.Spanned;
import android.text.SpannedString;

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
     * Destination text from the last accepted edit, kept as a snapshot of the last valid
     * text.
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
        // The source is tested as it would appear in the current text, replacing the range
        // from dstart to dend.
        String res = d.substring(0, dstart) + source.subSequence(start, end) + d.substring(dend);
        Matcher matcher = mPattern.matcher(res);

        if (!matcher.matches()) {
            // A source longer than two characters leaves the replaced range as it was. Shorter ones
            // are just dropped.
            if (source.length() > 2) {
                return dest.subSequence(dstart, dend);
            }
            return "";
        } else {
            if (decimal != -1) {
                // A lone dot or an empty result is accepted without the bound check.
                if(source.equals(".") || res.isEmpty() || res.equals(".")) {
                    return null;
                }
                // e.g. dest "9" plus source "5" parses to 95.0. With decimal 20 the edit is
                // rejected.
                double res_double = Double.parseDouble(res);
                if (res_double > decimal) return "";
            }
            lastCorrect = new SpannedString(dest);
            return null;
        }
    }
}
