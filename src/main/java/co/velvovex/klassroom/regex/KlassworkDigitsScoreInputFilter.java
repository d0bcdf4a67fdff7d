/*
 * Limits score input to one or more digits, an optional dot and at most one decimal digit, such as
 * "9.5"; the second constructor also caps the value.
 */
package co.velvovex.klassroom.regex;

public class KlassworkDigitsScoreInputFilter extends RegexInputFilter {

    private static final String SPECIAL_CHARACTER_REGEX = "^((0|[1-9])+((\\.)?\\d{0,1}))$";


    public KlassworkDigitsScoreInputFilter() {
        super(SPECIAL_CHARACTER_REGEX);
    }

    public KlassworkDigitsScoreInputFilter(double decimal) {
        super(SPECIAL_CHARACTER_REGEX, decimal);
    }
}
