/*
 * Singleton that follows battery reports from the connected device and turns them into observer
 * updates and a notification. It observes CtSoundCoreManager. RFCOMM input events with codes 39
 * and 40 carry level and status, while Bluetooth off, device disconnect and DEVICE_DISCONNECTED
 * force monitoring to stop. A switch stored in SharedPreferences decides whether level reports
 * reach the notification service, and monitoring is started and stopped by broadcasts. init() must
 * run before the other instance methods, since it sets the context, manager and
 * NotificationManager they use.
 */
package com.fennolor.logic.batterymonitor;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v4.app.NotificationCompat;

import com.fennolor.lib.soundcoreMgr.CtSoundCoreManager;
import com.fennolor.lib.utility.CtUtilityIDGenerator;
import com.fennolor.lib.utility.CtUtilityIntent;
import com.fennolor.lib.utility.CtUtilityLogger;
import com.fennolor.ossrv.bluetooth.CtBluetoothDevice;
import com.fennolor.ossrv.bluetooth.CtBluetoothDeviceManagerCallbackWrapper;
import com.fennolor.ossrv.bluetooth.CtBluetoothDeviceManagerEvents;

import java.util.Observable;
import java.util.Observer;

public class CtBatteryMonitorAppLogic extends Observable implements Observer
{
	// Members
	private final static String TAG = "CtBatteryMonitorAppLogic";
	/**
	 * Created lazily by instance(); all callers share this one object.
	 */
	private static CtBatteryMonitorAppLogic	sBatteryMonitorAppLogic		=	null;

	private Context	mContext		=	null;
	private CtSoundCoreManager mServices = null;
	private NotificationManager mNotificationManager = null;
	
	/**
	 * Guards init() so the observer registration and the preference load happen once.
	 */
	private boolean mIsInit = false;
	private boolean		mEnableBatteryNotification	=	false;
	/**
	 * The last reported level and status bits. The status flags are set by processBatteryStatus
	 * and only published with the next level report.
	 */
	private short		mBatteryLevel				=	0;
	private boolean		mBatteryStatus_Low			=	false;
	private boolean		mBatteryStatus_Charging		=	false;
	/**
	 * Records that a start broadcast was sent. This lets stop send its broadcast only once, and
	 * keeps QUERY_FEATURE_COMPLETE from starting the monitor twice.
	 */
	private boolean		mIsBatteryMonitorServiceStarted	=	false;
	
	// Battery Monitor related definitions
	// ACTION
	public static final String ACTION_NOTIFY_BATTERY =
			"com.fennolor.logic.batterymonitor.intent.ACTION_NOTIFY_BATTERY";
	// EXTRA
	public static final String EXTRA_BATTERY_LEVEL =
			"com.fennolor.logic.batterymonitor.EXTRA_BATTERY_LEVEL";
	public static final String EXTRA_BATTERY_MIN_LEVEL =
			"com.fennolor.logic.batterymonitor.EXTRA_BATTERY_MIN_LEVEL";
	public static final String EXTRA_BATTERY_MAX_LEVEL =
			"com.fennolor.logic.batterymonitor.EXTRA_BATTERY_MAX_LEVEL";
	public static final String EXTRA_BATTERY_STATUS_LOW =
			"com.fennolor.logic.batterymonitor.EXTRA_BATTERY_STATUS_LOW";
	public static final String EXTRA_BATTERY_STATUS_CHARGING =
			"com.fennolor.logic.batterymonitor.EXTRA_BATTERY_STATUS_CHARGING";
	public static final String EXTRA_DEVICE_NAME =
			"com.fennolor.logic.batterymonitor.EXTRA_DEVICE_NAME";

	// Shared Preferences
	private static final String BT_DEVICE_PREF	=	"CT_BT_DEVICE_PREF";
	/**
	 * Key inside the BT_DEVICE_PREF file; a missing key reads as disabled.
	 */
	private static final String BT_DEVICE_ENABLE_BATTERY_NOTIFICATION	=	
			"BatteryNotificationEnable";
	
