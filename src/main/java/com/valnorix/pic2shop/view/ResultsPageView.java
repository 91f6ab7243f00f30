/*
 * Hosts a WebView that shows a remote results page for a scanned code and reports events to the
 * hosting context, which must implement Listener. The request URL is built from the caller's
 * arguments plus device, app version, locale and advertising-ID data. Page loads drive the
 * progress bar through the view and chrome clients. When a page from the results host finishes, an
 * injected script reads a named element and calls back through the JavaScript bridge, which passes
 * the values to the listener on the UI thread. Back presses walk WebView history first, then show
 * one exit warning before the key passes on.
 */
package com.valnorix.pic2shop.view;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager.NameNotFoundException;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.util.AttributeSet;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebSettings.PluginState;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.ads.identifier.AdvertisingIdClient.Info;
import com.valnorix.pic2shop.R;
import com.valnorix.shared.util.BarQrCodeUtil;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Locale;

public class ResultsPageView extends RelativeLayout {
	
	private static final String TAG = ResultsPageView.class.getName();
	
	private final static String PIC2SHOP_URL_PREFIX = "https://www.barcode-results.example";
	private final static String PIC2SHOP_URL = PIC2SHOP_URL_PREFIX + "/iphone/decode3";
	/**
	 * Runs inside the loaded page: if an element named pic2shop exists, it passes five of its
	 * attributes to the bridge registered under that name in initialize(). The third attribute is
	 * parsed as an int in setInfos().
	 */
	private final static String GET_INFOS_FROM_META_TAG_SCRIPT = "javascript:p=document.getElementsByName('pic2shop');if (p.length > 0) pic2shop.setInfos(p[0].getAttribute('myid'), p[0].getAttribute('secret'), p[0].getAttribute('net'),"
			+ " p[0].getAttribute('admobkw'), p[0].getAttribute('kw'))";
	
	
    /**
     * Implemented by the hosting Context; initialize() casts the context to this type, so a
     * context that doesn't implement it throws ClassCastException at construction.
     */
    public interface Listener {
        public void onNavigatedBackInResultsPageView();
        public void onWebCallbackReceived(String myId, String secret, int androidAdNetwork, String adKeywords, String adSearchString);
    }
    
    private Listener mListener;
    
	/**
	 * Set by the first back press with no history left, so leaving takes two presses; cleared on
	 * back navigation and whenever the view becomes visible.
	 */
	private boolean mHasExitWarningBeenShown; 
	private WebView mWebView;
	private ProgressBar mProgressBar;
	private String mAndroidVersion;
	private String mDeviceModel;
	private String mPic2shopVersion;
	private String mLocaleString;
	/**
	 * Null until GetAdvertisingIdInfoTask finishes, and stays null if the lookup throws; a page
	 * loaded before then has no idfa parameter.
	 */
	private Info mAdvertisingIdInfo;
	
	
	public ResultsPageView(Context context) {
		super(context);
		initialize(context);
	}

