/*
 * Shows the keypad layout and returns each code the keypad reports as a helper result, then
 * closes. The keypad view finds this activity by casting its context to the listener type, so the
 * activity must implement that listener.
 */
package com.valnorix.pic2shop.activity.helper;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.valnorix.pic2shop.R;
import com.valnorix.pic2shop.view.KeypadView;

/**
 * Helper Activity presenting users with a keypad.
 */
public class KeypadActivity extends AbstractHelperActivity implements KeypadView.Listener {

    public static Intent getIntentForResult(final Context ctx) {
        return new Intent(ctx, KeypadActivity.class);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_keypad);
    }

    @Override
    public void onCodeTyped(String format, String code) {
        setResultAndFinish(format, code);
    }
}
