/*
 * Checks MaskUtils.applyMask on the boleto digit line and on a short input. A plain Application
 * replaces the app's own, so nothing of the app starts for this pure string check.
 */
package app.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class MaskUtilsTest {

    /** The overdue quota screen shows the boleto's digit line through this mask. */
    @Test
    public void boletoLineIsMaskedAndShortInputStopsAtTheLastDigit() {
        // The mask has 47 # slots; each takes the next input digit, and other characters are
        // copied as they stand. The 57-digit input fills them all, and its last 10 digits are
        // dropped.
        String mask = "#####.##### #####.###### ####.##### # ################";
        assertEquals("12345.67890 12345.678901 2345.67890 1 2345678901234567",
                MaskUtils.applyMask("123456789012345678901234567890123456789012345678901234567", mask));
        // The input's "-" does not appear in the output, and the digits 12345 fill "###.##", with
        // no separator after the last digit.
        assertEquals("123.45", MaskUtils.applyMask("12-345", "###.###.###-##"));
    }
}
