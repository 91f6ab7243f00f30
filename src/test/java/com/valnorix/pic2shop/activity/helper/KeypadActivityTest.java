/*
 * Robolectric tests for KeypadActivity, the manual entry screen, driven through on-screen digit
 * buttons and hardware key events. After each key the tests read the formatted display, its
 * colour, the per-type validity indicators and whether keys are enabled. A valid code is expected
 * to return through the result intent with CODE_DATA set and no CODE_FORMAT. Each test starts from
 * a fresh activity created in the @Before method.
 */
package com.valnorix.pic2shop.activity.helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.view.KeyEvent;
import android.widget.TextView;

import com.valnorix.pic2shop.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class KeypadActivityTest {

    /**
     * Indexed by digit value, so DIGITS[3] is the button for 3; type relies on this order.
     */
    private static final int[] DIGITS = {R.id._0, R.id._1, R.id._2, R.id._3, R.id._4, R.id._5, R.id._6, R.id._7, R.id._8, R.id._9};

    private KeypadActivity activity;

    @Before
    public void start() {
        // Started with the activity's own intent, as a caller would use it.
        activity = Robolectric.buildActivity(KeypadActivity.class,
                KeypadActivity.getIntentForResult(RuntimeEnvironment.getApplication())).setup().get();
    }

    private void type(final String digits) {
        for (char c : digits.toCharArray()) {
            // c - '0' turns the character into its index in DIGITS; only the characters 0 to 9 are
            // valid here.
            activity.findViewById(DIGITS[c - '0']).performClick();
        }
    }

    /** A hardware key press, dispatched to the keypad. */
    private boolean press(final int keyCode) {
        // Dispatching on the keypad view tests the view's own key handling; the returned boolean
        // says whether the key was consumed.
        return activity.findViewById(R.id.keypad).dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
    }

    private String display() {
        return ((TextView) activity.findViewById(R.id.manual_barcode)).getText().toString();
    }

    private int color(final int id) {
        return ((TextView) activity.findViewById(id)).getCurrentTextColor();
    }

    private boolean enabled(final int id) {
        return activity.findViewById(id).isEnabled();
    }

    private void assertReturned(final String code) {
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        final Intent result = shadowOf(activity).getResultIntent();
        assertEquals(code, result.getStringExtra(AbstractHelperActivity.CODE_DATA));
        // Typed codes carry no format, unlike scanned ones.
        assertNull(result.getStringExtra(AbstractHelperActivity.CODE_FORMAT));
    }

    @Test
    public void typedEan13IsLookedUp() {
        type("4006381333931");

        // Only the indicator for the type the code matches turns green; the others stay dark grey.
        assertEquals(Color.GREEN, color(R.id.ean_13_valid));
        assertEquals(Color.DKGRAY, color(R.id.upc_a_valid));
        assertEquals(Color.DKGRAY, color(R.id.upc_e_valid));
        assertEquals(Color.DKGRAY, color(R.id.ean_8_valid));
        // A valid EAN-13 is shown grouped 1-6-6, unlike the raw twelve digits in the next test.
        assertEquals("4-006381-333931", display());
        assertEquals(Color.GREEN, color(R.id.manual_barcode));
        assertTrue(enabled(R.id.key_lookup));
        assertEquals(activity.getResources().getColor(R.color.dark_green), color(R.id.key_lookup));

        activity.findViewById(R.id.key_lookup).performClick();
        assertReturned("4006381333931");
    }

    @Test
    public void incompleteOrWrongCodesAreNotReturned() {
        // Twelve digits that make no valid code are shown ungrouped in red, and lookup stays
        // disabled.
        type("400638133393");
        assertFalse(enabled(R.id.key_lookup));
        assertEquals("400638133393", display());
        assertEquals(Color.RED, color(R.id.manual_barcode));

        // The thirteenth digit 2 completes 4006381333932, whose check digit should be 1, so EAN-13
        // stays grey.
        type("2");
        assertFalse(enabled(R.id.key_lookup));
        assertEquals(Color.DKGRAY, color(R.id.ean_13_valid));
        // Enter is still consumed, but with no valid code the activity must not finish.
        assertTrue(press(KeyEvent.KEYCODE_ENTER));
        assertFalse(activity.isFinishing());
    }

    @Test
    public void hardwareKeysTypeDeleteClearAndEnter() {
        for (int key : new int[] {KeyEvent.KEYCODE_9, KeyEvent.KEYCODE_6, KeyEvent.KEYCODE_3, KeyEvent.KEYCODE_8,
                KeyEvent.KEYCODE_5, KeyEvent.KEYCODE_0, KeyEvent.KEYCODE_7, KeyEvent.KEYCODE_4}) {
            assertTrue(press(key));
        }
        assertEquals("9638-5074", display());
        assertEquals(Color.GREEN, color(R.id.ean_8_valid));

        assertTrue(press(KeyEvent.KEYCODE_DEL));
        // After delete seven digits remain, which are shown ungrouped.
        assertEquals("9638507", display());
        assertTrue(press(KeyEvent.KEYCODE_C));
        assertEquals("", display());
        // With nothing typed, delete and clear are disabled.
        assertFalse(enabled(R.id.key_del));
        assertFalse(enabled(R.id.key_clear));

        // Clicks on screen and hardware keys feed the same entry, so this continues from the
        // cleared state.
        type("036000291452");
        assertEquals(Color.GREEN, color(R.id.upc_a_valid));
        assertTrue(press(KeyEvent.KEYCODE_ENTER));
        assertReturned("036000291452");
    }

    @Test
    public void the978KeyAndTheLengthCap() {
        // The 978 key adds three digits at once.
        activity.findViewById(R.id._978).performClick();
        assertEquals("978", display());
        type("1234567");
        // At ten digits 978 still fits within thirteen (10 + 3 = 13); at eleven it would make
        // fourteen, so it is disabled.
        assertTrue(enabled(R.id._978));
        type("8");
        assertFalse(enabled(R.id._978));
        assertTrue(enabled(R.id._9));
        type("90");
        // At thirteen digits the digit keys are disabled too.
        assertFalse(enabled(R.id._9));
        assertEquals("9781234567890", display());

        // A click on a disabled button does nothing, so the display stays at thirteen digits.
        type("1");
        assertEquals("9781234567890", display());
    }

    @Test
    public void backOnceOnlyWarns() {
        // The first back is consumed and only shows the exit warning.
        assertTrue(press(KeyEvent.KEYCODE_BACK));
        assertEquals(activity.getString(R.string.exit_warning), ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());

        // The second back is not consumed, leaving it to the default handling.
        assertFalse(press(KeyEvent.KEYCODE_BACK));
    }
}
