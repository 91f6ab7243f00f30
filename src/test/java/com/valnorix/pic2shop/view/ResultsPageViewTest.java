/*
 * Robolectric tests for ResultsPageView hosted in a small activity that implements its Listener.
 * They check the results URL it builds, the JavaScript interface named pic2shop through which the
 * page hands back infos, the progress bar and script injection on page events, which links leave
 * the WebView, back navigation and the error page. The WebView's shadow records loads, and its
 * WebViewClient is called directly to stand in for page events.
 */
package com.valnorix.pic2shop.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Bundle;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.valnorix.pic2shop.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Method;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class ResultsPageViewTest {

    /**
     * Errors on URLs under this address are expected to show the error text; errors elsewhere are
     * not.
     */
    private static final String RESULTS_URL = "https://www.barcode-results.example/iphone/decode3";

    /** A caller's activity, as in the README: it hosts the view and is its Listener. */
    public static class Host extends Activity implements ResultsPageView.Listener {
        /**
         * Held so tests can call into the view directly.
         */
        ResultsPageView resultsPageView;
        /**
         * Counts listener calls, so a test can tell how many backs the view reported.
         */
        int navigatedBack;
        /**
         * Stays null until the view forwards infos, so tests can tell that a call was refused.
         */
        String infos;

        @Override
        protected void onCreate(final Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            resultsPageView = new ResultsPageView(this);
            setContentView(resultsPageView);
        }

        @Override
        public void onNavigatedBackInResultsPageView() {
            navigatedBack++;
        }

        @Override
        public void onWebCallbackReceived(String myId, String secret, int androidAdNetwork, String adKeywords, String adSearchString) {
            // The arguments are joined with commas so one comparison checks all of them.
            infos = myId + "," + secret + "," + androidAdNetwork + "," + adKeywords + "," + adSearchString;
        }
    }

    private Host host;
    private WebView webView;
    private WebViewClient client;

    @Before
    public void start() {
        host = Robolectric.buildActivity(Host.class).setup().get();
        // Work the view posts while being set up runs only once the main looper idles.
        shadowOf(Looper.getMainLooper()).idle();
        webView = host.findViewById(R.id.results_webview);
        // The view's own client is fetched so page events can be sent to it directly.
        client = shadowOf(webView).getWebViewClient();
    }

    /** The page's script calling pic2shop.setInfos. */
    private void pageSetsInfos(final String network) throws Exception {
        final Object pic2shop = shadowOf(webView).getJavascriptInterface("pic2shop");
        // The interface object's class may not be public, so its method is found by name and made
        // accessible.
        final Method setInfos = pic2shop.getClass().getMethod("setInfos", String.class, String.class, String.class, String.class, String.class);
        setInfos.setAccessible(true);
        setInfos.invoke(pic2shop, "id2", "secret2", network, "kw", "search");
        // The listener is reached through the main looper, hence the idle.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String shownData() {
        // Reads the HTML most recently loaded with loadDataWithBaseURL.
        return shadowOf(webView).getLastLoadDataWithBaseURL().data;
    }

    @Test
    public void loadsTheResultsPageAndReceivesItsInfos() throws Exception {
        host.resultsPageView.loadPic2shopResultsPage("4006381333931", "me", "s3cret", 7, "dev1");

        final String url = shadowOf(webView).getLastLoadedUrl();
        // The query is expected in a fixed order, with the request code ahead of the code.
        assertTrue(url, url.startsWith(RESULTS_URL + "?requestcode=7&ean=4006381333931&myid=me&secret=s3cret&device=dev1&osversion="));
        assertTrue(url, url.contains("&model="));
        // The language is the default locale's string form.
        assertTrue(url, url.endsWith("&version=7.0.2&language=" + Locale.getDefault()));

        pageSetsInfos("3");
        assertEquals("id2,secret2,3,kw,search", host.infos);

        final View progressBar = host.findViewById(R.id.results_progress_bar);
        client.onPageStarted(webView, url, null);
        assertEquals(View.VISIBLE, progressBar.getVisibility());
        client.onPageFinished(webView, url);
        // The progress bar shows while a page loads and hides when it ends.
        assertEquals(View.GONE, progressBar.getVisibility());
        // On finishing the results page, the view is expected to inject a script that calls
        // pic2shop.setInfos.
        assertTrue(shadowOf(webView).getLastLoadedUrl().startsWith("javascript:"));
        assertTrue(shadowOf(webView).getLastLoadedUrl().contains("pic2shop.setInfos("));
    }

    @Test
    public void infosNeedANumericNetworkAndTheResultsPage() throws Exception {
        host.resultsPageView.loadPic2shopResultsPage("4006381333931", null, null, 0, null);
        // A network that is not a number must not reach the listener.
        pageSetsInfos("none");
        assertNull(host.infos);

        host.resultsPageView.loadResultsPage("https://shop.test/item");
        // Once another page has loaded, infos are ignored even with a valid number.
        pageSetsInfos("3");
        assertNull(host.infos);
        client.onPageFinished(webView, "https://shop.test/item");
        // For a page other than the results page, finishing injects no script, so the last load is
        // the page itself.
        assertEquals("https://shop.test/item", shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void onlyPlayStoreAndNonHttpLinksLeaveTheWebView() {
        // Ordinary https links stay in the WebView: false lets it load them and no activity is
        // started.
        assertFalse(client.shouldOverrideUrlLoading(webView, "https://shop.test/item"));
        assertNull(shadowOf(host).getNextStartedActivity());

        assertTrue(client.shouldOverrideUrlLoading(webView, "https://play.google.com/store/apps/details?id=a.b"));
        assertEquals("https://play.google.com/store/apps/details?id=a.b", shadowOf(host).getNextStartedActivity().getDataString());
        // A link with the EXT prefix is expected to open with that prefix removed.
        assertTrue(client.shouldOverrideUrlLoading(webView, "EXTmailto:someone@shop.test"));
        assertEquals("mailto:someone@shop.test", shadowOf(host).getNextStartedActivity().getDataString());
    }

    @Test
    public void backGoesBackInThePageOrWarnsOnce() {
        final KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        shadowOf(webView).setCanGoBack(true);
        // With history, back is consumed, goes back one page and tells the listener once.
        assertTrue(host.resultsPageView.dispatchKeyEvent(back));
        assertEquals(1, shadowOf(webView).getGoBackInvocations());
        assertEquals(1, host.navigatedBack);

        shadowOf(webView).setCanGoBack(false);
        // With no history, the first back is consumed and only warns.
        assertTrue(host.resultsPageView.dispatchKeyEvent(back));
        assertEquals(host.getString(R.string.exit_warning), ShadowToast.getTextOfLatestToast());
        // The second back passes on, and the listener count stays at 1.
        assertFalse(host.resultsPageView.dispatchKeyEvent(back));
        assertEquals(1, host.navigatedBack);
    }

    @Test
    public void showsTextAndTheResultsServersErrors() {
        host.resultsPageView.showText("No result yet");
        assertTrue(shownData().contains("No result yet"));

        client.onReceivedError(webView, WebViewClient.ERROR_HOST_LOOKUP, "offline", "https://shop.test/item");
        // An error on a page outside the results address leaves the shown text as it was.
        assertTrue(shownData().contains("No result yet"));
        client.onReceivedError(webView, WebViewClient.ERROR_HOST_LOOKUP, "offline", RESULTS_URL + "?ean=1");
        // An error on the results address replaces it with the results page error text.
        assertTrue(shownData().contains(host.getString(R.string.results_page_error)));
    }
}
