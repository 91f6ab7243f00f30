/*
 * Runs a full-screen camera scanner that returns a result. The live view reports a decoded code,
 * the activity plays the optional beep and vibration, then hands the format and data back through
 * the shared helper result and closes. Sound and vibration choices are read once in onCreate from
 * the default shared preferences; the same step creates or drops the media player and vibrator
 * that the feedback step uses later. Leaving the screen, or dismissing the camera error dialog,
 * ends the activity without a result.
 */
package com.valnorix.pic2shop.activity.helper;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.WindowManager;

import com.valnorix.VSBarcodeReader;
import com.valnorix.pic2shop.R;
import com.valnorix.pic2shop.view.ScannerLiveView;

/**
 * Helper Activity presenting users with a scanner view.
 */
public class ScannerActivity extends AbstractHelperActivity implements ScannerLiveView.Listener {

    private static final String TAG = "ScannerActivity";

    private static final float BEEP_VOLUME = 0.5f;
    private static final long VIBRATOR_DURATION_MS = 100L;

    private ScannerLiveView scannerLiveView;

    private boolean mUseSound;
    private boolean mUseVibrator;
    private MediaPlayer mBeepMediaPlayer;
    private Vibrator mVibrator;

    public static Intent getIntentForResult(final Context ctx) {
        return new Intent(ctx, ScannerActivity.class);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The reader library's setup calls run first, before the scanner layout and its live view
        // are created.
        VSBarcodeReader.VSinit();
        VSBarcodeReader.setBlurryAcceptanceThresholdWithAF(0);

        // The theme is applied before setContentView, because views inflated earlier would not
        // pick it up.
        setTheme(R.style.Theme_AppCompat_NoActionBar_Black);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_scanner);

        scannerLiveView = findViewById(R.id.scanner_live_view);

        // load options
        loadPreferences();
    }
    @Override
    protected void onResume() {
        super.onResume();
        // The live view is resumed and paused together with the activity, so camera work follows
        // the activity's lifecycle.
        scannerLiveView.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        scannerLiveView.onPause();
        // Finishing here means a scanner that leaves the foreground never comes back; since
        // setResult was never called, the caller receives the default cancelled result.
        if (!isFinishing()) {
            // on pause while scanner still running -> finish
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The player is the only resource released here, and it exists only when sound was enabled
        // in loadPreferences.
        if (mBeepMediaPlayer != null) {
            mBeepMediaPlayer.release();
            mBeepMediaPlayer = null;
        }
    }

    @Override
    public void onCodeScanned(String format, String code) {
        // Feedback plays before the result is set, and setResultAndFinish ends the activity right
        // after it.
        performHapticFeedback();
        setResultAndFinish(format, code);
    }

    @Override
    public void onCameraIssue() {
        Log.e(TAG, "Encountered camera issue");
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.app_name));
        builder.setMessage(getString(R.string.camera_issue_msg));
        // Pressing OK and cancelling the dialog both finish the scanner, so in either case the
        // caller gets no scanned code.
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dlg, int which) {
                // finish scanner
                finish();
            }
        });
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dlg) {
                // finish scanner
                finish();
            }
        });
        builder.show();
    }

    private void performHapticFeedback() {
        // The player and vibrator are non-null only when loadPreferences set the matching flag, so
        // each one is used only under its flag.
        if (mUseSound) {
            mBeepMediaPlayer.start();
        }
        if (mUseVibrator) {
            mVibrator.vibrate(VIBRATOR_DURATION_MS);
        }
    }

    private void loadPreferences() {
        // Sound defaults to on and vibration to off when the user has never set these options.
        final SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        // should we use the sound?
        mUseSound = sharedPreferences.getBoolean(getString(R.string.use_sound_option), true);
        // should we use the vibrator?
        mUseVibrator = sharedPreferences.getBoolean(getString(R.string.use_vibrator_option), false);

        if (mUseSound) {
            // A player that already exists is reused, and turning sound off releases it, so at
            // most one player is held at a time.
            if (mBeepMediaPlayer == null) {
                // create and configure new MediaPlayer
                mBeepMediaPlayer = MediaPlayer.create(this, R.raw.beep);
                mBeepMediaPlayer.setVolume(BEEP_VOLUME, BEEP_VOLUME);
            }
        } else {
            if (mBeepMediaPlayer != null) {
                mBeepMediaPlayer.release();
                mBeepMediaPlayer = null;
            }
        }

        if (mUseVibrator) {
            if (mVibrator == null) {
                mVibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
            }
        } else {
            mVibrator = null;
        }
    }
}
