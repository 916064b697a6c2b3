/*
 * Runs the main screen for a connected audio device: a paged grid of feature items, a sliding
 * master volume and mute drawer, and a speaker or headphone switch. Listeners from the device
 * manager, device services, battery monitor, volume control and speaker configuration never touch
 * views directly. Each one posts a message to one of several static Handler subclasses created in
 * onCreate, and those handlers call back into the activity through a weak reference. onResume
 * registers these listeners and onPause removes them. onResume also starts the connection
 * sequence: a deferred device-ready event connects and requests control, and a repeating 3 second
 * busy check falls back to a retry button and a one-time guide overlay. The feature item mask from
 * MainFeatureItemAdapter is split into pages of 4 or 6 items, depending on the physical screen
 * size.
 */
package com.fennolor.central.x7.mobile;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import org.jraf.android.backport.switchwidget.Switch;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.fennolor.central.widget.MultiDirectionSlidingDrawer;
import com.fennolor.central.widget.OnThumbSeekBarChangeListener;
import com.fennolor.central.widget.ThumbSeekBar;
import com.fennolor.central.x7.AppServices;
import com.fennolor.central.x7.BluetoothDevice;
import com.fennolor.central.x7.BluetoothDeviceManager;
import com.fennolor.central.x7.BottomBarTab;
import com.fennolor.central.x7.DeviceConnectionCheck;
import com.fennolor.central.x7.MainFeatureItem;
import com.fennolor.central.x7.MainFeatureItemAdapter;
import com.fennolor.central.x7.R;
import com.fennolor.central.x7.SCDevice;
import com.fennolor.central.x7.SharedPreferenceConstants;
import com.fennolor.central.x7.device.BatteryMonitor;
import com.fennolor.central.x7.device.DeviceServices;
import com.fennolor.central.x7.device.MasterVolumeMute;
import com.fennolor.central.x7.device.SpkConfigurationSettings;
import com.fennolor.lib.utility.CtUtilityLogger;
import com.fennolor.lib.utility.CtUtilityMath;
import com.fennolor.lib.utility.CtUtilitySharedPreference;
import com.fennolor.lib.utility.CtUtilitySystemCheck;
import com.fennolor.lib.utility.CtUtilityToast;
import com.fennolor.lib.utility.CtUtilityView;
import com.fennolor.logic.device.DeviceEvent;
import com.viewpagerindicator.CirclePageIndicator;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.acra.util.PackageManagerWrapper;

public class DeviceMainActivity extends FragmentActivity
{
	
    private static final String TAG = "DeviceMainActivity";

    /**
     * Codes for msg.what on sAppHandler. The retry-notify pair and MSG_UPDATE_FEATURE_EXPOSED act
     * only when no other message of the same kind is still queued, so a burst of posts collapses
     * into a single action.
     */
    private static final int MSG_SHOW_PROGRESS_BAR						  = 0;
    
    private static final int MSG_CHECK_AND_HIDE_BUSY_PROGRESS_BAR            = 1;
    
    private static final int MSG_UPDATE_FEATURE_EXPOSED					  = 5;
    
    private static final int MSG_NOTIFY_RETRY_SHOWN                 		  = 6;
    
    private static final int MSG_NOTIFY_RETRY_HIDEN   					  	  = 7;
    
    /**
     * Compared with mConnectionRetryCount in handleRFCommConnectFailure. Once the user has pressed
     * retry 3 times, the failure toast switches from the plain connection-failure text to the
     * max-retry text.
     */
    private static final int MAX_CONNECTION_RETRY_COUNT              				= 3;

    /**
     * Delay in milliseconds used for the deferred DeviceReady message in onResume and for the
     * short busy-bar timeout posted through MSG_SHOW_PROGRESS_BAR.
     */
    private static final int RETRY_UI_MSG_DELAY                      				= 500;

	/**
	 * Threshold for the value returned by CtUtilitySystemCheck.getPhysicalScreenSize. At or above
	 * it, pages hold 6 items and the speaker profile chooser uses its larger-layout screen.
	 */
	private static final float MIN_SCREEN_SIZE_BIG_LAYOUT = 4;

	/**
	 * Posted as msg.obj to StaticMainFeatureHandler. That handler acts on ENABLE_CHANGED by
	 * calling onEnableChanged, which refreshes the Bluetooth-off hint.
	 */
	public static enum EVENT
    {
        ENABLE_CHANGED,
        UPDATE_SCAN_BUTTON,
    }
	
	/********************* Master volume/mute *********************/
	private static View mBlockView;
	
	/**
	 * Handlers are stored in static fields and replaced in every onCreate, so listener callbacks
	 * always post to handlers bound to the newest activity. Each handler holds the activity only
	 * weakly, so a pending message does not keep a destroyed activity alive.
	 */
	private static StaticMasterVolumeHandler sStaticMasterVolumeHandler;
	
	private static StaticMasterMuteInitHandler sStaticMasterMuteInitHandler;

	/**
	 * Volume drawer widgets, looked up again in initVolumeViews on every onCreate. The seek bar's
	 * maximum comes from MasterVolumeMute.getSeekBarRange, while the +/- buttons clamp their
	 * target to 0..100.
	 */
	private static MultiDirectionSlidingDrawer mMDSDrawer;
	private	static ThumbSeekBar mSBXSeekbarSpeakerVolume;
	private static ToggleButton mSpkButton;
	private static ImageButton mSpkVolumeButtonDecrease;
	private static ImageButton mSpkVolumeButtonIncrease;
	/**************************************************************/
	
    private BottomBarController mBottomBarController;
    
	/**
	 * Shows one FragmentMainPage per page. Its adapter is replaced each time updateItemView
	 * rebuilds the pages.
	 */
	private ViewPager mPager;

	private BluetoothDeviceManager mDeviceManager;
    private BluetoothDeviceManager.Listener mDeviceManagerListener;
    private FragmentMainPage.Listener mFragmentListener;
    private ViewPager.OnPageChangeListener mPagerListener;
    private View.OnClickListener mClickListener;
    /**
     * Shared device services from AppServices. Nearly every method in this activity reads device
     * state through it.
     */
    private DeviceServices mDeviceServices = null;
    private DeviceServices.Listener mDeviceServicesListener = null;
    private BatteryMonitor.Listener mBatteryControlListener = null;

    private MainFeatureItemAdapter mMainFeatureItemAdapter = null;
    private MainFeatureItemAdapter.Listener mMainFeatureItemAdapterListener = null;
    /**
     * Combined item mask the current pages were built from. updateItemView rebuilds only when
     * getAllItemMask returns a different value, so while it stays 0 a first mask of 0 builds
     * nothing.
     */
    private int mItemMask = 0;
    
    private CirclePageIndicator mIndicator = null;
    /**
     * Page fragments, indexed by pager position. MyAdapter.getItem fills the list lazily and in
     * order; updateItemView empties it before each rebuild.
     */
    private ArrayList<FragmentMainPage> mPageFragments = new ArrayList<FragmentMainPage>();
    
    /**
     * Items per page, either 4 or 6, set by initFragmentLayoutParams before any page is built.
     */
    private static int sMaxItemsPerFragment = 4;
    /**
     * Number of pages, equal to ceil(numItems / sMaxItemsPerFragment). MyAdapter.getCount returns
     * this value.
     */
    private int mFragmentsCount = 0;
    /**
     * Page last reported by onPageSelected, reset to 0 on each rebuild. Battery updates redraw
     * only the page at this index.
     */
    private int mCurrentFragmentIdx = 0;
    /**
     * Per-page OR of the item masks that fall on that page. Each fragment receives its entry when
     * MyAdapter.getItem creates it.
     */
    private int[] mFragmentMask;
    private FragmentStatePagerAdapter mAdapter;
    
    private double mScreenSize = 0;

    private static StaticHandler sAppHandler;
    /**
     * Number of times the user has pressed retry. It is reset to 0 once a device connects,
     * disconnects or opens its RFComm channel, and it selects the failure message shown.
     */
    private int mConnectionRetryCount = 0;
    /**
     * Number of 3 second busy checks that found no active device. The fifth such check reports a
     * connection failure.
     */
    private int mConnectionRetryCheckCount = 0;
    
    private View mDevicePanel = null;
    private TextView mDeviceName = null;
    private ProgressBar mProgressBusy = null;
    private TextView mDescBluetoothOff = null;
    
    /**
     * True between onResume and onPause. onWindowFocusChanged reruns onResume when focus comes
     * back while this is false.
     */
    private boolean mIsOnResume = false;
    /**
     * Result of connectDevice in handleDeviceReady; cleared by onPause, by a disconnect and by a
     * connect failure. While false, updateUI shows only the default feature menu and the volume
     * drawer stays hidden.
     */
    private boolean mIsRFCommOpen = false;
    /**
     * Set when control of the device was taken away, either through the launch extras or through
     * the service flag read in onResume. In that state onResume skips the device-ready path and
     * shows the retry button instead.
     */
    private boolean mIsControlRevoked = false;
    
    private Button mRetryButton = null;
    private ImageView mDeviceDim = null;
    
    private static StaticDeviceEventHandler sDeviceEventHandler;
    
/******************************************* Master mute & volume ****************************************/
    private MasterVolumeMute mMasterVolumeMute = null;
    private MasterVolumeMute.Listener mMasterVolumeMuteListener = null;
    
    private static StaticMainFeatureHandler sStaticMainFeatureHandler;

    private TextView mAppGuideDescription;

    private Button mRetryButtonHelpGuide;

    private ImageView mAppGuideClose;

    private RelativeLayout mAppGuide;
    
    /**
     * Last volume level delivered by MasterVolumeMute through the volume handler.
     */
    private int mProgressLevel = 0;
    
    /**
     * Volume the user last chose with the seek bar. updateVolumeUI compares each reported level
     * with it.
     */
    private int mFinalProgress = 0;
    
    /**
     * Set when the user changes the volume. updateVolumeUI clears it as soon as a reported level
     * differs from mFinalProgress.
     */
    private boolean mLockUpdate = false;
    
    private Switch mSpkHpSwitch = null;
    
    private ImageView mSpkHpSwitchSpk = null;
    
    private ImageView mSpkHpSwitchHp = null;
    
    // Keep track of last used device
    private String mLastUsedDeviceAddress = null;

