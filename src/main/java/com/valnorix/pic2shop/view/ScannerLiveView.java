package com.valnorix.pic2shop.view;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.ImageFormat;
import android.graphics.Point;
import android.graphics.Rect;
import android.hardware.Camera;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.FrameLayout;

import com.valnorix.VSBarcodeReader;
import com.valnorix.pic2shop.R;
import com.valnorix.shared.util.BarQrCodeUtil;

import java.io.IOException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

public class ScannerLiveView extends SurfaceView implements SurfaceHolder.Callback {

    private static final String TAG = "ScannerLiveView";

    /**
     * The types of barcodes to decode.
     */
    private static final int BARCODE_TYPES_MASK = 32775;

    /** The desired camera zoom, multiplied by 10. */
    private static final int DESIRED_ZOOM_X10 = 27; // Magnifies into the barcode a little.

    /** The highest accepted minimum of the preview FPS ranges. */
    private static final int MAX_FPS_MIN = 30000;

    public interface Listener {

        void onCodeScanned(String typeId, String text);

        void onCameraIssue();

    }

    private static final Pattern COMMA_PATTERN = Pattern.compile(",");

    Listener mListener;

    /** The preview callback. */
    private Camera.PreviewCallback mPreviewCallback;

    /** The camera in use. */
    private volatile Camera mCamera;

    /** Whether the camera has auto-focus capability. */
    volatile boolean mHasCameraAutoFocus;

    /** The auto-focus callback. */
    private Camera.AutoFocusCallback mAutoFocusCallback;

    /** The size in bytes of the preview frame. */
    private int mPreviewFrameSize = 0;

    /** The callback buffer containing the preview frames to be decoded. */
    private volatile byte[] mCallbackBuffer;

    /** The size of the preview frame. */
    volatile Camera.Size mPreviewSize;

    /** The handler for scan messages, running on the UI thread. */
    @SuppressLint("HandlerLeak")
    final ScannerHandler mScannerHandler = new ScannerHandler();

    /** The thread running the symbol reader. */
    private DecodingThread mDecodingThread;

    /** Whether the live preview is started. */
    volatile boolean mIsPreviewStarted = false;

    /** Whether the camera is focusing. */
    volatile boolean mIsAutoFocusInProgress = false;

    /** The frame to be decoded. */
    volatile byte[] mFrameData = null;

    /** Whether an auto-focus was in progress when the frame data was captured. */
    volatile boolean mFrameDataIsAutoFocusInProgress = false;

    /** Whether a barcode or QR Code was found. If true, no longer decodes. */
    volatile boolean mFoundBarcodeOrQRCode = false;


    // Constructors ------------------------------------------------------------


    public ScannerLiveView(final Context context) {
        super(context);
        initialize(context);
    }

    public ScannerLiveView(final Context context, final AttributeSet attributeSet) {
        super(context, attributeSet);
        initialize(context);
    }

    public ScannerLiveView(final Context context, final AttributeSet attributeSet, final int defaultStyle) {
        super(context, attributeSet, defaultStyle);
        initialize(context);
    }

    /** Initializes a newly created scanner view. */
    private void initialize(final Context context) {
        // The hosting context must implement Listener, or construction fails with a
        // ClassCastException.
        mListener = (Listener) context;
        // To be able to draw, get notified of any changes in the surface.
        final SurfaceHolder surfaceHolder = getHolder();
        surfaceHolder.addCallback(this);
        surfaceHolder.setKeepScreenOn(true);
        // To set up the auto-focus callback.
        mAutoFocusCallback = new Camera.AutoFocusCallback() {
            @Override
            public void onAutoFocus(final boolean success, final Camera camera) {
                // Cleared on success or failure, so a failed focus does not block later requests.
                mIsAutoFocusInProgress = false;
            }
        };
        // To set up the preview callback.
        mPreviewCallback = new Camera.PreviewCallback() {
            // Runs under the lock on this callback object, the same lock that stopCamera() and
            // decode() take, so a frame is never published while the camera is stopping or while a
            // frame is being taken for decoding.
            @Override
            public synchronized void onPreviewFrame(final byte[] bytes, final Camera camera) {
                // Processes the preview frame only if preview started and previous frame fully decoded.
                if (mIsPreviewStarted && mDecodingThread != null && !mFoundBarcodeOrQRCode) {
                    // Only one decode message is ever pending: a message is sent only when no
                    // frame is waiting, and later frames simply replace mFrameData, so the decoder
                    // always gets the newest frame.
                    boolean sendDecodeMessage = (mFrameData == null);
                    mFrameData = bytes;
                    mFrameDataIsAutoFocusInProgress = mIsAutoFocusInProgress;
                    if (sendDecodeMessage) {
                        mDecodingThread.getHandler().obtainMessage(R.id.msg_decode).sendToTarget();
                    }
                }
            }
        };
    }

