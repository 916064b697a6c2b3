/*
 * Bridges a Bluetooth device manager to the app's views and plays a spoken welcome when a device
 * connects. Manager events reach update(), which posts them to a handler on a dedicated looper
 * thread; handleEvent() then turns each one into a CtBluetoothAppEvents notification for this
 * Observable's observers. Pair, unpair, connect and disconnect requests run on short-lived worker
 * threads. init() must run before the other methods, because most of them use the manager without
 * a null check. The welcome sequence is a chain of clips: speak() starts it, and onCompletion()
 * moves it forward using the shared type and stage fields.
 */
package com.fennolor.logic.bluetoothcontrol;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.fennolor.lib.utility.CtUtilityLogger;
import com.fennolor.ossrv.bluetooth.CtBluetoothDevice;
import com.fennolor.ossrv.bluetooth.CtBluetoothDeviceManager;
import com.fennolor.ossrv.bluetooth.CtBluetoothDeviceManagerCallbackWrapper;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Date;
import java.util.Observable;
import java.util.Observer;
import java.util.concurrent.CountDownLatch;

/**
 * Notifies its own observers with CtBluetoothAppLogicCallbackWrapper objects, observes the device
 * manager, and gets MediaPlayer completion callbacks for the welcome clips.
 */
public class CtBluetoothControlAppLogic extends Observable implements Observer,MediaPlayer.OnCompletionListener{
	
	private static final String TAG = "CtBluetoothControlAppLogic";
	
	/**
	 * Message codes for StaticHandler: a manager event forwarded from update(), or a delayed
	 * re-notification of one device's state.
	 */
	private static final int SERVICES_CALLBACK  = 1;
	private static final int SERVICES_DELAYED_DEVICE_STATE_NOTIFICATION = 2;
	public static final int MAX_BLUETOOTH_FRIENDLY_NAME_LENGTH = 40;
	
	public static final int BLUETOOTH_STATE_DISABLED = 10;
	public static final int BLUETOOTH_STATE_ENABLING = 11;
	public static final int BLUETOOTH_STATE_ENABLED = 12;
	public static final int BLUETOOTH_STATE_DISABLING = 13;
	
	/**
	 * Which clip sequence onCompletion() follows once the first clip ends.
	 */
	private static final int MSG_WELCOME = 1;
	private static final int MSG_WELCOME_BACK = 2;	
	/**
	 * One preferences file holds both the welcome on/off flag and, keyed by device address, the
	 * time in milliseconds of that device's last welcome.
	 */
	private static final String BT_DEVICE_TTS_PREF = "CT_BT_PREF";
	private static final String BT_DEVICE_ENABLED_SETTING = "WelcomeMessageEnable";
	
	/**
	 * Runs one blocking device operation off the caller's thread; if the manager does not know the
	 * address, the task does nothing.
	 */
	class BluetoothWorkerTask extends Thread{
		
		static final int TASK_CONNECT = 0;
		static final int TASK_DISCONNECT = 1;
		static final int TASK_PAIR = 2;
		static final int TASK_UNPAIR = 3;
		private int mTask = 0;
		private String mAddress = null;
		
		BluetoothWorkerTask(int task, String address){
			mTask = task;
			mAddress = address;
		}
		
		public void run(){
			CtBluetoothDevice device = m_BTDevManager.getBluetoothDeviceByAddress
					(mAddress, 65535);
			if(device != null){
				switch(mTask){
					case TASK_CONNECT:
						device.connect();
						break;
					case TASK_DISCONNECT:
						device.disconnect();
						break;
					case TASK_PAIR:
						// Clearing the stored welcome time makes the next connection of this
						// device count as a first-time welcome rather than a welcome back.
						savePreferencesLong(mAddress, 0);
						device.pair();
						break;
					case TASK_UNPAIR:
						savePreferencesLong(mAddress, 0);
						device.unpair();
						break;
				}
			}
		}
	};
	
