/*
 * Checks the two score input filters by typing keys one at a time into an EditText that carries
 * only that filter. Each append goes through InputFilter.filter, so a refused key leaves the text
 * as it was. The digits filter is also called directly, to see it accept a dot.
 */
package co.velvovex.klassroom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.text.SpannableString;
import android.widget.EditText;
import android.text.InputFilter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import co.velvovex.klassroom.regex.KlassworkDigitsScoreInputFilter;
import co.velvovex.klassroom.regex.KlassworkLettersScoreInputFilter;

@RunWith(RobolectricTestRunner.class)
public class ScoreInputFilterTest {

    /**
     * A new field on each call means no text or filter from an earlier call carries over;
     * appending key by key lets the filter see the text typed so far.
     */
    private String type(InputFilter filter, String... keys) {
        EditText field = new EditText(RuntimeEnvironment.getApplication());
        field.setFilters(new InputFilter[]{filter});
        for (String key : keys) {
            field.getText().append(key);
        }
        return field.getText().toString();
    }

    @Test
    public void digitsScoreKeepsOneDecimalAndItsBound() {
        // "1", "2", "." and "5" are kept, while the second decimal "7" and the letter "x" are
        // dropped.
        assertEquals("12.5", type(new KlassworkDigitsScoreInputFilter(), "1", "2", ".", "5", "7", "x"));
        // With a bound of 20, "9" is kept but "95" would exceed it, so "5" is dropped.
        assertEquals("9", type(new KlassworkDigitsScoreInputFilter(20), "9", "5"));
        // A null result means the source is accepted unchanged, so a dot after "9" is allowed.
        assertNull(new KlassworkDigitsScoreInputFilter(20).filter(".", 0, 1, new SpannableString("9"), 1, 1));
    }

    @Test
    public void lettersScoreTakesUpToFourLettersAndASign() {
        // "C" after the sign and the digit "1" are both dropped.
        assertEquals("AB+", type(new KlassworkLettersScoreInputFilter(), "A", "B", "+", "C", "1"));
        // Cyrillic letters count as letters, and the fifth one is dropped.
        assertEquals("Абвг", type(new KlassworkLettersScoreInputFilter(), "А", "б", "в", "г", "д"));
    }
}