	// The following members are used for triggering battery notificaiton
	private final static int NOTIFICATION_EX = CtUtilityIDGenerator.NOTIFICATION_ID_BATTERY_STATUS;
	/**
	 * Sent as the start-page extra, so that tapping the notification opens the battery page of the
	 * target activity; the same bit as the app's battery feature item (0x100).
	 */
	private	static final int	ITEM_MASK_BATTERY				=	0x100;
	/**
	 * Passed through getAppSpecificIntent before it is used as the extra's name.
	 */
	private static final String EXTRA_START_PAGE =
			"com.fennolor.central.EXTRA_START_PAGE";
	
	// Member functions
	// Constructor
    private CtBatteryMonitorAppLogic(){
        CtUtilityLogger.v(TAG, "create CtBatteryMonitorAppLogic");
    }

    /**
     * Synchronized so that concurrent first calls still create a single instance.
     */
    public static synchronized CtBatteryMonitorAppLogic instance(){
        if(sBatteryMonitorAppLogic == null){
        	sBatteryMonitorAppLogic = new CtBatteryMonitorAppLogic();
        }
        return sBatteryMonitorAppLogic;
    }
    
    public void init(Context	context)
	{
		// A second call only logs a warning, and its context argument is ignored.
		if( false == mIsInit ){
			CtUtilityLogger.v(TAG, "init CtBatteryMonitorAppLogic");
			
			mContext	=	context.getApplicationContext();
			mServices	=	CtSoundCoreManager.instance();
			mServices.addObserver(this);
			
			mNotificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
			
			// Load setting from preference file
			mEnableBatteryNotification	=	CtBatteryMonitorAppLogic.getEnable(mContext);
			
			mIsInit = true;
		}
		else{
			CtUtilityLogger.w(TAG, "init() - already initialized");
		}
	} // end init()
    
    /**
     * Static, so the stored switch can be read before init(); it is false if never written.
     */
    public static boolean getEnable(Context context)
    {
        SharedPreferences settings = context.getSharedPreferences(BT_DEVICE_PREF, Context.MODE_PRIVATE);
        boolean	enabled	=	settings.getBoolean(
        		BT_DEVICE_ENABLE_BATTERY_NOTIFICATION, false);
        return	enabled;
    } // end getEnable()
	
	// BatteryMonitor control
	public void startBatteryMonitorService()
	{	
		// Does nothing unless the device supports battery control. The flag is set before the
		// broadcast, which carries action ID 1.
		if( supportBatteryControl()){
			mIsBatteryMonitorServiceStarted = true;
			Intent	intentStartBatteryMonitor	=	new Intent();
			intentStartBatteryMonitor.putExtra(
					"com.fennolor.logic.batterymonitor.intent.EXTRA_ACTION_ID", 
					1);
			intentStartBatteryMonitor.setAction(
					CtUtilityIntent.getAppSpecificIntent(mContext, 
							"com.fennolor.logic.batterymonitor.intent.ACTION_START_MONITOR")
					);
			mContext.sendBroadcast(intentStartBatteryMonitor);
		}
	} // end startBatteryMonitorService()

	public void stopBatteryMonitorService()
	{
		// A non-forced stop: it takes effect only while the battery notification is disabled.
		this.stopBatteryMonitorService(false);
	} // end stopBatteryMonitorService()
	
	public void 
	stopBatteryMonitorService(boolean forceStop)
	{ // forceStop stops the service even while battery notification is enabled
		CtUtilityLogger.i(TAG, "stopBatteryMonitorService()");
	
		// Example: while started with notifications enabled, stopBatteryMonitorService() does
		// nothing. stopBatteryMonitorService(true) clears the flag, cancels the notification and
		// broadcasts stop with action ID 2. When not started, neither call does anything.
		if(mIsBatteryMonitorServiceStarted && (forceStop || mEnableBatteryNotification == false)) {
			CtUtilityLogger.i(TAG, "Stopping Battery Monitor Service");
			mIsBatteryMonitorServiceStarted = false;
			
			cancelBatteryNotification();
			Intent intentStopBatteryMonitor =	new Intent();
			intentStopBatteryMonitor.putExtra(
					"com.fennolor.logic.batterymonitor.intent.EXTRA_ACTION_ID", 
					2);
			intentStopBatteryMonitor.setAction(
					CtUtilityIntent.getAppSpecificIntent(mContext, 
							"com.fennolor.logic.batterymonitor.intent.ACTION_STOP_MONITOR"));
			mContext.sendBroadcast(intentStopBatteryMonitor);
		}
	} // end stopBatteryMonitorService(boolean forceStop)
    