    /* Android components ----------------------------------------------------- */

    @Override
    public void surfaceCreated(final SurfaceHolder holder) {
        if (holder == null) {
            throw new IllegalStateException("No SurfaceHolder provided");
        }
        if (mCamera == null) {
            try {
                try {
                    // First try to find back-facing camera.
                    Camera.CameraInfo ci = new Camera.CameraInfo();
                    // The first back-facing camera wins. A LinkageError from these calls falls
                    // through to opening camera 0.
                    for (int i = 0, count = Camera.getNumberOfCameras(); i < count; i++) {
                        Camera.getCameraInfo(i, ci);
                        if (ci.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                            mCamera = Camera.open(i);
                            setCameraDisplayOrientation(i);
                            break;
                        }
                    }
                } catch (LinkageError le) {
                    // Nop, we'll try first camera
                }
                if (mCamera == null) {
                    // Then try to find first camera
                    try {
                        mCamera = Camera.open(0);
                        setCameraDisplayOrientation(0);
                    } catch (LinkageError le) {
                        // Nop, we'll try default camera
                    }
                }
                // Camera.open() returns null when there is no back-facing camera. The call below
                // then throws a NullPointerException, which is reported as a camera issue.
                if (mCamera == null) {
                    // Finally, try to guess a camera
                    mCamera = Camera.open();
                }
                // Sets the preview display; otherwise, the preview is not displayed.
                mCamera.setPreviewDisplay(holder);
                // When starting, the preview is stopped.
                mIsPreviewStarted = false;
            } catch (IOException | RuntimeException e) {
                // The camera stays null, so later calls that check mCamera do nothing.
                mListener.onCameraIssue();
            }
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        if (mCamera == null) {
            return; // Was not able to open the camera.
        }

        // If surface destroyed, we need to stop the camera
        stopCamera();
        mPreviewFrameSize = 0;
    }

    @Override
    public void surfaceChanged(final SurfaceHolder holder, final int format, final int width, final int height) {
        if (mCamera != null) {
            // Restarts the preview with new dimensions.
            stopCamera();
            setCameraParameters(width, height);
            if (isShown()) {
                startCamera();
            }
        }
    }

    public void onPause() {
        // Stops the preview, if any, including any connection to the camera hardware.
        stopCamera();
        // Closes the camera driver. Must be called so that a resume() on another camera client can start the camera.
        if (mCamera != null) {
            // The preview is stopped before release. Releasing lets other clients open the camera.
            mCamera.release();
            mCamera = null;
        }
        Message.obtain(mDecodingThread.getHandler(), R.id.msg_quit).sendToTarget();
        try {
            // Waits for the decoding thread's loop to quit and its executor to shut down before
            // the thread reference is dropped.
            mDecodingThread.join();
        } catch (InterruptedException e) {
            /* Nop */
        }
        // Drops UI messages queued before the pause so none act on the released camera.
        mScannerHandler.removeMessages(R.id.msg_auto_focus);
        mScannerHandler.removeMessages(R.id.msg_barcode_found);
        mScannerHandler.removeMessages(R.id.msg_qr_code_found);
        mDecodingThread = null;
    }

    public void onResume() {
        // Resumes the immediate capture mode (camera preview).
        mDecodingThread = new DecodingThread();
        mDecodingThread.start();
        startCamera();
    }

    /* Public methods ----------------------------------------------------- */

    /**
     * Starts the camera preview and requests an auto-focus if the camera has one.
     */
    public void startCamera() {
        // Starting twice is a no-op. Frame state is reset so a stale frame is not decoded after a
        // restart.
        if (mCamera != null && !mIsPreviewStarted) {
            // Initializes the camera.
            mIsAutoFocusInProgress = false;
            mFrameData = null;
            if (mDecodingThread != null) {
                mDecodingThread.initialize();
            }
            // Allocates the callback buffer.
            if (mPreviewFrameSize > 0) {
                // mPreviewFrameSize is 0 until surfaceChanged() sets the parameters, and again
                // after surfaceDestroyed(). In that case no buffer is allocated.
                try {
                    mCallbackBuffer = new byte[mPreviewFrameSize];
                } catch (OutOfMemoryError e) {
                    mCallbackBuffer = null;
                }
            }
            if (mCallbackBuffer != null) {
                mCamera.setPreviewCallbackWithBuffer(mPreviewCallback);
                mCamera.addCallbackBuffer(mCallbackBuffer);
            } else {
                // Without a buffer, the camera supplies its own array for each frame.
                mCamera.setPreviewCallback(mPreviewCallback);
            }
            try {
                // Starts the preview.
                mCamera.startPreview();
                // Set only once startPreview() succeeded, because requestAutoFocus() checks it.
                mIsPreviewStarted = true;
                // Does auto-focus if the camera has one.
                requestAutoFocus();
            } catch(RuntimeException e) {
                // On failure, frame delivery is detached and the buffer dropped before reporting.
                mCamera.setPreviewCallback(null);
                mCallbackBuffer = null;
                mListener.onCameraIssue();
            }
        }
    }

    /**
     * Stops the camera preview and cancels any auto-focus.
     */
    public void stopCamera() {
        if (mCamera != null && mIsPreviewStarted) {
            // Holding the preview-callback lock keeps onPreviewFrame() and decode() from seeing a
            // half-stopped camera.
            synchronized (mPreviewCallback) {
                // Stops the preview.
                mCamera.setPreviewCallback(null);
                mCamera.stopPreview();
                mIsPreviewStarted = false;
                try {
                    mCamera.cancelAutoFocus();
                } catch(RuntimeException e) {
                    /* It has not started auto-focus. */
                }
                // A null frame tells decode() after its wait that the camera stopped, so it skips
                // the focus logic and does not return the buffer.
                mFrameData = null;
                mCallbackBuffer = null; // The callback buffer must be reallocated each time the size changes.
            }
            if (mDecodingThread != null && mDecodingThread.getHandler() != null) {
                mDecodingThread.getHandler().removeMessages(R.id.msg_decode);
            }
            mScannerHandler.removeMessages(R.id.msg_auto_focus);
            mScannerHandler.removeMessages(R.id.msg_barcode_found);
            mScannerHandler.removeMessages(R.id.msg_qr_code_found);
        }
    }

    /**
     * Sets the camera display orientation to the camera orientation and current orientation.
     */
    public void setCameraDisplayOrientation(int cameraId) {
        final int DEGREE_0 = 0;
        final int DEGREE_90 = 90;
        final int DEGREE_180 = 180;
        final int DEGREE_270 = 270;
        final int DEGREE_360 = 360;

        // Find the current rotation.
        Activity activity = (Activity) this.getContext();
        Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
        Camera.getCameraInfo(cameraId, cameraInfo);
        int degrees;

        int rotation = activity.getWindowManager().getDefaultDisplay().getRotation();
        switch (rotation) {
            case Surface.ROTATION_0:
                degrees = DEGREE_0;
                break;
            case Surface.ROTATION_90:
                degrees = DEGREE_90;
                break;
            case Surface.ROTATION_180:
                degrees = DEGREE_180;
                break;
            case Surface.ROTATION_270:
                degrees = DEGREE_270;
                break;
            default:
                degrees = 0;
                break;
        }

        // Compute the rotation and set it.
        int result;
        if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            // A front camera is mirrored. For example, orientation 270 at rotation 0 gives 270,
            // then (360 - 270) % 360 = 90.
            result = (cameraInfo.orientation + degrees) % DEGREE_360;
            result = (DEGREE_360 - result) % DEGREE_360; // compensate the mirror
        } else {
            // Adding 360 keeps the result non-negative. For example, orientation 90 at rotation
            // 270 gives (90 - 270 + 360) % 360 = 180.
            result = (cameraInfo.orientation - degrees + DEGREE_360) % DEGREE_360;
        }
        mCamera.setDisplayOrientation(result);
    }