	/**
	 * Static and assigned by HandlerCreationThread, so every message lands on that thread's
	 * looper, whichever thread posted it.
	 */
	private static StaticHandler m_Handler = null;
	CtBluetoothDeviceManager m_BTDevManager = null;
	static CtBluetoothControlAppLogic s_appLogic = null;
	Context m_context = null;
	String m_welcomeAudioPath = null;
	String m_locale = null;
	
	MediaPlayer m_mediaPlayer = null;
	/**
	 * Together these drive the welcome sequence: 0 for the stage means idle, and 1 to 3 count the
	 * clips started so far.
	 */
	int m_welcomeMessageType = 0;
	int m_welcomeMessagePlayStage = 0;
	
	private boolean m_welcomeMessageEnable = false;
	
	/**
	 * The handler is created on its own looper thread; the constructor waits until that thread
	 * has set m_Handler, so manager events never see a null handler.
	 */
	private CtBluetoothControlAppLogic(){
		HandlerCreationThread t = new HandlerCreationThread(this);
	    t.start();
	    try {
	    	t.ready.await();
	    } catch (InterruptedException e) {
	    	// Restores the interrupt flag so the thread that called instance() can still see it.
	    	Thread.currentThread().interrupt();
	    }
	}
	
	/**
	 * Only the first call does any work, because the manager reference guards it; the application
	 * context is kept so an Activity context is not held.
	 */
	public void init(Context context){
		if(m_BTDevManager == null){
			m_context = context.getApplicationContext();
			m_BTDevManager = CtBluetoothDeviceManager.instance();
			m_BTDevManager.init(m_context, 1);
			SharedPreferences sharedPref = m_context.getSharedPreferences(BT_DEVICE_TTS_PREF, Context.MODE_PRIVATE);
			m_welcomeMessageEnable = sharedPref.getBoolean(BT_DEVICE_ENABLED_SETTING, false);	
			// Once registered, manager events start arriving through update().
			m_BTDevManager.addObserver(this);	
			if(m_mediaPlayer == null){
				m_mediaPlayer = new MediaPlayer();
				m_mediaPlayer.setOnCompletionListener(this);	
			}
		}
	}
	
	public void setWelcomeAudioFileSetting(String welcomeAudioPath, String locale){
		m_welcomeAudioPath = welcomeAudioPath;
		m_locale = locale;
	}
	
	/**
	 * Synchronized so that concurrent first calls cannot build two instances, each with its own
	 * looper thread.
	 */
	public synchronized static CtBluetoothControlAppLogic instance(){
		if(s_appLogic == null){
			s_appLogic = new CtBluetoothControlAppLogic();
		}
		return s_appLogic;
	}
	
	/**
	 * java.util.Observable only delivers while its changed flag is set, so setting the flag here
	 * makes every call reach the observers.
	 */
	@Override
    public void notifyObservers(Object data) {
        setChanged();
        super.notifyObservers(data);
    }
	
	/**
	 * Observers run on the calling thread, which is the handler's looper thread for events that
	 * come from the manager.
	 */
	public void giveNotification(CtBluetoothAppEvents evt, Object[] params){
		CtBluetoothAppLogicCallbackWrapper wrapper = 
				new CtBluetoothAppLogicCallbackWrapper(evt, params);
		notifyObservers(wrapper);
	}
	
	public void onStart(){
		CtUtilityLogger.v(TAG, "onStart() event");		
	}
	
	public void onRestart(){
		CtUtilityLogger.v(TAG, "onRestart() event");		
	}
	
	/**
	 * Pushes the current enable and scan state to the view, then asks the manager to refresh the
	 * bonded list; any changes from that refresh come back as events.
	 */
	public void onResume(){
		CtUtilityLogger.v(TAG, "onResume() event");		
		//Do some update here
		{
			//call view to update bluetooth enable status
			Object[] param = {m_BTDevManager.GetBluetoothState()};
			giveNotification(CtBluetoothAppEvents.UPDATE_BLUETOOTH_ENABLE_STATUS, param);
			
			Object[] scanParam = {m_BTDevManager.isScanning()};
			giveNotification(CtBluetoothAppEvents.UPDATE_BLUETOOTH_SCAN_STATUS, scanParam);
			
			m_BTDevManager.updateBondedBluetoothDevice();
		}
	}
	
