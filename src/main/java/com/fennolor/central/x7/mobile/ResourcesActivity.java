/*
 * Shows web resource pages for the current device inside a frame managed by the resources
 * services. onCreate configures those services once. Each resume attaches the web frame, shows the
 * progress bar, passes the connected device's name and the default locale, then loads the start
 * page from a background task. The start page is the last page when the internet is reachable and
 * the bundled no-network page otherwise, and the progress bar hides once that URL is handled. Back
 * presses go to the services first, and onPause detaches the frame.
 */
package com.fennolor.central.x7.mobile;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import com.fennolor.central.x7.AppServices;
import com.fennolor.central.x7.BluetoothDevice;
import com.fennolor.central.x7.BluetoothDeviceManager;
import com.fennolor.central.x7.BottomBarTab;
import com.fennolor.central.x7.R;
import com.fennolor.lib.utility.CtUtilityNetwork;
import com.fennolor.lib.utility.CtUtilityView;
import com.fennolor.logic.resource.CtCentralResourcesAppLogic;

import java.util.Locale;

public class ResourcesActivity extends BasicMobileActivity {

    private static final String TAG = "ResourcesActivity";

    /**
     * Local asset page used when there is no internet or no last page; it is also handed to the
     * services in onCreate.
     */
    private static final String NO_NETWORK_PAGE = "file:///android_asset/webpage/defaultNoNetwork.html";

    private CtCentralResourcesAppLogic mServices;
    private BluetoothDeviceManager mDeviceManager;
    private FrameLayout mWebFrame;
    private ProgressBar m_progressBar = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initView(R.layout.resources_mobile, BottomBarTab.resources);

        mWebFrame = (FrameLayout) findViewById(R.id.web_area_frame);
        m_progressBar = (ProgressBar) this.findViewById(R.id.loadingProgressBar);

        AppServices.instance().init(getApplicationContext());
        mDeviceManager = AppServices.instance().deviceManager();
        mServices = AppServices.instance().resourcesServices();
        mServices.setOrientationForPlayer(2);
        mServices.configureProgressBar(m_progressBar);
        mServices.setNoNetworkPage(NO_NETWORK_PAGE);
    }

    @Override
    public void onResume() {
        super.onResume();

        mServices.setWebFrame(mWebFrame);
        m_progressBar.setVisibility(View.VISIBLE);

        BluetoothDevice device = mDeviceManager
                .getConnectedDevice();
        if (device != null && device.deviceBroadcastName() != null) {
            // The device name is passed with all whitespace removed, e.g. "Unit A 1" becomes
            // "UnitA1"; with no connected device or no name, nothing is passed.
            mServices.setBluetoothDeviceName(device.deviceBroadcastName().replaceAll("\\s", ""));
        }
        mServices.setLocale(Locale.getDefault().getLanguage(), Locale
                .getDefault().getCountry());

        // A new task runs on each resume, and the page is chosen off the main thread because that
        // choice checks network state.
        new LoadStartPageOperation().execute();

    }

    @Override
    public void onPause() {
        super.onPause();
        mServices.resetWebFrame(mWebFrame);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        CtUtilityView.unbindReferences(findViewById(R.id.layout_root));
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is consumed when the resources services report they handled it; otherwise the
        // default key handling applies.
        if (keyCode == KeyEvent.KEYCODE_BACK && mServices.handleKeyBack()) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    private String getPageToLoad() {
        String lastPage = null;

        // getLastPage is asked only when the internet is connected, and a null result also falls
        // back to the no-network page.
        if (CtUtilityNetwork.isInternetConnected(this)) {
            lastPage = mServices.getLastPage();
        }

        if (lastPage == null) {
            lastPage = NO_NETWORK_PAGE;
        }

        return lastPage;
    }

    private class LoadStartPageOperation extends
            AsyncTask<Void, Void, String> {

        @Override
        protected String doInBackground(Void... params) {
            return getPageToLoad();
        }

        @Override
        protected void onPostExecute(String pageToLoad) {
            // The progress bar stays visible when handleUrl returns false.
            if (mServices.handleUrl(pageToLoad)) {
                m_progressBar.setVisibility(View.GONE);
            }
        }
    }

	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState) {
		// IMPORTANT: set class loader for de-serialize object
		savedInstanceState.setClassLoader(this.getClass().getClassLoader());

	}
}