    /**
     * Builds the views, permissions, handlers and listeners. Listeners are only created here;
     * onResume registers them.
     */
    @Override
    public void onCreate (Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        CtUtilityLogger.i(TAG, "onCreate");
        setContentView(R.layout.device_main_view_mobile);
        // Request the runtime permissions that are not granted yet
        List<String> permissionList = new ArrayList<>();
        // Each permission the wrapper reports as not held is collected. The request is made only
        // when the list is non-empty, with request code 10, which onRequestPermissionsResult
        // checks.
        PackageManagerWrapper pm = new PackageManagerWrapper(this);
        if (!pm.hasPermission(Manifest.permission.BLUETOOTH)) {
            permissionList.add(Manifest.permission.BLUETOOTH);
        }
        if (!pm.hasPermission(Manifest.permission.BLUETOOTH_ADMIN)) {
            permissionList.add(Manifest.permission.BLUETOOTH_ADMIN);
        }
        if (!pm.hasPermission(Manifest.permission.READ_EXTERNAL_STORAGE)) {
            permissionList.add(Manifest.permission.READ_EXTERNAL_STORAGE);
        }
        if (!pm.hasPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            permissionList.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
        if (!pm.hasPermission(Manifest.permission.ACCESS_NETWORK_STATE)) {
            permissionList.add(Manifest.permission.ACCESS_NETWORK_STATE);
        }
        if (!pm.hasPermission(Manifest.permission.ACCESS_WIFI_STATE)) {
            permissionList.add(Manifest.permission.ACCESS_WIFI_STATE);
        }
        if (!pm.hasPermission(Manifest.permission.INTERNET)) {
            permissionList.add(Manifest.permission.INTERNET);
        }
        if (!pm.hasPermission(Manifest.permission.MODIFY_AUDIO_SETTINGS)) {
            permissionList.add(Manifest.permission.MODIFY_AUDIO_SETTINGS);
        }
        if (!pm.hasPermission(Manifest.permission.READ_PHONE_STATE)) {
            permissionList.add(Manifest.permission.READ_PHONE_STATE);
        }
        if (!pm.hasPermission(Manifest.permission.RECEIVE_BOOT_COMPLETED)) {
            permissionList.add(Manifest.permission.RECEIVE_BOOT_COMPLETED);
        }
        if (!pm.hasPermission(Manifest.permission.ACCESS_COARSE_LOCATION)) {
            permissionList.add(Manifest.permission.ACCESS_COARSE_LOCATION);
        }
        if (!pm.hasPermission(Manifest.permission.WAKE_LOCK)) {
            permissionList.add(Manifest.permission.WAKE_LOCK);
        }
        if (!pm.hasPermission(Manifest.permission.VIBRATE)) {
            permissionList.add(Manifest.permission.VIBRATE);
        }
        if (!pm.hasPermission(Manifest.permission.GET_TASKS)) {
            permissionList.add(Manifest.permission.GET_TASKS);
        }
        if (!permissionList.isEmpty()) {
            Object[] objectList = permissionList.toArray();
            // requestPermissions needs a String[], so the Object[] from toArray is copied into a
            // new array of that type.
            String[] permissions = Arrays.copyOf(objectList, objectList.length, String[].class);
            ActivityCompat.requestPermissions(this, permissions, 10);
        }

        // From API 23, writing system settings needs a separate grant from the user. The system
        // screen is opened for this package with request code 200 whenever that grant is missing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !android.provider.Settings.System.canWrite(this)) {
            Intent settingsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
            settingsIntent.setData(Uri.parse("package:" + this.getPackageName()));
            startActivityForResult(settingsIntent, 200);
        }

        mIsOnResume = false;
        
		// Bottom navigation bar with the devices tab selected. It also gets the first chance at
		// the back key in onKeyDown.
		mBottomBarController = new BottomBarController(this);
		mBottomBarController.initView(BottomBarTab.devices);
				
		mPager = (ViewPager) findViewById(R.id.pager);
		mIndicator = (CirclePageIndicator) findViewById(R.id.indicator);
	
		mDevicePanel = findViewById(R.id.devicePanel);		
	    mDeviceName = (TextView)mDevicePanel.findViewById(R.id.deviceName);
	    
	    mProgressBusy = (ProgressBar) findViewById(R.id.progress_busy);
	    mDescBluetoothOff = (TextView) findViewById(R.id.desc_bluetooth_off);
	    // The underline makes the Bluetooth-off hint look like a link. Tapping it runs the same
	    // action as the first item on the first page.
	    mDescBluetoothOff.setPaintFlags(Paint.UNDERLINE_TEXT_FLAG);
	    mDescBluetoothOff.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				FragmentMainPage fragment = mPageFragments.get(0);
				if (fragment != null)
					fragment.item1Click();
			}
		});
	    mRetryButton = (Button)findViewById(R.id.connect_to_rfcomm);
	    mDeviceDim = (ImageView) findViewById(R.id.deviceScreenDim);
	    
        mRetryButtonHelpGuide = (Button)findViewById(R.id.btn_retry_rfcomm);
        mAppGuideClose = (ImageView)findViewById(R.id.guide_cross);
        mAppGuide = (RelativeLayout) findViewById(R.id.app_guide);
        mAppGuideDescription = (TextView)findViewById(R.id.guide_description);
        
        // Must run before any page is built, because it fixes sMaxItemsPerFragment and the
        // fragment layout type.
        initFragmentLayoutParams();
            
	    // AppServices has to be initialised before deviceManager() and deviceServices() are read
	    // below.
	    AppServices.instance ().init(getApplicationContext ());
	    
	    // Handlers created here bind to this thread's looper, so every message posted by the
	    // listeners below is handled on the thread that runs onCreate.
	    sAppHandler = new StaticHandler(this);
	    sDeviceEventHandler = new StaticDeviceEventHandler(this);
	    sStaticMasterMuteInitHandler = new StaticMasterMuteInitHandler(this);
	    sStaticMainFeatureHandler = new StaticMainFeatureHandler(this);
	    sStaticMasterVolumeHandler = new StaticMasterVolumeHandler(this);
	    
        mDeviceManager = AppServices.instance ().deviceManager ();
        mDeviceServices = AppServices.instance ().deviceServices ();
	    // Initial adapter. mFragmentsCount is still 0, so the pager shows no pages until
	    // updateItemView runs.
	    mAdapter = new MyAdapter(getSupportFragmentManager());
	    
	    // Only onEnableChanged does anything. It posts ENABLE_CHANGED so that
	    // updateBluetoothEnable runs through StaticMainFeatureHandler instead of in the manager's
	    // callback.
	    mDeviceManagerListener = new BluetoothDeviceManager.Listener()
	    {
	
			@Override
			public void onDeviceFound(BluetoothDevice bluetoothDevice,
					boolean bDiscovered) {
				
			}
	
	        @Override
	        public void onScanningStatusChanged(boolean bScanning)
	        {
	            
	        }
            
	        @Override
	        public void onEnableChanged()
	        {
	        	Message message= sStaticMainFeatureHandler.obtainMessage();
				message.obj = EVENT.ENABLE_CHANGED;
				sStaticMainFeatureHandler.sendMessage(message);
	        }
	        
	        @Override
	        public void onSelectionChanged()
	        {
	        }
	        
	        @Override
	        public void onDeviceListChanged()
	        {
	        }
	        
	        @Override
	        public void onDeviceNameChanged(BluetoothDevice bluetoothDevice)
	        {	        	
	        }

	    };
	    
        // Turns a tapped item's mask into the matching screen. A mask not listed in the switch
        // does nothing.
        mFragmentListener = new FragmentMainPage.Listener()
        {
            @Override
            public void onItemSelected(int fragmentIndex, int itemIndex, int itemMask)
            {
                CtUtilityLogger.i(TAG, "onItemSelected - " + itemMask);
                    
                switch(itemMask)
                {
                    // The profile chooser opens only when more than one profile exists. For
                    // example, getNumSpkProfiles() == 1 goes straight to SpkSettingsPageActivity.
                    case MainFeatureItem.ITEM_MASK_SPEAKER_PROFILE:
                    {
                        if(mDeviceServices.profileSettings().getNumSpkProfiles() > 1)
                            showSpeakerProfile();
                        else
                            showSpeakerSettings();
                        break;
                    }
                    case MainFeatureItem.ITEM_MASK_MIC_PROFILE:
                    {
                        if(mDeviceServices.profileSettings().getNumMicProfiles() > 1)
                            showMicrophoneProfile();
                        else
                            showMicrophoneSettings();
                        break;
                    }
                    case MainFeatureItem.ITEM_MASK_SCOUT_MODE:
                    {
                        showScoutMode();
                        break;
                    }     
                    case MainFeatureItem.ITEM_MASK_CINEMATIC:
                    {
                        showCinematic();
                        break;
                    }
                    case MainFeatureItem.ITEM_MASK_MIXER:
                    {
                        showMixer();
                        break;
                    }
                    case MainFeatureItem.ITEM_MASK_REMOTE:
                    {
                        showRemote();
                        break;
                    }

                    case MainFeatureItem.ITEM_MASK_SPEAKER_CONFIGURATION:
                    {
                        showSpeakerConfiguration();
                        break;
                    }
                    case MainFeatureItem.ITEM_MASK_SPEAKER_SETUP:
                    {
                        showSpeakerSetup();
                        break;
                    }
                    
                    case MainFeatureItem.ITEM_MASK_BLUETOOTH:
                    {
                        showBluetooth();
                        break;
                    }
                    
                    case MainFeatureItem.ITEM_MASK_USER_PROFILE:
                    {
                        showUserProfile();
                        break;
                    }
                    case MainFeatureItem.ITEM_MASK_HEADPHONE_CONFIGURATION:
                    {
                        showHeadphoneConfiguration();
                        break;
                    }
                    case MainFeatureItem.ITEM_MASK_BATTERY:
                    {
                        showBattery();
                        break;
                    }
                    case MainFeatureItem.ITEM_MASK_SETTING:
                    {
                        showSettings();
                        break;
                    }
                }
            }
        };
        
        // Only onPageSelected has an effect: it records the page used for battery icon updates.
        mPagerListener = new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrollStateChanged(int state) {
				CtUtilityLogger.v(TAG, "onPageScrollStateChanged:" + state);
			}

			@Override
			public void onPageScrolled(int position, float arg1, int arg2) {
				CtUtilityLogger.v(TAG, "onPageScrolled:" + position);
			}

			@Override
			public void onPageSelected(int position) {
				mCurrentFragmentIdx = position;
				CtUtilityLogger.v(TAG, "onPageSelected:" + position);
			}
		};
	    
		// Every device event is passed unchanged as msg.obj to sDeviceEventHandler, which switches
		// on it.
		mDeviceServicesListener = new DeviceServices.Listener()
        {
            @Override
            public void eventCallback( DeviceEvent event )
            {
            	CtUtilityLogger.i(TAG, "eventCallback - " + event);
            	
            	Message message= sDeviceEventHandler.obtainMessage();
				message.obj = event;
				sDeviceEventHandler.sendMessage(message);
            }
        };        

        // Packs the three battery values into a BatteryInfo so that one message carries them to
        // StaticMainFeatureHandler.
        mBatteryControlListener = new BatteryMonitor.Listener()
        {
            @Override
            public void updateBatteryInfo(int batteryLevel, boolean isLowBattery, boolean isCharging)
            {
            	Message message= sStaticMainFeatureHandler.obtainMessage();
				message.obj = new BatteryInfo(batteryLevel, isLowBattery, isCharging);
				sStaticMainFeatureHandler.sendMessage(message);
            }
			
        }; 
        
        mMainFeatureItemAdapter = MainFeatureItemAdapter.instance();
        mMainFeatureItemAdapter.init();
        
        mMainFeatureItemAdapterListener = new MainFeatureItemAdapter.Listener()
        {
            // Runs when the exposed feature set changes. With the channel open and control held,
            // it shows the busy bar with a 500 ms timeout and schedules a page rebuild 1 s later.
            // Because the rebuild runs only when no other MSG_UPDATE_FEATURE_EXPOSED is queued,
            // updates at 0, 300 and 700 ms give one rebuild at about 1700 ms. A mask that includes
            // the battery item also registers the battery listener.
            @Override
            public void itemMaskUpdate(int itemMask)
            {
                if(mIsRFCommOpen && !mIsControlRevoked)
                {
                    sAppHandler.sendEmptyMessage(MSG_SHOW_PROGRESS_BAR);
                    sAppHandler.sendEmptyMessageDelayed(MSG_UPDATE_FEATURE_EXPOSED, 1000);
                }
                
                // Battery item exposed
                if((itemMask & MainFeatureItem.ITEM_MASK_BATTERY) == MainFeatureItem.ITEM_MASK_BATTERY)
                    mDeviceServices.batteryMonitor().addListener(mBatteryControlListener);
            }
        };
		
        // The guide's own retry button hides the guide and retries the connection. The cross only
        // hides it. Both store the preference that keeps the guide from showing again.
        mClickListener = new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                switch(v.getId())
                {
                    case R.id.btn_retry_rfcomm:
                    {
                        closeAppGuideDisplay(true);
                        break;
                    }
                    case R.id.guide_cross:
                    {
                        closeAppGuideDisplay(false);
                        break;
                    }
                }
            }
        };
	    
        /**************************************** Volume Mute *****************************************/
        mMasterVolumeMute = new MasterVolumeMute(mDeviceServices);

        // Volume level travels in msg.what, so no object is allocated for each update.
        mMasterVolumeMuteListener = new MasterVolumeMute.Listener()
        {
            @Override
            public void progressBarLevelUpdate(int visibleLevel)
            {
            	Message message= sStaticMasterVolumeHandler.obtainMessage();
    			message.what = visibleLevel;
				sStaticMasterVolumeHandler.sendMessage(message);
            }

            @Override
            public void masterMuteUpdate(boolean isLimitedVolume)
            {
            	// sendEmptyMessage carries only msg.what, so the mute flag is sent as 1 or 0.
            	// StaticMasterMuteInitHandler turns any non-zero value back into true.
            	int msgRawData = 0;
            	if(isLimitedVolume == true)
            	{
            		msgRawData = 1;
            	}
            	
            	sStaticMasterMuteInitHandler.sendEmptyMessage(msgRawData);
            }
        };
        /**********************************************************************************************/


        mPager.setAdapter(mAdapter);
        mIndicator.setViewPager(mPager);
        // This listener is what keeps mCurrentFragmentIdx in step with the visible page.
        mIndicator.setOnPageChangeListener(mPagerListener);
        
        // The switch and the volume views are wired here, before onResume registers the listeners
        // that update them.
        spkHpSwitchInit();
                
		initVolumeViews();
		
		mRetryButton.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				retryRFCommConnection();
			}
		});
		
	    mRetryButtonHelpGuide.setOnClickListener(mClickListener);
	    mAppGuideClose.setOnClickListener(mClickListener);
	    
	    // Reads the launch extras so that a revoked-control launch is known before the first
	    // onResume.
	    checkControlRevokedState();	    
	}

	/**
	 * Only logs each permission and whether it was granted, for request code 10. A denied
	 * permission changes nothing here.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		if (requestCode != 10) {
			return;
		}
		for (int i = 0; i < grantResults.length; i++) {
			Log.d(TAG, permissions[i] + " " + (grantResults[i] == PackageManager.PERMISSION_GRANTED));
		}
	}

	/**
	 * Rescales the raw level from the monitor's min..max range into the icon range 0..9 with
	 * CtUtilityMath.getValueInRange, then redraws only the current page. The bounds check skips
	 * the update when no pages exist yet.
	 */
	public void updateBatteryInfo(int batteryLevel, boolean isLowBattery, boolean isCharging)
	{
		if(mCurrentFragmentIdx >= 0 && mCurrentFragmentIdx < mPageFragments.size())
		{
			int finalValue = CtUtilityMath.getValueInRange(batteryLevel, mDeviceServices.batteryMonitor().batteryMinLevel(), mDeviceServices.batteryMonitor().batteryMaxLevel(), 0, 9);
			mPageFragments.get(mCurrentFragmentIdx).updateBatteryIcon(finalValue, isCharging);
		}
    }
	
    /**
     * With no extras, the service's revoked flag is cleared. With a STATE extra equal, ignoring
     * case, to CONTROL_REVOKED, both the local and the service flag are set; any other value
     * leaves both untouched.
     */
    private void checkControlRevokedState()
    {
        Bundle bundle = getIntent().getExtras();
        
        if (bundle == null)
        {
		     mDeviceServices.setControlRevoked(false);
		     return;
        }
        
        if (bundle != null)
        {
            String revoke = bundle.getString("STATE");
            if(revoke != null && revoke.equalsIgnoreCase("CONTROL_REVOKED"))
            {
                mIsControlRevoked = true;
                mDeviceServices.setControlRevoked(true);
                
                CtUtilityLogger.i (TAG, "Setting CONTROL REVOKED: " + mIsControlRevoked);
            }
        }
    }
    
    protected void onStart()
    {
        super.onStart();
    }

	/**
	 * Entry point of the connection sequence. It is also called directly by
	 * handleRFCommConnectFailure, by the retry thread and by onWindowFocusChanged to start the
	 * sequence over.
	 */
	protected void onResume () {
		CtUtilityLogger.v(TAG, "onResume()");
		super.onResume();

		// The service flag is used only once: it is copied into mIsControlRevoked and cleared, so
		// a later resume does not report the revoke again.
		if (mDeviceServices.isControlRevoked()) {
			mIsControlRevoked = true;
			mDeviceServices.setControlRevoked(false);
		}

		mIsOnResume = true;
		// Restarts the busy-check count so the new attempt gets all five 3 second checks.
		mConnectionRetryCheckCount = 0;

		hideRetryButton();

		// Starts the polling loop: after 3 s, checkAndHideBusyProgressBar either hides the bar or
		// schedules another check.
		showBusyProgressBar(3000);
		// These registrations are undone in onPause, in the same set, so listeners are only
		// attached while the activity is in the foreground.
		mMainFeatureItemAdapter.addListener(mMainFeatureItemAdapterListener);
		mDeviceServices.addListener(mDeviceServicesListener);
		mDeviceServices.spkConfigurationSettings().addListener(mSpkHpSwitchSettingsListener);
		mMasterVolumeMute.addListener(mMasterVolumeMuteListener);
		mDeviceManager.addListener(mDeviceManagerListener);

		mDeviceManager.enableNotifications();
		mDeviceServices.retryQueryDeviceFeatures();

		if (mDeviceServices.getActiveDevice() != null) {
			CtUtilityLogger.d(TAG, "active device present");

			// A different device than the one saved in onPause gets its volume and mute state
			// reset, so the previous device's values are not shown.
			if (mLastUsedDeviceAddress != null && !mLastUsedDeviceAddress.equals(mDeviceServices.getActiveDevice().deviceAddress())) {
				resetMasterVolumeMute();
			}

			// In the revoked state no connection is attempted. onPause left mIsRFCommOpen false,
			// so updateUI shows the default menu, and the revoke handler then shows the toast and
			// the retry button.
			if (mIsControlRevoked) {
				updateUI();
				updateVolumeWidgetUI();
				handleControlPermissionRevoke();
			} else {
				// Defer the device-ready handling through the device event handler
				Message msg = Message.obtain(sDeviceEventHandler, 1, DeviceEvent.eDeviceEvent_DeviceReady);
				// Sends DeviceReady through the same path as a real device event, 500 ms later.
				// The handler reads only msg.obj, so the what value of 1 has no effect.
				sDeviceEventHandler.sendMessageDelayed(msg, RETRY_UI_MSG_DELAY);
			}
		} else {
			CtUtilityLogger.d(TAG, "active device absent");
			updateUI();
		}
		updateBluetoothEnable();

		// Whether the connection check runs is decided by DeviceConnectionCheck itself. onPause
		// always stops it.
		if(DeviceConnectionCheck.isNeeded())
		{
			DeviceConnectionCheck.start(this);
		}
		else
		{
			DeviceConnectionCheck.stop();
		}
	}

	/**
	 * Removing any pending check first leaves only the newest timeout active. For example, a call
	 * with 3000 followed 1 s later by a call with 500 results in a single check 500 ms after the
	 * second call.
	 */
	private void showBusyProgressBar(long delay) {
		sAppHandler.removeMessages(MSG_CHECK_AND_HIDE_BUSY_PROGRESS_BAR);
		mProgressBusy.setVisibility(View.VISIBLE);
		sAppHandler.sendEmptyMessageDelayed(MSG_CHECK_AND_HIDE_BUSY_PROGRESS_BAR, delay);
	}

    private void hideBusyProgressBar()
    {
    	sAppHandler.removeMessages(MSG_CHECK_AND_HIDE_BUSY_PROGRESS_BAR);
    	mProgressBusy.setVisibility(View.GONE);
    }
	
	/**
	 * A supported device that is still not active counts as a failed check and schedules another 3
	 * s check. Starting from 0 in onResume, the checks at about 3, 6, 9 and 12 s reschedule, and
	 * the fifth check at about 15 s reaches 5 and reports a connect failure. Any other state hides
	 * the bar.
	 */
	private void checkAndHideBusyProgressBar()
	{
	    CtUtilityLogger.d(TAG, "checkAndHideBusyProgressBar()");
        if(mDeviceServices.getActiveDevice() == null &&
				mDeviceServices.isCurrentDeviceSupported())
		{
        	CtUtilityLogger.d(TAG, "Incrementing mConnectionRetryCheckCount - " + mConnectionRetryCheckCount);
			mConnectionRetryCheckCount++;
			
			if(mConnectionRetryCheckCount >= 5)
			{
				handleRFCommConnectFailure();
			}
			else
			{
				showBusyProgressBar(3000);
			}
			
			return;
		}
		hideBusyProgressBar();
	}
	
	/**
	 * Shown only while isSbX7Connected() is true. The guide message is posted 500 ms later so the
	 * layout can settle before the guide measures the button's position.
	 */
	private void showRetryButton()
	{
        CtUtilityLogger.d(TAG, "showRetryButton()");
	    if(mDeviceServices.isSbX7Connected())
	    {
            mRetryButton.setEnabled(true);
            mRetryButton.setVisibility(View.VISIBLE);            
            mDeviceDim.setVisibility(View.VISIBLE);
            sAppHandler.sendEmptyMessageDelayed(MSG_NOTIFY_RETRY_SHOWN, 500);
	    }
	}
	
	/**
	 * Posts a hide notice that cancels a pending show. For example, a show at 0 ms posts SHOWN for
	 * 500 ms and a hide at 100 ms posts HIDEN for 600 ms. SHOWN is skipped because HIDEN is still
	 * queued, so only the hide takes effect.
	 */
	private void hideRetryButton()
	{
	    CtUtilityLogger.d(TAG, "hideRetryButton()");
		mRetryButton.setVisibility(View.GONE);
		mDeviceDim.setVisibility(View.INVISIBLE);
		sAppHandler.sendEmptyMessageDelayed(MSG_NOTIFY_RETRY_HIDEN, 500);
	}
	
	/**
	 * Releases control and saves the device address that onResume compares against. Clearing
	 * mIsRFCommOpen makes the next resume reconnect through the DeviceReady path.
	 */
	protected void onPause ()
	{
		super.onPause();
        
		mIsOnResume = false;
		
		if ( mDeviceServices.getActiveDevice() != null )
		{
		    mLastUsedDeviceAddress = mDeviceServices.getActiveDevice().deviceAddress();
		    
		    mDeviceServices.releaseControl();
		    
		    mDeviceServices.unRegisterClientForDeviceCallback(this);
		    
            mIsRFCommOpen = false;
		}
		
    	mDeviceManager.disableNotifications();
    	mDeviceManager.removeListener(mDeviceManagerListener);
        mMasterVolumeMute.removeListener(mMasterVolumeMuteListener);
                
        mMainFeatureItemAdapter.removeListener(mMainFeatureItemAdapterListener);
    	mDeviceServices.batteryMonitor().removeListener(mBatteryControlListener);
    	mDeviceServices.spkConfigurationSettings().removeListener(mSpkHpSwitchSettingsListener);
    	mDeviceServices.removeListener(mDeviceServicesListener);
    	// Clears the feature list, so the next updateUI without an open channel shows the default
    	// menu.
    	mMainFeatureItemAdapter.resetFeatureList();
		
		DeviceConnectionCheck.stop();
	}
	
    /**
     * When no device is active, exitProcessIfNotRequired ends the process, so the statements after
     * it run only while a device is active.
     */
    @Override
    protected void onDestroy()
    {
        CtUtilityLogger.v(TAG, "onDestroy()");
        super.onDestroy();

        mMasterVolumeMute.removeListener(mMasterVolumeMuteListener);
        mMainFeatureItemAdapter.uninit ();
        exitProcessIfNotRequired();
        if (isFinishing()) {
            AppServices.instance().cleanupListeners();
        }

        if (mPager != null) {
            mPager.removeAllViews();
        }
        View parent = findViewById(R.id.layout_root);
        CtUtilityView.unbindReferences(parent);
    }
	
	/**
	 * Kills the current process unless a device is active. It is called from onDestroy.
	 */
	void exitProcessIfNotRequired()
	{
		if(mDeviceServices.getActiveDevice() != null)
		{
		    CtUtilityLogger.v(TAG, "Kill Switch - Not killing process - has active device");
		    return;
		}
		
		CtUtilityLogger.v(TAG, "Kill Switch - Killing process - rfcomm not connected");
        int myPid = android.os.Process.myPid();
        android.os.Process.killProcess(myPid);
	}
	
	/**
	 * Shows the device's display name, or the placeholder panel when no device is connected. The
	 * feature list is checked and the pages rebuilt only when a device is active and the channel
	 * is open; otherwise the default menu is shown.
	 */
	void updateUI()
	{
		SCDevice device = mDeviceServices.getConnectedDevice();
		
		if ( device != null )
		{
		    String displayName = device.displayName();
		    mDeviceName.setText(displayName);
		}
        else
        {
            showNoDevicePanel();
        }
		
		if(mDeviceServices.getActiveDevice() == null || !mIsRFCommOpen)
		{
		    showDefaultFeatureMenu();
		}
        else
        {
        	mMainFeatureItemAdapter.initFeatureListCheck(); 
            updateItemView();
        }
	}
	
	/**
	 * Rebuild the feature pages from the current item mask and show them in the mPager.
	 */
	private synchronized void updateItemView()
	{
	    // Pages are rebuilt only when the combined mask has changed, so repeated calls with the
	    // same features leave the pager untouched.
	    int itemMask = mMainFeatureItemAdapter.getAllItemMask();
        
	    if ( mItemMask != itemMask )
		{
			mItemMask = itemMask;
			int num = mMainFeatureItemAdapter.getNumItems();
			// For example, 9 items at 4 per page gives ceil(2.25) = 3 pages.
			int exactFragmentCount = (int) Math.ceil((double) num / sMaxItemsPerFragment);
			
            CtUtilityLogger.i(TAG, "updateItemView() - numFragments:" + exactFragmentCount + " numItems:" + num);
			
			if(mFragmentsCount != exactFragmentCount)
			{
				mFragmentsCount = exactFragmentCount;
				mFragmentMask = new int[mFragmentsCount];
			}
			else
			{
				// With the same page count the array is reused, so it is zeroed before the new
				// masks are ORed in.
				for(int j=0 ; j<mFragmentsCount ; j++)
					mFragmentMask[j] = 0;
			}
			
			for (int i=0, j=0; i<num; i++)
			{
				// Items are split in order, filling each page before the next. With 9 items at 4
				// per page, items 0-3 go to page 0, items 4-7 to page 1 and item 8 to page 2.
				mFragmentMask[j] |= mMainFeatureItemAdapter.getItemMask(i);
				if((i+1) % sMaxItemsPerFragment == 0)
					j++;
			}
			
			// Drop the old page fragments.
			while (mPageFragments.size() > 0)
			{
				// Removing the listener means old fragments that are still on screen cannot open
				// screens any more.
				FragmentMainPage fragment = mPageFragments.remove(0);
				fragment.setListener(null);
			}
			
            CtUtilityLogger.d(TAG, "Reset mCurrentFragmentIdx");
			mCurrentFragmentIdx = 0;

			// A new adapter makes the pager request pages again through getItem, which builds
			// fresh fragments from mFragmentMask. An offscreen limit of count - 1 keeps every page
			// alive; 3 pages gives a limit of 2.
			mAdapter = new MyAdapter(getSupportFragmentManager());
			mPager.setAdapter(mAdapter);
			int offscreenPageLimitValue = exactFragmentCount > 0 ? exactFragmentCount - 1 : 0; 
			mPager.setOffscreenPageLimit(offscreenPageLimitValue);
			mAdapter.notifyDataSetChanged();
			mIndicator.invalidate();
		}
	}
	
    /**
     * If any page reports that its main view was not created, notifyDataSetChanged is called.
     * Because getItemPosition returns POSITION_NONE while fragments exist, the pager recreates
     * every page.
     */
    void reloadMainFragmentCheck()
    {
        for (int i = 0; i < mPageFragments.size(); i++)
        {
            if(!mPageFragments.get(i).isMainViewCreated())
            {
                CtUtilityLogger.d(TAG, "reloadMainFragmentCheck() - force reload");
                mAdapter.notifyDataSetChanged();
                break;
            }
        }
    }

	/**
	 * State pager adapter that reads the activity's page list and masks directly instead of
	 * keeping its own copy.
	 */
	class MyAdapter extends FragmentStatePagerAdapter
	{
		public MyAdapter(FragmentManager fm) {
			super(fm);
		}

		/**
		 * POSITION_NONE makes the pager treat every existing page as removed and rebuild it on
		 * notifyDataSetChanged. With no fragments built yet, positions are reported as unchanged.
		 */
		@Override
		public int getItemPosition(Object object) {
			if(mPageFragments.isEmpty())
				return POSITION_UNCHANGED;
			else
				return POSITION_NONE;
		}

		@Override
		public int getCount () { 
			// The page dots are hidden only for exactly one page. With 0 pages they stay visible.
			if(mFragmentsCount == 1)
				mIndicator.setVisibility(View.INVISIBLE);
			else
				mIndicator.setVisibility(View.VISIBLE);
			
			return mFragmentsCount; 
		}

		@Override
		public Fragment getItem (int position)
		{
		    // Builds every missing fragment up to the requested position, so the list index always
		    // equals the page position and each page gets the mask for its own index.
		    while (mPageFragments.size() <= position)
		    {
		    	FragmentMainPage fragment = FragmentMainPage.newInstance(mPageFragments.size());
		    	fragment.setListener(mFragmentListener);
		    	fragment.setFragmentItemMask(mFragmentMask[mPageFragments.size()]);

		        mPageFragments.add(fragment);
		    }
		    return mPageFragments.get(position);
		}
	}

    private void showSpeakerProfile()
    {
        // Exactly 3 profiles select SpkProfileSelection2Activity. Otherwise a screen at or above
        // MIN_SCREEN_SIZE_BIG_LAYOUT selects SpkProfileSelection3Activity, and smaller screens
        // select SpkProfileSelectionActivity.
        final boolean isThreeColumn = mDeviceServices.profileSettings().getNumSpkProfiles() == 3;
        Class<?> targetClass = isThreeColumn?SpkProfileSelection2Activity.class:(mScreenSize >= MIN_SCREEN_SIZE_BIG_LAYOUT)?SpkProfileSelection3Activity.class:SpkProfileSelectionActivity.class;

        Intent intent = new Intent(this, targetClass);
        
        // FLAG_ACTIVITY_NO_USER_ACTION stops Android from calling onUserLeaveHint on this
        // activity, so opening a feature screen does not run AppServices.cleanupListeners.
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_USER_ACTION);
        startActivity(intent);
    }
    
    private void showSpeakerSettings()
    {
        Intent intent = new Intent(this, SpkSettingsPageActivity.class);
        
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_USER_ACTION);
        startActivity(intent);
    }
    
    /**
     * Hides the busy bar and shows the generic device label in place of a device name.
     */
    private void showNoDevicePanel()
    {
        CtUtilityLogger.v(TAG, "showNoDevicePanel()");
        hideBusyProgressBar();
        mDeviceName.setText(getResources().getString(R.string.mobile_device));
    }
	
    /**
     * Rebuilds the pages from the reset feature list and clears the volume and mute state.
     * updateVolumeWidgetUI then hides the drawer, because the volume check inside it requires the
     * channel to be open.
     */
    private void showDefaultFeatureMenu()
    {
    	mMainFeatureItemAdapter.resetFeatureList();
        updateItemView();
        
        resetMasterVolumeMute();
        updateVolumeWidgetUI();
            
    }
    
    private void showMicrophoneProfile()
    {
        Intent intent = new Intent(this, MicProfileSelectionActivity.class);
       
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_USER_ACTION);
        startActivity(intent);
    }
    
    private void showMicrophoneSettings()
    {
        Intent intent = new Intent(this, MicSettingsPageActivity.class);
        
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_USER_ACTION);
        startActivity(intent);
    }
    
    private void showScoutMode()
    {
        Intent intent = new Intent(this, ScoutModeActivity.class);
        
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_USER_ACTION);
        startActivity(intent);
    }

    private void showSpeakerConfiguration()
    {
        Intent intent = new Intent(this, SpkConfigurationActivity.class);
       
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_USER_ACTION);
        startActivity(intent);
    }

    private void showSpeakerSetup()
    {
        Intent intent = new Intent(this, SpkCalibrationActivity.class);
    
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_USER_ACTION);
        startActivity(intent);
    }
    
    private void showHeadphoneConfiguration() {
        Intent intent = new Intent(this, HpConfigurationActivity.class);

        intent.addFlags(Intent.FLAG_ACTIVITY_NO_USER_ACTION);
        startActivity(intent);
    }
    
    private void showCinematic()
    {
        Intent intent = new Intent(this, CinematicActivity.class);
       
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_USER_ACTION);
        startActivity(intent);
    }
    
    private void showBattery()
    {
        Intent intent = new Intent(this, BatteryActivity.class);
        
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_USER_ACTION);
        startActivity(intent);
    }
    
    private void showRemote()
    {
        Intent intent = new Intent(this, RemoteActivity.class);
       
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_USER_ACTION);
        startActivity(intent);
    }
    
    private void showUserProfile()
    {
        Intent intent = new Intent(this, UserProfileActivity.class);
        
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_USER_ACTION);
        startActivity(intent);
    }   
    
    private void showBluetooth()
    {
        // When CtUtilitySystemCheck.isHongmi() is true, the system Bluetooth settings screen is
        // opened and any failure to start it is only logged. Otherwise the app's own Bluetooth
        // screen opens.
        if (CtUtilitySystemCheck.isHongmi()) {
            try {
                Intent intent = new Intent(Settings.ACTION_BLUETOOTH_SETTINGS);
                startActivity(intent);
            } catch (ActivityNotFoundException e) {
                CtUtilityLogger.e(TAG, e.getMessage());
            } catch (Exception e) {
                CtUtilityLogger.e(TAG, e.getMessage());
            }
        } else {
            Intent intent = new Intent(this, BluetoothActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_USER_ACTION);
            startActivity(intent);
        }
    }
    
    private void showSettings()
    {
        Intent intent = new Intent(this, SettingsActivity.class);
        
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_USER_ACTION);
        startActivity(intent);
    }
    
    private void showMixer()
    {
        Intent intent = new Intent(this, MixerActivity.class);
       
        // Unlike the other feature screens, this launch uses NO_ANIMATION without NO_USER_ACTION,
        // so onUserLeaveHint can still be called here.
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        startActivity(intent);
    }
    
    /**
     * Called when this application loses control of the device.
     */
    private void handleControlPermissionRevoke()
    {
    	// The device name falls back to a generic string when no device is connected or its name
    	// is empty. The {DEVICE_NAME} placeholder in the message is then replaced with it.
    	CtUtilityLogger.d(TAG, "handleControlPermissionRevoke()");
        SCDevice connectedDevice = mDeviceServices.getConnectedDevice();
        String deviceName = (connectedDevice == null)?"":connectedDevice.displayName();     
        
        if (deviceName == null || deviceName.isEmpty())
            deviceName = getResources().getString(R.string.device);
        
        String messageTemplate = getResources().getString (R.string.msg_control_permission_revoke);
		String msg = messageTemplate.replace ("{DEVICE_NAME}", deviceName);
		
		CtUtilityToast.MessageBoxLongDuration (getApplicationContext (), msg);
        
        mIsControlRevoked = true;
        hideBusyProgressBar();
        showRetryButton();
        showDefaultFeatureMenu();
        // Clears the service flag so onResume does not report the same revoke again.
        // mIsControlRevoked stays true until the user retries.
        AppServices.instance().deviceServices().setControlRevoked(false);
    }

	/**
	 * Resets the retry count and refreshes the name, pages, volume widget and Bluetooth hint. The
	 * connection check is stopped only when isSbX7Connected() is true.
	 */
	private void handleDeviceConnected() {
		CtUtilityLogger.v(TAG, "handleDeviceConnected()");

		mConnectionRetryCount = 0;
		updateUI();
		updateVolumeWidgetUI();
		updateBluetoothEnable();
		if (mDeviceServices.isSbX7Connected()) {
			DeviceConnectionCheck.stop();
		}
	}

	/**
	 * Marks the channel closed so updateUI falls back to the default menu.
	 */
	private void handleDeviceDisconnected() {
		CtUtilityLogger.d(TAG, "handleDeviceDisconnected()");
		mConnectionRetryCount = 0;
		mIsRFCommOpen = false;
		showNoDevicePanel();
		updateUI();
		updateBluetoothEnable();
	}

    /**
     * Registers for callbacks before connecting, so events raised during connectDevice can reach
     * this activity. Control is requested and the device status loaded only when the channel
     * opened. The UI is refreshed either way; on failure the busy-bar polling keeps running and
     * can end in a connect failure.
     */
    private void handleDeviceReady()
    {
        CtUtilityLogger.v(TAG, "handleDeviceReady()");
        mDeviceServices.registerClientForDeviceCallback(this);
    
        mIsRFCommOpen = mDeviceServices.connectDevice();
        
        if(mDeviceServices.batteryMonitor().supportBatteryControl())
			mDeviceServices.batteryMonitor().addListener(mBatteryControlListener);

        if(mIsRFCommOpen)
        {
            mConnectionRetryCount = 0;
            
		    mDeviceServices.requestControl();
			initDeviceStatus();
        }

		updateUI();
		updateVolumeWidgetUI();
		updateBluetoothEnable();
    }

	/**
	 * If the services report that control is held, the failure is treated as passing and the whole
	 * resume sequence runs again. Otherwise the channel is marked closed, the busy bar gives way
	 * to the retry button, and the default menu is shown.
	 */
	private void handleRFCommConnectFailure()
	{
		CtUtilityLogger.d(TAG, "handleRFCommConnectFailure()");
		
		if(mDeviceServices.isInControl())
		{
			onResume();
			return;
		}
        mIsRFCommOpen = false;
        hideBusyProgressBar();
        showRetryButton();
        
        showDefaultFeatureMenu();
        SCDevice connectedDevice = mDeviceServices.getConnectedDevice();
        String deviceName = (connectedDevice == null)?"":connectedDevice.displayName();     
        
        if (deviceName == null || deviceName.isEmpty())
            deviceName = getResources().getString(R.string.device);
    
        // After 3 user retries the max-retry text is shown as a long toast; before that, the
        // shorter failure toast is shown. That second template is filled with String.format, not
        // by replacing {DEVICE_NAME}.
        if(mConnectionRetryCount >= MAX_CONNECTION_RETRY_COUNT)
        {
            String messageTemplate = getResources().getString (R.string.msg_max_connection_retry_failure);
            String msg = messageTemplate.replace ("{DEVICE_NAME}", deviceName);
		
            CtUtilityToast.MessageBoxLongDuration (getApplicationContext (), msg);
        }
        else
        {        
            String messageTemplate = getResources().getString (R.string.msg_rfcomm_connection_failure);
		
            String msg = String.format (messageTemplate, deviceName);
            
            CtUtilityToast.MessageBox (getApplicationContext (), msg);
        }
    }
    
    /**
     * Back first closes a visible guide, then lets the bottom bar handle it. If neither handles
     * the key, the default handling ends in onBackPressed, which closes an open drawer.
     */
    @Override
    public boolean onKeyDown (int keyCode, KeyEvent event)
    {
        boolean isHandled = false;

        if (keyCode == KeyEvent.KEYCODE_BACK)
        {
            if(mAppGuide != null && mAppGuide.getVisibility() == View.VISIBLE)
            {
                closeAppGuideDisplay(false);
                isHandled = true;
            }
            else
                isHandled = mBottomBarController.handleBackKeyPressed ();
        }

        if (isHandled == true)
        {
            return isHandled;
        }

        return super.onKeyDown(keyCode, event);
    }
    
    /**
     * The process flag comes from OnThumbSeekBarChangeListener. User moves made while it is false
     * are undone by restoring sb.currentProgress. With it true, only a value that differs from
     * mFinalProgress is sent to the device. Changes made by code just record the new position.
     */
    final OnThumbSeekBarChangeListener btSeekBarChangeListener = new OnThumbSeekBarChangeListener()
    {
    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
    {
    	ThumbSeekBar sb = (ThumbSeekBar) seekBar;

    	CtUtilityLogger.i(TAG, "onProgressChanged progress:" + progress
    			+ " fromUser:" + fromUser + " process:" + process);

    	// Setting the value triggers this callback as well, so compare it
    	// with the current volume value to avoid calling again.
    	if(fromUser == true && process == true)
    	{
    		if(mMasterVolumeMute.hasMasterVolume() == true 
    				&& seekBar.getProgress() != mFinalProgress)
    		{
    			mLockUpdate = true;

    			// setVolumeProgress returns the value it applied, and that value becomes the new
    			// reference for later moves and for updateVolumeUI.
    			mFinalProgress = mMasterVolumeMute.setVolumeProgress(seekBar.getProgress());
    			sb.currentProgress = seekBar.getProgress();
    		}
    		else
    		{
    			if(mMasterVolumeMute.hasMasterVolume() == true
    					&& seekBar.getProgress() == mFinalProgress)
    			{
    				sb.currentProgress = seekBar.getProgress();
    			}
    		}
    	}
    	else
    	{
    		if(fromUser == true && process == false)
    		{
    			//Reject the progress change and reset the progress.
        		seekBar.setProgress(sb.currentProgress);
    		}
    		else
    		{
        		sb.currentProgress = seekBar.getProgress();
    		}
    	}
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar)
    {
    	super.onStartTrackingTouch(seekBar);
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar)
    {
    	// Sends the release position even if the same value was already sent while dragging, so
    	// the device always ends on the value where the thumb stopped.
    	mFinalProgress = seekBar.getProgress();
    	mLockUpdate = true;
    	
    	// Make sure the final progress is set properly.
    	mMasterVolumeMute.setVolumeProgress(seekBar.getProgress());
    	
    	seekBar.refreshDrawableState();
    }
};

    /**
     * Looks up the drawer widgets and sets up a block view that covers the screen while the drawer
     * is open or sliding. Tapping the block view closes the drawer.
     */
    private void initVolumeViews()
    {
		mBlockView = findViewById(R.id.blockView);
		
    	mMDSDrawer = (MultiDirectionSlidingDrawer) findViewById(R.id.drawer);
		
    	mSBXSeekbarSpeakerVolume = (ThumbSeekBar) findViewById(R.id.seekBarSpkVolume_mp);
    	mSBXSeekbarSpeakerVolume.setVolumeThumb(true);
		
		mSpkButton = (ToggleButton) findViewById(R.id.buttonSpk_mp);
		mSpkVolumeButtonDecrease = (ImageButton) findViewById(R.id.buttonSpkVolume_decrease);
		mSpkVolumeButtonIncrease = (ImageButton) findViewById(R.id.buttonSpkVolume_increase);
				
		mSBXSeekbarSpeakerVolume.setOnThumbSeekBarChangeListener(btSeekBarChangeListener);
	
		final Drawable opaqueAlphaBackground = getResources().getDrawable(R.drawable.drawer_open_back);
		final Drawable transparentBackground = getResources().getDrawable(R.drawable.drawer_closed_back);

        // The block view covers the screen while the volume drawer is open.
        mBlockView.setClickable(false);
        mBlockView.setVisibility(View.INVISIBLE);
        final View.OnClickListener blockClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Clicking the handle toggles the drawer; the drawer is open whenever the block
                // view can be clicked, so this closes it.
                mMDSDrawer.getHandle().performClick();
                mBlockView.setClickable(false);
                mBlockView.setVisibility(View.INVISIBLE);
            }

        };
        mBlockView.setOnClickListener(blockClickListener);

        mMDSDrawer.setOnDrawerOpenListener(new MultiDirectionSlidingDrawer.OnDrawerOpenListener() {

            public void onDrawerOpened() {
                mBlockView.setClickable(true);
                setBackgroundDrawable(mBlockView, opaqueAlphaBackground);
                if (mBlockView.getVisibility() != View.VISIBLE) {
                    mBlockView.setVisibility(View.VISIBLE);
                }
            }
        });
        mMDSDrawer.setOnDrawerCloseListener(new MultiDirectionSlidingDrawer.OnDrawerCloseListener() {

            public void onDrawerClosed() {
                setBackgroundDrawable(mBlockView, transparentBackground);
                mBlockView.setClickable(false);
            }
        });
        mMDSDrawer.setOnDrawerScrollListener(new MultiDirectionSlidingDrawer.OnDrawerScrollListener() {

            public void onScrollStarted() {
                // View.setAlpha exists only from API 11, so older devices slide without fading.
                if (Build.VERSION.SDK_INT >= 11) {
                    mMDSDrawer.setAlpha(0.7f);
                }
                mBlockView.setClickable(true);
                setBackgroundDrawable(mBlockView, opaqueAlphaBackground);
                if (mBlockView.getVisibility() != View.VISIBLE) {
                    mBlockView.setVisibility(View.VISIBLE);
                }
            }

            public void onScrollEnded() {
                if (Build.VERSION.SDK_INT >= 11) {
                    mMDSDrawer.setAlpha(1f);
                }

                // A scroll that ends closed leaves the block view transparent and unclickable. The
                // view stays VISIBLE here, while the click listener and updateVolumeWidgetUI set
                // it INVISIBLE.
                if (!mMDSDrawer.isOpened()) {
                    setBackgroundDrawable(mBlockView, transparentBackground);
                    mBlockView.setClickable(false);
                }
            }
        });
        
    	// Attaches the touch and button listeners, which updateVolumeWidgetUI attaches again each
    	// time it shows the drawer.
    	reinitVolumeViews();
    }
    
    /**
     * An open drawer is closed through its handle instead of leaving the activity.
     */
    @Override
	public void onBackPressed() {
        if (mMDSDrawer != null && mMDSDrawer.isOpened()) {
            mMDSDrawer.getHandle().performClick();
        } else {
            super.onBackPressed();
        }
    }

    private void reinitVolumeViews()
    {
    	mMDSDrawer.setOnTouchListener(new View.OnTouchListener()
		{
			public boolean onTouch(View v, MotionEvent event)
			{
				View handler = mMDSDrawer.getHandle();
				
				// While the drawer is open, touches above the handle's top are consumed, so they
				// do not reach the screen beneath.
				if(mMDSDrawer.isOpened() &&
						event.getY() < handler.getTop())
					return true;
				else
					return false;
			}
		});

		mSpkButton.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View view) 
			{
				if (view.getId() == R.id.buttonSpk_mp)
				{
					// Mute can be toggled only with master mute support and when isEvo() is false.
					// The button shows the new state at once, and masterMuteUpdate later sets it
					// from the device.
					if(	mMasterVolumeMute.hasMasterMute() && 
							!mMasterVolumeMute.isEvo())
					{
						final boolean isSelected = mSpkButton.isSelected();
						mSpkButton.setSelected(!isSelected);
						mMasterVolumeMute.setMute(!isSelected);
					}
				}
			}
		});
	
		mSpkVolumeButtonDecrease.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				// Steps down by 6 and clamps at 0; for example, 3 gives -3, which becomes 0. The
				// seek bar is not moved here, only through the level the device reports back.
				int newProgress = mSBXSeekbarSpeakerVolume.getProgress() - 6;
                CtUtilityLogger.i(TAG, "buttonSpkVolume_decrease " + mSBXSeekbarSpeakerVolume.getProgress() + "->" + newProgress);
				if(newProgress < 0)
					newProgress = 0;
				mMasterVolumeMute.setVolumeProgress(newProgress);
			}
		});
		
		mSpkVolumeButtonIncrease.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				// Steps up by 6 and clamps at 100; for example, 97 gives 103, which becomes 100.
				int newProgress = mSBXSeekbarSpeakerVolume.getProgress() + 6;
                CtUtilityLogger.i(TAG, "buttonSpkVolume_increase " + newProgress);
				if(newProgress > 100) 
					newProgress = 100;
				
				mMasterVolumeMute.setVolumeProgress(newProgress);
			}
		});
    }
    
    private void updateVolumeUI(int progressLevel)
    {
    	// A reported level that differs from mFinalProgress clears the lock and is shown. For
    	// example, after the user sets 40, a report of 35 moves the bar to 35, while a report of
    	// 40 keeps the lock and shows 40. The drawer is made visible if it was INVISIBLE.
    	mProgressLevel = progressLevel;//Current value.
		if ( mFinalProgress != mProgressLevel )
		{
			mLockUpdate = false;
		}
		
		if ( mLockUpdate == false)
		{
			mSBXSeekbarSpeakerVolume.setProgress(progressLevel);
		}
		else
		{
			mSBXSeekbarSpeakerVolume.setProgress(mFinalProgress);
		}
        
        if ( mMDSDrawer.getVisibility() == View.INVISIBLE )
        {
            mMDSDrawer.setVisibility(View.VISIBLE);
        }
    }
    
    /**
     * The seek bar is shown at the current volume only when master volume is supported.
     */
    private void updateMasterSpeakerSupported ()
    {
        if ( mMasterVolumeMute.hasMasterVolume() )
        {
			mSBXSeekbarSpeakerVolume.setProgress(mMasterVolumeMute.getVolumeProgress());
            mSBXSeekbarSpeakerVolume.setVisibility ( View.VISIBLE );
        }
        else
        {
            mSBXSeekbarSpeakerVolume.setVisibility ( View.INVISIBLE );
        }
    }
    
    private void updateMasterMuteState(boolean isLimitedVolume)
    {
		CtUtilityLogger.v(TAG, "updateMasterMuteState() - " + isLimitedVolume + " mSpkButton is visible= "
              + (mSpkButton.getVisibility() == View.VISIBLE));
		mSpkButton.setSelected(isLimitedVolume);
    }
    
    /**
     * The mute button is shown when either master mute or isEvo() applies, with its selected state
     * taken from getMute().
     */
    private void updateMasterMuteSupported ()
    {
        if ( mMasterVolumeMute.hasMasterMute() || mMasterVolumeMute.isEvo())
        {
            updateMasterMuteState(mMasterVolumeMute.getMute());
            mSpkButton.setVisibility ( View.VISIBLE );
        }
        else
        {
			CtUtilityLogger.d(TAG, "Hiding mute button");
            mSpkButton.setVisibility ( View.GONE );
        }
    }
    
    /**
	 * Initialises the master volume/mute state and queries the active
	 * speaker profile and speaker configuration.
	 */
    private void initDeviceStatus()
    {
        CtUtilityLogger.v(TAG, "initDeviceStatus()");
		
        // Volume and mute are initialised only once per MasterVolumeMute, and only while a device
        // is active. onResume resets this state when the device changes.
        if ( mMasterVolumeMute.isInited () == false && 
        		mDeviceServices.getActiveDevice() != null )
        {
            mMasterVolumeMute.init();
        }
        updateMasterSpeakerSupported();
		updateMasterMuteSupported();
		mDeviceServices.profileSettings ().getActiveSpkProfile ();
        mDeviceServices.spkConfigurationSettings ().getSpeakerConfiguration ();
        
    }

	private void updateVolumeWidgetUI()
	{
		CtUtilityLogger.i(TAG, "hasVolume: " + mMasterVolumeMute.hasMasterVolume());
		
		// The drawer appears only with master volume support and an open channel. The widgets stay
		// hidden while the range and listeners are reset, and refresh() runs once they are
		// visible. Otherwise the drawer and a visible block view are hidden.
		if ((mMasterVolumeMute.hasMasterVolume() == true) && (mIsRFCommOpen == true))
		{
			mSBXSeekbarSpeakerVolume.setVisibility(View.INVISIBLE);
			mSpkButton.setVisibility(View.INVISIBLE);
			
			mSBXSeekbarSpeakerVolume.setMax(mMasterVolumeMute.getSeekBarRange());
			reinitVolumeViews();
			
			mSBXSeekbarSpeakerVolume.setVisibility(View.VISIBLE);
			mSpkButton.setVisibility(View.VISIBLE);
			
			mMDSDrawer.setVisibility(View.VISIBLE);
			mMasterVolumeMute.refresh();
		}
		else
		{
			mMDSDrawer.setVisibility(View.INVISIBLE);
			
			if (mBlockView.getVisibility() == View.VISIBLE)
				mBlockView.setVisibility(View.INVISIBLE);
		}
	}
	
	private void resetMasterVolumeMute()
	{
	    mMasterVolumeMute.reset();
	}
	
	/**
	 * Finds the switch and its two icons and attaches the listener that sends the mode to the
	 * device.
	 */
	private void spkHpSwitchInit()
	{
	    mSpkHpSwitch = (Switch) findViewById(R.id.spk_hp_switch);
	    
	    mSpkHpSwitchSpk = (ImageView) findViewById(R.id.spk_hp_switch_spk);
        mSpkHpSwitchHp = (ImageView) findViewById(R.id.spk_hp_switch_hp);
        
	    mSpkHpSwitch.setOnCheckedChangeListener(mSpkHpSwitchOnCheckChangedListener);
	}
	
	/**
	 * The listener is detached while the switch is set from device state, so showing that state
	 * does not send setHeadphonesMode or setSpeakersMode back to the device. The icons are
	 * highlighted only while the switch is enabled.
	 */
	private void spkHpSwitchUpdate()
	{
	    if(mSpkHpSwitch != null)
	    {
	    	boolean isEnabled = mDeviceServices.spkConfigurationSettings().isSpeakersHeadphoneModeEnabled();
	    	boolean isHpModeSelected = mDeviceServices.spkConfigurationSettings().isHeadphonesMode();
            CtUtilityLogger.d(TAG, "spkHpSwitchUpdate() - checked: " + isHpModeSelected + ", enabled: " + isEnabled);
	    	
	    	mSpkHpSwitch.setOnCheckedChangeListener(null);
	        mSpkHpSwitch.setChecked(isHpModeSelected);
	        mSpkHpSwitch.setEnabled(isEnabled);
	        mSpkHpSwitch.setOnCheckedChangeListener(mSpkHpSwitchOnCheckChangedListener);
	        
	        mSpkHpSwitchSpk.setEnabled(isEnabled);
            mSpkHpSwitchHp.setEnabled(isEnabled);
            
            if (isEnabled) {
                mSpkHpSwitchSpk.setSelected(!isHpModeSelected);
                mSpkHpSwitchHp.setSelected(isHpModeSelected);
            }
	    }
	}
	
	/**
	 * Of all the configuration callbacks, only the two speaker configuration ones act. Each posts
	 * an SpkHpInfo marker so spkHpSwitchUpdate runs through StaticMainFeatureHandler.
	 */
	private SpkConfigurationSettings.Listener mSpkHpSwitchSettingsListener = new SpkConfigurationSettings.Listener()
	{
		private void notifySwitchUpdate()
		{
			Message message= sStaticMainFeatureHandler.obtainMessage();
			message.obj = new SpkHpInfo();
			sStaticMainFeatureHandler.sendMessage(message);
		}

		@Override
		public void updateSpeakerConfigurationChanged()
		{
			CtUtilityLogger.d(TAG, "updateSpeakerConfigurationChanged()");
			notifySwitchUpdate();
		}

		@Override
		public void updateSpeakerConfiguration(SpkConfigurationSettings.SPEAKER_CONFIGURATION configuration)
		{
			CtUtilityLogger.d(TAG, "updateSpeakerConfiguration() - config: " + configuration);
			notifySwitchUpdate();
		}

		@Override
		public void updateBassManagementCrossoverFreq(int frequency) {}

		@Override
		public void updateBassManagementEnable(boolean enable) {}

		@Override
		public void updateBassManagementSubwooferBoostEnable(boolean enable) {}

		@Override
		public void updateDirectModeEnable(boolean enable) {}

		@Override
		public void updateFullRangeFrontLeftRightEnable(boolean enable) {}

		@Override
		public void updateFullRangeRearLeftRightEnable(boolean enable) {}

		@Override
		public void updateHeadphoneHighGainEnable(boolean enable) {}

		@Override
		public void updatePowerAdapterHighWattageAvailable(boolean available) {}

		@Override
		public void updatePowerAdapterHighWattageEnable(boolean enable) {}

		@Override
		public void updateSPDIFInDirectEnable(boolean enable) {}

		@Override
		public void updateSpeakerModel(short model) {}

		@Override
		public void updateSpeakerPreset(short preset) {}

		@Override
		public void updateSpeakerPresetSupportChanged() {}
	};
	
	/**
	 * Checked means headphones and unchecked means speakers. Only user changes reach this
	 * listener, because spkHpSwitchUpdate detaches it first.
	 */
	CompoundButton.OnCheckedChangeListener mSpkHpSwitchOnCheckChangedListener = new CompoundButton.OnCheckedChangeListener()
	{

		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
		{
			if(isChecked == true)
			{
				mDeviceServices.spkConfigurationSettings().setHeadphonesMode();
			}
			else
			{
				mDeviceServices.spkConfigurationSettings().setSpeakersMode();
			}
		}
	
	};

    /**
     * Routes device events to their handlers. Connected and DeviceReady both hide the retry button
     * and restart the 3 s busy polling before being handled. ControlStateError is handled the same
     * way as a connect failure, and other events are only logged.
     */
    static class StaticDeviceEventHandler extends Handler
    {
        private WeakReference<DeviceMainActivity> mTarget = null;
        
        StaticDeviceEventHandler(DeviceMainActivity mainActivityInstance)
        {
            mTarget = new WeakReference<>(mainActivityInstance);
        }

        @Override
        public void handleMessage(Message msg)
        {
            DeviceMainActivity mainActivityInstance = mTarget.get();
            if( mainActivityInstance == null )
                return;
            
            DeviceEvent deviceEvent = (DeviceEvent)msg.obj;
            switch ( deviceEvent )
            {
				case eDeviceEvent_RFCommConnectFailure:
				{
					mainActivityInstance.handleRFCommConnectFailure();
				}
					break;

                case eDeviceEvent_Connected:
                {
                    mainActivityInstance.hideRetryButton();
                    mainActivityInstance.showBusyProgressBar(3000);
                    mainActivityInstance.handleDeviceConnected();
                }
                    break;
                    
                case eDeviceEvent_DeviceReady:
                {
                    mainActivityInstance.hideRetryButton();
                    mainActivityInstance.showBusyProgressBar(3000);
                    mainActivityInstance.handleDeviceReady();
                }
                    break;
                case eDeviceEvent_Disconnected:
                {
                    mainActivityInstance.hideRetryButton();
                    mainActivityInstance.handleDeviceDisconnected();
                }
                    break;
                case eDeviceEvent_ControlRevoke:
                {
                    mainActivityInstance.handleControlPermissionRevoke();
                }
                    break;
				case eDeviceEvent_ControlStateError:
					mainActivityInstance.handleRFCommConnectFailure();
					break;
                default:
                    CtUtilityLogger.i(TAG, deviceEvent + " Unhandled!");
                    break;
            }
        }
    }

	static class StaticHandler extends Handler {
		WeakReference<DeviceMainActivity> mTarget = null;

		StaticHandler(DeviceMainActivity mainActivityInstance) {
			mTarget = new WeakReference<>(mainActivityInstance);
		}

		@Override
		public void handleMessage(Message msg) {
			DeviceMainActivity mainActivityInstance = mTarget.get();
			// Messages are dropped once the activity is finishing, so delayed UI posts cannot
			// touch a closing screen.
			if (mainActivityInstance != null && !mainActivityInstance.isFinishing()) {
				switch (msg.what) {
				case MSG_SHOW_PROGRESS_BAR:
					mainActivityInstance.showBusyProgressBar(RETRY_UI_MSG_DELAY);
					break;

				case MSG_CHECK_AND_HIDE_BUSY_PROGRESS_BAR: {
					// The check runs only if no newer check is queued. showBusyProgressBar removes
					// older checks before posting a new one.
					if(!hasMessages(MSG_CHECK_AND_HIDE_BUSY_PROGRESS_BAR))
						mainActivityInstance.checkAndHideBusyProgressBar();
				}
				break;
                    
				case MSG_NOTIFY_RETRY_SHOWN:
				{
				    if(!hasMessages(MSG_NOTIFY_RETRY_SHOWN) && !hasMessages(MSG_NOTIFY_RETRY_HIDEN))
				        mainActivityInstance.handleRetryAppGuideDisplay(true);
				}
				break;
				
				case MSG_NOTIFY_RETRY_HIDEN:
				{
				    if(!hasMessages(MSG_NOTIFY_RETRY_SHOWN) && !hasMessages(MSG_NOTIFY_RETRY_HIDEN))
				        mainActivityInstance.handleRetryAppGuideDisplay(false);
				}
				break;
				
				case MSG_UPDATE_FEATURE_EXPOSED:
				{
				    if(!hasMessages(MSG_UPDATE_FEATURE_EXPOSED))
				        mainActivityInstance.updateItemView();
				}
					break;
				}
			}
		}
	}

    /**
     * Applies the volume level carried in msg.what.
     */
    static class StaticMasterVolumeHandler extends Handler
    {
    	private WeakReference<DeviceMainActivity> mTarget = null;
    	
    	StaticMasterVolumeHandler(DeviceMainActivity mainActivityInstance)
    	{
    		mTarget = new WeakReference<>(mainActivityInstance);
    	}
    	
    	@Override
		public void handleMessage (android.os.Message msg)
    	{
			DeviceMainActivity mainActivityInstance = mTarget.get();
    		if( mainActivityInstance == null )
    			return;
    		
    		final int VOLUME_LEVEL = msg.what;
    		mainActivityInstance.updateVolumeUI(VOLUME_LEVEL);

    	}
    }
    
    /**
     * Turns msg.what back into the mute flag: 0 means false and any other value means true.
     */
    static class StaticMasterMuteInitHandler extends Handler
    {
    	private WeakReference<DeviceMainActivity> mTarget = null;
    	
    	StaticMasterMuteInitHandler(DeviceMainActivity mainActivityInstance)
    	{
    		mTarget = new WeakReference<>(mainActivityInstance);
    	}
    	
    	@Override
		public void handleMessage (android.os.Message msg)
    	{
			DeviceMainActivity mainActivityInstance = mTarget.get();
    		if( mainActivityInstance == null )
    			return;
    		
    		boolean isLimitedVolume = false;
    		
    		if(msg.what == 0)
    			isLimitedVolume = false;
    		else
    			isLimitedVolume = true;
    		
    		mainActivityInstance.updateMasterMuteState(isLimitedVolume);

    	}
    }
    
    /**
     * Dispatches on the type of msg.obj: a BatteryInfo updates the battery icon, an SpkHpInfo
     * refreshes the switch, and EVENT.ENABLE_CHANGED refreshes the Bluetooth hint. Any other
     * object is ignored.
     */
    static class StaticMainFeatureHandler extends Handler
    {
    	private WeakReference<DeviceMainActivity> mTarget = null;
    	
    	StaticMainFeatureHandler(DeviceMainActivity mainActivityInstance)
    	{
    		mTarget = new WeakReference<>(mainActivityInstance);
    	}
    	
    	@Override
		public void handleMessage (android.os.Message msg)
    	{
			DeviceMainActivity mainActivityInstance = mTarget.get();
    		if( mainActivityInstance == null )
    			return;

    		if (msg.obj instanceof BatteryInfo)
    		{
    			BatteryInfo info = (BatteryInfo)msg.obj;
			
    			mainActivityInstance.updateBatteryInfo(info.getBatteryLevel(), info.isBatteryIsLowBattery(), info.isBatteryIsCharging());
    		}
    		else 
    			if (msg.obj instanceof SpkHpInfo)
    			{
	    			mainActivityInstance.spkHpSwitchUpdate();
    			}
    			else
    				if(msg.obj instanceof EVENT)
    				{
    					EVENT event = (EVENT)msg.obj; 
    					if (event == EVENT.ENABLE_CHANGED)
    					{
    						mainActivityInstance.onEnableChanged();
    					}
    				}
		}
    }

	/**
	 * Carries one battery reading from the battery listener to StaticMainFeatureHandler.
	 */
	public class BatteryInfo
	{
		int m_batteryLevel;
		boolean m_batteryIsLowBattery;
		boolean m_batteryIsCharging;
		
		public int getBatteryLevel ()
		{
			return m_batteryLevel;
		}
		
		public boolean isBatteryIsLowBattery ()
		{
			return m_batteryIsLowBattery;
		}
		
		public boolean isBatteryIsCharging ()
		{
			return m_batteryIsCharging;
		}	
		
		public BatteryInfo (int batteryLevel, boolean isLowBattery, boolean isCharging)
		{
			this.m_batteryLevel = batteryLevel;
			this.m_batteryIsLowBattery = isLowBattery;
			this.m_batteryIsCharging = isCharging;
		}
	}
    
	private static class SpkHpInfo
	{
	    // only for identification in message
	}
    
    /**
     * View.setBackground exists from API 16; older devices use the deprecated
     * setBackgroundDrawable.
     */
    @SuppressWarnings("deprecation")
    private void setBackgroundDrawable(View view, Drawable background)
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
        {
            setBackgroundDrawableSDK16(view, background);
        }
        else
        {
            setBackgroundDrawableDeprecated(view, background);
        }
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    private void setBackgroundDrawableSDK16(View view, Drawable background)
    {
        view.setBackground(background);
    }

    @SuppressWarnings("deprecation")
    private void setBackgroundDrawableDeprecated(View view, Drawable background)
    {
        view.setBackgroundDrawable(background);
    }
    
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState) {
		// Set class loader to capture parcel data in saved bundle
		savedInstanceState.setClassLoader(getClass().getClassLoader());
	}
    
    /**
     * Counts a user retry, restarts the busy-check count and leaves the revoked state. The device
     * checks and the 1 s wait run on a new thread so the UI thread is not blocked.
     */
    private void retryRFCommConnection()
    {
        mConnectionRetryCount++;
        mConnectionRetryCheckCount = 0;
        
        mIsControlRevoked = false;
        
        // Hide the retry button instantly
        hideRetryButton();
        showBusyProgressBar(3000);
        
        new Thread(new Runnable() 
        {
            @Override
            public void run()
            {
                Thread.currentThread().setName("RetryTaskThread");
                
                // A device that is connected but not active and is supported gets its
                // initialisation retried, with progress reported through device events. Otherwise
                // the thread waits 1 s and runs onResume on the UI thread, because onResume
                // touches views.
                if ( mDeviceServices.getActiveDevice() == null &&
                		mDeviceServices.getConnectedDevice() != null )
                {
					if (mDeviceServices.isCurrentDeviceSupported() == true)
					{
						CtUtilityLogger.d(TAG, "Retry - No Active Device.");
						mDeviceServices.retryInitCurrentDevice();
					}
                }
                else
                {
                    CtUtilityLogger.d(TAG, "Retry - Has Active Device or No Connected Device.");
                    try
                    {
                        Thread.sleep(1000);
                    }
                    catch(InterruptedException e)
                    {
                        e.printStackTrace();
                    }
                    
                    // Retry on the UI thread
                    runOnUiThread(new Runnable() 
                    {
						@Override
                    	public void run() {
								onResume();
							}
						} );
					}
				}
		}).start();
    }
    
    /**
     * The guide is shown unless the hide preference is set. Its retry button is moved so it lines
     * up vertically with the real retry button: if the real button is at y=900 and the guide's at
     * y=850, topMargin grows by 50.
     */
    private void handleRetryAppGuideDisplay(final boolean show)
    {
        if(show && !CtUtilitySharedPreference.getPreference(getApplicationContext(), SharedPreferenceConstants.SHARED_PREF_FILE, SharedPreferenceConstants.KEY_HIDE_APP_GUIDE_RESET, false))
        {
            int[] nParentPos = new int[2];
            int[] nChildPos = new int[2];
            
            SCDevice connectedDevice = mDeviceServices.getConnectedDevice();
            String deviceName = (connectedDevice == null)?"":connectedDevice.displayName();     
            
            if (deviceName == null || deviceName.isEmpty())
                deviceName = getResources().getString(R.string.device);
                
            String description = getResources().getString(R.string.msg_guide_retry);
            description = description.replace("(device name)", deviceName);
            mAppGuideDescription.setText(description);
        
            mRetryButton.getLocationOnScreen(nParentPos);
            mRetryButtonHelpGuide.getLocationOnScreen(nChildPos);
            
            RelativeLayout.LayoutParams rp = (RelativeLayout.LayoutParams) mRetryButtonHelpGuide.getLayoutParams();
            rp.topMargin += (nParentPos[1] - nChildPos[1]);
            mRetryButtonHelpGuide.setLayoutParams(rp);
            
            mRetryButtonHelpGuide.getLocationOnScreen(nChildPos);
            mAppGuide.setVisibility(View.VISIBLE);
        }
        else
        {
            mAppGuide.setVisibility(View.INVISIBLE);
        }
    }
    
    /**
     * Hiding the guide in either way stores the preference, so handleRetryAppGuideDisplay never
     * shows it again.
     */
    private void closeAppGuideDisplay(boolean retry)
    {
        mAppGuide.setVisibility(View.INVISIBLE);
        
        if(retry)
            retryRFCommConnection();
        
        CtUtilitySharedPreference.setPreference(getApplicationContext(), SharedPreferenceConstants.SHARED_PREF_FILE, SharedPreferenceConstants.KEY_HIDE_APP_GUIDE_RESET, true);
    }
	
	public void onEnableChanged() {
		updateBluetoothEnable();
	}

	/**
	 * The Bluetooth-off hint is visible only when Bluetooth is neither Enabled nor Enabling and no
	 * device is active.
	 */
	void updateBluetoothEnable() {
		BluetoothDeviceManager.BluetoothEnableState bluetoothEnableState = mDeviceManager.getBluetoothEnableState();

		if (bluetoothEnableState != BluetoothDeviceManager.BluetoothEnableState.Enabled &&
			bluetoothEnableState != BluetoothDeviceManager.BluetoothEnableState.Enabling &&
			mDeviceServices.getActiveDevice() == null)
			mDescBluetoothOff.setVisibility(View.VISIBLE);
		else
			mDescBluetoothOff.setVisibility(View.GONE);		
	}
	
	/**
	 * Measures the physical screen and chooses 6 items per page at or above
	 * MIN_SCREEN_SIZE_BIG_LAYOUT, otherwise 4. The fragment layout type is set to match.
	 */
	private void initFragmentLayoutParams()
	{
		DisplayMetrics dm = new DisplayMetrics();
		Display display = getWindowManager().getDefaultDisplay();
		display.getMetrics (dm);
		
		mScreenSize = CtUtilitySystemCheck.getPhysicalScreenSize (dm);
        CtUtilityLogger.d(TAG, "screenSize:" + dm);
			
		if(mScreenSize >= MIN_SCREEN_SIZE_BIG_LAYOUT)
			sMaxItemsPerFragment = 6;
		else
			sMaxItemsPerFragment = 4;
			
		FragmentMainPage.setLayoutType(sMaxItemsPerFragment == 6);
	}

	/**
	 * Runs when the user leaves the activity on their own, for example with the home key. Launches
	 * that carry NO_USER_ACTION do not trigger it.
	 */
	@Override
	protected void onUserLeaveHint() {
		super.onUserLeaveHint();
		CtUtilityLogger.i(TAG, "OnUserLeaveHint()");
		AppServices.instance().cleanupListeners();
	}
	
	@Override
    public void onWindowFocusChanged (boolean hasFocus)
    {
        super.onWindowFocusChanged(hasFocus);
        // A window that gains focus after onPause without a following onResume reruns the resume
        // sequence.
        if ( hasFocus && !mIsOnResume)
        {
            onResume();
        }
    }
}