	public boolean getBatteryNotificationState()
	{
		return mEnableBatteryNotification;
	} // end getBatteryNotificationState()
	
	public void setBatteryNotificationState(boolean enabled)
	{
		// An unchanged value returns early, so the preference is not rewritten and no duplicate
		// start is sent. Disabling only cancels the notification; the monitor stays started until
		// a stop call.
		if( mEnableBatteryNotification != enabled ){
			mEnableBatteryNotification = enabled;
			
			SharedPreferences	settings	=	mContext.getSharedPreferences(BT_DEVICE_PREF, 
					Context.MODE_PRIVATE);
			SharedPreferences.Editor editor =	settings.edit();
			editor.putBoolean(
					BT_DEVICE_ENABLE_BATTERY_NOTIFICATION, enabled);
			editor.commit();
			
			if( true == mEnableBatteryNotification )
				startBatteryMonitorService();
			else
				cancelBatteryNotification();
		}
	} // end setBatteryNotificationState()

	// Battery Control
	public boolean supportBatteryControl()
	{
		// Relies on init() having set mServices.
		return mServices.supportBatteryControl();
	} // end supportBatteryControl()
	
	public short batteryMinLevel()
	{
		// Returns 0 when the manager has no battery control object; the methods below return false
		// in that case.
		return	(mServices.getBatteryControl() == null)? 0:mServices.getBatteryControl().batteryMinLevel();
	} // end batteryMinLevel()
	
	public short batteryMaxLevel()
	{
		return	(mServices.getBatteryControl() == null)? 0:mServices.getBatteryControl().batteryMaxLevel();
	} // end batteryMaxLevel()
	
	public boolean batteryHasChargingStatus()
	{
		return	(mServices.getBatteryControl() == null)? false:mServices.getBatteryControl().hasChargingStatus();
	} // end batteryHasChargingStatus()
	
	public boolean batteryHasLowBatteryStatus()
	{
		return	(mServices.getBatteryControl() == null) ? false:mServices.getBatteryControl().hasLowBatteryStatus();
	} // end batteryHasLowBatteryStatus()
	
	// end Battery Control
	
	@Override
	public void update(Observable observable, Object data)
	{
	    // Only notifications from the sound-core manager are handled; other observables are
	    // ignored.
	    if(observable.equals(mServices))
	    {
	    	if(data instanceof CtBluetoothDeviceManagerCallbackWrapper)
	        {
	    		CtBluetoothDeviceManagerCallbackWrapper param =
	    				(CtBluetoothDeviceManagerCallbackWrapper)data;
	    		handleEvent(param);
	        }
	    	else if( data instanceof CtSoundCoreManager.EVENT ){
	    		processSoundCoreMgrEvent((CtSoundCoreManager.EVENT)data);
	    	}
	    } // end if
	} // end update()
	
	private void handleEvent(CtBluetoothDeviceManagerCallbackWrapper data)
	{
		if (data.getEvent() == CtBluetoothDeviceManagerEvents.DEVICE_RFCOMM_INPUTSTREAM) {
			// Parameter 0 carries the response code as text; codes other than 39 and 40 are
			// dropped.
			int event_code = Integer.parseInt(data.getParam(0).toString());

            switch(event_code)
            {
	            case	39:	// battery level response
	            	processBatteryLevel(data);
	            	break;
	            case	40:	// battery status response
	            	processBatteryStatus(data);
	            	break;
	            default:
	                break;
                    
            }
		}// end if: RFCOMM related events
		else if( data.getEvent() == CtBluetoothDeviceManagerEvents.BT_STATE_CHANGED ){
			// For this event, parameter 0 is itself a wrapper whose parameter 0 is the adapter
			// state. Only STATE_OFF acts, forcing a stop.
			CtBluetoothDeviceManagerCallbackWrapper param =
                    (CtBluetoothDeviceManagerCallbackWrapper)data.getParam(0);
			
            int state = Integer.parseInt(param.getParam(0).toString());
            
            switch (state) {
            case BluetoothAdapter.STATE_OFF:
            	stopBatteryMonitorService(true);
            	break;
            default:
                break;
            }
		} // end else: BT power on/off
		else if (data.getEvent() ==
                CtBluetoothDeviceManagerEvents.DEVICE_STATE_CHANGED ) {
            
			CtBluetoothDevice param =
                    (CtBluetoothDevice)data.getParam(0);
            // Any state other than connected forces a stop, even with notifications enabled.
            if (param.getDeviceState() != CtBluetoothDevice.STATE_CONNECTED) {	// 6: connected
                CtUtilityLogger.v(TAG,
                		"handleEvent() - Device State Changed: Disconnected");
                stopBatteryMonitorService(true);
            } // end if
		} // end else: device connection status changed
	} // end handleEvent()

