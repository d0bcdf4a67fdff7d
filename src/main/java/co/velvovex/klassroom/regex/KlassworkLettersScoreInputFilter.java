/*
 * Limits input to one to four Latin or Cyrillic letters, with an optional single trailing plus or
 * minus, such as "Ab+".
 */
package co.velvovex.klassroom.regex;

public class KlassworkLettersScoreInputFilter extends RegexInputFilter {

    private static final String SPECIAL_CHARACTER_REGEX = "^[a-zA-Zа-яА-Я]{1,4}(\\+|\\-)?$";


    public KlassworkLettersScoreInputFilter() {
        super(SPECIAL_CHARACTER_REGEX);
    }
}