    /* Private methods ----------------------------------------------------- */

    /** Asks the camera hardware to perform an autofocus. */
    void requestAutoFocus() {
        // Ensures the camera is useable.
        if (mCamera == null || !mHasCameraAutoFocus || !mIsPreviewStarted || mIsAutoFocusInProgress) {
            return;
        }
        // Initiates an auto-focus.
        try {
            mCamera.autoFocus(mAutoFocusCallback);
            // The flag is set only if autoFocus() was accepted, and the callback clears it
            // whatever the outcome.
            mIsAutoFocusInProgress = true;
        } catch (RuntimeException re) {
            Log.e(TAG, "Camera auto-focus failed: " + re.getLocalizedMessage());
        }
    }

    private void setCameraParameters(int width, int height) {
        // Changes to this Parameters object take effect only at setParameters() below.
        Camera.Parameters parameters = mCamera.getParameters();

        // Sets the preview size with the longer side first.
        if (width > height) {
            setPreviewSize(width, height, parameters);
        } else {
            setPreviewSize(height, width, parameters);
        }

        // Sets the zoom to focus on barcode area.
        setZoom(parameters);

        // Sets auto-focus mode.
        if (parameters.getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
            parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
            mHasCameraAutoFocus = true;
        } else {
            mHasCameraAutoFocus = false;
        }

        // Sets the frame rate.
        setPreviewFramerate(parameters);

        // Sets the focus and metering areas.
        setFocusAndMeteringArea(parameters);

        try {
            // Writes modified parameters to the hardware.
            mCamera.setParameters(parameters);
        } catch (RuntimeException re) {
            mListener.onCameraIssue();
        }

        // Retrieves the modified parameters from the hardware.
        parameters = mCamera.getParameters();
        // Read back from the hardware, since the camera may not use the exact values requested.
        mPreviewSize = parameters.getPreviewSize();
        int previewFormat = parameters.getPreviewFormat();
        int bitsPerPixel = ImageFormat.getBitsPerPixel(previewFormat);
        // For example, 1280x720 at 12 bits per pixel gives 1280 * 720 * 12 / 8 = 1,382,400 bytes.
        // An unknown format gives a non-positive size, so no buffer is allocated.
        mPreviewFrameSize = mPreviewSize.width * mPreviewSize.height * bitsPerPixel / 8;

        // Resize the preview surface to the right aspect ratio.
        int surfaceHeight;
        if (width < height) {
            // The preview is turned to the view's orientation. For example, with a 1280x720
            // preview, a portrait width of 720 gives a height of 1280 and a landscape width of
            // 1280 gives 720.
            surfaceHeight = Math.round((float) width * mPreviewSize.width / mPreviewSize.height);
        } else {
            surfaceHeight = Math.round((float) width * mPreviewSize.height / mPreviewSize.width);
        }
        setLayoutParams(new FrameLayout.LayoutParams(width, surfaceHeight, Gravity.CENTER));
    }