	/**
	 * Stops any scan that is running; the null check allows this before init().
	 */
	public void onPause(){		
		CtUtilityLogger.v(TAG, "onPause() event");	
		if(m_BTDevManager != null){
			m_BTDevManager.stopScan();		
		}
	}
	
	public void onStop(){
		CtUtilityLogger.v(TAG, "onStop() event");	
	}
	
	public void onDestroy(){
		CtUtilityLogger.v(TAG, "onDestroy() event");	
	}
	
	public boolean getWelcomeMessageState(){
		return m_welcomeMessageEnable;
	}
	
	/**
	 * Writes to preferences only when the value actually changes.
	 */
	public void setWelcomeMessageState(boolean welcome){
		if(m_welcomeMessageEnable != welcome){
			m_welcomeMessageEnable = welcome;
			savePreferencesBoolean(BT_DEVICE_ENABLED_SETTING, welcome);
		}
	}
	
	public boolean getScanningState(){
		return m_BTDevManager.isScanning();
	}
	
	/**
	 * Acts only when the requested state differs from the current one, so repeated calls do not
	 * restart a scan.
	 */
	public void setScanState(boolean scan){
		if(getScanningState() != scan){
			if(scan){
				m_BTDevManager.startScan();
			}else{
				m_BTDevManager.stopScan();
			}
		}
	}
	
	public boolean isEnabledState(){
		return (m_BTDevManager.GetBluetoothState() == BLUETOOTH_STATE_ENABLED);
	}
	
	public int getEnabledState(){
		return m_BTDevManager.GetBluetoothState();
	}

	/**
	 * Positions index into the manager's bonded list.
	 */
	public boolean isBondedDeviceConnected(int pos){
		CtBluetoothDevice device = getBondedDevice(pos);
		return device.isConnected();
	}
	
	public String getScannedDeviceFriendlyName(int pos){
		return getScannedDevice(pos).getFriendlyName();
	}
	
	public String getBondedDeviceFriendlyName(int pos){
		return getBondedDevice(pos).getFriendlyName();
	}
	
	public void setScannedDeviceFriendlyName(int pos, String friendlyName){
		getScannedDevice(pos).rename(friendlyName);
	}
	
	public void setBondedDeviceFriendlyName(int pos, String friendlyName){
		getBondedDevice(pos).rename(friendlyName);
	}
	
	public void handleBluetoothEnableButton(){
		if(isEnabledState()){
			m_BTDevManager.disableBluetooth();
		}else{
			m_BTDevManager.enableBluetooth();
		}
		// Reports whatever state the manager returns right after the request; the later
		// BT_STATE_CHANGED event reports it again.
		Object[] param = {m_BTDevManager.GetBluetoothState()};
		giveNotification(CtBluetoothAppEvents.UPDATE_BLUETOOTH_ENABLE_STATUS, param);
	}
	
	public void setBluetoothState(boolean enable){
		if(enable){
			m_BTDevManager.enableBluetooth();
		}else{
			m_BTDevManager.disableBluetooth();
		}
	}
	
	public void handleScanButton(){
		if(!getScanningState()){
			m_BTDevManager.startScan();
		}else{
			m_BTDevManager.stopScan();
		}
		// Unlike onResume, this sends a null parameter with the scan status event.
		giveNotification(CtBluetoothAppEvents.UPDATE_BLUETOOTH_SCAN_STATUS, null);
	}
	
	public void stopScan(){
		m_BTDevManager.stopScan();
	}
	
	/**
	 * The worker thread resets this device's welcome time, then pairs.
	 */
	public void handlePairMenuItem(final String address){
		//Run this task on a worker thread
		new BluetoothWorkerTask(BluetoothWorkerTask.TASK_PAIR, address).start();
	}
		
	public void handleUnpairMenuItem(final String address){
		new BluetoothWorkerTask(BluetoothWorkerTask.TASK_UNPAIR, address).start();
	}
	
