package com.valnorix.pic2shop.activity.helper;

import android.content.Intent;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Base class for helper Activities called for a result. A helper activity returns the scanned code
 * to the calling activity and then terminates.
 */
public abstract class AbstractHelperActivity extends AppCompatActivity {

    /**
     * ScanActivity reads the result back under these extra keys, so renaming one breaks the
     * hand-off.
     */
    public static final String CODE_FORMAT = "code_format";
    public static final String CODE_DATA = "code_data";

    /**
     * Sets a helper result and finishes.
     *
     * @param format the format of the scan code
     * @param data   the data of the scan code.
     */
    protected final void setResultAndFinish(final String format, final String data) {
        final Intent intent = new Intent();
        intent.putExtra(CODE_FORMAT, format);
        intent.putExtra(CODE_DATA, data);
        // The result is set before finish() so the caller receives it.
        setResult(RESULT_OK, intent);
        finish();
    }
}