    @SuppressWarnings("deprecation")
    private void setPreviewSize(int width, int height, Camera.Parameters parameters) {
        Point preferredPreviewSizeFromDisplay = null;
        String previewSizeValueString = parameters.get("preview-size-values");
        // If the preview-size-values is available, get the correct preview size
        if (previewSizeValueString == null) {
            // otherwise, fall back to preview-size-value
            previewSizeValueString = parameters.get("preview-size-value");
        }

        if (previewSizeValueString != null) {
            preferredPreviewSizeFromDisplay = findBestPreviewSize(previewSizeValueString, width, height);
        }

        // For example, with no size list, a 1000x601 request becomes 992x600.
        if (preferredPreviewSizeFromDisplay != null) {
            parameters.setPreviewSize(preferredPreviewSizeFromDisplay.x, preferredPreviewSizeFromDisplay.y);
        } else {
            // If no supported size is known, use the view size rounded down to a multiple of 16 by 2.
            parameters.setPreviewSize(width >> 4 << 4, height >> 1 << 1);
        }
    }

   /**
     * Returns the supported preview size closest to the given size, or null if none is found.
     */
    private static Point findBestPreviewSize(CharSequence previewValues, int width, int height) {
        Point bestSize = null;
        int bestGap = Integer.MAX_VALUE;

        for (String previewValue : COMMA_PATTERN.split(previewValues)) {
            previewValue = previewValue.trim();

            int timesLoc = previewValue.indexOf('x');
            if (timesLoc < 0) {
                continue;
            }
            int previewWidth;
            int previewHeight;
            try {
                previewWidth = Integer.parseInt(previewValue.substring(0, timesLoc));
                previewHeight = Integer.parseInt(previewValue.substring(timesLoc + 1));
            } catch (NumberFormatException nfe) {
                continue;
            }

            // Distance is the sum of width and height differences. For 1280x720, the entry
            // 1280x768 scores 48 and 640x480 scores 880.
            int gap = Math.abs(previewWidth - width) + Math.abs(previewHeight - height);
            if (gap == 0) {
                bestSize = new Point(previewWidth, previewHeight);
                break;
            }
            // On a tie the earlier entry stays. Entries without an 'x' or with non-numbers are
            // skipped.
            if (gap < bestGap) {
                bestGap = gap;
                bestSize = new Point(previewWidth, previewHeight);
            }
        }

        // A best entry with a non-positive side yields null, so the caller falls back to the view
        // size.
        if (bestSize != null && bestSize.x > 0 && bestSize.y > 0) {
            return bestSize;
        }
        return null;
    }