	public void handleConnectMenuItem(final String address){
		new BluetoothWorkerTask(BluetoothWorkerTask.TASK_CONNECT, address).start();		
	}
	
	public void handleDisconnectMenuItem(final String address){
		//close the actual connection
		new BluetoothWorkerTask(BluetoothWorkerTask.TASK_DISCONNECT, address).start();	
	}
			
	/**
	 * The view shows the dialog and then applies the new name through deviceRename().
	 */
	public void handleDeviceRenameMenuItem(String address){		
		Object[] param = {getDeviceByAddress(address)};
		giveNotification(CtBluetoothAppEvents.SHOW_DIALOG_RENAME_DEVICE, param);		
	}
	
	public void handleDeviceResetNameMenuItem(String address){
		CtBluetoothDevice device = getDeviceByAddress(address);
		device.clearName();
		device.isAudioDevice();
		
        Object[] param = {device};			    		
		giveNotification(CtBluetoothAppEvents.UPDATE_DEVICE_VIEW, param);
	}
	
	public void deviceRename(CtBluetoothDevice device, String name){
		device.rename(name);
		giveNotification(CtBluetoothAppEvents.REFRESH_DEVICE_VIEW, null);
	}
	
	/**
	 * Bonded and scanned devices together, in the order enumDevice() walks them.
	 */
	public int getNumDevice(){
		return (getNumScannedDevice() + getNumBondedDevice());
	}
	
	/**
	 * Bonded devices come first, then scanned ones; with 3 bonded and 2 scanned, position 4 gives
	 * scanned index 4 - 3 = 1.
	 */
	public CtBluetoothDevice enumDevice(int pos){
		if(pos < getNumBondedDevice()){
			return getBondedDevice(pos);
		}else{
			return getScannedDevice(pos - getNumBondedDevice());
		}
	}
	
	public ArrayList<CtBluetoothDevice> getAllBluetoothDevice() {
		return m_BTDevManager.getAllBluetoothDevice();
	}
	
	public CtBluetoothDevice getDeviceByAddress(String address){
		return m_BTDevManager.getBluetoothDeviceByAddress(address, 65535);
	}
	
	public CtBluetoothDevice getConnectedDevice(){
		return m_BTDevManager.getConnectedBluetoothDevice();
	}
	
	public synchronized CtBluetoothDevice getConnectedMediaDevice(){
		return m_BTDevManager.getConnectedMediaBluetoothDevice();
	}
	
	public int getNumScannedDevice(){
		return m_BTDevManager.getNumScannedBluetoothDevice();
	}
	
	public CtBluetoothDevice getScannedDevice(int pos){
		return m_BTDevManager.getScannedBluetoothDevice(pos);
	}
	
	public int getNumBondedDevice(){
		return m_BTDevManager.getNumBondedBluetoothDevice();
	}
	
	public CtBluetoothDevice getBondedDevice(int pos){
		return m_BTDevManager.getBondedBluetoothDevice(pos);
	}
	
	/**
	 * Called on whatever thread the manager notifies from; only wrapped callbacks from the manager
	 * are forwarded, and the work is moved onto the looper thread.
	 */
	@Override
	public void update(Observable observable, Object data) {
		if(m_BTDevManager.equals(observable)){						
			 if (data instanceof CtBluetoothDeviceManagerCallbackWrapper) {
				Message msg = Message.obtain(m_Handler, SERVICES_CALLBACK, data);				
				m_Handler.sendMessage(msg);	
			}
		}
	}
	
