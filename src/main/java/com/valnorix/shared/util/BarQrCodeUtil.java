package com.valnorix.shared.util;

import android.net.Uri;

import java.nio.charset.Charset;

/**
 * Helpers for scanned barcodes and QR codes.
 */
public final class BarQrCodeUtil {

    private static final String PLAY_STORE_HOST = "play.google.com";
    private static final String PLAY_STORE_PATH_PREFIX = "/store";

    private BarQrCodeUtil() {
    }

    /**
     * Whether the URL is a Play Store web page, which is opened outside of a WebView.
     */
    public static boolean isPlayStoreUrl(final String url) {
        final Uri uri = Uri.parse(url);
        final String path = uri.getPath();
        return PLAY_STORE_HOST.equalsIgnoreCase(uri.getHost()) && path != null
                && path.startsWith(PLAY_STORE_PATH_PREFIX);
    }

    /**
     * Returns the text of a 2D code from its raw data.
     *
     * @param data     the raw data of the code
     * @param mode     the data mode reported by the reader; the data is text in every mode
     * @param encoding the encoding of the text
     */
    public static String format(final byte[] data, final int mode, final Charset encoding) {
        return new String(data, encoding);
    }
}
