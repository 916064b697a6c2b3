/*
 * Tablet screen for a connected device: a one-page left pager holds the feature menu fragment, and
 * a right pager shows the page for the feature chosen there, tracked in mSelectionMask. Device
 * events from DeviceServices are posted to a static handler and dispatched, on the thread that ran
 * onCreate, to the handle methods, which update the left menu, the retry button, the info dialogs
 * and the busy progress bar. A second static handler queues UI work: loading the right page, timed
 * progress-bar checks and deferred onResume calls; it drops any message that has a newer one of
 * the same type still queued. onResume does its device work only once the left menu fragment
 * exists, and the left adapter's first finishUpdate posts another resume to cover that. Connection
 * failures are found by polling on the progress-bar timer and reported through a retry button and
 * a guide overlay that stays hidden once closed.
 */
package com.fennolor.central.x7.tablet;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fennolor.central.x7.AppServices;
import com.fennolor.central.x7.BaseSizeDetectionFragment;
import com.fennolor.central.x7.BottomBarTab;
import com.fennolor.central.x7.DeviceConnectionCheck;
import com.fennolor.central.x7.FragmentBatteryPage;
import com.fennolor.central.x7.FragmentBluetoothPage;
import com.fennolor.central.x7.FragmentCinematicPage;
import com.fennolor.central.x7.FragmentEmpty;
import com.fennolor.central.x7.FragmentHpSettingsPage;
import com.fennolor.central.x7.FragmentMixerPage;
import com.fennolor.central.x7.FragmentRemoteBackPanelPage;
import com.fennolor.central.x7.FragmentRemoteFrontPanelPage;
import com.fennolor.central.x7.FragmentScoutModePage;
import com.fennolor.central.x7.FragmentSettingsPage;
import com.fennolor.central.x7.FragmentSpkCalibrationPage;
import com.fennolor.central.x7.FragmentUserProfilePage;
import com.fennolor.central.x7.MainFeatureItem;
import com.fennolor.central.x7.R;
import com.fennolor.central.x7.SCDevice;
import com.fennolor.central.x7.SharedPreferenceConstants;
import com.fennolor.central.x7.device.DeviceServices;
import com.fennolor.lib.utility.CtUtilityIntent;
import com.fennolor.lib.utility.CtUtilityLogger;
import com.fennolor.lib.utility.CtUtilitySharedPreference;
import com.fennolor.lib.utility.CtUtilityToast;
import com.fennolor.lib.utility.CtUtilityView;
import com.fennolor.logic.device.DeviceEvent;
import com.viewpagerindicator.CirclePageIndicator;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

/**
 * Also acts as page-change listener for the right pager and its indicator, though only
 * onPageSelected does anything and it only logs.
 */
public class DeviceMainActivity extends FragmentActivity implements ViewPager.OnPageChangeListener {

	private final static String TAG = "DeviceMainActivity";
	    
	/**
	 * Message types for sAppHandler. Each is acted on only when no newer message of the same type
	 * is pending, so a burst of requests runs once.
	 */
	private static final int MSG_LOAD_RIGHT_FRAGMENT = 0;
	private static final int MSG_CHECK_AND_HIDE_BUSY_PROGRESS_BAR = 1;
	private static final int MSG_HIDE_BUSY_PROGRESS_BAR = 2;
	private static final int MSG_HANDLE_RESUME = 3;
	private static final int MSG_LOAD_ACTIVITY = 4;
	
	/**
	 * Retry attempts allowed before handleRFCommConnectFailure shows the long "max retry" toast
	 * instead of the normal failure toast.
	 */
	private static final int MAX_CONNECTION_RETRY_COUNT = 3;

	private static final String	BUNDLE_SELECTION = "bundleSelection";
	/**
	 * Base key for the start-page extra. It is always passed through
	 * CtUtilityIntent.getAppSpecificIntent before use, so the literal value is never used directly
	 * as the key.
	 */
	private static final String EXTRA_START_PAGE = "com.fennolor.central.EXTRA_START_PAGE";

	// ******************************************************************************
	// Members
	// ******************************************************************************
	
	private FragmentStatePagerAdapter mAdapterMenu;
	private FragmentStatePagerAdapter mAdapterSelection;
	private BottomBarController mBottomBarController;
	private ViewPager mPagerSelection;
	private ViewPager mPagerMenu;
	private CirclePageIndicator mIndicator;
	
	private DeviceServices mDeviceServices = null;
	private DeviceServices.Listener mDeviceServicesListener = null;
	
	private DialogFragmentSpkProfileInfo spkDialog;
	private DialogFragmentMicProfileInfo micDialog;

	/**
	 * Mask of the feature currently shown in the right pager. RightSelectionAdapter reads it in
	 * getCount and getItem, so change it only together with resetAdapter or notifyDataSetChanged.
	 */
	private int	mSelectionMask = 0;
	/**
	 * Feature to select once the device is ready, taken from the launch intent; -1 means none.
	 */
	private int mStartPageMask = -1;

	private Button mRetryButton;
	private ImageView mAppGuideClose;
	private RelativeLayout mAppGuide;
	private TextView mAppGuideDescription;

	// Progress Bar
	private ProgressBar mProgressBusy;
	
	// Left Menu fragment
	private FragmentLeftMenu mFragmentLeftMenu = null;

	/**
	 * True between a completed onResume pass and onPause. It stays false when onResume returns
	 * early because the left menu does not exist yet; finishUpdate and onWindowFocusChanged both
	 * use this to trigger another onResume.
	 */
	private boolean mIsOnResume = false;
	/**
	 * Result of the last connectDevice call, or false after pause, disconnect or failure. It is
	 * mirrored into the left menu via setLeftFragmentRFCommState.
	 */
	private boolean mIsRFCommOpen = false;
	/**
	 * Set when the activity is launched with STATE=CONTROL_REVOKED or a revoke event arrives.
	 * onResume then shows the revoke state instead of running device-ready handling. A retry
	 * clears it.
	 */
	private boolean mIsControlRevoked = false;
	
	/**
	 * Remote pages are cached here and reused across adapter rebuilds. Index 0 is the front panel
	 * and any later index is the back panel.
	 */
	private ArrayList<BaseSizeDetectionFragment> mRemoteFragments = 
		new ArrayList<BaseSizeDetectionFragment>();

	// Custom Handler
	private static StaticHandler sAppHandler;
	/**
	 * Static so the handlers do not hold the activity strongly. Each onCreate replaces both
	 * handlers with ones pointing at the new instance.
	 */
	private static StaticDeviceEventHandler sDeviceEventHandler;

	/**
	 * When set, the speaker or mic profile item shows the edit page (FragmentSBXPage or
	 * FragmentCrystalVoicePage) instead of the selection list. The back key and the close-page
	 * listeners return to the list.
	 */
	private boolean mIsEditSBXProfile = false;
	private boolean mIsEditCrystalVoiceProfile = false;
	
	/**
	 * User-triggered retries since the last successful connection. It is compared with
	 * MAX_CONNECTION_RETRY_COUNT when a failure is reported.
	 */
	private int mConnectionRetryCount = 0;
	/**
	 * Number of progress-bar checks that found no active device on a supported device. It reaches
	 * 5 before a failure is declared and is reset by onResume and by each retry.
	 */
	private int mConnectionRetryCheckCount = 0;
	
