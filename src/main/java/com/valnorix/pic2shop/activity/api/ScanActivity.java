package com.valnorix.pic2shop.activity.api;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Browser;
import android.widget.Toast;

import com.valnorix.pic2shop.R;
import com.valnorix.pic2shop.activity.helper.ScannerActivity;
import com.valnorix.pic2shop.contract.Pic2ShopContract;

/**
 * This activity handles the scan intent.
 */
public class ScanActivity extends Activity {

    /**
     * These markers tell a Google product scan URL from a pic2shop one; the Google test needs both
     * this prefix and the suffix below.
     */
    private static final String GOOGLE_PRODUCT_SCAN_URL_PREFIX = "http://www.google.";
    private static final String GOOGLE_PRODUCT_SCAN_URL_SUFFIX = "/m/products/scan";
    private static final String[] PIC2SHOP_SCAN_URL_PARTS = {"pic2shop.com", "/scan"};

    /**
     * onActivityResult matches this code before reading the scanned barcode.
     */
    private static final int SCAN_REQUEST_CODE = 1405;

    private boolean mStartedByViewUrlAction;
    private boolean mStartedByScanAction;
    private String mProductScanUrl;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // check whether we were started by VIEW with the product search URL
        // or by the scan action
        final Intent intent = getIntent();
        final String action = (intent == null) ? null : intent.getAction();
        mStartedByViewUrlAction = Intent.ACTION_VIEW.equals(action);
        mStartedByScanAction = Pic2ShopContract.Scan.ACTION.equals(action);
        String url = (intent == null) ? null : intent.getDataString();
        // keep the URL only if we have been started by the VIEW action
        mProductScanUrl = (mStartedByViewUrlAction ? url : null);
        // With no intent or any other action, the activity closes without starting the scanner.
        if (!(mStartedByViewUrlAction || mStartedByScanAction)) {
            // finish immediately
            finish();
            return;
        }

        // start the scanner, unless it is already open and this activity was only recreated
        if (savedInstanceState == null) {
            startActivityForResult(ScannerActivity.getIntentForResult(ScanActivity.this), SCAN_REQUEST_CODE);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any result other than RESULT_OK, such as a cancelled scan, skips straight to finish()
        // with no result set, so the caller gets RESULT_CANCELED.
        switch (resultCode) {
            case RESULT_OK:
                if (requestCode == SCAN_REQUEST_CODE) {
                    final String format = data.getStringExtra(ScannerActivity.CODE_FORMAT);
                    final String code = data.getStringExtra(ScannerActivity.CODE_DATA);

                    if (mStartedByScanAction) {
                        // propagate the result (SCAN action)
                        final Intent intent = new Intent(Pic2ShopContract.Scan.ACTION);
                        intent.addFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
                        // Only the code goes back to the caller; the format is dropped.
                        intent.putExtra(Pic2ShopContract.Scan.BARCODE, code);
                        setResult(RESULT_OK, intent);

                    } else if (mStartedByViewUrlAction) {
                        // open callback URL with the code
                        if (mProductScanUrl != null) {
                            // suffix by /scan or param for callback
                            final boolean google = mProductScanUrl.startsWith(GOOGLE_PRODUCT_SCAN_URL_PREFIX)
                                    && mProductScanUrl.contains(GOOGLE_PRODUCT_SCAN_URL_SUFFIX);
                            final boolean pic2Shop = (mProductScanUrl.contains(PIC2SHOP_SCAN_URL_PARTS[0]) && mProductScanUrl.contains(PIC2SHOP_SCAN_URL_PARTS[1]))
                                    || mProductScanUrl.startsWith("pic2shop");
                            String callbackUrl = null;

                            if (google) {
                                callbackUrl = mProductScanUrl.substring(0, mProductScanUrl.lastIndexOf("/scan"));
                            } else if (pic2Shop) {
                                // extract the callback param
                                final Uri uri = Uri.parse(mProductScanUrl);
                                // Null when the query has no "callback" parameter; the returned
                                // value is already decoded.
                                callbackUrl = uri.getQueryParameter("callback");
                            }

                            // Also reached when the URL matched neither the Google nor the
                            // pic2shop pattern.
                            if (callbackUrl == null) {
                                // null -> cannot handle the URL
                                Toast.makeText(this, R.string.cannot_open_callback_url, Toast.LENGTH_SHORT).show();
                            } else {
                                final StringBuilder sb = new StringBuilder();
                                sb.append(callbackUrl);
                                // properly encode the barcode
                                String encodedCode = Uri.encode(code);
                                // Only "QR" takes this branch; any other format, including the
                                // null sent by the keypad, goes the EAN/UPC way.
                                if ("QR".equals(format)) {
                                    if (callbackUrl.contains(Pic2ShopContract.Scan.CALLBACK_URL_QR_PARAM)) {
                                        // replace substring QR
                                        // The builder already holds callbackUrl, so it is emptied
                                        // before the substituted URL goes in.
                                        sb.setLength(0);
                                        // Every occurrence of the token anywhere in the URL is
                                        // replaced. Uri.encode escapes '$' and '\', so the code is
                                        // used literally as the replacement.
                                        sb.append(callbackUrl.replaceAll(Pic2ShopContract.Scan.CALLBACK_URL_QR_PARAM, encodedCode));

                                    } else {
                                        // append as 'qr' query param
                                        sb.append(callbackUrl.contains("?") ? "&qr=" : "?qr=");
                                        sb.append(encodedCode);
                                    }

                                } else {
                                    // find if the user asked for EAN or UPC format
                                    if (callbackUrl.contains(Pic2ShopContract.Scan.CALLBACK_URL_EAN_PARAM)) {
                                        // replace substring EAN
                                        // EAN is checked before UPC, so in a URL holding both
                                        // tokens, only EAN is replaced and UPC stays as typed.
                                        sb.setLength(0);
                                        sb.append(callbackUrl.replaceAll(Pic2ShopContract.Scan.CALLBACK_URL_EAN_PARAM, encodedCode));

                                    } else if (callbackUrl.contains(Pic2ShopContract.Scan.CALLBACK_URL_UPC_PARAM)) {
                                        // drop the leading zero of a 13-digit code to get a 12-digit UPC
                                        if (encodedCode.charAt(0) == '0' && encodedCode.length() == 13) {
                                            // A 13-digit EAN with a leading zero becomes a
                                            // 12-digit UPC-A, e.g. "0012345678905" gives
                                            // "012345678905".
                                            encodedCode = encodedCode.substring(1);
                                        }

                                        // replace substring UPC
                                        sb.setLength(0);
                                        sb.append(callbackUrl.replaceAll(Pic2ShopContract.Scan.CALLBACK_URL_UPC_PARAM, encodedCode));

                                    } else {
                                        // append as 'ean' query param
                                        sb.append(callbackUrl.contains("?") ? "&ean=" : "?ean=");
                                        sb.append(encodedCode);
                                    }
                                }

                                // open the URL in the browser
                                final Intent openCallbackUrlIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(sb.toString()));
                                // link intent to pic2shop using the application id
                                openCallbackUrlIntent.putExtra(Browser.EXTRA_APPLICATION_ID, getPackageName());
                                try {
                                    // Thrown when no installed app can open the URI; the user sees
                                    // the same toast as for a missing callback.
                                    startActivity(openCallbackUrlIntent);
                                } catch (ActivityNotFoundException e) {
                                    Toast.makeText(this, R.string.cannot_open_callback_url, Toast.LENGTH_SHORT).show();
                                }
                            }
                        }
                    }
                }
                break;
        }

        // Runs on every path, so this activity never stays open after the scanner returns.
        finish();
    }
}
