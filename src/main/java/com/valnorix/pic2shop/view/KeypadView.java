/*
 * Lets the user type a barcode with on-screen buttons or a hardware keyboard, keeping the digits
 * in a buffer of at most 13 characters. Every edit goes through append, delete or clear, which
 * change the buffer and then call updateUI. updateUI asks Barcode.checkType for the code's type,
 * colours the text and the format labels, and enables only the keys that can still act. When the
 * code is valid, lookup or Enter hands it to the listener, which is the hosting context itself.
 * Back needs two presses while the view stays visible.
 */
package com.valnorix.pic2shop.view;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.ColorInt;

import com.valnorix.pic2shop.Barcode;
import com.valnorix.pic2shop.R;

/**
 * A View providing users with a typable keypad.
 */
public class KeypadView extends LinearLayout {
    /**
     * Defines a call back to communicate with this component.
     */
    public interface Listener {

        /**
         * A code has been manually typed by the user.
         *
         * @param format the format of the scan code
         * @param data   the data of the scan code.
         */
        void onCodeTyped(String format, String data);
    }

    /**
     * Candidate characters for KeyEvent.getMatch, which returns the one this key produces, or 0
     * when it produces none of them.
     */
    private static final char[] NUMBERS = {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9'};

    /**
     * The longest barcode accepted, the 13 digits of an EAN-13; the digit keys turn off once the
     * buffer reaches this length.
     */
    private static final int MAX_BARCODE_LENGTH = 13;

    /**
     * Set from the context in initialize; there is no setter, so the host must implement Listener.
     */
    Listener mListener;

    private Button mDelButton;
    private Button mClearButton;
    private Button mLookupButton;
    private Button[] mDigitsButton;
    private Button m978Button;

    private TextView mUpcAValid;
    private TextView mUpcEValid;
    private TextView mEan13Valid;
    private TextView mEan8Valid;

    private TextView mManualBarcode;
    StringBuffer mBarcode;

    /**
     * Colour read from the lookup button right after it is disabled, and reused whenever the code
     * becomes invalid again.
     */
    @ColorInt
    private int mButtonTextDisabledColor;

    /**
     * True after the first back press has shown the warning; cleared each time the view is made
     * visible.
     */
    private boolean mHasExitWarningBeenShown;


    public KeypadView(final Context context) {
        super(context);
        initialize(context);
    }

    public KeypadView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        initialize(context);
    }