    /**
     * Sets the camera's zoom to capture only the view finder zone.
     */
    private void setZoom(Camera.Parameters parameters) {
        String zoomSupportedString = parameters.get("zoom-supported");
        if (zoomSupportedString != null && !Boolean.parseBoolean(zoomSupportedString)) {
            return;
        }

        int tenDesiredZoom = DESIRED_ZOOM_X10;

        // Max available zoom.
        String maxZoomString = parameters.get("max-zoom");
        if (maxZoomString != null) {
            try {
                double maxZoom = Double.parseDouble(maxZoomString);
                // Values are kept in tenths. For example, a max-zoom of 2.0 caps the default 27 at
                // 20.
                int tenTimesMaxZoom = (int) (10.0 * maxZoom);
                // If the max is less than the desired, adjust down.
                tenDesiredZoom = tenTimesMaxZoom < tenDesiredZoom ? tenTimesMaxZoom : tenDesiredZoom;
            } catch (NumberFormatException nfe) {
                /* Nop */
            }
        }

        // Max available zoom for taking pictures.
        String takingPictureZoomMaxString = parameters.get("taking-picture-zoom-max");
        if (takingPictureZoomMaxString != null) {
            try {
                // This value is compared as-is, so it is taken to be already in tenths.
                int tenMaxZoomForTakingPicture = Integer.parseInt(takingPictureZoomMaxString);
                tenDesiredZoom = tenMaxZoomForTakingPicture < tenDesiredZoom ? tenMaxZoomForTakingPicture : tenDesiredZoom;
            } catch (NumberFormatException nfe) {
                /* Nop */
            }
        }

        // Choose the zoom supported by the camera which is closest to the desired zoom.
        String motZoomValuesString = parameters.get("mot-zoom-values");
        if (motZoomValuesString != null) {
            tenDesiredZoom = findBestMotZoomX10(motZoomValuesString, tenDesiredZoom);
        }

        // Rounds the zoom down to the zoom step.
        String motZoomStepString = parameters.get("mot-zoom-step");
        if (motZoomStepString != null) {
            try {
                double motZoomStep = Double.parseDouble(motZoomStepString.trim());
                int tenZoomStep = (int) (10.0 * motZoomStep);
                // For example, a step of 0.5 gives 5, and 27 becomes 25. Steps of 0.1 or less are
                // skipped because they would change nothing.
                if (tenZoomStep > 1) {
                    tenDesiredZoom -= tenDesiredZoom % tenZoomStep;
                }
            } catch (NumberFormatException nfe) {
                /* Nop */
            }
        }

        // Sets zoom.
        if (maxZoomString != null || motZoomValuesString != null) {
            // Written back in real units. For example, 25 becomes "2.5".
            parameters.set("zoom", String.valueOf(tenDesiredZoom / 10.0));
        }

        // Sets the zoom for devices using taking-picture-zoom-max.
        if (takingPictureZoomMaxString != null) {
            parameters.set("taking-picture-zoom", tenDesiredZoom);
        }
    }