	private void processSoundCoreMgrEvent( CtSoundCoreManager.EVENT event )
	{
		switch( event ){
		// Once features are known, the monitor is started if the user enabled notifications and it
		// is not already running.
		case	QUERY_FEATURE_COMPLETE:
			CtUtilityLogger.i(TAG, "processSoundCoreMgrEvent() - event: "
					+ event.toString());
			
			CtUtilityLogger.i(TAG, "processSoundCoreMgrEvent() - "
					+ "Battery Control Support: " + supportBatteryControl());
			
			if( supportBatteryControl()){
				CtUtilityLogger.i(TAG, "processSoundCoreMgrEvent() - "
						+ "Battery Notification Enabled: "
						+ mEnableBatteryNotification);
				
				if(mEnableBatteryNotification && !mIsBatteryMonitorServiceStarted) {
					startBatteryMonitorService();
				}
			}
			
			break;
			
		case	DEVICE_DISCONNECTED:
			// Make sure that Battery Monitor service has stopped when device disconnects
			CtUtilityLogger.d(TAG, "processSoundCoreMgrEvent() - disconnected, stop battery monitor service");
			stopBatteryMonitorService(true);
			
			break;
			
		default:
			break;
		}
	} // end processSoundCoreMgrEvent()
	
	private void processBatteryLevel(
			CtBluetoothDeviceManagerCallbackWrapper data)
	{
		CtUtilityLogger.i(TAG, "processBatteryLevel() - mEnableBatteryNotification:"
				+ mEnableBatteryNotification);
		
		// Handle battery level report
		mBatteryLevel = Short.parseShort(data.getParam(2).toString());

		// Notify observers
		GetBatteryInfoCallback param = new GetBatteryInfoCallback(mBatteryLevel, mBatteryStatus_Low,   mBatteryStatus_Charging);
			setChanged();
			notifyObservers(param);

		// Monitor battery level if selected
		if (mEnableBatteryNotification) {
			// The notification service is started only while the user switch is on.
			showBatteryNotification(mBatteryLevel, mBatteryStatus_Low,
					mBatteryStatus_Charging);
		}
	} // end processBatteryLevel()
	
	private void processBatteryStatus(
			CtBluetoothDeviceManagerCallbackWrapper data)
	{
		CtUtilityLogger.i(TAG, "processBatteryStatus() - mEnableBatteryNotification:"
				+ mEnableBatteryNotification);
		
		// Example: status 3 sets both low and charging, 2 sets charging only, and 0 clears both.
		long	status	=	Long.parseLong(data.getParam(2).toString());

		// bit 0: low battery, bit 1: charging
		mBatteryStatus_Low =
				( (status & 1L) == 1L ) ? true:false;
		mBatteryStatus_Charging =
				( (status & 2L) == 2L ) ? true:false;

		// Status alone notifies no observer. The flags reach observers and the notification
		// through the next level report handled by processBatteryLevel.
		mServices.getBatteryLevel();	//to update battery level immediately		
	} // end processBatteryStatus()
	
