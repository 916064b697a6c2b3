/*
 * Shows a resources site from CentralWebRedirect in one WebView, and steers every link through
 * handleUrl. Through handleUrl, YouTube embed links open a separate video activity, a reload link
 * returns to the remembered page, and the no-network page appears while offline. The constructor
 * builds the WebView and checks for a YouTube handler. Callers then attach it with setWebFrame and
 * set the device name, locale, progress bar and no-network page, which getStartPage and the
 * clients read. m_lastURL is the shared memory of where the user was: handleUrl and handleKeyBack
 * write it, and getLastPage and the reload link read it.
 */
package com.fennolor.logic.resource;

import java.util.List;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebBackForwardList;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import com.fennolor.lib.utility.CtUtilityLogger;
import com.fennolor.lib.utility.CtUtilityNetwork;
import com.fennolor.ossrv.webredirect.CentralWebRedirect;
import com.keyes.youtube.OpenYouTubePlayerActivity;

public class CtCentralResourcesAppLogic {

	static CtCentralResourcesAppLogic s_appLogic = null;

	private static final String TAG = "CtCentralResourcesAppLogic";
	private static final String DEMO_VIDEO_PREF = "DEMO_VIDEO_PREF";
	private static final String USE_YOUTUBE_PLUGIN_SETTING = "USE_YOUTUBE_PLUGIN_SETTING";
	private static final String DEFAULT_LANG = "en-US";
	/**
	 * Application context, so the long-lived WebView and the intents started from it don't hold
	 * the caller's Activity.
	 */
	private Context m_context = null;
	private WebView m_webView = null;
	private ProgressBar m_progressBar = null;
	private CentralWebRedirect m_webRedirect = null;
	/**
	 * True routes embed links to YoutubePluginActivity and false routes them to
	 * OpenYouTubePlayerActivity; m_hasYoutubePlugin only feeds hasYoutubePlugin and plays no part
	 * in that choice.
	 */
	private boolean m_useYoutubePlugin = false;
	private boolean m_hasYoutubePlugin = false;
	private String m_noNetworkPage = null;
	/**
	 * Page to restore on a reload link or in getLastPage; null means fall back to the start page.
	 */
	private String m_lastURL = null;
	private String m_BTDeviceName = null;
	private String m_locale = null;
	/**
	 * One of the ORIENTATION_ constants, sent only to OpenYouTubePlayerActivity.
	 */
	private int m_orientationForPlayer = 0;
    //default orientationForPlayer
	public static final int ORIENTATION_ANY = 0;
	public static final int ORIENTATION_LANDSCAPE = 2;
	public static final int ORIENTATION_PORTRAIT = 1;

	/*========================================================================
	 * Initialization functions
	 *========================================================================*/   
	public CtCentralResourcesAppLogic(Context context, String appCode)
	{
		CtUtilityLogger.v(TAG, "create CtCentralResourcesAppLogic");
		m_context = context.getApplicationContext();
		m_webRedirect = CentralWebRedirect.instance();
		m_webRedirect.init(m_context, appCode);
		m_useYoutubePlugin = false;
		// Needs m_context, so it must come after the assignment above.
		m_hasYoutubePlugin = checkForYoutubePlugin();
		initWebView();
	}
    
    public void setOrientationForPlayer(int orientation) {
        m_orientationForPlayer = orientation;
    }
	
	public void setBluetoothDeviceName(String devicename) {
		m_BTDeviceName = devicename;
		// Escapes the name for use as a query value. '%' goes first so the '%' signs added by
		// later replacements aren't escaped again: "A&B" becomes "A%26B", whereas escaping '%'
		// last would turn it into "A%2526B".
		if (null != m_BTDeviceName) {
			m_BTDeviceName = m_BTDeviceName.replace("%", "%25");
			m_BTDeviceName = m_BTDeviceName.replace("&", "%26");
			m_BTDeviceName = m_BTDeviceName.replace("=", "%3d");
			m_BTDeviceName = m_BTDeviceName.replace("?", "%3f");
		}
	}

	public void setLocale(String language, String country) {
		// Both parts must be non-empty: ("fr","CA") gives "fr-CA", but ("fr","") falls back to
		// "en-US".
		if (!"".equals(language) && !"".equals(country))
			m_locale = language + "-" + country;
		else // default language en-US
			m_locale = DEFAULT_LANG;
	}
	
	public void setNoNetworkPage(String noNetworkPage) {
		m_noNetworkPage = noNetworkPage;
	}

	public void setWebFrame(FrameLayout frame) { 
		// The single WebView can have only one parent, so it must be removed with resetWebFrame
		// before it is added to another frame.
		frame.addView(m_webView);
	}	
	