    // create the components and propagates listeners
    private void initialize(final Context context) {
        setOrientation(LinearLayout.VERTICAL);
        LayoutInflater.from(context).inflate(R.layout.view_keypad, this, true);
        // Throws ClassCastException when the hosting context does not implement Listener.
        mListener = (Listener) context;

        // if device is small hide the text view label
        final DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // Screens under 400 pixels high drop the label to leave room for the keys.
        if (metrics.heightPixels < 400) {
            final View view = findViewById(R.id.manual_barcode_label);
            view.setVisibility(View.GONE);
        }

        mUpcAValid = findViewById(R.id.upc_a_valid);
        mUpcEValid = findViewById(R.id.upc_e_valid);
        mEan13Valid = findViewById(R.id.ean_13_valid);
        mEan8Valid = findViewById(R.id.ean_8_valid);

        mManualBarcode = findViewById(R.id.manual_barcode);
        mBarcode = new StringBuffer();

        mDelButton = findViewById(R.id.key_del);
        mClearButton = findViewById(R.id.key_clear);
        mLookupButton = findViewById(R.id.key_lookup);
        // Lookup starts disabled; updateUI at the end of initialize then sets its real state from
        // the buffer.
        mLookupButton.setEnabled(false);
        mButtonTextDisabledColor = mLookupButton.getTextColors().getColorForState(
                mLookupButton.getDrawableState(), Color.DKGRAY);

        // One listener serves all the digit buttons and the 978 button, and each click appends
        // whatever label text the pressed button shows.
        final View.OnClickListener digitsOnClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                appendToManualBarcode(((Button) view).getText().toString());
            }
        };
        final int[] numberButtonIds = {R.id._0, R.id._1, R.id._2, R.id._3, R.id._4, R.id._5, R.id._6, R.id._7, R.id._8, R.id._9};
        mDigitsButton = new Button[10];
        for (int i = 0; i < 10; i++) {
            mDigitsButton[i] = findViewById(numberButtonIds[i]);
            mDigitsButton[i].setOnClickListener(digitsOnClickListener);
        }
        m978Button = findViewById(R.id._978);
        m978Button.setOnClickListener(digitsOnClickListener);

        mDelButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                deleteLastCharacterOfManualBarcode();
            }
        });
        mClearButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                clearManualBarcode();
            }
        });
        mLookupButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(final View view) {
                // Typed codes carry no format, so null is passed and only the digits go to the
                // listener.
                mListener.onCodeTyped(null, mBarcode.toString());
            }
        });

        updateUI();
    }

    @Override
    public void setVisibility(final int visibility) {
        if (visibility == VISIBLE) {
            // reset the back button warning each time the keypad is shown
            mHasExitWarningBeenShown = false;
        }
        super.setVisibility(visibility);
    }

    @Override
    public boolean dispatchKeyEvent(final KeyEvent event) {
        final int action = event.getAction();
        if (action == KeyEvent.ACTION_DOWN) {
            // check if the event is a numeric key
            final char c = event.getMatch(NUMBERS);
            // A 0 from getMatch means no digit matched, so the key falls through to the
            // function-key checks.
            if (c != 0) {
                appendToManualBarcode(String.valueOf(c));
                return true;
            }

            // check if the event is a functional key
            switch (event.getKeyCode()) {
                case KeyEvent.KEYCODE_DEL:
                    deleteLastCharacterOfManualBarcode();
                    return true;
                case KeyEvent.KEYCODE_CLEAR:
                case KeyEvent.KEYCODE_C:
                    clearManualBarcode();
                    return true;
                case KeyEvent.KEYCODE_DPAD_CENTER:
                case KeyEvent.KEYCODE_ENTER:
                    // check if the code is valid
                    final String code = mBarcode.toString();
                    // Enter on an invalid code is consumed without effect, just as the lookup
                    // button stays disabled in that state.
                    if (Barcode.checkType(code) != Barcode.BARCODE_TYPE_INVALID) {
                        mListener.onCodeTyped(null, code);
                    }
                    return true;
            }

            // check if the event is the back button
            if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
                if (!mHasExitWarningBeenShown) {
                    // back button once -> just display a warning
                    Toast.makeText(getContext(), R.string.exit_warning, Toast.LENGTH_SHORT).show();
                    mHasExitWarningBeenShown = true;
                    return true;
                } else {
                    // back button twice -> exit the scan activity
                    return super.dispatchKeyEvent(event);
                }
            }

            // just propagate the event
            return super.dispatchKeyEvent(event);
        }

        // just propagate the event
        return super.dispatchKeyEvent(event);
    }

    // various helpers
    void updateUI() {
        // An invalid code shows the raw buffer in red; a valid one shows Barcode.format's version
        // in green, and only then is lookup enabled.
        final String manualCode = mBarcode.toString();
        final int type = Barcode.checkType(manualCode);
        if (type == Barcode.BARCODE_TYPE_INVALID) {
            mManualBarcode.setText(mBarcode);
            mManualBarcode.setTextColor(Color.RED);
            mLookupButton.setTextColor(mButtonTextDisabledColor);
            mLookupButton.setEnabled(false);
        } else {
            mManualBarcode.setText(Barcode.format(manualCode));
            mManualBarcode.setTextColor(Color.GREEN);
            mLookupButton.setTextColor(getResources().getColor(R.color.dark_green));
            mLookupButton.setEnabled(true);
        }

        // enable only the keys that can currently be used
        final boolean hasContent = manualCode.length() > 0;

        // For example, with 12 characters the digit keys stay on, and at 13 they all turn off.
        final boolean canAddSomethingToTheEnd = manualCode.length() < MAX_BARCODE_LENGTH;
        for (Button button : mDigitsButton) {
            button.setEnabled(canAddSomethingToTheEnd);
        }
        // The 978 button needs more room than one digit, so it stays on only up to 10 characters,
        // while single digits stay on up to 12.
        m978Button.setEnabled(manualCode.length() <= 10);
        mDelButton.setEnabled(hasContent);
        mClearButton.setEnabled(hasContent);

        // highlight the format matching the typed code
        mUpcAValid.setTextColor((type == Barcode.BARCODE_TYPE_UPC_A) ? Color.GREEN : Color.DKGRAY);
        mUpcEValid.setTextColor((type == Barcode.BARCODE_TYPE_UPC_E) ? Color.GREEN : Color.DKGRAY);
        mEan13Valid.setTextColor((type == Barcode.BARCODE_TYPE_EAN_13) ? Color.GREEN : Color.DKGRAY);
        mEan8Valid.setTextColor((type == Barcode.BARCODE_TYPE_EAN_8) ? Color.GREEN : Color.DKGRAY);
    }

    void appendToManualBarcode(final String s) {
        // The limit is checked against the current length only, so the key enabling in updateUI
        // decides whether longer text still fits.
        if (mBarcode.length() < MAX_BARCODE_LENGTH) {
            mBarcode.append(s);
            updateUI();
        }
    }

    public void clearManualBarcode() {
        // An empty buffer is left alone and the UI is not refreshed.
        if (mBarcode.length() > 0) {
            mBarcode.setLength(0);
            updateUI();
        }
    }

    void deleteLastCharacterOfManualBarcode() {
        final int len = mBarcode.length();
        // Delete on an empty buffer does nothing, which is also why updateUI disables the delete
        // key in that case.
        if (len > 0) {
            mBarcode.deleteCharAt(len - 1);
            updateUI();
        }
    }
}
