/*
 * Unit tests that pin down how Barcode classifies, checks and formats digit strings, using only
 * its static checkType, checkSum and format methods and its type constants. checkType is expected
 * to tell UPC-A, EAN-13, EAN-8 and UPC-E apart by length and check digit, and to return the
 * invalid type for anything else. The tests need no Android runtime and share no state.
 */
package com.valnorix.pic2shop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import org.junit.Test;

public class BarcodeTest {

    @Test
    public void checkTypeRecognisesEachType() {
        // Twelve digits with a correct check: the weighted sum of the first eleven digits (weights
        // 3,1,3,…) is 58, so the check digit must be 2.
        assertEquals(Barcode.BARCODE_TYPE_UPC_A, Barcode.checkType("036000291452"));
        // For EAN-13 the weights run 1,3,1,… over the first twelve digits; here they sum to 89, so
        // the check digit is 10 - 9 = 1.
        assertEquals(Barcode.BARCODE_TYPE_EAN_13, Barcode.checkType("4006381333931"));
        // Weights 3,1,… over the first seven digits sum to 86, giving check digit 4.
        assertEquals(Barcode.BARCODE_TYPE_EAN_8, Barcode.checkType("96385074"));
        // These eight digits also pass the EAN-8 check (weights 3,1,… sum to 45, check 5), so
        // UPC-E is expected to win when both hold.
        assertEquals(Barcode.BARCODE_TYPE_UPC_E, Barcode.checkType("01234565"));
    }

    @Test
    public void upcEExpandsThroughEachPattern() {
        // Each is valid only through its expansion: 012000003455, 012300000451, 012340000053, 012345000072.
        for (String upcE : new String[] {"01234505", "01234531", "01234543", "01234572"}) {
            // The code is passed as the assertion message so a failing entry names itself.
            assertEquals(upcE, Barcode.BARCODE_TYPE_UPC_E, Barcode.checkType(upcE));
        }
        // A wrong expansion check falls back to EAN-8, whose own check holds.
        assertEquals(Barcode.BARCODE_TYPE_EAN_8, Barcode.checkType("07654329"));
        // This one fails as UPC-E and as EAN-8, whose weighted sum of 27 would need check digit 3
        // rather than 6.
        assertEquals(Barcode.BARCODE_TYPE_INVALID, Barcode.checkType("01234506"));
    }

    @Test
    public void checkTypeRejectsWrongDigitsAndLengths() {
        // Covers empty input, too few and too many digits, and correct lengths whose last digit
        // breaks the check.
        for (String code : new String[] {"", "1234", "03600029145", "0360002914520", "036000291453", "4006381333932", "96385075",
                "40063813339310"}) {
            assertEquals(code, Barcode.BARCODE_TYPE_INVALID, Barcode.checkType(code));
        }
    }

    @Test
    public void checkSumIsZeroOnlyForAConsistentCheckDigit() {
        // With 58 from the first eleven digits, digit 2 reaches 60; the next assertion expects 1
        // when the last digit is one too high.
        assertEquals(0, Barcode.checkSum("036000291452"));
        assertEquals(1, Barcode.checkSum("036000291453"));
        assertEquals(0, Barcode.checkSum("4006381333931"));
        // Swapping the last two digits must not pass, though the exact non-zero value is left
        // open.
        assertNotEquals(0, Barcode.checkSum("4006381333913"));
    }

    @Test
    public void formatGroupsByLength() {
        // Both inputs are eight digits, yet the expected grouping differs: UPC-E splits 1-6-1,
        // EAN-8 splits 4-4, so grouping follows the detected type and not the length alone.
        assertEquals("0-123456-5", Barcode.format("01234565"));
        assertEquals("9638-5074", Barcode.format("96385074"));
        assertEquals("0-36000-29145-2", Barcode.format("036000291452"));
        assertEquals("4-006381-333931", Barcode.format("4006381333931"));
        // Four digits are expected back unchanged, while five give an empty string.
        assertEquals("1234", Barcode.format("1234"));
        assertEquals("", Barcode.format(""));
        assertEquals("", Barcode.format("12345"));
    }
}
