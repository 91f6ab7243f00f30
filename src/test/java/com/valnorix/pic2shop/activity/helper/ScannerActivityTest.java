/*
 * Robolectric tests for ScannerActivity and its ScannerLiveView: they describe a fake back camera,
 * start the activity, create and size its surface by hand, and then push synthetic NV21 frames
 * through the camera's preview callback. Decoding runs on the view's own threads, so the tests
 * idle the main looper in a loop until the activity finishes with a result or time runs out. Other
 * tests check the camera failure dialog, vibration without sound, that an old decoding pool ends
 * when the preview restarts, and how preview size, frame rate and zoom are picked from the
 * camera's parameters. Each test releases the activity in the @After method.
 */
package com.valnorix.pic2shop.activity.helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.hardware.Camera;
import android.os.Looper;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.view.SurfaceHolder;
import android.view.View;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.oned.EAN13Writer;
import com.google.zxing.qrcode.QRCodeWriter;
import com.valnorix.pic2shop.R;
import com.valnorix.pic2shop.view.ScannerLiveView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class ScannerActivityTest {

    /** The preview size that the view picks from Robolectric's camera for a 720x1280 surface. */
    private static final int WIDTH = 640;
    /**
     * 640 x 480 also sets the frame layout: a 307200-byte luminance plane followed by 153600 bytes
     * of chroma.
     */
    private static final int HEIGHT = 480;

    private ActivityController<ScannerActivity> controller;
    private ScannerActivity activity;
    private ShadowSurfaceView.FakeSurfaceHolder holder;

    /** The beep that the scanner plays with sound on, as Robolectric's MediaPlayer needs it described. */
    @Before
    public void describeTheBeep() {
        // MediaInfo(200, 0) gives the beep a 200 ms duration and no preparation delay, so a player
        // for it can be prepared.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://com.valnorix.pic2shop/" + R.raw.beep),
                new ShadowMediaPlayer.MediaInfo(200, 0));
    }

    @After
    public void stop() {
        if (controller != null) {
            // Pausing, stopping and destroying releases the camera and the decoding threads before
            // the next test.
            controller.pause().stop().destroy();
        }
    }

    /** Starts the scanner and creates its surface, which opens the camera. */
    private Camera open(final boolean withCamera) {
        // Robolectric opens a camera only for ids given CameraInfo, so false leaves the app with
        // no camera.
        if (withCamera) {
            final Camera.CameraInfo info = new Camera.CameraInfo();
            info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
            ShadowCamera.addCameraInfo(0, info);
        }
        controller = Robolectric.buildActivity(ScannerActivity.class,
                ScannerActivity.getIntentForResult(RuntimeEnvironment.getApplication())).setup();
        activity = controller.get();
        final ScannerLiveView view = activity.findViewById(R.id.scanner_live_view);
        holder = shadowOf(view).getFakeSurfaceHolder();
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
            // Robolectric creates no real surface, so the callbacks are invoked by hand to make
            // the view open its camera.
            callback.surfaceCreated(holder);
        }
        // The camera is read from the view's private field, as the activity exposes none.
        return ReflectionHelpers.getField(view, "mCamera");
    }

    private Camera openAndSize() {
        final Camera camera = open(true);
        // A surface size starts the preview; 720x1280 is a portrait screen.
        holder.emitSurfaceChanged(PixelFormat.OPAQUE, 720, 1280);
        return camera;
    }

    /** An NV21 frame whose luminance plane shows the code on white. */
    private static byte[] frame(final BitMatrix code) {
        // 640 * 480 * 3 / 2 = 460800 bytes: a full luminance plane and a half-size interleaved
        // chroma plane.
        final byte[] frame = new byte[WIDTH * HEIGHT * 3 / 2];
        Arrays.fill(frame, 0, WIDTH * HEIGHT, (byte) 255);
        // 128 is the neutral chroma value, so the frame has no colour.
        Arrays.fill(frame, WIDTH * HEIGHT, frame.length, (byte) 128);
        // Centres the code: a 400 x 120 EAN-13 starts at left 120 and top 180.
        final int left = (WIDTH - code.getWidth()) / 2;
        final int top = (HEIGHT - code.getHeight()) / 2;
        for (int y = 0; y < code.getHeight(); y++) {
            for (int x = 0; x < code.getWidth(); x++) {
                if (code.get(x, y)) {
                    // Row-major indexing within the luminance plane: each set module becomes a
                    // black pixel.
                    frame[(top + y) * WIDTH + left + x] = 0;
                }
            }
        }
        return frame;
    }

    /** Idles the main looper while the view's threads decode, until the activity finishes or time is up. */
    private void decodeFor(final long millis) throws InterruptedException {
        final long end = System.currentTimeMillis() + millis;
        // Results are posted to the main looper, which Robolectric advances only when idled, so
        // each pass sleeps for the decoder and then runs what it posted.
        while (!activity.isFinishing() && System.currentTimeMillis() < end) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private void assertScanned(final String format, final String code) {
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        final Intent result = shadowOf(activity).getResultIntent();
        assertEquals(format, result.getStringExtra(AbstractHelperActivity.CODE_FORMAT));
        assertEquals(code, result.getStringExtra(AbstractHelperActivity.CODE_DATA));
    }

    @Test
    public void decodesABarcodeInAPreviewFrame() throws Exception {
        final Camera camera = openAndSize();
        // The frame is delivered as if the camera produced it, so it takes the same path as a live
        // preview.
        shadowOf(camera).invokePreviewCallback(frame(new EAN13Writer().encode("4006381333931", BarcodeFormat.EAN_13, 400, 120)));
        decodeFor(5000);

        assertScanned("EAN13", "4006381333931");
    }

    @Test
    public void decodesTheTextOfAQrCode() throws Exception {
        // Non-ASCII text with the UTF-8 hint checks that the decoded bytes become the same string.
        final String text = "Grüße aus Köln, 東京";
        final Camera camera = openAndSize();
        shadowOf(camera).invokePreviewCallback(frame(new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 300, 300,
                Collections.singletonMap(EncodeHintType.CHARACTER_SET, "UTF-8"))));
        decodeFor(5000);

        assertScanned("QR", text);
    }

    @Test
    public void aBlankFrameKeepsTheScannerOpen() throws Exception {
        final Camera camera = openAndSize();
        // A 1x1 empty BitMatrix leaves the frame plain white, so nothing can be found.
        shadowOf(camera).invokePreviewCallback(frame(new BitMatrix(1)));
        // The buffer goes back to the camera once the frame is decoded without a find.
        for (int i = 0; i < 250 && shadowOf(camera).getAddedCallbackBuffers().size() < 2; i++) {
            // Up to 250 passes of at least 20 ms each, about five seconds, stopping once the
            // buffer count reaches 2.
            decodeFor(20);
        }

        assertEquals(2, shadowOf(camera).getAddedCallbackBuffers().size());
        assertFalse(activity.isFinishing());
        // The scanner stays open and previewing after a frame with no find.
        assertTrue(shadowOf(camera).isPreviewing());
    }

    @Test
    public void aRestartedPreviewEndsTheOldDecodingThreads() throws Exception {
        final Camera camera = openAndSize();
        // The executor of the current decoding thread is read by reflection before the preview
        // restarts.
        final ExecutorService pool = ReflectionHelpers.getField(
                ReflectionHelpers.getField(activity.findViewById(R.id.scanner_live_view), "mDecodingThread"), "mExecutorService");
        shadowOf(camera).invokePreviewCallback(frame(new BitMatrix(1)));
        decodeFor(200);
        // A second size change restarts the preview, which is expected to shut the old pool down.
        holder.emitSurfaceChanged(PixelFormat.OPAQUE, 720, 1280);

        // awaitTermination returns true only if the old pool ended within two seconds.
        assertTrue(pool.awaitTermination(2, TimeUnit.SECONDS));
        assertTrue(shadowOf(camera).isPreviewing());
    }

    @Test
    public void aCameraFailureShowsADialogWhoseOkClosesTheScanner() {
        // With no camera described, opening one fails.
        open(false);
        final AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        // The dialog comes up without finishing the activity; only its OK button closes it.
        assertEquals(activity.getString(R.string.camera_issue_msg), shadowOf(dialog).getMessage());
        assertFalse(activity.isFinishing());

        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The finish runs from the looper, so it is idled before the check.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void vibratesWithoutSoundWhenSoPreferred() throws Exception {
        final Context context = RuntimeEnvironment.getApplication();
        // commit() writes at once, so the settings hold before the activity reads them.
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putBoolean(context.getString(R.string.use_sound_option), false)
                .putBoolean(context.getString(R.string.use_vibrator_option), true)
                .commit();
        // Without the beep described, creating a player would fail.
        ShadowMediaPlayer.resetStaticState();
        final Camera camera = openAndSize();
        shadowOf(camera).invokePreviewCallback(frame(new EAN13Writer().encode("4006381333931", BarcodeFormat.EAN_13, 400, 120)));
        decodeFor(5000);

        assertScanned("EAN13", "4006381333931");
        // One vibration of 100 ms is expected for the scan.
        assertEquals(100L, shadowOf((Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());
    }

    @Test
    public void cameraSettingsFollowWhatTheCameraSupports() {
        final Camera camera = open(true);
        Camera.Parameters parameters = camera.getParameters();
        // The preview size, fps range and zoom keys are written before the surface is sized, as
        // the settings are chosen when the surface changes.
        parameters.set("preview-size-values", "320x240,1280x768,1920x1080");
        parameters.set("preview-fps-range-values", "(7000,24000),(15000,30000),(30000,30000),(31000,60000)");
        parameters.set("max-zoom", "2.0");
        parameters.set("mot-zoom-step", "0.3");
        camera.setParameters(parameters);
        holder.emitSurfaceChanged(PixelFormat.OPAQUE, 720, 1280);

        parameters = camera.getParameters();
        assertEquals(1280, parameters.getPreviewSize().width);
        // Of the offered sizes, 1280x768 is expected.
        assertEquals(768, parameters.getPreviewSize().height);
        // The surface keeps the preview's aspect, turned to the view's orientation.
        final View view = activity.findViewById(R.id.scanner_live_view);
        // The 720-wide portrait surface keeps the 768:1280 aspect turned upright: 720 * 1280 / 768
        // = 1200.
        assertEquals(1200, view.getLayoutParams().height);
        final int[] fps = new int[2];
        parameters.getPreviewFpsRange(fps);
        // Of the four ranges, only (30000,30000) is expected to be set.
        assertEquals("[30000, 30000]", Arrays.toString(fps));
        // 2.7 capped at max-zoom 2.0, then down to a multiple of the 0.3 step.
        assertEquals("1.8", parameters.get("zoom"));
        assertTrue(shadowOf(camera).isPreviewing());

        parameters.remove("max-zoom");
        parameters.remove("mot-zoom-step");
        parameters.set("taking-picture-zoom-max", "25");
        parameters.set("mot-zoom-values", "1.0,2.0,3.0");
        camera.setParameters(parameters);
        // Landscape this time: 1280 * 768 / 1280 = 768, so the view height is 768.
        holder.emitSurfaceChanged(PixelFormat.OPAQUE, 1280, 720);
        // 2.5 lies as near 2.0 as 3.0: the earlier value stays.
        assertEquals("2.0", camera.getParameters().get("zoom"));
        // With taking-picture-zoom-max at 25, taking-picture-zoom is expected at 20.
        assertEquals("20", camera.getParameters().get("taking-picture-zoom"));
        assertEquals(768, view.getLayoutParams().height);

        parameters.set("zoom-supported", "false");
        parameters.set("zoom", "1.0");
        camera.setParameters(parameters);
        holder.emitSurfaceChanged(PixelFormat.OPAQUE, 720, 1280);
        // With zoom-supported false, the zoom set before is left as it stands.
        assertEquals("1.0", camera.getParameters().get("zoom"));
    }
}