	public ResultsPageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initialize(context);
	}

	public ResultsPageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
        initialize(context);
	}
	
	private void initialize(Context context) {
		
		// The lookup runs off the UI thread; onPostExecute fills mAdvertisingIdInfo later.
		new GetAdvertisingIdInfoTask().execute(context);
		mListener = (Listener) context;
		LayoutInflater.from(context).inflate(R.layout.view_results_page, this, true);
		mWebView = findViewById(R.id.results_webview);
		mProgressBar = findViewById(R.id.results_progress_bar);
        WebSettings webSettings = mWebView.getSettings();
        webSettings.setPluginState(PluginState.ON);
        webSettings.setLoadsImagesAutomatically(true);
        webSettings.setJavaScriptEnabled(true);
        webSettings.setBuiltInZoomControls(true);
        webSettings.setNeedInitialFocus(false);
        // The name must match the object the injected script calls, pic2shop.setInfos.
        mWebView.addJavascriptInterface(new MyJavaScriptInterface(), "pic2shop");
        mWebView.setWebViewClient(new MyWebViewClient());
        mWebView.setWebChromeClient(new MyWebChromeClient());
        
		mAndroidVersion = Build.VERSION.RELEASE;
		mDeviceModel = Build.MANUFACTURER + " " + Build.MODEL;
		try {
			mPic2shopVersion = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (NameNotFoundException e) {
			mPic2shopVersion = "unknown";
		}
		mLocaleString = Locale.getDefault().toString();  
	}
	
	
    /**
     * Appends each non-null argument as a query parameter after requestcode. For example,
     * requestCode 7 and ean 123 give PIC2SHOP_URL?requestcode=7&ean=123, followed by the device
     * fields. additionalParameters is sent under the device key.
     */
    public void loadPic2shopResultsPage(String ean, String myId, String secret, int requestCode, String additionalParameters) {
    	
    	clearPage();
		StringBuilder sb = new StringBuilder(PIC2SHOP_URL + "?requestcode=" + requestCode);
		if (ean != null)
			sb.append("&ean=" + ean );
		if (myId != null)
			sb.append("&myid=" + myId);
		if (secret != null)
			sb.append("&secret=" + secret );
		if (additionalParameters != null)
			sb.append("&device=" + additionalParameters);
		// With tracking limited, the id is replaced by 0 and the flag is 0. Otherwise the real id
		// is sent with flag 1, joined by a semicolon.
		if (mAdvertisingIdInfo != null) {
			if (mAdvertisingIdInfo.isLimitAdTrackingEnabled()) 
				sb.append("&idfa=0;0");
			else
				sb.append("&idfa=" + mAdvertisingIdInfo.getId() + ";1");
		}
		
		// These three values are URL-encoded because version and model strings can contain spaces.
		// UTF-8 is a charset every JVM must support, so the catch is not expected to run.
		try {
			if (mAndroidVersion != null) {
				String utf8EncodedVersion = URLEncoder.encode(mAndroidVersion, "UTF-8");
				sb.append("&osversion=" + utf8EncodedVersion);
			}
			if (mDeviceModel != null) {
				String utf8EncodedDeviceModel = URLEncoder.encode(mDeviceModel, "UTF-8");
				sb.append("&model=" + utf8EncodedDeviceModel);
			}
			if (mPic2shopVersion != null) {
				String utf8EncodedPic2shopVersion = URLEncoder.encode(mPic2shopVersion, "UTF-8");
				sb.append("&version=" + utf8EncodedPic2shopVersion);
			}
		} catch (UnsupportedEncodingException e) { }
		
		if (mLocaleString != null)
			sb.append("&language=" + mLocaleString);
		mWebView.loadUrl(sb.toString());
    }


    public void loadResultsPage(String url) {

    	clearPage();
    	mWebView.loadUrl(url);
    }
    
    
	public void showText(String s) {

		clearPage();
		// Wraps the text in large, centred green type; s is inserted as is, so any markup in it is
		// rendered.
		s = "<html><body>" + "<br/><br/><center><" +
				"font size=\"5\" color=\"green\">" + s + "</font></center>" + "</body></html>";
		mWebView.loadDataWithBaseURL(null, s, "text/html", "utf-8", null);
	}
	
	
	public void clearPage() {
		
		mWebView.loadUrl("about:blank");
	}

	
    @Override
    public void setVisibility(int visibility) {

    	// Making the view visible re-arms the exit warning for the next visit.
    	if (visibility == View.VISIBLE)
        	mHasExitWarningBeenShown = false;
        super.setVisibility(visibility);
    }
    
    
    @Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		
		// Only key-down of BACK is handled here; key-up and all other keys go to the default
		// dispatch.
		if (event.getAction() == KeyEvent.ACTION_DOWN && event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
			if (mWebView.canGoBack()) {
				mWebView.goBack();
				mListener.onNavigatedBackInResultsPageView();
				mHasExitWarningBeenShown = false;
				return true;
				}
			else if (!mHasExitWarningBeenShown) {
		    	Toast.makeText(getContext(), R.string.exit_warning, Toast.LENGTH_SHORT).show();
		    	mHasExitWarningBeenShown = true;
		    	return true;
			}
		}
		return super.dispatchKeyEvent(event);
	}
	
	
	/**
	 * Values below 100 show the bar and 100 or more hide it. onPageStarted resets it to 0, and
	 * onPageFinished and onReceivedError force 100.
	 */
	void setProgress(int progress) {
		
    	mProgressBar.setProgress(progress);
    	if (progress < 100)
    		mProgressBar.setVisibility(View.VISIBLE);
    	else
    		mProgressBar.setVisibility(View.GONE);
	}
	
	
	/**
	 * Compares only scheme and host with the prefix, ignoring case, path and port. A URL using
	 * http, or any other host, returns false.
	 */
	private static boolean isResultsPageUrl(String url) {
		
		if (url == null)
			return false;
		Uri base = Uri.parse(PIC2SHOP_URL_PREFIX);
		Uri uri = Uri.parse(url);
		return base.getScheme().equalsIgnoreCase(uri.getScheme()) && base.getHost().equalsIgnoreCase(uri.getHost());
	}
	
	
    private class MyWebViewClient extends WebViewClient {
    	
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // http(s) links that aren't Play Store links, and file URLs, load in the WebView.
            // Everything else goes to an external app through ACTION_VIEW. An EXT prefix makes an
            // http link fail the first test, so a page can force it out and the prefix is then
            // stripped.
            if ( (url.startsWith("http") && !BarQrCodeUtil.isPlayStoreUrl(url)) || url.startsWith("file://") )
            	return false;

            if (url.startsWith("EXT"))
            	url = url.substring(3);
            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            try {
                getContext().startActivity(i);
            } catch (ActivityNotFoundException e) {
            	Log.e(TAG, "", e);
                // If no app handles the URI, the WebView tries to load it itself.
                return false;
            }
            return true;
        }
        
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
        	super.onPageStarted(view, url, favicon);
        	setProgress(0);
        }
        
        @Override
        public void onPageFinished(WebView view, String url) {
          super.onPageFinished(view, url);
          // The meta-tag script is injected only into pages on the results host.
          if (isResultsPageUrl(url))
        	  view.loadUrl(GET_INFOS_FROM_META_TAG_SCRIPT);
          setProgress(100);
       }
        
        
        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {

        	setProgress(100);
        	// Failures on results-host URLs replace the page with a localized error heading; other
        	// failures keep the default handling.
        	if (failingUrl.startsWith(PIC2SHOP_URL_PREFIX)) {
	            String summary = 
	            		"<html><body>" + "<h2>" + getContext().getString(R.string.results_page_error) + "</h2></body></html>";
	            view.loadDataWithBaseURL(null, summary, "text/html", "utf-8", null);
        	}
        	else
        		super.onReceivedError(view, errorCode, description, failingUrl);
        }
        
        
    }
    
    private class MyWebChromeClient extends WebChromeClient {
    	
        @Override
        public void onProgressChanged(WebView view, int newProgress) {
        	
        	setProgress(newProgress);
            super.onProgressChanged(view, newProgress);
         }
    }
    

    // Called from the results page script injected in onPageFinished()
    private final class MyJavaScriptInterface {
        @JavascriptInterface
        public final void setInfos(final String myId, final String secret, String androidAdNetwork, final String adKeywords, final String adSearchString) {
        	final int adNetwork;
        	try {
        		// A non-numeric ad network value drops the whole callback.
        		adNetwork = Integer.parseInt(androidAdNetwork);
        	} catch (NumberFormatException e) {
        		return;
        	}
        	// Bridge methods run on a WebView background thread, so the listener call is posted to
        	// the UI thread, where mWebView.getUrl() may be read.
        	post(new Runnable () {
    			@Override
				public void run () {
    				// Any page in the WebView can call the bridge, so the current URL is checked
    				// again and callbacks from other hosts are ignored.
    				if (!isResultsPageUrl(mWebView.getUrl()))
    					return;
    				mListener.onWebCallbackReceived(myId, secret, adNetwork, adKeywords, adSearchString);
    			}
    		});

        }
    }
    
    
    private final class GetAdvertisingIdInfoTask extends AsyncTask<Context, Void, Info> {

    	@Override
    	protected Info doInBackground(Context... context) {

    		Info advertisingIdInfo;
    		try {
	    		// Any exception, including a missing Google Play services, yields null, which
	    		// leaves out the idfa parameter.
	    		advertisingIdInfo = AdvertisingIdClient.getAdvertisingIdInfo(context[0]);
    		} catch (Exception e) {
    			advertisingIdInfo = null;
    		}
    		return advertisingIdInfo;
    	}
    	
    	@Override
    	protected void onPostExecute(Info advertisingIdInfo) {
    		// Runs on the UI thread, so later loadPic2shopResultsPage calls on that thread see the
    		// value.
    		mAdvertisingIdInfo = advertisingIdInfo;
    	}
    }

}