	public void resetWebFrame(FrameLayout frame) { 
		frame.removeView(m_webView);
	}

	private void initWebView()
	{
		/*==============================================================================================
		 * In order to setup WebView page, we need to configure WebView settings. 
		 *==============================================================================================*/
		CtUtilityLogger.v(TAG, "configureWebView");
		m_webView = new WebView(m_context);
		// Transparent background, so the frame behind shows until a page paints.
		m_webView.setBackgroundColor(0x00000000);
		// Routes link clicks inside pages through handleUrl via shouldOverrideUrlLoading.
		m_webView.setWebViewClient(new DemoVideoWebViewClient());

		// Web View Setting
		m_webView.getSettings().setJavaScriptEnabled(true);
		m_webView.getSettings().setPluginState(WebSettings.PluginState.ON);		
		m_webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(false);
		m_webView.getSettings().setSupportMultipleWindows(false);
		m_webView.setVerticalScrollBarEnabled(false);
		m_webView.setHorizontalScrollBarEnabled(false);
		m_webView.setWebChromeClient(new DemoViewWebChromeClient());
		m_webView.getSettings().setDomStorageEnabled(true);
		// 1024*1024*8 = 8,388,608 bytes of app cache; DemoViewWebChromeClient grows the quota when
		// it is reached.
		m_webView.getSettings().setAppCacheMaxSize( 1024*1024*8 );        
		m_webView.getSettings().setAppCachePath("/data/data/creative.logic.demovideo/cache");
		m_webView.getSettings().setAllowFileAccess(true);
		m_webView.getSettings().setAppCacheEnabled(true);
		m_webView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
		
	}
	
	public void configureProgressBar(ProgressBar progressBar)
	{
		CtUtilityLogger.v(TAG, "configureProgressBar");
		// Only onPageFinished touches this bar, hiding it; nothing here makes it visible again.
		m_progressBar = progressBar;
	}

	public boolean hasYoutubePlugin()
	{
		return m_hasYoutubePlugin;
	}

	public void setUseYoutubePlugin(boolean isUse)
	{
		// Acts only on a real change, then stores the new value in the private DEMO_VIDEO_PREF
		// preferences with a synchronous commit().
		if (m_useYoutubePlugin != isUse) {
			CtUtilityLogger.v(TAG, "Use Youtube Plugin " + isUse);
			m_useYoutubePlugin = isUse;
			
			SharedPreferences sharedPreferences = m_context.getSharedPreferences(DEMO_VIDEO_PREF, Context.MODE_PRIVATE);
			SharedPreferences.Editor edit = sharedPreferences.edit();
			edit.putBoolean(USE_YOUTUBE_PLUGIN_SETTING, m_useYoutubePlugin);
			edit.commit();
			
			// On switching off, a video being shown as an embed page is reopened in the Open
			// YouTube player; other URLs are left alone by reloadVideoUsingOpenYouTubePlayer.
			if (!m_useYoutubePlugin) {
				String url = m_webView.getUrl();
				CtUtilityLogger.v(TAG, "restart URL:" + url + " with Open Youtube Player");
				reloadVideoUsingOpenYouTubePlayer(url);
			}
		}
	}
	
	public boolean getUseYoutubePlugin() { return m_useYoutubePlugin; }
	
	public String getStartPage() 
	{  
		String url;
		url = m_webRedirect.getResourcesURL();
		if (url != null)
		{
			// With base "B", device "Box" and locale "en-US" this gives "B?bn=Box&lang=en-US";
			// with no device, "B?lang=en-US". A null base URL is returned as null.
			if (m_BTDeviceName != null && m_locale != null) {
				url = url + "?bn=" + m_BTDeviceName + "&lang=" + m_locale;				
			} else if (m_BTDeviceName != null) {
				url = url + "?bn=" + m_BTDeviceName;
			} else {
				url = url + "?lang=" + m_locale;
			}
		}
		CtUtilityLogger.v(TAG, "getStartPage:" + url);		
		return url; 
	}

	public String getLastPage() 
	{  
		if (m_lastURL != null) return m_lastURL;
		else return getStartPage();
	}
	
	public void clearLastPage() 
	{  
		m_lastURL = null;
	}

	/*========================================================================
	 * Web client related
	 *========================================================================*/    
	private class DemoVideoWebViewClient extends WebViewClient
	{       
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) 
		{
			CtUtilityLogger.v(TAG, "URL:" + url);
			// handleUrl returns true on every path, so each link is taken over and loaded or
			// redirected by handleUrl itself.
			if (handleUrl(url)) return true;
			else return super.shouldOverrideUrlLoading(view, url);
		}