	/**
	 * Runs on the looper thread and maps each manager event to one or more view notifications.
	 */
	private void handleEvent(CtBluetoothDeviceManagerCallbackWrapper wrapper){
		switch(wrapper.getEvent()){
			case NEW_DEVICE_FOUND:{
				CtUtilityLogger.i("CtBluetoothControlAppLogic","NEW_DEVICE_FOUND event");
	
				Object[] param = {(CtBluetoothDevice)wrapper.getParam(0)};
				giveNotification(CtBluetoothAppEvents.NEW_DEVICE_FOUND, param);
				break;
			}
		
			case SCAN_DEVICE_LIST_UPDATE:{
				CtUtilityLogger.i("CtBluetoothControlAppLogic","SCAN_DEVICE_LIST_UPDATE event");
				// signal the view to update
				giveNotification(CtBluetoothAppEvents.REFRESH_DEVICE_VIEW, null);
				break;
			}
					
			case DEVICE_LIST_UPDATE:{
				CtUtilityLogger.i("CtBluetoothControlAppLogic","DEVICE_LIST_UPDATE event");
				giveNotification(CtBluetoothAppEvents.REFRESH_DEVICE_VIEW, null);		
				break;
			}
			case DEVICE_PROFILE_UPDATE:{
				CtUtilityLogger.i("CtBluetoothControlAppLogic","DEVICE_PROFILE_UPDATE event");
				giveNotification(CtBluetoothAppEvents.REFRESH_DEVICE_VIEW, null);
				break;
			}
			case DEVICE_NAME_CHANGED:{
				CtUtilityLogger.i("CtBluetoothControlAppLogic","DEVICE_NAME_CHANGED event");
				// trigger the list adapter to update the broadcast name
				CtBluetoothDevice device = (CtBluetoothDevice)wrapper.getParam(0);
				// Sends the device, the new name taken from the event's second parameter, and the
				// device's address.
				Object[] params = 	{device,										// Device
									(String)wrapper.getParam(1),   					// New name
									device.getAddress()};							// Address									
				giveNotification(CtBluetoothAppEvents.DEVICE_BROADCAST_NAME_CHANGED, params);		
				break;
			}
			case DEVICE_STATE_CHANGED:{
				CtUtilityLogger.i("CtBluetoothControlAppLogic","DEVICE_STATE_CHANGED event");			
				CtBluetoothDevice device = (CtBluetoothDevice)wrapper.getParam(0);
				Object[] param = {device};
				
				giveNotification(CtBluetoothAppEvents.DEVICE_STATE_CHANGED, param);
				// partially connected: notify the state again after a delay
				if((device.isConnected())&& (!device.isConnectedMedia() || !device.isConnectedPhone())){
					Message m = new Message();
					m.what = SERVICES_DELAYED_DEVICE_STATE_NOTIFICATION;
					m.obj = device.getAddress();
					m_Handler.sendMessageDelayed(m,2000);
				}
				// The welcome is skipped when the manager reports that the connection was made
				// internally.
				if(!m_BTDevManager.getInternalConnect()){
					startSpeak(device, false);
				}
				break;
			}
			
			case SCANNING_STATE_CHANGED:{
				CtUtilityLogger.i("CtBluetoothControlAppLogic","SCANNING_STATE_CHANGED event - Scanning:" + m_BTDevManager.isScanning());
				// The list is refreshed only once scanning has stopped; the scan status is sent in
				// both cases.
				boolean isScanning = m_BTDevManager.isScanning();	//refresh the view once scanning has stopped
				if(isScanning == false){
					giveNotification(CtBluetoothAppEvents.REFRESH_DEVICE_VIEW, null);
				}
				// call view to update scan status
				Object[] param = {isScanning};
				giveNotification(CtBluetoothAppEvents.UPDATE_BLUETOOTH_SCAN_STATUS, param);
				break;
			}		
			
			case BT_STATE_CHANGED:{
				CtUtilityLogger.i("CtBluetoothControlAppLogic","BT_STATE_CHANGED event");			
				//call view to update bluetooth enable status
				
				Object[] param = {m_BTDevManager.GetBluetoothState()};
				giveNotification(CtBluetoothAppEvents.UPDATE_BLUETOOTH_ENABLE_STATUS, param);
				
				Object[] scanParam = {m_BTDevManager.isScanning()};
				giveNotification(CtBluetoothAppEvents.UPDATE_BLUETOOTH_SCAN_STATUS, scanParam);
				
				// call update UI for the BT state changes,
				giveNotification(CtBluetoothAppEvents.REFRESH_DEVICE_VIEW, null);
				break;
			}

		default:
			break;
		}
	}
	