	/**
	 * Makes LeftMenuAdapter.finishUpdate post its resume message only once. onNewIntent clears it
	 * so a new intent can trigger it again.
	 */
	private boolean mIsFinishUpdate = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
    	CtUtilityLogger.v(TAG, "onCreate()");
    	super.onCreate(savedInstanceState);
        setContentView(R.layout.device_main_view_tablet);
        mIsOnResume = false;
        
		// Created before anything can post to them. The device listener and the busy-bar helpers
		// below use these static fields.
		sAppHandler = new StaticHandler(this);
		sDeviceEventHandler = new StaticDeviceEventHandler(this);
		
        mBottomBarController = new BottomBarController(this);
        mBottomBarController.initView(BottomBarTab.devices);
        
        mPagerSelection = (ViewPager)findViewById(R.id.pagerSelection);
        mPagerMenu =  (ViewPager)findViewById(R.id.pagerMenu);
        mIndicator = (CirclePageIndicator)findViewById(R.id.indicatorSelection);

        mRetryButton = (Button)findViewById(R.id.btn_retry_rfcomm);
        mAppGuideClose = (ImageView)findViewById(R.id.guide_cross);
        mAppGuide = (RelativeLayout)findViewById(R.id.app_guide);
        mAppGuideDescription = (TextView)findViewById(R.id.guide_description);

        mProgressBusy = (ProgressBar)findViewById(R.id.progress_busy);

        // The left pager always has one page. Its creation in getItem is what first sets
        // mFragmentLeftMenu.
        mAdapterMenu = new LeftMenuAdapter(getSupportFragmentManager());
        mPagerMenu.setAdapter(mAdapterMenu);
        mAdapterMenu.notifyDataSetChanged();
        
        mAdapterSelection = new RightSelectionAdapter(getSupportFragmentManager());
        // Keeps one page on each side alive, which matters for the two-page remote feature.
        mPagerSelection.setOffscreenPageLimit(1);
        mPagerSelection.setAdapter(mAdapterSelection);
        mPagerSelection.setOnPageChangeListener(this);
        mIndicator.setViewPager(mPagerSelection);
        mIndicator.setOnPageChangeListener(this);
        // Hidden until loadRightFragment finds more than one right page.
        mIndicator.setVisibility(View.GONE);
        
