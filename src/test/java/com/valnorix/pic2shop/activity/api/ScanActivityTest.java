/*
 * Robolectric tests that drive ScanActivity end to end: it is started with an intent, its request
 * to ScannerActivity is checked, and a scan result is fed back as ScannerActivity would send it.
 * The scan action is expected to return the code to the caller, while a VIEW on a scan URL is
 * expected to open the callback URL with the code put in. Helpers build intents and replay
 * results, and the last test checks through the package manager that the manifest routes the
 * intents to ScanActivity.
 */
package com.valnorix.pic2shop.activity.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.provider.Browser;

import com.valnorix.pic2shop.R;
import com.valnorix.pic2shop.activity.helper.AbstractHelperActivity;
import com.valnorix.pic2shop.activity.helper.ScannerActivity;
import com.valnorix.pic2shop.contract.Pic2ShopContract;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ScanActivityTest {

    /** Starts ScanActivity from the intent, as Android does, and checks the scanner request. */
    private static ScanActivity start(final Intent intent) {
        // setup() runs the activity through create, start and resume, so the scanner request must
        // already have been made by then.
        final ScanActivity activity = Robolectric.buildActivity(ScanActivity.class, intent).setup().get();
        final ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(new ComponentName(activity, ScannerActivity.class), request.intent.getComponent());
        // The result is later replayed with getIntentForResult, so this fixed request code ties
        // the start to the reply.
        assertEquals(1405, request.requestCode);
        return activity;
    }

    private static void scanned(final Activity activity, final String format, final String code) {
        // The result carries the format name and the decoded text under AbstractHelperActivity's
        // keys, as the scanner sends them.
        final Intent data = new Intent()
                .putExtra(AbstractHelperActivity.CODE_FORMAT, format)
                .putExtra(AbstractHelperActivity.CODE_DATA, code);
        shadowOf(activity).receiveResult(
                ScannerActivity.getIntentForResult(activity), Activity.RESULT_OK, data);
    }

    /** The callback URL opened after a scan of the code from a VIEW on the scan URL. */
    private static String callback(final String scanUrl, final String format, final String code) {
        final ScanActivity activity = start(new Intent(Intent.ACTION_VIEW, Uri.parse(scanUrl)));
        scanned(activity, format, code);
        // The activity is expected to finish after a scan whether or not a callback could be
        // opened; null is returned when nothing was started.
        assertTrue(activity.isFinishing());
        final Intent opened = shadowOf(activity).getNextStartedActivity();
        return opened == null ? null : opened.getDataString();
    }

    private static Intent scanIntent() {
        // Setting the package keeps resolution to this app, so the intent reaches ScanActivity and
        // no other handler of the action.
        return new Intent(Pic2ShopContract.Scan.ACTION).setPackage(RuntimeEnvironment.getApplication().getPackageName());
    }

    @Test
    public void scanIntentReturnsTheCode() {
        final ScanActivity activity = start(scanIntent());
        scanned(activity, "EAN13", "4006381333931");

        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals("4006381333931", shadowOf(activity).getResultIntent().getStringExtra(Pic2ShopContract.Scan.BARCODE));
    }

    @Test
    public void cancelledScanAndOtherActions() {
        final ScanActivity activity = start(scanIntent());
        // A cancelled scan arrives with null data; the activity is expected to finish with
        // RESULT_CANCELED and no result intent.
        shadowOf(activity).receiveResult(
                ScannerActivity.getIntentForResult(activity), Activity.RESULT_CANCELED, null);
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
        assertNull(shadowOf(activity).getResultIntent());

        // Any action other than the scan action or VIEW is expected to finish at once, without
        // asking the scanner.
        final ScanActivity other = Robolectric.buildActivity(ScanActivity.class, new Intent(Intent.ACTION_SEND)).setup().get();
        assertTrue(other.isFinishing());
        assertNull(shadowOf(other).getNextStartedActivityForResult());
    }

    @Test
    public void scanUrlOpensItsCallbackWithTheCode() {
        // Uri.encode keeps the callback's own ? and & inside the callback parameter; the test
        // expects the EAN placeholder in its query to be replaced by the code while src=app is
        // kept.
        final ScanActivity activity = start(new Intent(Intent.ACTION_VIEW,
                Uri.parse("pic2shop://scan?callback=" + Uri.encode("http://shop.test/find?code=EAN&src=app"))));
        scanned(activity, "EAN13", "4006381333931");

        final Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("http://shop.test/find?code=4006381333931&src=app", opened.getDataString());
        // The browser gets this app's package as its application id.
        assertEquals(activity.getPackageName(), opened.getStringExtra(Browser.EXTRA_APPLICATION_ID));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void callbackUrlBranches() {
        final String scan = "pic2shop://scan?callback=";
        // A UPC placeholder in the path takes the code; a thirteen-digit code starting with 0
        // loses that 0, giving the twelve-digit UPC-A 012345678905.
        assertEquals("http://shop.test/p/012345678905",
                callback(scan + Uri.encode("http://shop.test/p/UPC"), "EAN13", "0012345678905"));
        assertEquals("http://shop.test/p/4006381333931",
                callback(scan + Uri.encode("http://shop.test/p/UPC"), "EAN13", "4006381333931"));
        // With no placeholder, the code is expected as an added ean query parameter.
        assertEquals("http://shop.test/p?ean=4006381333931",
                callback(scan + Uri.encode("http://shop.test/p"), "EAN13", "4006381333931"));
        // The web form of the scan URL works like the pic2shop scheme, and an existing query is
        // kept ahead of the added parameter.
        assertEquals("http://shop.test/p?x=1&ean=4006381333931",
                callback("https://www.pic2shop.com/scan?callback=" + Uri.encode("http://shop.test/p?x=1"), "EAN13", "4006381333931"));
        // A QR placeholder takes the scanned text percent-encoded as UTF-8: the space becomes %20
        // and é becomes %C3%A9.
        assertEquals("http://shop.test/q/a%20b%C3%A9",
                callback(scan + Uri.encode("http://shop.test/q/QR"), "QR", "a bé"));
        assertEquals("http://shop.test/q?qr=hello",
                callback(scan + Uri.encode("http://shop.test/q"), "QR", "hello"));
        // This scan URL carries no callback parameter, yet a products lookup with the code is
        // still expected.
        assertEquals("http://www.google.com/m/products?ean=4006381333931",
                callback("http://www.google.com/m/products/scan", "EAN13", "4006381333931"));

        // A scan URL without a callback starts nothing and is expected to show the cannot-open
        // toast.
        assertNull(callback("pic2shop://scan", "EAN13", "4006381333931"));
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.cannot_open_callback_url),
                ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void manifestRoutesTheScanIntentAndUrlsToScanActivity() {
        final ComponentName scanActivity = new ComponentName(RuntimeEnvironment.getApplication(), ScanActivity.class);
        for (String url : new String[] {"pic2shop://scan?callback=x", "https://pic2shop.com/scan?callback=x",
                "http://www.google.com/m/products/scan"}) {
            // The BROWSABLE category matches how a browser sends such links, so only filters that
            // accept it resolve.
            final Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(url)).addCategory(Intent.CATEGORY_BROWSABLE);
            assertEquals(url, scanActivity, view.resolveActivity(RuntimeEnvironment.getApplication().getPackageManager()));
        }
        assertEquals(scanActivity, scanIntent().resolveActivity(RuntimeEnvironment.getApplication().getPackageManager()));
        // Other paths on the same host must resolve to no activity at all.
        assertNull(new Intent(Intent.ACTION_VIEW, Uri.parse("https://pic2shop.com/other"))
                .resolveActivity(RuntimeEnvironment.getApplication().getPackageManager()));
    }
}