    /**
     * Returns the supported zoom value, multiplied by 10, closest to the desired one.
     */
    private static int findBestMotZoomX10(CharSequence goodValues, int tenDesiredZoom) {
        int tenBestValue = 0;
        for (String stringValue : COMMA_PATTERN.split(goodValues)) {
            stringValue = stringValue.trim();
            double value;
            try {
                value = Double.parseDouble(stringValue);
            } catch (NumberFormatException nfe) {
                // One unreadable entry discards the whole list and keeps the desired zoom.
                return tenDesiredZoom;
            }
            int tenValue = (int) (10.0 * value);
            // On a tie the earlier value stays. For example, with values 1.0, 2.0 and 3.0 and a
            // desired 27, the result is 30.
            if (Math.abs(tenDesiredZoom - tenValue) < Math.abs(tenDesiredZoom - tenBestValue)) {
                tenBestValue = tenValue;
            }
        }
        return tenBestValue;
    }

    // Sets the fastest preview fps range whose minimum does not exceed MAX_FPS_MIN.
    private void setPreviewFramerate(final Camera.Parameters parameters) {
        List<int[]> supportedPreviewFpsRanges = new ArrayList<>();
        for (int[] range : parameters.getSupportedPreviewFpsRange()) {
            // Range values are frames per second times 1000, so 30000 allows a minimum of at most
            // 30 fps.
            if (range[Camera.Parameters.PREVIEW_FPS_MIN_INDEX] <= MAX_FPS_MIN) {
                supportedPreviewFpsRanges.add(range);
            }
        }
        if (supportedPreviewFpsRanges.size() == 0) {
            return; // No suitable fps range.
        }
        // Sort collection to assure the highest fps being first.
        Collections.sort(supportedPreviewFpsRanges, new Comparator<int[]>() {
            @Override
            public int compare(int[] fpsRange1, int[] fpsRange2) {
                int maxFps1 = fpsRange1[Camera.Parameters.PREVIEW_FPS_MAX_INDEX];
                int maxFps2 = fpsRange2[Camera.Parameters.PREVIEW_FPS_MAX_INDEX];
                // Sorts by maximum descending, then by minimum descending. For example,
                // [15000,30000], [30000,30000] and [7000,24000] order as [30000,30000] first.
                int result = maxFps2 - maxFps1;
                if (result == 0) {
                    int minFps1 = fpsRange1[Camera.Parameters.PREVIEW_FPS_MIN_INDEX];
                    int minFps2 = fpsRange2[Camera.Parameters.PREVIEW_FPS_MIN_INDEX];
                    result = minFps2 - minFps1;
                }
                return result;
            }
        });
        int[] fpsRange = supportedPreviewFpsRanges.get(0);
        parameters.setPreviewFpsRange(
                fpsRange[Camera.Parameters.PREVIEW_FPS_MIN_INDEX],
                fpsRange[Camera.Parameters.PREVIEW_FPS_MAX_INDEX]);
    }

    private void setFocusAndMeteringArea(final Camera.Parameters parameters) {
        mPreviewSize = parameters.getPreviewSize();

        // The area spans 3/4 of the height and is scaled horizontally by the preview's aspect ratio.
        int horizontalGap;
        if (mPreviewSize.width > mPreviewSize.height) {
            // The area coordinates run from -1000 to 1000, and the half-height is 750. For
            // example, a 1280x720 preview gives a half-width of round(720 * 2250 / 5120) = 316.
            horizontalGap = Math.round((float) (mPreviewSize.height * 2250) / (mPreviewSize.width * 4));
        } else {
            horizontalGap = Math.round((float) (mPreviewSize.width * 2250) / (mPreviewSize.height * 4));
        }
        Rect focusZoneCoordinates = new Rect(-horizontalGap, -750, horizontalGap, 750);
        // Weight 1000 is the highest allowed. The same single area serves as both metering and
        // focus area where supported.
        Camera.Area area = new Camera.Area(focusZoneCoordinates, 1000);
        List<Camera.Area> meteringAreas = Collections.singletonList(area);
        if (parameters.getMaxNumMeteringAreas() > 0) {
            parameters.setMeteringAreas(meteringAreas);
        }
        if (parameters.getMaxNumFocusAreas() > 0) {
            parameters.setFocusAreas(meteringAreas);
        }
    }