	private void showBatteryNotification(int batteryLevel,
            boolean isLowBatteryStatus,boolean isChargingStatus)
    {
        CtUtilityLogger.v(TAG, "showBatteryNotification()");
        // Without a battery control object, no service is started. Otherwise the intent carries
        // the level, min and max widened to int, both flags and the device name, and is limited to
        // this package.
        if(mServices.getBatteryControl() != null)
        {
            short min = mServices.getBatteryControl().batteryMinLevel();
            short max = mServices.getBatteryControl().batteryMaxLevel();
            
            Intent    notifyIntent    =   new Intent(CtUtilityIntent.getAppSpecificIntent(mContext,
                    CtBatteryMonitorAppLogic.ACTION_NOTIFY_BATTERY));
            notifyIntent.putExtra(CtBatteryMonitorAppLogic.EXTRA_BATTERY_LEVEL, batteryLevel);
            notifyIntent.putExtra(CtBatteryMonitorAppLogic.EXTRA_BATTERY_MIN_LEVEL,
                    (int)min);
            notifyIntent.putExtra(CtBatteryMonitorAppLogic.EXTRA_BATTERY_MAX_LEVEL,
                    (int)max);
            notifyIntent.putExtra(CtBatteryMonitorAppLogic.EXTRA_BATTERY_STATUS_LOW, isLowBatteryStatus);
            notifyIntent.putExtra(CtBatteryMonitorAppLogic.EXTRA_BATTERY_STATUS_CHARGING, isChargingStatus);
            notifyIntent.putExtra(CtBatteryMonitorAppLogic.EXTRA_DEVICE_NAME,
                    mServices.getActiveDeviceFriendlyName());
            notifyIntent.setPackage(mContext.getPackageName());
            mContext.startService(notifyIntent);
        }
    } // end showBatteryNotification()
	
	public void cancelBatteryNotification()
	{
		CtUtilityLogger.v(TAG, "cancelBatteryNotification()");
		
		cancelNotification();
	} // end cancelBatteryNotification()
	
	/**
	 * Does nothing without battery control support. With a null targetpage, the intent has an
	 * empty action and no component. Request code 0 with FLAG_UPDATE_CURRENT makes repeated calls
	 * reuse one PendingIntent with updated extras.
	 */
	public void triggerShowBatteryNotification(int iconId,
			CharSequence title, CharSequence text, Class<?> targetpage)
	{
		if(supportBatteryControl())
		{
			CtUtilityLogger.v(TAG, "triggerShowBatteryNotification()");

			Intent	intent	=	new Intent("");
			
			if( null != targetpage ){
				intent.setClass(mContext,	targetpage);
				intent.putExtra(
						CtUtilityIntent.getAppSpecificIntent(mContext, EXTRA_START_PAGE),
						ITEM_MASK_BATTERY);
			}
			// handle the notification
			PendingIntent	launchIntent	=	PendingIntent.getActivity(
					mContext, 0,
					intent,
					PendingIntent.FLAG_UPDATE_CURRENT);
			// Time 0 with cancelable false makes the notification ongoing, so the user cannot
			// swipe it away.
			triggerNotification(iconId, launchIntent, title, text, (long)0, false);
		}
	} // end triggerShowBatteryNotification()
	
	/**
	 * Always posts under the single NOTIFICATION_EX ID, so each call replaces the previous
	 * notification and cancelNotification removes it.
	 */
	private void triggerNotification(int iconId,
			PendingIntent launchIntent,
			CharSequence title, CharSequence text,
			long time, boolean cancelable)
	{
		
    	NotificationCompat.Builder builder 
        = new NotificationCompat.Builder(mContext);
        
		builder.setSmallIcon(iconId);
		builder.setContentTitle(title);
		builder.setContentText(text);
		builder.setContentIntent(launchIntent);
		builder.setWhen(time);
		// Combined with setDefaults(0), updates to an existing notification do not alert again,
		// and no default sound, vibration or lights are requested.
		builder.setOnlyAlertOnce(true);
		builder.setOngoing(!cancelable);
		builder.setDefaults(0);
		
		CtUtilityLogger.i(TAG, "Notification_EX: " + NOTIFICATION_EX);
		mNotificationManager.notify(NOTIFICATION_EX,
				builder.build());
	}
	
	private void cancelNotification()
	{
		CtUtilityLogger.i(TAG, "cancelNotification()");
		mNotificationManager.cancel(NOTIFICATION_EX);
	}
}