		@Override
		public void onPageFinished(WebView view, String url)
		{       
			super.onPageFinished(view, url);   
			// Hidden after every finished page, including the no-network page.
			m_progressBar.setVisibility(View.GONE);
		}
	}

	private class DemoViewWebChromeClient extends WebChromeClient {

		@Override
		public void onReachedMaxAppCacheSize (long requiredStorage, long quota, WebStorage.QuotaUpdater quotaUpdater) 
		{
			// Grants twice the space asked for: a 10 MB request gets a 20 MB quota.
			quotaUpdater.updateQuota(requiredStorage * 2);
		}

	}

	/**
	 * Also callable directly to navigate. Checks connectivity first and always returns true,
	 * loading whatever page it decides on itself.
	 */
	public boolean handleUrl(String url) {
		CtUtilityLogger.v(TAG, "handleUrl url:" + url);
		boolean isInternetOk = CtUtilityNetwork.isInternetConnected(m_context);

		// A null URL is treated like being offline.
		if (null == url) {
			m_webView.loadUrl(m_noNetworkPage);
		} else if (isInternetOk) {

			// The video opens in another activity; the WebView keeps its page and m_lastURL is
			// left unchanged.
			if (url.startsWith("http://www.youtube.com/embed")) {
				if (m_useYoutubePlugin) {
					loadVideoUsingYouTubeActivity(url);
				} else {
					loadVideoUsingOpenYouTubePlayer(url);
				}
				return true;
			} else if (url.startsWith("http://reload")) {
				if (m_lastURL != null)
					m_webView.loadUrl(m_lastURL);
				else
					new LoadStartPageOperation().execute();
				return true;
			} else {
				String currUrl = m_webView.getUrl();
				CtUtilityLogger.v(TAG, "handleUrl - currUrl: " + currUrl);
				if (null != currUrl) {
					// Skips reloading the current page, also when it carries a trailing '#':
					// current "X#" and link "X" count as the same. m_lastURL is not updated then.
					if (currUrl.equals(url) ||
							currUrl.equals(url + "#")) {
						CtUtilityLogger.v(TAG, "Already at page(). No need to load");
						return true;
					}
				}
				m_webView.loadUrl(url);
				m_lastURL = url;
				return true;
			}
		} else {

			/*==============================================================================================
			 * Invoke Android "No Network Page". 
			 *==============================================================================================*/
			if (!url.startsWith("http://reload") && (!url.equals(m_noNetworkPage))) {
				m_lastURL = url;
				CtUtilityLogger.v(TAG, "handleUrl() reload - set last page to " + m_lastURL);
			}
			m_webView.loadUrl(m_noNetworkPage);
			return true;
		}
		return true;
	}

	public boolean handleKeyBack()
	{
		CtUtilityLogger.v(TAG, "handleKeyBack");
		// Returns false when the caller should handle back itself. History is copied before
		// goBack() because the WebView URL is not yet updated afterwards.
		if(m_webView.canGoBack())
		{
			String currentUrl = m_webView.getUrl();
			// goBack() is asynchronous, so the previous entries are read from the history list
			// before navigating instead of from getUrl().
			WebBackForwardList history = m_webView.copyBackForwardList();
			int index = history.getCurrentIndex();
			String previousUrl = history.getItemAtIndex(index - 1).getUrl();
			m_webView.goBack();
			if (!previousUrl.equals(m_noNetworkPage)) {
				m_lastURL = previousUrl;
				CtUtilityLogger.v(TAG, "handleKeyBack() 1 - set last page to " + m_lastURL);
			}
			CtUtilityLogger.v(TAG, "handleKeyBack : currentUrl:" + currentUrl);
			CtUtilityLogger.v(TAG, "handleKeyBack : previousUrl:" + previousUrl);
			// Skips a previous entry that is the same page or the offline page by going back a
			// second time. With history [Start, Offline, Page] at index 2, both steps land on
			// Start and m_lastURL becomes Start. Below index 2 there is nothing further back, so
			// it returns false even though one goBack() was already issued.
			if (currentUrl.equals(previousUrl) ||
					currentUrl.equals(previousUrl + "#") ||
					previousUrl.equals(m_noNetworkPage)) {
				if (index < 2) {
					m_lastURL = null;
					return false;
				} else {
					m_webView.goBack();
					m_lastURL = history.getItemAtIndex(index - 2).getUrl();
					CtUtilityLogger.v(TAG, "handleKeyBack() 2 - set last page to " + m_lastURL);
				}
			}
			return true;
		}
		else
		{
			// No left url history to handle
			return false;
		}
	}

	public void handleBackButton(Activity activity) {
		// Off the start page it loads the start page again; at the start page, or with no URL, it
		// closes the activity.
		if ((m_webView.getUrl() != null) &&
				!m_webView.getUrl().equals(getStartPage())) {
			m_webView.loadUrl(getStartPage());
		} else {
			activity.finish();
		}
	}

	/*
	 * Use this thread to set the default page.
	 */
	private class LoadStartPageOperation extends AsyncTask<Void, Void, String> {

		/**
		 * Builds the start URL off the UI thread; onPostExecute loads it on the UI thread, where
		 * the WebView must be used.
		 */
		@Override
		protected String doInBackground(Void... params) {
			String url = getStartPage();
			return url;
		}

		@Override
		protected void onPostExecute(String url) {
			m_webView.loadUrl(url);
		}
	}

	private boolean checkForYoutubePlugin() {        
		// Asks the package manager whether any activity takes a vnd.youtube VIEW intent as a
		// default handler; any match counts as the plugin being present.
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("vnd.youtube:" + "FUFDSHN4xZ8"));
		PackageManager pm = m_context.getPackageManager();
		List<ResolveInfo> list = pm.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);

		if (list.size() > 0) {
			return true;
		} else {
			return false;
		}

	}

	/*
	 * Leave the embedded video page and play the video in the Open YouTube player
	 */
	private void reloadVideoUsingOpenYouTubePlayer(String url) {
		CtUtilityLogger.i(TAG, "reloadVideoUsingOpenYouTubePlayer:" + url);
		try{
			// goBack() first so the WebView leaves the embed page that is now handed to the
			// player. A null url ends in the caught NullPointerException, and nothing happens.
			if (url.startsWith("http://www.youtube.com/embed")) {
				m_webView.goBack();
				loadVideoUsingOpenYouTubePlayer(url);
			}
		} catch (NullPointerException e){

		}
	}

	private void fillMessage(Intent intent, String key, int id) {
		// Looks up a localized string resource and attaches it as an extra under the given key.
		String msg = m_context.getResources().getString(id);
		intent.putExtra(key, msg);
	}

	private void fillMessages(Intent intent) {
		// Both player launchers attach these status and error texts under the com.keyes.video.msg
		// keys.
		fillMessage(intent, "com.keyes.video.msg.init", R.string.msg_init);
		fillMessage(intent, "com.keyes.video.msg.detect", R.string.msg_detect);
		fillMessage(intent, "com.keyes.video.msg.token", R.string.msg_token);
		fillMessage(intent, "com.keyes.video.msg.loband", R.string.msg_lowBandwidth);
		fillMessage(intent, "com.keyes.video.msg.hiband", R.string.msg_highBandwidth);
		fillMessage(intent, "com.keyes.video.msg.error.title", R.string.title_error);
		fillMessage(intent, "com.keyes.video.msg.error.msg", R.string.msg_error);
	}

	private void loadVideoUsingOpenYouTubePlayer(String url) {
        CtUtilityLogger.i(TAG, "loadVideoUsingOpenYouTubePlayer:" + url);
		Uri uri = Uri.parse(url);
		String videoId = uri.getLastPathSegment();
		CtUtilityLogger.v(TAG, "Video ID:" + videoId);
		Intent myIntent = new Intent(null, Uri.parse("ytv://" + videoId),
				m_context, OpenYouTubePlayerActivity.class);
		// Needed because the activity is started from the application context, not from an
		// Activity.
		myIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		fillMessages(myIntent);
        
        Bundle intentBundle = new Bundle();
        intentBundle.putInt("BUNDLE_PARAM_ORIENTATION", m_orientationForPlayer);
        myIntent.putExtras(intentBundle);
		
		m_context.startActivity(myIntent);
	}

	private void loadVideoUsingYouTubeActivity(String url) {
		CtUtilityLogger.i(TAG, "loadVideoUsingYouTubeActivity:" + url);
		Uri uri = Uri.parse(url);
		String videoId = uri.getLastPathSegment();
		CtUtilityLogger.v(TAG, "Video ID:" + videoId);
		Intent myIntent = new Intent(null, Uri.parse("ytv://" + videoId),
				m_context, YoutubePluginActivity.class);

		// SINGLE_TOP keeps a second launch from stacking another copy when the player is already
		// on top.
		myIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
				| Intent.FLAG_ACTIVITY_SINGLE_TOP);
		fillMessages(myIntent);

		m_context.startActivity(myIntent);
	}
}