	/**
	 * Creates the looper and StaticHandler, then counts down the latch that the constructor is
	 * waiting on.
	 */
	class HandlerCreationThread extends Thread {
	
		Looper myLooper;
		public Boolean isRunning = true;
		CtBluetoothControlAppLogic ctBluetoothControlAppLogic;
		final CountDownLatch ready = new CountDownLatch(1);
		
		HandlerCreationThread(CtBluetoothControlAppLogic ctBluetoothControlAppLogic){
			this.ctBluetoothControlAppLogic = ctBluetoothControlAppLogic;
		}
		
		public void run(){
			Looper.prepare();
			myLooper = Looper.myLooper();			
			m_Handler = new StaticHandler(ctBluetoothControlAppLogic);
			// The count-down comes after m_Handler is assigned, so the constructor never returns
			// before the handler exists; Looper.loop() then blocks for the life of the thread.
			ready.countDown();
			Looper.loop();
		}
		
		/**
		 * Quitting the looper ends loop(), and with it this thread.
		 */
		public void cancel(){
			myLooper.quit();
		}
	}
    
	/**
	 * Holds its target through a weak reference; messages that arrive after the target has been
	 * collected are dropped.
	 */
	static class StaticHandler extends Handler {
		WeakReference<CtBluetoothControlAppLogic> mTarget = null;
		StaticHandler(CtBluetoothControlAppLogic target){
			mTarget = new WeakReference<CtBluetoothControlAppLogic>(target);
		};
		
		@Override
		public void handleMessage(Message m){
			CtBluetoothControlAppLogic h = mTarget.get();
			if(h != null){
				if(m.what == SERVICES_CALLBACK){
					CtUtilityLogger.i("CtBluetoothControlAppLogic","handleMessage, SERVICES_CALLBACK");
					h.handleEvent((CtBluetoothDeviceManagerCallbackWrapper)m.obj);
				}else if(m.what == SERVICES_DELAYED_DEVICE_STATE_NOTIFICATION){
					CtUtilityLogger.i("CtBluetoothControlAppLogic","handleMessage, SERVICES_DELAYED_NOTIFICATION");
					// Looks the device up again by its stored address, so observers get the
					// manager's current object for that device.
					CtBluetoothDevice device = h.m_BTDevManager.getBluetoothDeviceByAddress((String)m.obj, -1);
					Object[] param = {device};
					h.giveNotification(CtBluetoothAppEvents.DEVICE_STATE_CHANGED, param);
				}
			}
		}
	}
	
	/**
	 * A forced request always asks for the hello-then-welcome-back sequence; otherwise a welcome
	 * is tried only when the device is in STATE_CONNECTED.
	 */
	public void startSpeak(CtBluetoothDevice device, boolean forceWelcomeMsg){
		String address = device.getAddress();
		if(forceWelcomeMsg){			
			speak(address, 3);
		}else if(device.getDeviceState() == CtBluetoothDevice.STATE_CONNECTED){
			speak(address, 0);
		}
	}
	