        // The retry button here sits on the guide overlay. Retry closes the guide and reconnects;
        // the cross only closes the guide.
        mClickListener = new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				switch (v.getId()) {
				case R.id.btn_retry_rfcomm:
					closeAppGuideDisplay(true);
					break;
					
				case R.id.guide_cross:
					closeAppGuideDisplay(false);
					break;
				}
			}
		};
		
		mRetryButton.setOnClickListener(mClickListener);
		mAppGuideClose.setOnClickListener(mClickListener);

		// AppServices must be initialised before deviceServices() is read on the next line.
		AppServices.instance().init(getApplicationContext());
		
		mDeviceServices = AppServices.instance().deviceServices();
        mDeviceServicesListener = new DeviceServices.Listener() {
        		
			@Override
			public void eventCallback(DeviceEvent evt) {
				CtUtilityLogger.i(TAG, 
					"eventCallback - " + evt);
				
				// Events are not handled here. They are posted so that handling runs on
				// sDeviceEventHandler's thread, one event at a time, in arrival order.
				Message msg = sDeviceEventHandler.obtainMessage();
				msg.obj = evt;
				sDeviceEventHandler.sendMessage(msg);
			}
		};
		
		mLeftMenuListener = new FragmentLeftMenu.Listener() {
			
			@Override
			public void onItemSelected(int itemMask) {
				CtUtilityLogger.i(TAG, "onItemSelected() - itemMask:" + itemMask);
				// Decides between the profile selection list and the edit page. With one or fewer
				// speaker profiles the item always opens the edit page. It forces a reload only
				// when the flag was off (flag false gives forceReload true). With more profiles
				// the flag is cleared, and a reload is forced only if the edit page was showing,
				// so the list replaces it even though the mask is unchanged.
				boolean forceReload = false;
				if(itemMask == MainFeatureItem.ITEM_MASK_SPEAKER_PROFILE) {
					if (mDeviceServices.profileSettings().getNumSpkProfiles() <= 1) {
						forceReload = !mIsEditSBXProfile;
						mIsEditSBXProfile = true;
					} else {
						forceReload = mIsEditSBXProfile;
						mIsEditSBXProfile = false;
					}
				} else if(itemMask == MainFeatureItem.ITEM_MASK_MIC_PROFILE) {
					if (mDeviceServices.profileSettings().getNumMicProfiles() <= 1) {
						forceReload = !mIsEditCrystalVoiceProfile;
						mIsEditCrystalVoiceProfile = true;
					} else {
						forceReload = mIsEditCrystalVoiceProfile;
						mIsEditCrystalVoiceProfile = false;
					}
				} else {
					// Any other feature leaves both edit modes, so returning to a profile item
					// later starts on the list.
					mIsEditSBXProfile = false;
					mIsEditCrystalVoiceProfile = false;
				}
				
				sendMessageloadRightFragment(itemMask, forceReload);
			}

			@Override
			public void onShowRetryButton(boolean show) {
				handleRetryAppGuideDisplay(show);
			}

			@Override
			public void onRetryRFCommConnection() {
				retryRFCommConnection();
			}
			
		};
		
		// Editing from either speaker selection page sets edit mode and forces a reload. The mask
		// does not change, so without forceLoad loadRightFragment would skip the switch.
		mFragmentSpkProfileSelectionListener = new FragmentSpkProfileSelectionPage.Listener() {
			
			@Override
			public void editSpkProfile(int index) {
				mIsEditSBXProfile = true;
				sendMessageloadRightFragment(MainFeatureItem.ITEM_MASK_SPEAKER_PROFILE, true);
			}
			
			@Override
			public void showSpkProfileInfo(int spkProfileIndex) {
            	showSpeakerProfileInfoDialog(spkProfileIndex);		
			}
		};
		
		mFragmentSpkProfileSelection2Listener = new FragmentSpkProfileSelection2Page.Listener() {
			
			@Override
			public void editSpkProfile(int index) {
				mIsEditSBXProfile = true;
				sendMessageloadRightFragment(MainFeatureItem.ITEM_MASK_SPEAKER_PROFILE, true);
			}
			
			@Override
			public void showSpkProfileInfo(int spkProfileIndex) {
				showSpeakerProfileInfoDialog(spkProfileIndex);
			}
		};
		
		// Closing an edit page re-selects the profile item through the left menu. With several
		// profiles, its listener clears the edit flag and reloads the list.
		mFragmentSBXPageListener = new FragmentSBXPage.Listener() {
			
			@Override
			public void closePage() {
				mFragmentLeftMenu.selectFeature(MainFeatureItem.ITEM_MASK_SPEAKER_PROFILE);
			}
		};
		
		mFragmentMicProfileListener = new FragmentMicProfileSelectionPage.Listener() {
			
			@Override
			public void editMicProfile(int index) {
				mIsEditCrystalVoiceProfile = true;
				sendMessageloadRightFragment(MainFeatureItem.ITEM_MASK_MIC_PROFILE, true);
			}
			
			@Override
			public void showMicProfileInfo(int micProfileIndex) {
				showMicProfileInfoDialog(micProfileIndex);
			}
		};
		
		mFragmentCrystalVoicePageListener = new FragmentCrystalVoicePage.Listener() {
			
			@Override
			public void closePage() {
				mFragmentLeftMenu.selectFeature(MainFeatureItem.ITEM_MASK_MIC_PROFILE);
			}
		};

        // Restores the shown feature after recreation. The selection adapter is refreshed so its
        // pages match the restored mask.
        if(savedInstanceState != null) {
        	mSelectionMask = savedInstanceState.getInt(BUNDLE_SELECTION);
	        mAdapterSelection.notifyDataSetChanged();
        }
        
        // Runs after mDeviceServices is assigned, because it writes the revoked state into the
        // services.
        checkControlRevokedState();
     }

	/**
	 * Syncs the revoked flag from the launch intent. No extras clears the services' revoked state.
	 * Extras without STATE=CONTROL_REVOKED (case-insensitive) leave both flags unchanged.
	 */
	private void checkControlRevokedState() {
		Bundle bundle = getIntent().getExtras();
		if(bundle == null) {
			mDeviceServices.setControlRevoked(false);
			return;
		}

		// Reads the plain "STATE" key, unlike the start-page extra, which uses an app-specific
		// key.
		String state = bundle.getString("STATE");
		if(state != null && 
			state.equalsIgnoreCase("CONTROL_REVOKED")) {
			mIsControlRevoked = true;
			mDeviceServices.setControlRevoked(true);
			CtUtilityLogger.i(TAG, "Setting CONTROL REVOKED: " + mIsControlRevoked);
		}
	}

    @Override
    protected void onResume() {
    	CtUtilityLogger.v(TAG, "onResume()");

    	super.onResume();
    	
        // Takes the start page from the current intent, which onNewIntent may have replaced. It is
        // stored in mStartPageMask until handleDeviceReady selects it.
        Bundle bundle = getIntent().getExtras();
        if(bundle != null) {
	        mStartPageMask = bundle.getInt(CtUtilityIntent.getAppSpecificIntent(getApplicationContext(), EXTRA_START_PAGE), -1);
	    	CtUtilityLogger.v(TAG,  "EXTRA: " + CtUtilityIntent.getAppSpecificIntent(getApplicationContext(), EXTRA_START_PAGE));
	    	CtUtilityLogger.v(TAG, "startPageMask: " + mStartPageMask);
	        // Removed so that later onResume calls from the handler, focus changes or retries do
	        // not jump to the start page again.
	        getIntent().removeExtra(CtUtilityIntent.getAppSpecificIntent(getApplicationContext(), EXTRA_START_PAGE));
        } else {
	    	CtUtilityLogger.v(TAG, "NO Bundle");
        }

		// Starts the 3000 ms check cycle. If no active device appears, checkAndHideBusyProgressBar
		// keeps re-arming it until the failure limit.
		showBusyProgressBar(3000);

    	// The left menu is created by the pager after onCreate. Until it exists, device work is
    	// postponed and mIsOnResume stays false, so finishUpdate or a focus change will call
    	// onResume again.
    	if (mFragmentLeftMenu == null) {
    		CtUtilityLogger.d(TAG, "onResume() - mFragmentLeftMenu is Null.");
    		return;
    	}
    	
    	mIsOnResume = true;
    	
    	// Each full resume restarts the failure polling from zero.
    	mConnectionRetryCheckCount = 0;
		mDeviceServices.addListener(mDeviceServicesListener);

		// With an active device, a revoked activity only redraws and shows the revoke state.
		// Otherwise a synthetic DeviceReady event is posted on the device-event handler so that
		// connection setup takes the same path as a real ready event.
		if(mDeviceServices.getActiveDevice() != null) {
			CtUtilityLogger.d(TAG, "active device present");	
			if(mIsControlRevoked) {
				updateUI();
		    	updateVolumeWidgetUI();
				handleControlPermissionRevoke();
			} else {
		    	// The message's what is MSG_CHECK_AND_HIDE_BUSY_PROGRESS_BAR, but
		    	// StaticDeviceEventHandler ignores what and switches only on obj.
		    	Message msg = Message.obtain(sDeviceEventHandler,
		    			MSG_CHECK_AND_HIDE_BUSY_PROGRESS_BAR, DeviceEvent.eDeviceEvent_DeviceReady);
				sDeviceEventHandler.sendMessage(msg);
			}
		} else {
			CtUtilityLogger.d(TAG, "active device absent");	
			updateUI();
		}
		
		// Starts or stops the background connection check, depending on what DeviceConnectionCheck
		// itself reports.
		if(DeviceConnectionCheck.isNeeded()) {
			DeviceConnectionCheck.start(this);
		} else {
			DeviceConnectionCheck.stop();
		}
    }

	/**
	 * A short spinner for page loads. It does nothing while a connection check is pending, so a
	 * page load cannot replace the longer check with a plain hide.
	 */
	private void showAndHideBusyProgressBar(long millis) {
		CtUtilityLogger.d(TAG, "showAndHideBusyProgressBar()");
		if(!sAppHandler.hasMessages(MSG_CHECK_AND_HIDE_BUSY_PROGRESS_BAR)) {
			CtUtilityLogger.d(TAG, "showAndHideBusyProgressBar() - " + millis);
			sAppHandler.removeMessages(MSG_HIDE_BUSY_PROGRESS_BAR);
			mProgressBusy.setVisibility(View.VISIBLE);
			sAppHandler.sendEmptyMessageDelayed(MSG_HIDE_BUSY_PROGRESS_BAR, millis);
		}
	}

	/**
	 * Restarts the connection check: it removes both pending timers, shows the spinner, and
	 * schedules a check after millis. Calling it again pushes the check back.
	 */
	private void showBusyProgressBar(long millis) {
		CtUtilityLogger.d(TAG, "showBusyProgressBar() - " + millis);
		sAppHandler.removeMessages(MSG_CHECK_AND_HIDE_BUSY_PROGRESS_BAR);
		sAppHandler.removeMessages(MSG_HIDE_BUSY_PROGRESS_BAR);
		mProgressBusy.setVisibility(View.VISIBLE);
		sAppHandler.sendEmptyMessageDelayed(MSG_CHECK_AND_HIDE_BUSY_PROGRESS_BAR, millis);
	}
	
	private void hideBusyProgressBar() {
		CtUtilityLogger.d(TAG, "hideBusyProgressBar()");
		sAppHandler.removeMessages(MSG_CHECK_AND_HIDE_BUSY_PROGRESS_BAR);
		sAppHandler.removeMessages(MSG_HIDE_BUSY_PROGRESS_BAR);
		mProgressBusy.setVisibility(View.GONE);
	}

	/**
	 * Runs when the check timer fires. If no active device exists yet but the current device is
	 * supported, it counts a miss and either re-arms or gives up. In every other case, including
	 * an unsupported device, it just hides the spinner.
	 */
	private void checkAndHideBusyProgressBar() {
		CtUtilityLogger.d(TAG, "checkAndHideBusyProgressBar()");
		if (mDeviceServices.getActiveDevice() == null && 
			mDeviceServices.isCurrentDeviceSupported()) {
			CtUtilityLogger.d(TAG, "Incrementing mConnectionRetryCheckCount - " + mConnectionRetryCheckCount);
			mConnectionRetryCheckCount++;
			// With the 3000 ms re-arm, the fifth miss (about 15000 ms of checks after the first
			// arm) reports a connection failure.
			if (mConnectionRetryCheckCount >= 5) {
				handleRFCommConnectFailure();
			} else {
				// Show busy progress bar again
				showBusyProgressBar(3000);
			}
		} else {
			hideBusyProgressBar();
		}
	}
	
    /**
     * The retry button is shown only when the left menu exists and isSbX7Connected is true.
     */
    private void showRetryButton() {
    	CtUtilityLogger.d(TAG, "showRetryButton()");
    	if (mFragmentLeftMenu != null && 
    		mDeviceServices.isSbX7Connected()) {
			mFragmentLeftMenu.showRetryButton();
    	}
    }

    private void hideRetryButton() {
    	CtUtilityLogger.d(TAG, "hideRetryButton()");
    	if (mFragmentLeftMenu != null) {
			mFragmentLeftMenu.hideRetryButton();	
    	}
    }

    /**
     * Gives up device control and the callback registration while in the background. The RFComm
     * flag is cleared so the left menu shows closed until handleDeviceReady reconnects.
     */
    protected void onPause() {
    	super.onPause();

    	mIsOnResume = false;
    	
    	if (mDeviceServices.getActiveDevice() != null) {
			mDeviceServices.releaseControl();
			mDeviceServices.unRegisterClientForDeviceCallback(DeviceMainActivity.this);	
			mIsRFCommOpen = false;
			setLeftFragmentRFCommState(mIsRFCommOpen);
    	}

    	mDeviceServices.removeListener(mDeviceServicesListener);
		
    	// Only the references are dropped here; the dialogs are not dismissed.
    	if (spkDialog != null) {
    		spkDialog = null;
    	}
    	
    	if (micDialog != null) {
    		micDialog = null;
    	}
    	
    	DeviceConnectionCheck.stop();
    }

    /**
     * Replaces the stored intent so the next onResume reads the new extras. It also lets
     * finishUpdate post a resume again.
     */
    @Override
    protected void onNewIntent(Intent intent) {
    	super.onNewIntent(intent);
    	CtUtilityLogger.v(TAG, "onNewIntent()");
    	this.setIntent(intent);
    	mIsFinishUpdate = false;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
    	CtUtilityLogger.v(TAG, "onSaveInstanceState()");
    	super.onSaveInstanceState(outState);
    	// Saved so the same feature page is shown after recreation.
    	outState.putInt(BUNDLE_SELECTION, mSelectionMask);
    }

    @Override
    public void onRestoreInstanceState(Bundle bundle) {
    	CtUtilityLogger.v(TAG, "onRestoreInstanceState()");
    	// Sets the bundle's class loader to the activity's own before values are read from it.
    	bundle.setClassLoader(getClass().getClassLoader());
    	mSelectionMask = bundle.getInt(BUNDLE_SELECTION);
    	// in case no onCreate is called
        mAdapterSelection.notifyDataSetChanged();
    }
    
    /**
     * Once the Android onDestroy callback has run, the process may be ended if no device is
     * active. Shared listeners are cleaned up only when the activity is finishing, not on a
     * configuration change.
     */
    @Override
    protected void onDestroy() {
    	CtUtilityLogger.v(TAG, "onDestroy()");
    	super.onDestroy();

		// Kill Switch
		exitProcessIfNotRequired();

    	if (isFinishing()) {
    		AppServices.instance().cleanupListeners();	
    	}

		if(mPagerMenu != null) {
			mPagerMenu.removeAllViews();	
		}
			
		if(mPagerSelection != null) {
			mPagerSelection.removeAllViews();			
		}
		
		// Releases the view tree's references so the destroyed activity's views can be collected.
		CtUtilityView.unbindReferences(findViewById(R.id.layout_root));		
    }

	/**
	 * Ends the whole app process when no active device is held. With a device active, the process
	 * is kept.
	 */
	void exitProcessIfNotRequired() {
		if (mDeviceServices.getActiveDevice() != null) {
			CtUtilityLogger.v(TAG, "Kill Switch - Not killing process - has active device");
		} else {
			CtUtilityLogger.v(TAG, "Kill Switch - Killing process - rfcomm not connected");
			android.os.Process.killProcess(android.os.Process.myPid());
		}
	}
	
	/**
	 * Back is handled in priority order: close the guide overlay first, then leave the speaker
	 * edit page, then the mic edit page, then let the bottom bar decide. Only if none of these
	 * consumes the key does it reach the default handling.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean valueReturned = false;
		
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// first check if app guide page is displaying
			if (mAppGuide != null && mAppGuide.getVisibility() == View.VISIBLE) {
				closeAppGuideDisplay(false);
				valueReturned = true;
			} else if (mDeviceServices.profileSettings().getNumSpkProfiles() > 1 && mIsEditSBXProfile) {
				mFragmentLeftMenu.selectFeature(MainFeatureItem.ITEM_MASK_SPEAKER_PROFILE);
				valueReturned = true;
			} else if (mDeviceServices.profileSettings().getNumMicProfiles() > 1 && mIsEditCrystalVoiceProfile) {
				mFragmentLeftMenu.selectFeature(MainFeatureItem.ITEM_MASK_MIC_PROFILE);
				valueReturned = true;
			} else {
				valueReturned = mBottomBarController.handleBackKeyPressed();
			}
		} 
		
		if (valueReturned) {
			return valueReturned;
		} else {
			return super.onKeyDown(keyCode, event);			
		}
	}
	
	/**
	 * Shows the revoke toast naming the device, then puts the UI into the same state as a failed
	 * connection: spinner hidden, retry button shown, default menu, and any open info dialog
	 * dismissed.
	 */
	private void handleControlPermissionRevoke() {
    	CtUtilityLogger.d(TAG, "handleControlPermissionRevoke()");
    	SCDevice device = mDeviceServices.getConnectedDevice();
    	String deviceName = (device == null) ? "" : device.displayName();

    	// Falls back to the generic "device" string when there is no connected device or it has no
    	// display name.
    	if(deviceName == null || deviceName.isEmpty()) {
    		deviceName = getResources().getString(R.string.device);
    	}
    	
    	// Control permission has been revoked
		String conReVokeMsg = getResources().getString(R.string.msg_control_permission_revoke);
		CtUtilityToast.MessageBoxLongDuration(getApplicationContext(), 
			conReVokeMsg.replace("{DEVICE_NAME}", deviceName));
		
		mIsControlRevoked = true;
		hideBusyProgressBar();
		showRetryButton();

		// Show default feature menu when RFComm failed to connect
		showDefaultFeatureMenu();
		
		if(spkDialog != null) {
    		spkDialog.dismiss();
    		spkDialog = null;
    	}

    	if(micDialog != null) {
    		micDialog.dismiss();
    		micDialog = null;
    	}
	}

	/**
	 * A connection resets the retry count so that later failures start counting again. The
	 * connection check stops only when isSbX7Connected reports true.
	 */
	private void handleDeviceConnected() {
		CtUtilityLogger.v(TAG, "handleDeviceConnected()");
		// reset retry attempt
		mConnectionRetryCount = 0;
    	updateUI();
    	updateVolumeWidgetUI();
		
		if (mDeviceServices.isSbX7Connected()) {
			DeviceConnectionCheck.stop();
		}
	}

	/**
	 * After a disconnect the left menu shows its no-device panel. The settings page is
	 * force-reloaded because, unlike the other pages, it is rebuilt on device changes.
	 */
	private void handleDeviceDisconnected() {
		CtUtilityLogger.v(TAG, "handleDeviceDisconnected()");
		CtUtilityToast.MessageBox(getApplicationContext(), getResources().getString(R.string.msg_device_disconnected));
		
		mIsRFCommOpen = false;
		setLeftFragmentRFCommState(mIsRFCommOpen);

		showNoDevicePanel();
		updateUI();
		
		if(mSelectionMask == MainFeatureItem.ITEM_MASK_SETTING) {
			sendMessageloadRightFragment(mSelectionMask, true);
		}
		
    	if(spkDialog != null) {
    		spkDialog.dismiss();
    		spkDialog = null;
    	}

    	if(micDialog != null) {
    		micDialog.dismiss();
    		micDialog = null;
    	}
	}

    /**
     * Registers for callbacks before connecting. connectDevice's result decides whether control is
     * requested and the device status is loaded. The spinner is hidden whether or not the
     * connection opened.
     */
    private void handleDeviceReady() {
		CtUtilityLogger.v(TAG, "handleDeviceReady()");

    	mDeviceServices.registerClientForDeviceCallback(DeviceMainActivity.this);
    	// The result is pushed to the left menu at once, so the menu reflects the real RFComm
    	// state before the UI refresh.
    	mIsRFCommOpen = mDeviceServices.connectDevice();
    	setLeftFragmentRFCommState(mIsRFCommOpen);
    	
    	updateUI();

		if(mIsRFCommOpen) {
			// reset retry attempt
			mConnectionRetryCount = 0;
			
			mDeviceServices.requestControl();
			initDeviceStatus();
		
			if(mStartPageMask >= 0) { // Switch to feature selection when triggered by external intents
	        	CtUtilityLogger.v(TAG, "handleDeviceReady() - mStartPageMask: " + mStartPageMask);
            	
            	mFragmentLeftMenu.selectFeature(mStartPageMask);
            	mStartPageMask = -1;
	        } else if(mSelectionMask == MainFeatureItem.ITEM_MASK_SETTING) {
	            	sendMessageloadRightFragment(mSelectionMask, true);	                		
			}
		}
		
		updateVolumeWidgetUI();
		hideBusyProgressBar();
	}
	
	/**
	 * Reports a failed connection with the device name. The toast is the long max-retry one once
	 * mConnectionRetryCount reaches 3, otherwise the normal one. Dialogs are closed and the right
	 * pager is rebuilt for the default menu.
	 */
	private void handleRFCommConnectFailure() {
		CtUtilityLogger.d(TAG, "handleRFCommConnectFailure()");
		// Already in control: restart through onResume instead of reporting a failure
		if (mDeviceServices.isInControl()) {
			onResume();
			return;
		}
		mIsRFCommOpen = false;
		setLeftFragmentRFCommState(mIsRFCommOpen);

		hideBusyProgressBar();
		showRetryButton();

		// Show default feature menu when RFComm failed to connect
		showDefaultFeatureMenu();
		
		SCDevice device = mDeviceServices.getConnectedDevice();
    	String deviceName = (device == null) ? "" : device.displayName();

    	if(deviceName == null || deviceName.isEmpty()) {
    		deviceName = getResources().getString(R.string.device);
    	}

		// Example: the user retries three times and each fails, so on the third failure the count
		// is 3 and the long toast is shown. A success in handleDeviceConnected or
		// handleDeviceReady resets the count to 0.
		if (mConnectionRetryCount >= MAX_CONNECTION_RETRY_COUNT) {
			String conFailMsg = getResources().getString(R.string.msg_max_connection_retry_failure);
			CtUtilityToast.MessageBoxLongDuration(getApplicationContext(), 
				conFailMsg.replace("{DEVICE_NAME}", deviceName));
		} else {
			String conFailMsg = getResources().getString(R.string.msg_rfcomm_connection_failure);
			CtUtilityToast.MessageBox(getApplicationContext(), String.format(conFailMsg, deviceName));
		}

		if(spkDialog != null) {
    		spkDialog.dismiss();
    		spkDialog = null;
    	}

    	if(micDialog != null) {
    		micDialog.dismiss();
    		micDialog = null;
    	}

		resetAdapter();
	}
    
	/**
	 * The left menu may not exist yet, so each of these forwarding helpers checks for null and
	 * does nothing else in that case.
	 */
	private void setLeftFragmentRFCommState(boolean isRFCommOpen) {
		if (mFragmentLeftMenu != null) {
			mFragmentLeftMenu.setRFCommOpen(isRFCommOpen);	
		}
	}

    private void showNoDevicePanel() {
    	if (mFragmentLeftMenu != null) {
    		mFragmentLeftMenu.showNoDevicePanel();
		} else {
			CtUtilityLogger.d(TAG, "updateUI() - mFragmentLeftMenu is null.");
		}
    }

	private void updateUI() {
    	if (mFragmentLeftMenu != null) {
    		mFragmentLeftMenu.updateUI();
		} else {
			CtUtilityLogger.d(TAG, "updateUI() - mFragmentLeftMenu is null.");
		}
	}
	
	private void updateVolumeWidgetUI() {
    	if (mFragmentLeftMenu != null) {
    		mFragmentLeftMenu.updateVolumeWidgetUI();
		} else {
			CtUtilityLogger.d(TAG, "updateVolumeWidgetUI() - mFragmentLeftMenu is null.");
		}
    }
	
    private void initDeviceStatus() {
    	if (mFragmentLeftMenu != null) {
    		mFragmentLeftMenu.initDeviceStatus();
		} else {
			CtUtilityLogger.d(TAG, "initDeviceStatus() - mFragmentLeftMenu is null.");
		}
    }
    
    private void showDefaultFeatureMenu() {
    	if (mFragmentLeftMenu != null) {
    		mFragmentLeftMenu.showDefaultFeatureMenu();
		} else {
			CtUtilityLogger.d(TAG, "showDefaultFeatureMenu() - mFragmentLeftMenu is null.");
		}
    }
    
    /**
     * Set in onCreate and handed to each right-pager page that RightSelectionAdapter.getItem
     * creates, so page actions reach this activity.
     */
    private FragmentSpkProfileSelectionPage.Listener mFragmentSpkProfileSelectionListener;
    private FragmentSpkProfileSelection2Page.Listener mFragmentSpkProfileSelection2Listener;
    private FragmentSBXPage.Listener mFragmentSBXPageListener;
    private FragmentMicProfileSelectionPage.Listener mFragmentMicProfileListener;
    private FragmentCrystalVoicePage.Listener mFragmentCrystalVoicePageListener;
	
    /**
     * Replaces any earlier dialog reference with a new dialog for the given profile index.
     */
    protected void showSpeakerProfileInfoDialog(int spkProfileIndex) {
		CtUtilityLogger.d(TAG, "showMicProfileInfoDialog() " + spkProfileIndex);
		if(spkDialog != null) {
			spkDialog = null;
		}
		spkDialog = DialogFragmentSpkProfileInfo.newInstance(spkProfileIndex);
		spkDialog.show(getSupportFragmentManager(), "dialogFragmentSpkProfileInfo");
	}
    
    protected void showMicProfileInfoDialog(int micProfileIndex) {
		CtUtilityLogger.d(TAG, "showMicProfileInfoDialog() " + micProfileIndex);
		if(micDialog != null) {
			micDialog = null;
		}
		// The mic dialog receives the index divided by 4 with integer division: index 9 gives 2,
		// and index 3 gives 0.
		micDialog = DialogFragmentMicProfileInfo.newInstance(micProfileIndex / 4);
		micDialog.show(getSupportFragmentManager(), "dialogFragmentMicProfileInfo");
	}
    
 	/**
 	 * Page loads go through sAppHandler so that several rapid selections collapse into the last
 	 * one. forceLoad is carried as arg2 (1 or 0).
 	 */
 	void sendMessageloadRightFragment(int selectionMask, boolean forceLoad) {
		Message msg = new Message();
		msg.what = MSG_LOAD_RIGHT_FRAGMENT;
		msg.arg1 = selectionMask;
		msg.arg2 = forceLoad ? 1 : 0;
		sAppHandler.sendMessage(msg);
	}
 	
 	void sendMessageLoadActivity(int activityMask) {
		Message msg = new Message();
		msg.what = MSG_LOAD_ACTIVITY;
		msg.arg1 = activityMask;
		sAppHandler.sendMessage(msg);
	}

	/**
	 * Does nothing when the mask is unchanged, unless forced. Listed features load without the
	 * 1000 ms spinner; any other positive mask shows it. The pager is then rebuilt, and the
	 * indicator is shown only when the new feature has more than one page.
	 */
	private void loadRightFragment(int selectionMask, boolean forceLoad) {
	    CtUtilityLogger.v(TAG, "loadRightFragment():" + selectionMask);
	    
		if(mSelectionMask != selectionMask || forceLoad) {
			if (selectionMask > 0) {
				switch (selectionMask) {
				case MainFeatureItem.ITEM_MASK_SCOUT_MODE:
				case MainFeatureItem.ITEM_MASK_SPEAKER_CONFIGURATION:
				case MainFeatureItem.ITEM_MASK_HEADPHONE_CONFIGURATION:
				case MainFeatureItem.ITEM_MASK_SPEAKER_SETUP:
				case MainFeatureItem.ITEM_MASK_CINEMATIC:
				case MainFeatureItem.ITEM_MASK_MIXER:
				case MainFeatureItem.ITEM_MASK_BATTERY:
				case MainFeatureItem.ITEM_MASK_USER_PROFILE:
					break;
					
				default:
					showAndHideBusyProgressBar(1000);
					break;
				}
			}
			
			mSelectionMask = selectionMask;
			resetAdapter();
			// For example, the remote feature with back-panel support has count 2, so the
			// indicator is visible. Every other feature has 1, so it is invisible.
			mIndicator.setVisibility(mAdapterSelection.getCount() > 1 ? View.VISIBLE : View.INVISIBLE);				
		}
	}
	
	private View.OnClickListener mClickListener;
	
	/**
	 * Runs the retry off the UI thread. The check counter and revoked flag are cleared first, so
	 * the new spinner cycle gets a full five checks before failing again.
	 */
	private void retryRFCommConnection() {
		// Based on retry count, display connection failed toast message
		mConnectionRetryCount ++;
		mConnectionRetryCheckCount = 0;	// This is to prevent from entering 'handleRFCommConnectFailure' in checkAndHideBusyProgressBar
		mIsControlRevoked = false;

		hideRetryButton();
		showBusyProgressBar(3000); // Show the busy progress bar while retrying

    	new Thread(new Runnable() {
			
			@Override
			public void run() {
				Thread.currentThread().setName("RetryTaskThread");
				
				// With a connected but inactive supported device, only the device is
				// re-initialised. The outcome must come back as a device event, since this branch
				// does not touch the UI.
				if (mDeviceServices.getActiveDevice() == null && mDeviceServices.getConnectedDevice() != null) {
					if (mDeviceServices.isCurrentDeviceSupported()) {
						CtUtilityLogger.d(TAG, "Retry - No Active Device.");
						mDeviceServices.retryInitCurrentDevice();
					}
				} else {
					CtUtilityLogger.d(TAG, "Retry - Has Active Device or No Connected Device.");
					try {
						// Sleep to give a second before restarting central
						Thread.sleep(1000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}

					// onResume must run on the UI thread, and it restarts the connection flow from
					// scratch.
					runOnUiThread(new Runnable() {
						
						@Override
						public void run() {
							onResume();
						}
					});
				}
			}
		}).start();
	}
	
	/**
	 * Shows the troubleshooting guide only when asked and the hide-guide preference is not set.
	 * The guide text names the device.
	 */
	private void handleRetryAppGuideDisplay(boolean show) {
		// Show the troubleshooting guide only if auto connection failed AND user has not disabled this dialog before
		if (show && 
			!CtUtilitySharedPreference.getPreference(getApplicationContext(), SharedPreferenceConstants.SHARED_PREF_FILE, SharedPreferenceConstants.KEY_HIDE_APP_GUIDE_RESET, false)) {

			int[] leftMenuPosition = new int[2];
			int[] buttonPosition = new int[2];
			
			// Change the description string
			mAppGuide.setVisibility(View.VISIBLE);
			SCDevice device = mDeviceServices.getConnectedDevice();
	    	String deviceName = (device == null) ? "" : device.displayName();
	
	    	if(deviceName == null || deviceName.isEmpty()) {
	    		deviceName = getResources().getString(R.string.device);
	    	}
	    	
	    	String description = getResources().getString(R.string.msg_guide_retry);
			description = description.replace("(device name)", deviceName);
			mAppGuideDescription.setText(description);
			
			// Adjust the margin of retry button for guide page
			mFragmentLeftMenu.getRetryButtonPosition(leftMenuPosition);
			mRetryButton.getLocationOnScreen(buttonPosition);
			
			// Moves the overlay's retry button over the left menu's retry button by adding the
			// difference in screen positions to its margins. For example, menu button at (100,
			// 200) and overlay button at (80, 250) adds 20 to the left margin and subtracts 50
			// from the top margin.
			RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) mRetryButton.getLayoutParams();
			layoutParams.leftMargin += leftMenuPosition[0] - buttonPosition[0];
			layoutParams.topMargin += leftMenuPosition[1] - buttonPosition[1];
			mRetryButton.setLayoutParams(layoutParams);
		} else {
			mAppGuide.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Either way of closing stores the hide preference, so handleRetryAppGuideDisplay will not
	 * show the guide again while it is set.
	 */
	private void closeAppGuideDisplay(boolean retryRFComm) {
		// Close the guide
		mAppGuide.setVisibility(View.GONE);
		
		if (retryRFComm)
			retryRFCommConnection();
		
		// Do not show this dialog anymore
		CtUtilitySharedPreference.setPreference(getApplicationContext(), SharedPreferenceConstants.SHARED_PREF_FILE, SharedPreferenceConstants.KEY_HIDE_APP_GUIDE_RESET, true);
	}
	
    @Override
    public void onPageScrollStateChanged(int state) {
    }

    @Override
    public void onPageScrolled(int arg0, float arg1, int arg2) {
    }

    @Override
    public void onPageSelected(int position) {
    	CtUtilityLogger.v(TAG, "onPageSelected:" + position);
    }
    
    /*******************************************************
     * Left Menu 
     */
    
    class LeftMenuAdapter extends FragmentStatePagerAdapter {

		/**
		 * Serves the single left-menu page. The fragment is created once and cached in
		 * mFragmentLeftMenu, and it receives the current RFComm state and the menu listener on
		 * creation.
		 */
		public LeftMenuAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int position) {
			if (mFragmentLeftMenu == null) {
				mFragmentLeftMenu = FragmentLeftMenu.newInstance(position);
				mFragmentLeftMenu.setRFCommOpen(mIsRFCommOpen);
				mFragmentLeftMenu.setListener(mLeftMenuListener);
			}
			
			return mFragmentLeftMenu;
		}

		@Override
		public int getCount() {
			return 1;
		}
		
		/**
		 * POSITION_NONE makes the pager treat every existing page as changed on a data-set change.
		 */
		@Override
		public int getItemPosition(Object object) {
			return FragmentStatePagerAdapter.POSITION_NONE;
		}
		
		@Override
		  public void destroyItem(ViewGroup container, int position, Object object) {
		    super.destroyItem(container, position, object);
		    CtUtilityLogger.v(TAG, "destroyItem() - position: " + position);
		  }
		
		/**
		 * The first finishUpdate after creation, or after a new intent, posts a resume if onResume
		 * earlier returned without a left menu. This is how device setup runs once the menu
		 * fragment exists.
		 */
		@Override
		public void finishUpdate(ViewGroup container) {
			super.finishUpdate(container);
			if (!mIsFinishUpdate) {
				if (!mIsOnResume) {
					CtUtilityLogger.v(TAG, "finishUpdate() - onResume");
					sAppHandler.removeMessages(MSG_HANDLE_RESUME);
					sAppHandler.sendEmptyMessage(MSG_HANDLE_RESUME);
				}
				mIsFinishUpdate = true;
			}
			
		}
	}
    
    /**
     * Created in onCreate and attached to the left menu fragment in LeftMenuAdapter.getItem.
     */
    private FragmentLeftMenu.Listener mLeftMenuListener;
	
    /*******************************************************
     * Right Selection 
     */
    
    private BaseSizeDetectionFragment mRightFragment;
    
	/**
	 * Builds right-pager pages from mSelectionMask and the two edit flags read at creation time.
	 * That is why loads and events call resetAdapter to rebuild them.
	 */
	class RightSelectionAdapter extends FragmentStatePagerAdapter {
		public RightSelectionAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public int getCount() {
			int count = 1;
			
			switch (mSelectionMask) {
			// 1 Fragment
			case MainFeatureItem.ITEM_MASK_SCOUT_MODE:
			case MainFeatureItem.ITEM_MASK_SPEAKER_CONFIGURATION:
			case MainFeatureItem.ITEM_MASK_HEADPHONE_CONFIGURATION:
			case MainFeatureItem.ITEM_MASK_SPEAKER_SETUP:
			case MainFeatureItem.ITEM_MASK_CINEMATIC:
			case MainFeatureItem.ITEM_MASK_MIXER:
			case MainFeatureItem.ITEM_MASK_BATTERY:
			case MainFeatureItem.ITEM_MASK_USER_PROFILE:
			case MainFeatureItem.ITEM_MASK_BLUETOOTH:
			case MainFeatureItem.ITEM_MASK_SETTING:
				count = 1;
				break;
			// n Fragments
			case MainFeatureItem.ITEM_MASK_REMOTE:
				if(mDeviceServices.supportRemoteBackPanelControl())
					count = 2;
				break;
			case MainFeatureItem.ITEM_MASK_SPEAKER_PROFILE:
				count = 1;
				break;
			case MainFeatureItem.ITEM_MASK_MIC_PROFILE:
				count = 1;
				break;
			}
			
			return count;
		}

		/**
		 * Each call creates a new page, except for the remote pages, which come from
		 * mRemoteFragments. The last page created is also kept in mRightFragment.
		 */
		@Override
		public Fragment getItem(int position) {
			CtUtilityLogger.d(TAG, "RightFragment getItem():" + position);
			
			switch (mSelectionMask) {
			case MainFeatureItem.ITEM_MASK_MIXER:
				mRightFragment  = FragmentMixerPage.newInstance(position);
				break;
			case MainFeatureItem.ITEM_MASK_CINEMATIC:
				mRightFragment = FragmentCinematicPage.newInstance(position);
				break;
			case MainFeatureItem.ITEM_MASK_USER_PROFILE:
				mRightFragment = FragmentUserProfilePage.newInstance(position);
				((FragmentUserProfilePage)mRightFragment).setTabletMode();
				break;
			case MainFeatureItem.ITEM_MASK_REMOTE:
				// Fills the cache up to the requested position. For example, asking for position 1
				// on an empty list first adds the front panel at 0, then the back panel at 1.
				while(mRemoteFragments.size() <= position) {
					if(mRemoteFragments.size() == 0) {
						FragmentRemoteFrontPanelPage frontPanelPage = FragmentRemoteFrontPanelPage.newInstance(mRemoteFragments.size());
						mRemoteFragments.add(frontPanelPage);
					} else {
						FragmentRemoteBackPanelPage backPanelPage = FragmentRemoteBackPanelPage.newInstance(mRemoteFragments.size());
						mRemoteFragments.add(backPanelPage);
					}
				}
				mRightFragment = mRemoteFragments.get(position);
				break;
			case MainFeatureItem.ITEM_MASK_HEADPHONE_CONFIGURATION:
				mRightFragment = FragmentHpSettingsPage.newInstance(position);
				break;
			case MainFeatureItem.ITEM_MASK_SCOUT_MODE:
				mRightFragment = FragmentScoutModePage.newInstance(position);
				break;
			case MainFeatureItem.ITEM_MASK_SPEAKER_SETUP:
				mRightFragment = FragmentSpkCalibrationPage.newInstance(position);
				break;
			case MainFeatureItem.ITEM_MASK_SPEAKER_CONFIGURATION:
				mRightFragment = FragmentSpkConfigurationPage.newInstance(position);
				break;
			// The edit flag chooses between the profile list and the edit page. Each page gets the
			// matching listener so its actions come back here.
			case MainFeatureItem.ITEM_MASK_MIC_PROFILE:
			{
				CtUtilityLogger.d(TAG, "mIsEditCrystalVoiceProfile: "+ mIsEditCrystalVoiceProfile);
				if(!mIsEditCrystalVoiceProfile) {
					FragmentMicProfileSelectionPage page = FragmentMicProfileSelectionPage.newInstance(position);
					page.setListener(mFragmentMicProfileListener);
					mRightFragment = page;
				} else {
					FragmentCrystalVoicePage page = FragmentCrystalVoicePage.newInstance(position);
					page.setListener(mFragmentCrystalVoicePageListener);
					mRightFragment = page;
				}
				break;
			}
			case MainFeatureItem.ITEM_MASK_SPEAKER_PROFILE:
			{
				CtUtilityLogger.d(TAG, "mIsEditSBXProfile: "+mIsEditSBXProfile);
				if(!mIsEditSBXProfile) {
					// More than 3 speaker profiles use FragmentSpkProfileSelectionPage; 3 or fewer
					// use FragmentSpkProfileSelection2Page.
					if (mDeviceServices.profileSettings().getNumSpkProfiles() > 3) {
						FragmentSpkProfileSelectionPage page = FragmentSpkProfileSelectionPage.newInstance(position);
						page.setListener(mFragmentSpkProfileSelectionListener);
						mRightFragment = page;
					} else {
						FragmentSpkProfileSelection2Page page = FragmentSpkProfileSelection2Page.newInstance(position);
						page.setListener(mFragmentSpkProfileSelection2Listener);
						mRightFragment = page;	
					}
				} else {
					FragmentSBXPage page = FragmentSBXPage.newInstance(position);
					page.setListener(mFragmentSBXPageListener);
					mRightFragment = page;
				}
				break;
			}
			case MainFeatureItem.ITEM_MASK_BLUETOOTH:
				mRightFragment = FragmentBluetoothPage.newInstance(position, false);
				break;
			case MainFeatureItem.ITEM_MASK_BATTERY:
				mRightFragment = FragmentBatteryPage.newInstance(position);
				break;
			case MainFeatureItem.ITEM_MASK_SETTING:
				mRightFragment = FragmentSettingsPage.newInstance(position);
				break;
			default:
				mRightFragment = FragmentEmpty.newInstance(position);
				break;
			}
			
			return mRightFragment;
		}
		
		/**
		 * Forces pages to be recreated whenever the adapter is notified, since the same position
		 * can map to a different feature.
		 */
		@Override
		public int getItemPosition(Object object) {
			return FragmentStatePagerAdapter.POSITION_NONE;
		}
	}
	
	/*******************************************************
     * Listeners 
     */
    
	static class StaticHandler extends Handler {
		/**
		 * A weak reference, so queued messages do not keep a destroyed activity alive. Messages
		 * that arrive after collection or while the activity is finishing are ignored.
		 */
		WeakReference<DeviceMainActivity> mTarget = null;
		
		public StaticHandler(DeviceMainActivity target) {
			mTarget = new WeakReference<DeviceMainActivity>(target);
		}
		
		/**
		 * Dispatches each UI message to its activity method, checking that the activity is still
		 * alive.
		 */
		@Override
		public void handleMessage(Message msg) {
			DeviceMainActivity activity = mTarget.get();
			
			if(activity != null && !activity.isFinishing()) {
				switch(msg.what) {
				case MSG_LOAD_RIGHT_FRAGMENT:
					// Only handle the latest pending request
					if(!this.hasMessages(MSG_LOAD_RIGHT_FRAGMENT)) {
						activity.loadRightFragment(msg.arg1, msg.arg2 == 1);
					}
					break;
				case MSG_CHECK_AND_HIDE_BUSY_PROGRESS_BAR:
					if(!this.hasMessages(MSG_CHECK_AND_HIDE_BUSY_PROGRESS_BAR)) {
						activity.checkAndHideBusyProgressBar();
					}
					break;
				case MSG_HIDE_BUSY_PROGRESS_BAR:
					if(!this.hasMessages(MSG_HIDE_BUSY_PROGRESS_BAR)) {
						activity.hideBusyProgressBar();
					}
					break;
				case MSG_HANDLE_RESUME:
					if(!this.hasMessages(MSG_HANDLE_RESUME)) {
						activity.onResume();
					}
					break;
				case MSG_LOAD_ACTIVITY:
					if(!this.hasMessages(MSG_LOAD_ACTIVITY)) {
						activity.loadActivity(msg.arg1);
					}
					break;
				}
			}
		}
	}
	
	/**
	 * Maps device events to the handle methods. Connected, disconnected and revoke events also
	 * rebuild the right pager, because its pages depend on the device state.
	 */
	static class StaticDeviceEventHandler extends Handler {

		private WeakReference<DeviceMainActivity> mTarget = null;

		StaticDeviceEventHandler(DeviceMainActivity activity) {
			mTarget = new WeakReference<DeviceMainActivity>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			DeviceMainActivity activity = mTarget.get();
			
			if(activity != null) {
				DeviceEvent event = (DeviceEvent)msg.obj;
				// The switch reads only msg.obj, so every message posted here must carry a
				// DeviceEvent.
				switch(event) {
				case eDeviceEvent_ControlRevoke:
					activity.handleControlPermissionRevoke();
					activity.resetAdapter();
					break;
				// Connected and ready events hide the retry button and restart the 3000 ms check
				// before handling, so a stalled setup is caught by the polling.
				case eDeviceEvent_Connected:
			    	activity.hideRetryButton();
					activity.showBusyProgressBar(3000);
	        		activity.handleDeviceConnected();
	        		activity.resetAdapter();
					break;
				case eDeviceEvent_Disconnected:
			    	activity.hideRetryButton();
	        		activity.handleDeviceDisconnected();
	        		activity.resetAdapter();
					break;
				case eDeviceEvent_DeviceReady:
			    	activity.hideRetryButton();
					activity.showBusyProgressBar(3000);
					activity.handleDeviceReady();
					break;
				case eDeviceEvent_RFCommConnectFailure:
					activity.handleRFCommConnectFailure();	
					break;
				// A control-state error is reported the same way as an RFComm connect failure.
				case eDeviceEvent_ControlStateError:
					activity.handleRFCommConnectFailure();	
					break;
				default:
					break;	
				}
			}
		}
	}
	
	private void loadActivity(int activityMask) {
		// If activity list expand requires activity, extend this.
	}
	
	/**
	 * Installing a new adapter makes the pager drop its current pages and rebuild them from the
	 * current mask and edit flags.
	 */
	private void resetAdapter() {
		mAdapterSelection = new RightSelectionAdapter(getSupportFragmentManager());
        mPagerSelection.setOffscreenPageLimit(1);
		mPagerSelection.setAdapter(mAdapterSelection);
		mIndicator.setViewPager(mPagerSelection);
	}
	
	@Override
	protected void onUserLeaveHint() {
		super.onUserLeaveHint();
		CtUtilityLogger.i(TAG, "OnUserLeaveHint()");
	}
	
	/**
	 * Regaining focus without a completed onResume, for example after an early return while the
	 * left menu was missing, runs onResume again.
	 */
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
        	if (mIsOnResume == false) {
        		CtUtilityLogger.i(TAG, "onWindowFocusChanged()");
        		// resume when focus returns without going through onResume
        		onResume();
        	}
        }
    }
}
