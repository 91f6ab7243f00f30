// Stand-in for the maker's native barcode reader (com.valnorix.VSBarcodeReader), which can't be had: it hands the decoding on to ZXing core.
package com.valnorix;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.multi.GenericMultipleBarcodeReader;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

/**
 * Decodes barcodes and QR codes in camera preview frames.
 */
public final class VSBarcodeReader {

    /** EAN-13; a UPC-A is read as an EAN-13 with a leading 0. */
    private static final int SYMBOLOGY_EAN13 = 1;
    private static final int SYMBOLOGY_EAN8 = 2;
    private static final int SYMBOLOGY_UPCE = 4;
    /** QR code with UTF-8 text. */
    private static final int SYMBOLOGY_QR = 32768;

    /** The data mode of a 2D code whose data holds the bytes of its text. */
    private static final int MODE_BYTE = 4;

    private static final int[] SYMBOLOGIES = {SYMBOLOGY_EAN13, SYMBOLOGY_EAN8, SYMBOLOGY_UPCE, SYMBOLOGY_QR};
    private static final BarcodeFormat[] FORMATS = {BarcodeFormat.EAN_13, BarcodeFormat.EAN_8, BarcodeFormat.UPC_E, BarcodeFormat.QR_CODE};
    private static final String[] TYPE_IDS = {"EAN13", "EAN8", "UPCE", "QR"};

    private static MultiFormatReader sReader;

    private VSBarcodeReader() {
    }

    /** A point of the frame, in fractions of its width and height. */
    public static final class VSPoint {
        final double x;
        final double y;

        public VSPoint(final double x, final double y) {
            this.x = x;
            this.y = y;
        }
    }

    /** A code found in a frame: the text of a 1D code, or the data and its mode for a 2D code. */
    public static final class VSBarcodeData {
        public int symbology;
        public String text;
        public byte[] data;
        public int mode;
    }

    public static synchronized void VSinit() {
        sReader = new MultiFormatReader();
    }

    /** The native reader skips blurry frames above this threshold; ZXing has no such gate and tries every frame. */
    public static void setBlurryAcceptanceThresholdWithAF(final int threshold) {
    }

    public static synchronized void reset() {
        sReader.reset();
    }

    /**
     * Decodes the codes of the given symbologies in the region of interest of an NV21 frame, whose
     * luminance plane is its first width * height bytes.
     *
     * @return the codes found, or an empty array
     */
    public static synchronized VSBarcodeData[] decodeNextImageMultiple(final byte[] frame, final int width, final int height,
            final int autoFocus, final int typesMask, final VSPoint roiTopLeft, final VSPoint roiBottomRight) {
        final List<BarcodeFormat> formats = new ArrayList<>();
        for (int i = 0; i < SYMBOLOGIES.length; i++) {
            if ((typesMask & SYMBOLOGIES[i]) != 0) {
                formats.add(FORMATS[i]);
            }
        }
        final Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
        hints.put(DecodeHintType.POSSIBLE_FORMATS, formats);
        hints.put(DecodeHintType.CHARACTER_SET, StandardCharsets.UTF_8.name());

        final int left = (int) (roiTopLeft.x * width);
        final int top = (int) (roiTopLeft.y * height);
        final PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(frame, width, height, left, top,
                (int) (roiBottomRight.x * width) - left, (int) (roiBottomRight.y * height) - top, false);
        final Result[] results;
        try {
            results = new GenericMultipleBarcodeReader(sReader).decodeMultiple(
                    new BinaryBitmap(new HybridBinarizer(source)), hints);
        } catch (NotFoundException e) {
            return new VSBarcodeData[0];
        }

        final VSBarcodeData[] found = new VSBarcodeData[results.length];
        for (int i = 0; i < results.length; i++) {
            found[i] = new VSBarcodeData();
            found[i].symbology = SYMBOLOGIES[Arrays.asList(FORMATS).indexOf(results[i].getBarcodeFormat())];
            if (found[i].symbology == SYMBOLOGY_QR) {
                found[i].data = results[i].getText().getBytes(StandardCharsets.UTF_8);
                found[i].mode = MODE_BYTE;
            } else {
                found[i].text = results[i].getText();
            }
        }
        return found;
    }

    /** The type id of a symbology: "QR" for a QR code, else the name of the 1D type; null if unknown. */
    public static String getBarcodeTypeId(final int symbology) {
        for (int i = 0; i < SYMBOLOGIES.length; i++) {
            if (SYMBOLOGIES[i] == symbology) {
                return TYPE_IDS[i];
            }
        }
        return null;
    }
}