	/**
	 * commit() writes synchronously; the same file also holds the per-address welcome times.
	 */
	public void savePreferencesBoolean(String key, boolean value) {
        SharedPreferences preferences = m_context.getSharedPreferences(BT_DEVICE_TTS_PREF, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(key, value);
        editor.commit();
    }

	public void savePreferencesLong(String key, long value) {
        SharedPreferences preferences = m_context.getSharedPreferences(BT_DEVICE_TTS_PREF, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putLong(key, value);
        editor.commit();
    }
	
	/**
	 * Starts a sequence only when welcomes are enabled, no sequence is playing (stage 0) and
	 * Bluetooth reports enabled; otherwise the request is dropped, not queued.
	 */
	public void speak(String address, int welcomeMessageType){	
		
		if(m_welcomeMessageEnable && m_welcomeMessagePlayStage == 0){
			if(m_BTDevManager.GetBluetoothState() == BLUETOOTH_STATE_ENABLED){
				SharedPreferences preferences = m_context.getSharedPreferences(BT_DEVICE_TTS_PREF, Context.MODE_PRIVATE);
				Date today = new Date();
				long present = today.getTime();

				// time of the last welcome for this device, 0 if never
				long savedValue = preferences.getLong(address, 0);
				Date previousDate = new Date(savedValue);

				switch (welcomeMessageType) {
					case 3:
						m_welcomeMessageType = MSG_WELCOME_BACK;
						// The forced path skips the silence clip and starts at stage 2, so the
						// next completion plays welcomeback.mp3.
						playAudio(m_welcomeAudioPath + "/" + m_locale + "/hello.mp3");
						m_welcomeMessagePlayStage = 2;
						break;
				
					case 0:                       
						if (savedValue == 0) {                   
							savePreferencesLong(address, present);
							m_welcomeMessageType = MSG_WELCOME;
							playAudio(m_welcomeAudioPath + "/silence.mp3");
							m_welcomeMessagePlayStage = 1;
						} else if (today.after(previousDate) && (present - savedValue) > 5000) {
							savePreferencesLong(address, present);
							m_welcomeMessageType = MSG_WELCOME_BACK;
							playAudio(m_welcomeAudioPath + "/silence.mp3");
							m_welcomeMessagePlayStage = 1;
						}
					break;
				}
			}
		}
	}
	
	/**
	 * Loads the clip from the app's assets and plays it synchronously prepared; a failure is only
	 * logged, so onCompletion() never fires for that clip.
	 */
	private void playAudio(String fileName) {
		CtUtilityLogger.i(TAG, "playAudio:" + fileName);
		try {
			// reset() returns the player to its idle state, which must happen before a new data
			// source can be set on the reused player.
			m_mediaPlayer.reset();
			m_mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
			
				AssetFileDescriptor assetFileDescriptor = m_context.getAssets().openFd (fileName);
				m_mediaPlayer.setDataSource(assetFileDescriptor.getFileDescriptor(), assetFileDescriptor.getStartOffset(), assetFileDescriptor.getLength ());
				// The descriptor can be closed once setDataSource() has returned.
				assetFileDescriptor.close();
			
			m_mediaPlayer.prepare();
			m_mediaPlayer.start();
		} catch (IllegalArgumentException e) {
			CtUtilityLogger.e(TAG, e.toString());
		} catch (IllegalStateException e) {
			CtUtilityLogger.e(TAG, e.toString());
		} catch (IOException e) {
			CtUtilityLogger.e(TAG, e.toString());
		}
	}
	
	/**
	 * Moves the sequence forward one clip per completion: silence (stage 1), then hello (stage 2),
	 * then welcome or welcomeback (stage 3), then back to idle.
	 */
	@Override
	public void onCompletion(MediaPlayer mp) {
		if (mp.equals(m_mediaPlayer)) {
			// play the next clip of the welcome sequence
			switch (m_welcomeMessageType) {
				case MSG_WELCOME_BACK:
					if (m_welcomeMessagePlayStage == 1) {
						playAudio(m_welcomeAudioPath + "/" + m_locale + "/hello.mp3");
						m_welcomeMessagePlayStage = 2;
					} else if (m_welcomeMessagePlayStage == 2) {
                        playAudio(m_welcomeAudioPath + "/" + m_locale + "/welcomeback.mp3");
                        m_welcomeMessagePlayStage = 3;
					} else
                        m_welcomeMessagePlayStage = 0;
				break;
				
				case MSG_WELCOME:
					if (m_welcomeMessagePlayStage == 1) {
						playAudio(m_welcomeAudioPath + "/" + m_locale + "/hello.mp3");
						m_welcomeMessagePlayStage = 2;
					} else if (m_welcomeMessagePlayStage == 2) {
						playAudio(m_welcomeAudioPath + "/" + m_locale + "/welcome.mp3");
                        m_welcomeMessagePlayStage = 3;
					} else 
                        m_welcomeMessagePlayStage = 0;
				break;
			}
		}
	}
}