    /**
     * Decodes barcodes and QR Codes in background.
     *
     */
    private class DecodingThread extends Thread {

        /** The handler to receive Messages in the background thread. */
        private Handler mHandler;

        private ExecutorService mExecutorService;

        private int mNumberConsecutiveFailedDecodingSinceFocusEnded = 0;

        public DecodingThread () {
            super();
            setPriority(MAX_PRIORITY);
            initialize();
        }

        synchronized Handler getHandler() {
            // Waits up to 1 s for run() to create the handler. Callers can still get null if it is
            // not ready by then.
            if (mHandler == null) {
                // Handler is not available, wait for it to be initialized.
                try {
                    mDecodingThread.wait(1000);
                } catch (InterruptedException e) {
                    /* Nop, if handler still null, it will be checked afterwards */
                }
            }
            return mHandler;
        }

        public void initialize() {
            // A restart replaces the pool, so the old one is shut down and its threads end.
            if (mExecutorService != null) {
                mExecutorService.shutdown();
            }
            mExecutorService = Executors.newFixedThreadPool(
                    2, new ThreadFactory() {
                        @Override
                        public Thread newThread(Runnable r) {
                            Thread t = new Thread(r);
                            t.setPriority(Thread.MAX_PRIORITY);
                            return t;
                        }
                    }
            );
            mNumberConsecutiveFailedDecodingSinceFocusEnded = 0;
            // A new session starts with no code found and a reset reader, so old results cannot
            // block decoding.
            mFoundBarcodeOrQRCode = false;
            VSBarcodeReader.reset();
        }

