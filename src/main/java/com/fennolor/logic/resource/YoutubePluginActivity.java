package com.fennolor.logic.resource;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.fennolor.lib.utility.CtUtilityLogger;

import java.lang.reflect.InvocationTargetException;

public class YoutubePluginActivity extends Activity {

    private static final String TAG = "YoutubePluginActivity";
    
    /**
     * Ids for the views built in setupView.
     */
    private static final int VIEW_ID_LINEAR_LAYOUT = 1;
    private static final int VIEW_ID_RELATIVE_LAYOUT = 2;
    private static final int VIEW_ID_WEBVIEW_PLAYER = 3;
    private static final int VIEW_ID_PROGRESS_BAR = 4;
    /**
     * Same value as WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED.
     */
    private static final int FLAG_HARDWARE_ACCELERATED = 0x01000000;
    /**
     * Same value as ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE: landscape either way round,
     * picked by the sensor.
     */
    private static final int SCREEN_ORIENTATION_SENSOR_LANDSCAPE = 6;
    
    private WebView mWebView = null;
    private String mVideoId = null;
    
    private ProgressBar m_progressBar = null;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);       
        // Has to come before setContentView, which setupView calls.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, 
                             WindowManager.LayoutParams.FLAG_FULLSCREEN);
        
        setRequestedOrientation(SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        Uri data = getIntent().getData();
        if (data == null) {
        	CtUtilityLogger.i(TAG, "No video ID was specified in the intent.  Closing video activity.");
        	finish();
        	return;
        }

        String videoId = data.getEncodedSchemeSpecificPart();
        if (videoId == null) {
        	CtUtilityLogger.i(TAG, "No video ID was specified in the intent.  Closing video activity.");
        	finish();
        	return;
        } else if (videoId.startsWith("//")) {
        	if (videoId.length() > 2) {
        		videoId = videoId.substring(2);
        	} else {
        		CtUtilityLogger.i(TAG, "No video ID was specified in the intent.  Closing video activity.");
        		finish();
        		return;
        	}
        }
        mVideoId = videoId;
    	// Keeps the screen on while the video plays; onDestroy clears it.
    	getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
    						 WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            getWindow().setFlags(FLAG_HARDWARE_ACCELERATED, FLAG_HARDWARE_ACCELERATED);
        }
        // Must run before loadUrl because it creates mWebView.
        setupView();
        mWebView.loadUrl("http://www.youtube.com/embed/" +  mVideoId);
    } 
    
    @Override
    protected void onDestroy() {
    	// mWebView is still null when onCreate finished early, hence the null checks. onPause is
    	// called through reflection so playback stops before destroy(), and any failure there is
    	// ignored.
    	super.onDestroy();
    	// Pause the WebView through reflection so the video playback stops.
    	try {
    		if (mWebView != null) {
    			Class.forName("android.webkit.WebView").getMethod(
    					"onPause", (Class[]) null).invoke(mWebView,
    							(Object[]) null);
    		}
    	} catch (ClassNotFoundException cnfe) {

        } catch (NoSuchMethodException nsme) {

        } catch (InvocationTargetException ite) {

        } catch (IllegalAccessException ie) {

        }
        if(mWebView != null){
        	mWebView.destroy();
        }
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }
    
	@Override
	public void onConfigurationChanged(Configuration config) {
		super.onConfigurationChanged(config);
	}
	
	/**
     * Creates the webview.
     */
    @SuppressLint("SetJavaScriptEnabled")
    private void setupView() {
    	// Overall LinearLayout
    	LinearLayout mainLayout = new LinearLayout(this);
    	// Black LinearLayout filling the window, holding a black RelativeLayout with the WebView
    	// and spinner both centered.
    	mainLayout.setId(VIEW_ID_LINEAR_LAYOUT);
    	mainLayout.setOrientation(LinearLayout.VERTICAL);
    	mainLayout.setGravity(Gravity.CENTER);
    	mainLayout.setBackgroundColor(0xFF000000);
    	LayoutParams linearLayoutParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
    	mainLayout.setLayoutParams(linearLayoutParams);
        setContentView(mainLayout);
    	
    	// Relative layout to setup webview later
    	RelativeLayout relativeLayout = new RelativeLayout(this);
    	relativeLayout.setId(VIEW_ID_RELATIVE_LAYOUT);
    	relativeLayout.setGravity(Gravity.CENTER);
    	relativeLayout.setBackgroundColor(0xFF000000);
    	LayoutParams relativeLayoutParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
    	relativeLayout.setLayoutParams(relativeLayoutParams);
    	mainLayout.addView(relativeLayout);
        
        // Webview setup
        mWebView = new WebView(this);
        mWebView.setId(VIEW_ID_WEBVIEW_PLAYER);
        LayoutParams webViewParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        ((RelativeLayout.LayoutParams) webViewParams).addRule(RelativeLayout.CENTER_IN_PARENT);
        mWebView.setLayoutParams(webViewParams);
        mWebView.setBackgroundColor(0x00000000);
		// Only hides the spinner; links still load inside this WebView.
		mWebView.setWebViewClient(new DemoVideoWebViewClient());
		
		mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.getSettings().setBuiltInZoomControls(false);
        mWebView.getSettings().setAllowFileAccess(true);
        mWebView.getSettings().setSupportZoom(false);
		mWebView.getSettings().setPluginState(WebSettings.PluginState.ON);		
		mWebView.getSettings().setJavaScriptCanOpenWindowsAutomatically(false);
		mWebView.getSettings().setSupportMultipleWindows(false);
		mWebView.setVerticalScrollBarEnabled(false);
		mWebView.setHorizontalScrollBarEnabled(false);
		mWebView.setWebChromeClient(new DemoViewWebChromeClient());
		mWebView.getSettings().setDomStorageEnabled(true);
		// Same 8 MB app cache as the main WebView; DemoViewWebChromeClient doubles the quota when
		// it is reached.
		mWebView.getSettings().setAppCacheMaxSize( 1024*1024*8 );        
		mWebView.getSettings().setAppCachePath("/data/data/creative.logic.demovideo/cache");
		mWebView.getSettings().setAppCacheEnabled(true);
        mWebView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
        
        relativeLayout.addView(mWebView);
        
        // Setup PrograsBar
        m_progressBar = new ProgressBar(this);
        // Indeterminate spinner, visible until onPageFinished hides it.
        m_progressBar.setIndeterminate(true);
        m_progressBar.setVisibility(View.VISIBLE);
        m_progressBar.setEnabled(true);
        m_progressBar.setId(VIEW_ID_PROGRESS_BAR);
        LayoutParams progressBarParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        ((RelativeLayout.LayoutParams) progressBarParams).addRule(RelativeLayout.CENTER_IN_PARENT);        
        m_progressBar.setLayoutParams(progressBarParams);
    	
        // Added after the WebView so it is drawn on top of it.
        relativeLayout.addView(m_progressBar);
    }
    
	private class DemoVideoWebViewClient extends WebViewClient
	{        
		@Override
		public void onPageFinished(WebView view, String url)
		{       
			super.onPageFinished(view, url);   
			m_progressBar.setVisibility(View.GONE);
		}
	}

	private class DemoViewWebChromeClient extends WebChromeClient {

		@Override
		public void onReachedMaxAppCacheSize (long requiredStorage, long quota, WebStorage.QuotaUpdater quotaUpdater) 
		{
			// A 4 MB request gets an 8 MB quota.
			quotaUpdater.updateQuota(requiredStorage * 2);
		}

	}    
    
}