        @Override
        public void run() {
            // The Handler below binds to this thread's looper, so the looper must be prepared
            // first.
            Looper.prepare(); // mHandler is initialized here.
            synchronized (this) {
                mHandler = new Handler() {
                    @Override
                    public void handleMessage(Message msg) {
                        if (msg.what == R.id.msg_decode) {
                            if (mIsPreviewStarted && !mFoundBarcodeOrQRCode) {
                                decode();
                            }
                        } else if (msg.what == R.id.msg_quit) {
                            Looper.myLooper().quit();
                        }
                    }
                };
                // Wakes any caller blocked in getHandler().
                notify();
            }
            Looper.loop();
            // Reached only after msg_quit ends the loop. Pending decodes are interrupted, with up
            // to 500 ms to finish.
            mExecutorService.shutdownNow();
            try {
                mExecutorService.awaitTermination(500, TimeUnit.MILLISECONDS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }

        // Must be called from handleMessage() when a DECODE message is received.
        private void decode() {

            // Current preview frame coordinates to be decoded.
            // Data and dimension might not be consistent because activity might resume and
            // recreate a new preview callback.
            byte[] frameData;
            // The dimensions are read before the frame lock, so they may belong to a different
            // preview size than the frame.
            int width = mPreviewSize.width;
            int height = mPreviewSize.height;
            boolean frameDataIsAutoFocusInProgress;

            // Grabs next frame to be decoded.
            synchronized (mPreviewCallback) {
                if (mFrameData == null) {
                    return; // Sporadically happens.
                }
                frameData = mFrameData;
                frameDataIsAutoFocusInProgress = mFrameDataIsAutoFocusInProgress;
            }

            // The decode runs on the pool thread, but the auto-focus bookkeeping below stays on
            // this thread.
            if (mFrameData != null) {
                // VSBarcodeReader#decodeNextImageMultiple() is blocking, it cannot be interrupted. So a separate thread is needed for it.
                Callable<Boolean> decodeImageCallable = new Callable<Boolean>() {
                    @Override
                    public Boolean call() {
                        VSBarcodeReader.VSPoint roiPoint1 = new VSBarcodeReader.VSPoint(0.0, 0.0);
                        VSBarcodeReader.VSPoint roiPoint2 = new VSBarcodeReader.VSPoint(1.0, 1.0);
                        VSBarcodeReader.VSBarcodeData[] foundBarcodes = VSBarcodeReader.decodeNextImageMultiple(
                                frameData,
                                width,
                                height,
                                mHasCameraAutoFocus ? 1 : 0,
                                BARCODE_TYPES_MASK,
                                roiPoint1,
                                roiPoint2);
                        String text = "";
                        int symbology = 0;

                        if (foundBarcodes.length > 0) {
                            symbology = foundBarcodes[0].symbology;
                            if (((symbology & 0x18000) != 0)) {
                                // Formats 2D codes from their raw data.
                                Charset encoding;
                                if (symbology == 32768) {
                                    // UTF-8
                                    encoding = Charset.forName("UTF-8");
                                } else {
                                    // ISO-8859-1
                                    encoding = Charset.forName("ISO-8859-1");
                                }
                                text = BarQrCodeUtil.format(foundBarcodes[0].data, foundBarcodes[0].mode, encoding);
                            } else {
                                text = foundBarcodes[0].text;
                            }
                        }
                        // An empty text counts as a failed attempt, even if the reader returned an
                        // entry.
                        if (text.length() > 0) {
                            // Barcode found, sends it to the UI thread.
                            mFoundBarcodeOrQRCode = true;
                            // The flag is set before posting, so further frames are ignored and no
                            // second result is decoded.
                            mScannerHandler.obtainMessage(R.id.msg_barcode_found, symbology, 0, text).sendToTarget();
                            return true;
                        }
                        return false;
                    }
                };

                try {
                    // invokeAll() blocks until the decode finishes. If this thread is interrupted,
                    // it returns early while the reader call keeps running in the pool.
                    mExecutorService.invokeAll(Arrays.asList(decodeImageCallable));
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    return;
                }

                if (mFrameData != null) { // It might be null if the camera was stopped.

                    // Starts autofocus after 2 successive failed decoding attempts while no autofocus was in progress.
                    if (!mFoundBarcodeOrQRCode) {
                        // A frame taken during auto-focus resets the failure count, so only frames
                        // taken after focusing count toward a new request.
                        if (frameDataIsAutoFocusInProgress) {
                            mNumberConsecutiveFailedDecodingSinceFocusEnded = 0;
                        } else {
                            mNumberConsecutiveFailedDecodingSinceFocusEnded++;
                            // For example, two failed frames in a row with no focus running post
                            // one request. It goes to the UI thread, where requestAutoFocus()
                            // touches the camera.
                            if (mHasCameraAutoFocus && !mIsAutoFocusInProgress && mNumberConsecutiveFailedDecodingSinceFocusEnded >= 2) {
                                // If no autofocus yet in progress, start it now.
                                mScannerHandler.obtainMessage(R.id.msg_auto_focus).sendToTarget();
                            }
                        }
                    }

                    // Acquires the lock to avoid conflict with new frames.
                    synchronized (mPreviewCallback) {
                        // Clearing the frame under the lock lets the next preview callback send a
                        // new decode message.
                        mFrameData = null;
                        // The single callback buffer goes back to the camera only here, so in
                        // buffered mode no new frame arrives until the current one is decoded.
                        // After a find it is never returned, which stops frame delivery.
                        if (!mFoundBarcodeOrQRCode && mCallbackBuffer != null) { // Buffer becomes null when camera is stopped.
                            mCamera.addCallbackBuffer(mCallbackBuffer);
                        }
                    }
                }
            }
        }
    }

    /**
     * This handler receives Messages from the decoding thread: it requests auto-focus and reports found barcodes.
     */
    @SuppressLint("HandlerLeak")
    private class ScannerHandler extends Handler {

        @Override
        public void handleMessage(Message message) {
            if (message.what == R.id.msg_auto_focus) {
                // Starts auto-focus.
                requestAutoFocus();
            } else if (message.what == R.id.msg_barcode_found && mIsPreviewStarted) {
                // Reports the found barcode.
                String text = (String) message.obj;
                // arg1 carries the symbology set by the decoding callable, and obj carries the
                // text.
                int symbology = message.arg1;
                mListener.onCodeScanned(VSBarcodeReader.getBarcodeTypeId(symbology), text);
                // Stopping after a report also discards any pending results, so a code is reported
                // once per camera start.
                stopCamera();
            }
        }
    }
    
}
