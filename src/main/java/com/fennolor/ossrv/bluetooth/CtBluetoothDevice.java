/*
 * Wraps one platform BluetoothDevice and tracks its pairing, connection and profile state for the
 * rest of the service. Requests such as pair, unpair, connect and disconnect set a pending flag,
 * queue work with CtBluetoothService and report a transitional state. The jobHandler methods hold
 * the platform calls, and the clear...Pending and handleBluetoothServiceError methods settle the
 * flag and report the final state. Profile UUIDs, fetched once the device is bonded, set the audio
 * and handsfree flags that gate connect and disconnect work. An RFCOMM channel can be opened on a
 * VirtualBluetoothSocket by two inner threads, one connecting and one relaying hex-encoded
 * responses to a Handler. Custom names and RFCOMM probe results persist in one SharedPreferences
 * file keyed by the device address.
 */
package com.fennolor.ossrv.bluetooth;

import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.media.AudioManager;
import android.os.Build;
import android.os.Handler;
import android.os.ParcelUuid;
import android.os.Parcelable;

import com.fennolor.lib.utility.CtUtilityIntent;
import com.fennolor.lib.utility.CtUtilityLogger;
import com.fennolor.lib.utility.CtUtilitySystemCheck;
import com.fennolor.lib.utility.CtUtilityToast;

import java.io.IOException;
import java.util.List;
import java.util.Set;
import java.util.UUID;

/**
 * A CtBluetoothDevice represents a remote Bluetooth device.
 * A CtBluetoothDevice lets you create a connection with the respective
 * device or query information about it, such as the name, address, and a
 * supported profiles.
 *
 */
public class CtBluetoothDevice {

    private final static String                 TAG             = "CtBluetoothDevice";
    /**
     * Name of the SharedPreferences file shared by every instance; it holds custom names keyed by
     * the bare address and RFCOMM probe results keyed by "UUID" + address + uuid string.
     */
    private final static String                 BT_DEVICE_PREF  = "CT_BT_DEVICE_PREF";
    private BluetoothDevice                     m_btDev         = null;
    private String                              m_customName    = null;
    /**
     * Last name read from the platform while the adapter was on; getName returns this cached value
     * when the adapter is off, so it stays null until one read happens with the adapter on.
     */
    private String                              m_broadcastName = null;
    /**
     * Mirrors the bond state: set from getBondState in the constructor, then changed only by
     * deviceBondedStateChange.
     */
    boolean                                     m_paired        = false;
    private Context                             m_context       = null;
    /**
     * Set once UUIDs arrive through setProfileUuid or jobHandlerInitProfiles; every UUID query
     * returns false until then. An empty array from setProfileUuid still sets it, leaving
     * m_profileUuids unchanged (null on a fresh instance).
     */
    private boolean                             m_profileUuidsObtained = false;
    private ParcelUuid[]                        m_profileUuids  = null;
    private boolean                             m_isHandsfree   = false;
    private short                               m_rssiValue     = 0;
    private boolean                             m_isAudioDevice = false;
    /**
     * These two class-of-device flags are set only in the constructor, and either one stops
     * doAudioDeviceIdentificationThruProfile from promoting the device to audio.
     */
    private boolean                             m_isHandphone   = false; // To prevent creative headset mistaken as handphone
    private boolean                             m_isComputer    = false; // To prevent creative headset mistaken as comp
    /**
     * Counts media connect attempts made by jobHandlerConnectMediaProfile; retryConnectOnFailure
     * allows retries while it is below MAX_CONNECT_RETRY, and a settled successful connect or a
     * service connect error resets it to zero.
     */
    private int                                 m_connectRetryCount = 0;
    
    /**
     * Each pending flag marks a request queued with CtBluetoothService but not yet settled;
     * getDeviceState reports them ahead of the real link state, checked in the order connect,
     * disconnect, pair, unpair.
     */
    private boolean                             m_connectPending = false;
    private boolean                             m_disconnectPending = false;
    private boolean                             m_pairingPending = false;
    private boolean                             m_unpairingPending = false;
    /**
     * Stops initSupportedProfiles from queuing a second UUID request before the first is answered
     * or fails.
     */
    private boolean                             m_initProfilePending = false;
    
    private CtBluetoothHeadset                  m_bluetoothHeadset = null;
    /**
     * Current RFCOMM socket, assigned in the ConnectThread constructor; doRFCommConnection closes
     * the previous one before a new one replaces it.
     */
    private VirtualBluetoothSocket              m_btSocket      = null;
    /**
     * Receives RFCOMM_READ and RFCOMM_WRITE messages; doRFCommConnection assigns it only while it
     * is null, and stop() sets it back to null.
     */
    private Handler                             m_Handler       = null;
    /**
     * Busy flag that doRFCommConnection polls; ConnectThread.run clears it once connect() returns
     * or throws IOException.
     */
    private boolean                             m_attemptingConnection      = false;
    /**
     * True only during a doRFCommConnection call; it is set before the connect thread starts and
     * cleared after the wait ends.
     */
    private boolean                             m_triggerDiscovery          = false;
    
    private ConnectThread                       mConnectThread;
    private RFCOMMResponseThread                m_RFCOMMResThread;

    // Return Intent extra
    /**
     * Used as an optional int extra field in {@link #ACTION_PAIRING_REQUEST}
     * intents to indicate a pairing variant.
     * @hide
     */
    public static final String EXTRA_PAIRING_VARIANT = "android.bluetooth.device.extra.PAIRING_VARIANT";

    /**
     * Used as an optional int extra field in {@link #ACTION_PAIRING_REQUEST}
     * intents as the value of the bluetooth passkey.
     */
    public static final String EXTRA_PASSKEY = "android.bluetooth.device.extra.PASSKEY";
    
    /**
     * An intent with this action is broadcasted if the bluetooth service
     * supports accepting pairing requests without a fixed pin.
     * package android.bluetooth (BluetoothDevice)
     */
    public static final String ACTION_PAIRING_REQUEST = "android.bluetooth.device.action.PAIRING_REQUEST";
    
    /** @hide */
    public static final String ACTION_PAIRING_CANCEL = "android.bluetooth.device.action.PAIRING_CANCEL";
    
    /**
     * Broadcast Action: Indicates the friendly name of a remote device has
     * changed.
     * This intent will have 2 extras: {@link BluetoothDevice#EXTRA_DEVICE} and
     * {@link BluetoothDevice#EXTRA_NAME}. {@link BluetoothDevice#EXTRA_NAME} is the friendly name of this
     * remote device.
     */
    public static final String ACTION_NAME_CHANGED = 
        "creative.ossrv.bluetooth.action.ACTION_NAME_CHANGED";

    /**
     * Broadcast Action: Indicates the links available for this device
     * This intent will have 1 extras: {@link BluetoothDevice#EXTRA_DEVICE} 
     */
    public static final String ACTION_PROFILE_UPDATE = 
        "creative.ossrv.bluetooth.action.ACTION_PROFILE_UPDATE";
    
    /**
     * Broadcast Action: Indicates the type of this Bluetooth device
     * This intent will have 1 extras: {@link BluetoothDevice#EXTRA_DEVICE} 
     */
    public static final String ACTION_AUDIO_DEVICE_IDENTIFIED = 
            "creative.ossrv.bluetooth.action.ACTION_AUDIO_DEVICE_IDENTIFIED";
    
    /**
     * Device states sent through the state-change callbacks and returned by getDeviceState; the
     * transitional ones (UNPAIRING, PAIRING, DISCONNECTING, CONNECTING) come from the pending
     * flags, not from the link.
     */
    public static final int STATE_UNPAIRED = 0;
    public static final int STATE_UNPAIRING = 1;
    public static final int STATE_PAIRING = 2;
    public static final int STATE_PAIRED = 3;
    public static final int STATE_DISCONNECTING = 4;
    public static final int STATE_CONNECTING = 5;
    public static final int STATE_CONNECTED = 6;
    
    /**
     * Passed to the state-change error callback by handleBluetoothServiceError, one code per
     * failed request type.
     */
    public static final int ERROR_CONNECT = 1;
    public static final int ERROR_DISCONNECT = 2;
    public static final int ERROR_PAIR = 3;
    public static final int ERROR_UNPAIR = 4;
    
    public static final int PAIRING_VARIANT_PIN = 0;
    public static final int PAIRING_VARIANT_PASSKEY = 1;
    public static final int PAIRING_VARIANT_PASSKEY_CONFIRMATION = 2;
    public static final int PAIRING_VARIANT_CONSENT = 3;
    public static final int PAIRING_VARIANT_DISPLAY_PASSKEY = 4;
    
    /**
     * With the count raised once per media connect attempt, retries are allowed while it is 0, 1
     * or 2; a device with no supported profile sets it straight to this value, so no retry
     * follows.
     */
    private static final int MAX_CONNECT_RETRY = 3;
    /**
     * Poll count shared by suspendA2dp (10 polls of 500 ms, up to 5 s) and by the media reconnect
     * loop in connectRfcomm (10 polls of 1 s).
     */
    private static final int CALLBACK_WAIT_NUMWAITS = 10;
    private static final int CALLBACK_WAIT_PERWAIT_TIME = 500;
    private static final int CALLBACK_WAIT_MAXTIME = 5000;
    
    /**
     * Request code placed in the extra of whichever external-service intent
     * jobHandlerConnectMediaProfile builds on the pre-Honeycomb builds that CtUtilitySystemCheck
     * matches.
     */
    private static final int PAA_REQUEST_CONNECT = 1;
    private static final String PAA_ACTION_REQUEST_FOR_ZIIO = "com.ziilabs.settings.Bluetooth.intent.ACTION_REQUEST";
    private static final String PAA_EXTRA_REQUEST_FOR_ZIIO = "com.ziilabs.settings.Bluetooth.intent.EXTRA_REQUEST";
    
    private static final String PAA_ACTION_REQUEST_FOR_ZENTOUCH2 = "com.ziilabs.bluetooth.intent.ACTION_REQUEST";
    private static final String PAA_EXTRA_REQUEST_FOR_ZENTOUCH2 = "com.ziilabs.bluetooth.intent.EXTRA_REQUEST";
    
    /**
     * Set for byte array messages numbers in message sent to handler	
     * @hide
     */
    public static final int RFCOMM_READ = 1;
    
    /**
     * Set for byte array messages numbers in message sent to handler	
     * @hide
     */
    public static final int RFCOMM_WRITE = 2;
    
    

    /**
     * Create a new CtBluetoothDevice
     */
    CtBluetoothDevice(BluetoothDevice remoteDevice, Context context) {
        
        // Logs through remoteDevice directly, so a null remoteDevice throws NullPointerException
        // before any field is set.
        CtUtilityLogger.i(TAG, "Create " + remoteDevice.getName());
        m_btDev = remoteDevice;
        m_context = context;
        m_bluetoothHeadset = CtBluetoothHeadset.getInstance(m_context);
        CtBluetoothA2dpHelper.setContext(m_context);
        // A device already bonded at construction queues its UUID request here; an unbonded one
        // waits until deviceBondedStateChange sees BOND_BONDED.
        m_paired = m_btDev.getBondState() == BluetoothDevice.BOND_BONDED;
        
        if (m_paired) {
            initSupportedProfiles();
        }
        
        // Try to identify the handphone and PC
        BluetoothClass btClass = m_btDev.getBluetoothClass();
        // Boxed so the no-class branch below can log null when the device reports no
        // BluetoothClass.
        Integer majorClass = null;
        if (btClass != null) {
            majorClass = btClass.getMajorDeviceClass();
            CtUtilityLogger.d(TAG, "Major Class " + majorClass);
            // A computer or phone keeps m_isAudioDevice false, and later UUID checks cannot
            // promote it because doAudioDeviceIdentificationThruProfile tests these flags first.
            if(majorClass == BluetoothClass.Device.Major.COMPUTER) { // Computer device
                CtUtilityLogger.d(TAG, "Is Computer");
                m_isComputer = true;
                m_isAudioDevice = false;
            } else if(majorClass == BluetoothClass.Device.Major.PHONE){ // Phone device
                CtUtilityLogger.d(TAG, "Is Handphone");
                m_isHandphone = true;
            } else {
                // Any other class counts as audio if it advertises the rendering service; failing
                // that, an uncategorized device counts only while the system reports A2DP on. For
                // example, an uncategorized device created while A2DP output is active becomes
                // audio, and the same device created with A2DP off does not.
                m_isAudioDevice = btClass.hasService(BluetoothClass.Service.RENDER);
                if(!m_isAudioDevice) {
                    AudioManager amgnr = 
                        (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
                    m_isAudioDevice = 
                        majorClass == BluetoothClass.Device.Major.UNCATEGORIZED && 
                        amgnr.isBluetoothA2dpOn();
                }
                CtUtilityLogger.d(TAG, "Is Audio Device:"+ m_isAudioDevice);
            }
        } else {
            CtUtilityLogger.d(TAG, "Major Class " + majorClass);
        }
        
        // Runs last because it needs m_btDev for the address and m_context for the preferences,
        // and it may already broadcast a name change.
        refreshAlias();
    }
    
    /**
     * Retrieve the custom name from the preferences,
     * and the alias where the alias API is supported
     */
    void refreshAlias() {
        // Update the friendly name (saved by user)
        SharedPreferences btDevPrefs = m_context.getSharedPreferences(BT_DEVICE_PREF, 0);
        // The saved name is stored under the bare MAC address.
        m_customName = btDevPrefs.getString(getAddress(), null);
        if(m_customName != null && 
                m_customName.equals(getAddress())) // if friendly name is same as mac nd so just ignore it
            m_customName = null;
        
        // If can obtain Alias API, then get alias field
        if(CtBluetoothDeviceHelper.isAliasSupported()){
            // Where aliases are supported, the platform alias wins: a null alias pushes a saved
            // custom name out to the alias, and a differing alias overwrites the custom name,
            // persists it and broadcasts ACTION_NAME_CHANGED. An alias equal to the custom name
            // changes nothing.
            String alias = CtBluetoothDeviceHelper.getAlias(m_btDev);
            if(alias == null){
                if(m_customName != null)
                    saveFriendlyName();
            } else {
                if(!alias.equals(m_customName)){
                    m_customName = alias;
                    saveFriendlyName();
                    
                    triggerNameChangeCallback();
                }
            }
        }
    }
    
    /**
     * Queues at most one UUID request: it returns while one is pending or once UUIDs are known.
     * The answer lands in jobHandlerInitProfiles or setProfileUuid, and a failed request clears
     * the pending flag through case 5 of handleBluetoothServiceError.
     */
    private void initSupportedProfiles(){
        CtUtilityLogger.v(TAG, m_btDev.getName() + " initSupportedProfiles()");
        
        if (m_initProfilePending || m_profileUuidsObtained)
            return;
        
        // Request for a init profile
        CtBluetoothService.requestInitProfile(m_context, m_btDev);
        
        m_initProfilePending = true;
    }
    
    /**
     * Runs once UUIDs are known: it recomputes the handsfree flag, may promote the device to
     * audio, then broadcasts ACTION_PROFILE_UPDATE with the device so listeners can read the
     * profile queries.
     */
    private void initSupportedProfileFlags(){
        CtUtilityLogger.v(TAG, m_btDev.getName() + " initSupportedProfileFlags()");
          
        m_isHandsfree = isHandsfree();
        
        // If is audio device then dont bother check
        if (!m_isAudioDevice) {
            doAudioDeviceIdentificationThruProfile();
        }
        
        CtUtilityLogger.v(TAG, m_btDev.getName() + " initSupportedProfileFlags -"
                + " Handsfree:" + m_isHandsfree
                + " Audio:" + m_isAudioDevice);
        
        // Inform the listeners that can update their UI
        // Ready for connection
        Intent intent = new Intent(CtUtilityIntent.getAppSpecificIntent(m_context, 
                CtBluetoothDevice.ACTION_PROFILE_UPDATE));
        intent.putExtra(BluetoothDevice.EXTRA_DEVICE, m_btDev);
        m_context.sendBroadcast(intent);
    }
    
    /**
     * Stores UUIDs handed in from outside. Each element must be a ParcelUuid or the cast throws
     * ClassCastException, and a null array throws NullPointerException. The audio check here runs
     * again in initSupportedProfileFlags only if this one did not already mark the device as
     * audio.
     */
    void setProfileUuid(Parcelable ataParcel[]) {
        if(ataParcel.length != 0){
            m_profileUuids = new ParcelUuid[ataParcel.length];
            for(int i=0; i < ataParcel.length; i++) {
                CtUtilityLogger.i(TAG, m_btDev.getName() + " uuid " + i + " "+ ataParcel[i].toString());
                m_profileUuids[i] = (ParcelUuid)ataParcel[i];
            }
            
            // If is audio device then dont bother check
            if (!m_isAudioDevice) {
                doAudioDeviceIdentificationThruProfile();
            }
        }

        // Set even for an empty array, which closes the request: initSupportedProfiles will not
        // queue another one for this instance.
        m_profileUuidsObtained = true;
        m_initProfilePending = false;

        initSupportedProfileFlags();
    }
    
    /**
     * Promotes the device to audio when any of the sink, advanced audio distribution, handsfree or
     * headset UUIDs is present, unless its class marked it as a phone or computer. Each promotion
     * broadcasts ACTION_AUDIO_DEVICE_IDENTIFIED, and both callers test m_isAudioDevice first, so a
     * device is announced once per check.
     */
    private void doAudioDeviceIdentificationThruProfile(){
        // Check against the UUID
        if(!m_isHandphone && !m_isComputer && 
           (isAudioSink()||isAdvAudioDist()||isHandsfree()||isHeadset())){
            m_isAudioDevice = true;
            triggerAudioDeviceIdentifiedCallback();
        }
    }
    
    public boolean isAudioDevice(){
        return m_isAudioDevice;
    }
    
    public boolean isHandphone(){
        return m_isHandphone;
    }
    
    public boolean isComputer(){
        return m_isComputer;
    }
    
    /**
     * True once UUIDs were received, even when the received list was empty.
     */
    public boolean isProfileReady(){
        return m_profileUuidsObtained;
    }
    
    /* ******************************************************************** */
    
    public boolean isAudioSink() {
        // Each UUID query in this block follows the same shape: false until profiles are obtained,
        // so a paired device reports no profiles before that.
        if(m_profileUuidsObtained)
            return CtBluetoothUuidHelper.isUuidPresent(m_profileUuids,
                    CtBluetoothUuidHelper.AudioSink);
        else
            return false;
    }
    
    public boolean isAdvAudioDist() {
        if(m_profileUuidsObtained)
            return CtBluetoothUuidHelper.isUuidPresent(m_profileUuids,
                    CtBluetoothUuidHelper.AdvAudioDist);
        else
            return false;
    }
    
    public boolean isAudioSource() {
        if(m_profileUuidsObtained)
            return CtBluetoothUuidHelper.isUuidPresent(m_profileUuids,
                    CtBluetoothUuidHelper.AudioSource);
        else
            return false;
    }
    
    public boolean isAvrcpController() {
        if(m_profileUuidsObtained)
            return CtBluetoothUuidHelper.isUuidPresent(m_profileUuids,
                    CtBluetoothUuidHelper.AvrcpController);
        else
            return false;
    }
    
    public boolean isAvrcpTarget() {
        if(m_profileUuidsObtained)
            return CtBluetoothUuidHelper.isUuidPresent(m_profileUuids,
                    CtBluetoothUuidHelper.AvrcpTarget);
        else
            return false;
    }
    
    /**
     * Gates connectHeadsetProfile: a device needs the handsfree or headset UUID before a phone
     * link is attempted.
     */
    public boolean supportPhoneProfile(){
        return isHandsfree() || isHeadset();
    }
    
    public boolean isHandsfree() {
        if(m_profileUuidsObtained)
            return CtBluetoothUuidHelper.isUuidPresent(m_profileUuids,
                    CtBluetoothUuidHelper.Handsfree);
        else
            return false;
    }
    
    public boolean isHeadset() {
        if(m_profileUuidsObtained)
            return CtBluetoothUuidHelper.isUuidPresent(m_profileUuids,
                    CtBluetoothUuidHelper.HSP);
        else
            return false;
    }
    
    public boolean isCreativeSPP() {
        if(m_profileUuidsObtained)
            return CtBluetoothUuidHelper.isUuidPresent(m_profileUuids,
                    CtBluetoothUuidHelper.CreativeSPP);
        else
            return false;
    }
    
    /* ******************************************************************* */
    
    public void setRSSIvalue(short rssi) {
        m_rssiValue = rssi;
    }
    
    public short getRSSIvalue() {
        return m_rssiValue;
    }
    
    /**
     * Stores a custom name only when it differs from the platform name, then persists and
     * broadcasts it. Passing the platform name itself leaves any earlier custom name in place.
     * When the platform name is null, equals throws NullPointerException and the catch path stores
     * any non-null name instead.
     */
    public void rename(String name) {
        CtUtilityLogger.v(TAG, m_btDev.getName() + " rename - " + name);
        try {
            if(!m_btDev.getName().equals(name)){
                m_customName = name;
                saveFriendlyName();
                triggerNameChangeCallback();
            }
        } catch( NullPointerException ex ) {
            if( name != null ) {
                m_customName = name;
                saveFriendlyName();
                triggerNameChangeCallback();
            }
        }
    }
    
    /**
     * Saving a null custom name resets the alias to the platform name where aliases are supported,
     * and putString with null removes the address key from preferences.
     */
    public void clearName() {
        CtUtilityLogger.v(TAG, m_btDev.getName() + " clearName");
        m_customName = null;
        saveFriendlyName();
        triggerNameChangeCallback();
    }
    
    /**
     * Sends the resolved name, so listeners get the custom name or, when none is set, the cached
     * platform name, which can be null.
     */
    private void triggerNameChangeCallback() {
        Intent intent = new Intent(CtUtilityIntent.getAppSpecificIntent(m_context, 
        		ACTION_NAME_CHANGED));
        intent.putExtra(BluetoothDevice.EXTRA_DEVICE, m_btDev);
        intent.putExtra(BluetoothDevice.EXTRA_NAME, getFriendlyName());
        m_context.sendBroadcast(intent);
    }
    
    /**
     * State and error reports go through CtBluetoothService rather than a direct broadcast from
     * this class.
     */
    private void triggerStateChangeCallback(int state){
        CtBluetoothService.requestStateChangeCallback(m_context, m_btDev, state);
    }
    
    private void triggerStateChangeErrorCallback(int error){
        CtBluetoothService.requestStateChangeErrorCallback(m_context, m_btDev, error);
    }
    
    private void triggerAudioDeviceIdentifiedCallback() {
        Intent intent = new Intent(CtUtilityIntent.getAppSpecificIntent(m_context, 
                ACTION_AUDIO_DEVICE_IDENTIFIED));
        intent.putExtra(BluetoothDevice.EXTRA_DEVICE, m_btDev);
        m_context.sendBroadcast(intent);
    }
    
    /**
     * Settles a connect request: it reports CONNECTED and resets the retry count if either profile
     * is up, and PAIRED otherwise. Without a pending connect it does nothing, so repeated calls
     * send one callback.
     */
    void clearConnectingPending() {
        if(m_connectPending){
            
            m_connectPending = false;
            
            if(isConnected()){
                m_connectRetryCount = 0;
                triggerStateChangeCallback(STATE_CONNECTED);
            } else {
                triggerStateChangeCallback(STATE_PAIRED);
            }
        }
    }
    
    /**
     * Settles a disconnect request: if a profile is still up it reports CONNECTED; otherwise
     * connectionLost stops the RFCOMM threads before PAIRED is reported.
     */
    void clearDisconnectingPending(){
        if(m_disconnectPending){
            
            m_disconnectPending = false;
            
            if (isConnected()) {
                triggerStateChangeCallback(STATE_CONNECTED);
            } else {
                connectionLost();
                triggerStateChangeCallback(STATE_PAIRED);
            }
        }
    }
    
    /**
     * Settles a pair request and resets cached RFCOMM probe results whichever way it went. When
     * pairing worked while a connect is also pending, PAIRED is held back so that
     * clearConnectingPending reports the final state.
     */
    void clearPairingPending(){
        if(m_pairingPending){
            m_pairingPending = false;
            clearAllUUIDCache();
            if(isPaired()){
                if(!m_connectPending)
                    triggerStateChangeCallback(STATE_PAIRED);
            } else {
                triggerStateChangeCallback(STATE_UNPAIRED);
            }
        }
    }
    
    /**
     * Pending flags take priority over the link: a device with an open A2DP link and a pending
     * disconnect reads STATE_DISCONNECTING, and one with both a connect and a disconnect pending
     * reads STATE_CONNECTING.
     */
    public int getDeviceState(){
        if(m_connectPending)
            return STATE_CONNECTING;
        else if(m_disconnectPending)
            return STATE_DISCONNECTING;
        else if(m_pairingPending)
            return STATE_PAIRING;
        else if(m_unpairingPending)
            return STATE_UNPAIRING;
        else if(isConnected())
            return STATE_CONNECTED;
        else if(isPaired())
            return STATE_PAIRED;
        else
            return STATE_UNPAIRED;
    }
    
    /**
     * Uses the same order as getDeviceState and returns the constant names as text for logging, so
     * the two must be changed together.
     */
    public String getDeviceStateDebug(){
        if(m_connectPending)
            return "STATE_CONNECTING";
        else if(m_disconnectPending)
            return "STATE_DISCONNECTING";
        else if(m_pairingPending)
            return "STATE_PAIRING";
        else if(m_unpairingPending)
            return "STATE_UNPAIRING";
        else if(isConnected())
            return "STATE_CONNECTED";
        else if(isPaired())
            return "STATE_PAIRED";
        else
            return "STATE_UNPAIRED";
    }
    
    /**
     * Return true if this device was once renamed by the user
     */
    public boolean isRenamed() {
        // False when no custom name is set, when the platform name is unknown, or when both are
        // equal, so a saved name that the platform later reports as well no longer counts as
        // renamed.
        return (m_customName != null && getName() != null && !m_customName.equals(getName()));
    }
    
    /**
     * Save the name to on-device storage
     */
    private void saveFriendlyName() {
        // Use the alias API where supported
        if(CtBluetoothDeviceHelper.isAliasSupported()){
            // With no custom name the alias is set back to the platform name, unless that name
            // equals the address.
            if(m_customName != null){
                CtBluetoothDeviceHelper.setAlias(m_btDev, m_customName);
            } else {
                String currName = getName();
                if(!this.getAddress().equals(currName)) {
                    CtBluetoothDeviceHelper.setAlias(m_btDev, currName);
                }
            }
        }

        // Store the friendly name (saved by user)
        SharedPreferences btDevPrefs = m_context.getSharedPreferences(CtBluetoothDevice.BT_DEVICE_PREF, 0);
        String btDevMac = this.getAddress();

        // Skips the write when the custom name equals the address, matching refreshAlias, which
        // ignores such values; a null custom name reaches putString, which removes the key.
        if(!btDevMac.equals(m_customName)) {
            SharedPreferences.Editor prefsEditor = btDevPrefs.edit();
            prefsEditor.putString(btDevMac, m_customName);
            prefsEditor.commit();
        }
    }
    
    /**
     * Return a friendly name for this device. It may be a name given by the user
     */
    public String getFriendlyName() {
        // Prefers the user's name over the platform name.
        if( m_customName != null ) {
            return m_customName;
        } else {
            return getName();
        }
    }

    /**
     * Return the friendly Bluetooth name of the remote device.
     * The name is for information purpose only.
     */
    public String getName(){
        // The cache is refreshed only while the adapter is on; with it off, the last name seen is
        // returned, or null if none was ever read.
        BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();
        if( btAdapter.getState() == BluetoothAdapter.STATE_ON ) {
            m_broadcastName = m_btDev.getName();
        }
        return m_broadcastName;
    }

    /**
     * Return the Bluetooth hardware address of the remote device.
     */
    public String getAddress() {
        return m_btDev.getAddress();
    }
    
    /**
     * Return the underlying BluetoothDevice
     */
    BluetoothDevice getBluetoothDevice() {
        return m_btDev;
    }
    
    /**
     * These overloads take specific parameter types and do not override Object.equals, so
     * collections and equals(Object) still compare CtBluetoothDevice instances by identity.
     */
    public boolean equals(BluetoothDevice remoteDevice) {
        return m_btDev.equals(remoteDevice);
    }
    
    public boolean equals(CtBluetoothDevice target) {
        if(target != null) {
            return (m_btDev.equals(target.m_btDev));
        } else {
            return false;
        }
    }
    
    /**
     * Is the remote device are paired/bonded with the host computer
     */
    public boolean isPaired(){
        return m_paired;
    }
    
    /**
     * Acts only on transitions. BONDED on an unpaired instance sets m_paired and queues UUID
     * retrieval; NONE on a paired instance clears m_paired and, if an unpair was requested, resets
     * the probe cache and reports UNPAIRED. BONDING only logs, and a pending pair is settled
     * separately through clearPairingPending.
     */
    void deviceBondedStateChange(int newState){
        if(newState == BluetoothDevice.BOND_BONDING)
            CtUtilityLogger.i(TAG, getName() + " is pairing");
        else if(newState == BluetoothDevice.BOND_BONDED){
            if(!m_paired) {
                m_paired = true;
                CtUtilityLogger.i(TAG, getName() + " is paired");
                initSupportedProfiles();
            }
        } else if(newState == BluetoothDevice.BOND_NONE){
            if(!m_paired)
                return;
            
            if(m_unpairingPending){
                m_unpairingPending = false;
                clearAllUUIDCache();
                triggerStateChangeCallback(STATE_UNPAIRED);
            }
            m_paired = false;
            
            CtUtilityLogger.i(TAG, getName() + " is unpaired");
        }
    }
    
    /**
     * Start the pairing/bonding to this device
     */
    public void pair(){
        // The flag is set before the request is queued, so getDeviceState already reports PAIRING;
        // jobHandlerPairing holds the platform bond call.
        m_pairingPending = true;
        
        CtBluetoothService.requestPairing(m_context, m_btDev);
        
        triggerStateChangeCallback(STATE_PAIRING);
    }
    
    /**
     * Unpair the remote device from the host computer
     */
    public void unpair(){
        // An active link is torn down first; disconnect returns early when the device has no
        // supported profile or a disconnect is already pending.
        if(isConnected())
            disconnect();
        
        m_unpairingPending = true;
        
        CtBluetoothService.requestUnpairing(m_context, m_btDev);
        
        triggerStateChangeCallback(STATE_UNPAIRING);
    }
    
    /**
     * requestAction follows the inline labels, 1 to 5. Toasts and error callbacks fire only if the
     * request is still pending and the link did not reach the target state anyway. Connect,
     * disconnect and pair then settle through their clear methods, even when no error was
     * reported; unpair settles inline by reporting PAIRED, and profile init just clears its flag
     * so a later request can run.
     */
    void handleBluetoothServiceError(int requestAction){
        switch(requestAction){
        case 1: // connect
            if(!isConnected() && m_connectPending) {
                CtUtilityLogger.i(TAG, m_btDev.getName() + " - Service Error Connect");
                
                // Reset before clearConnectingPending, so a service error ends this round of retry
                // counting.
                m_connectRetryCount = 0;
                
                CtUtilityToast.MessageBox(m_context,
                    m_context.getString(R.string.msg_connect_fail).replace("{NAME}", getFriendlyName()));
                
                triggerStateChangeErrorCallback(ERROR_CONNECT);
            }
            clearConnectingPending();
            break;
        case 2: // disconnect
            if(isConnected() && m_disconnectPending) {
                CtUtilityLogger.i(TAG, m_btDev.getName() + " - Service Error Disconnect");
                
                CtUtilityToast.MessageBox(m_context,
                    m_context.getString(R.string.msg_disconnect_fail).replace("{NAME}", getFriendlyName()));
                
                triggerStateChangeErrorCallback(ERROR_DISCONNECT);
            }
            clearDisconnectingPending();
            break;
        case 3: // pair
            if(!isPaired() && m_pairingPending) {
                CtUtilityLogger.i(TAG, m_btDev.getName() + " - Service Error Disconnect");
                
                CtUtilityToast.MessageBox(m_context,
                        m_context.getString(R.string.msg_pairing_fail).replace("{NAME}", getFriendlyName()));
                
                triggerStateChangeErrorCallback(ERROR_PAIR);
            }
            clearPairingPending();
            break;
        case 4: // unpair
            if(isPaired() && m_unpairingPending) {
                CtUtilityLogger.i(TAG, m_btDev.getName() + " - Service Error Disconnect");
                
                m_unpairingPending = false;
                
                CtUtilityToast.MessageBox(m_context,
                        m_context.getString(R.string.msg_unpairing_fail).replace("{NAME}", getFriendlyName()));
                
                triggerStateChangeErrorCallback(ERROR_UNPAIR);
                triggerStateChangeCallback(STATE_PAIRED);
            }
            break;
        case 5: // init profile
            if (m_initProfilePending) {
                CtUtilityLogger.i(TAG, m_btDev.getName() + " - Service Error init profile");
                m_initProfilePending = false;
            }
            break;
        default:
            break;
        }
    }
    
    /**
     * Work half of pair(): the bond call itself, delegated to CtBluetoothDeviceHelper.
     */
    void jobHandlerPairing(){
        CtUtilityLogger.v(TAG, m_btDev.getName() + " jobHandlerPairing()");
        CtBluetoothDeviceHelper.pair(m_btDev);
    }
    
    /**
     * Work half of unpair(); the resulting bond change reaches deviceBondedStateChange, which
     * settles the pending unpair.
     */
    void jobHandlerUnpairing(){
        CtUtilityLogger.v(TAG, m_btDev.getName() + " jobHandlerUnpairing()");
        CtBluetoothDeviceHelper.unpair(m_btDev); 
    }
    
    /**
     * Gate for the connect and disconnect jobs. m_isHandsfree is set only by
     * initSupportedProfileFlags, so before UUIDs arrive only the class-derived audio flag counts.
     */
    private boolean hasSupportedProfile(){
        return m_isAudioDevice || m_isHandsfree;
    }

    /**
     * Is either of the two profiles connected
     * 1. Handsfree
     * 2. A2DP
     */
    public boolean isConnected() {
        // Either an A2DP link or a headset link counts as connected.
        return isConnectedMedia() || isConnectedPhone();
    }

    /**
     * Connect the remote device by its supported profiles.
     */
    public void connect() {
        CtUtilityLogger.v(TAG, m_btDev.getName() + " connect().");
        // Ignored while already connected or while a connect is pending, so repeated calls queue
        // one request; the profile connects themselves are in the jobHandlerConnect methods.
        if (!isConnected() && !m_connectPending) {
            m_connectPending = true;
            
            CtBluetoothService.requestConnect(m_context, m_btDev);
            
            triggerStateChangeCallback(STATE_CONNECTING);
        }
    }
    
    /**
     * Perform connection to media profiles <br />
     * Suitable usage is on the bluetooth switching
     * between devices
     */
    public void connectMedia() {
        // Runs the media job directly on the caller's thread, without pending flags or state
        // callbacks, so it can block for the 2 s eviction wait.
        jobHandlerConnectMediaProfile();
    }
    
    /**
     * Perform connection to phone profiles <br />
     * Suitable usage is on the bluetooth switching
     * between devices
     */
    public void connectPhone() {
        // Passes true, so any current headset link is replaced even if this device already holds
        // it.
        connectHeadsetProfile(true);
    }

    /**
     * Is media profile connected
     */
    public boolean isConnectedMedia() {
        return CtBluetoothA2dpHelper.isConnected(m_btDev);
    }
    
    /**
     * Is phone profile connected
     */
    public boolean isConnectedPhone() {
        return m_bluetoothHeadset.isConnected(m_btDev);
    }

    /**
     * The advertised UUID list is checked first; only on a miss is a live RFCOMM probe attempted,
     * and that probe opens and closes a socket and can block the caller.
     */
    public boolean supportSPPUuid(UUID uuidValue) {
        boolean supported = false;
        
        // First see if it is in the original record
        if (m_profileUuidsObtained)
            supported = CtBluetoothUuidHelper
                            .isUuidPresent(m_profileUuids, new ParcelUuid(
                                    uuidValue));
    
        if (!supported) {
            // Need to have a perform a rfcomm test
            // If succeed then it support the uuid
            supported = attemptRfComm(uuidValue);
        }
    
        return supported;
    }

    /**
     * Probes only while A2DP is connected. Only successes are cached as 1, so a cached success
     * skips the probe and anything else probes again. For example, a first probe succeeds, the key
     * is set to 1, and later calls return true without a socket until clearAllUUIDCache writes -1.
     * connectRfcomm starts with stop(), so a probe also closes any RFCOMM session already open on
     * this device.
     */
    private boolean attemptRfComm(UUID uuidValue) {
        boolean result = false;
        if (isConnectedMedia()) {
            boolean firstTry = true;

            // A cached success means no new attempt is needed
            if (isRfCommConnectUUIDAttempted(uuidValue)) {
                result = getRfCommConnectUUIDCacheAttempt(uuidValue);
                firstTry = !result;
            }

            if (firstTry) {
                // Do RFComm in the simplest way
                result = connectRfcomm(null, uuidValue);

                if (result) { // If succeed disconnect immediately, else no choice
                    disconnectRfcomm();

                    // Save the attempt
                    saveAttemptedRfCommUUID(uuidValue, result);
                }
            }
        }
        return result;
    }
    
    /**
     * Key is "UUID" + address + uuid string; -1, the default here and the value clearAllUUIDCache
     * writes, means not attempted.
     */
    private boolean isRfCommConnectUUIDAttempted( UUID uuidValue ) {
        SharedPreferences btDevPrefs = m_context.getSharedPreferences(CtBluetoothDevice.BT_DEVICE_PREF, 0);
        int result = btDevPrefs.getInt("UUID"+this.getAddress()+uuidValue.toString(),-1);
        return (result != -1 );
    }
    
    /**
     * Overwrites keys with -1 instead of removing them, so isRfCommConnectUUIDAttempted reads them
     * as unattempted. Keys match by the "UUID" + address prefix. A NullPointerException inside the
     * block is swallowed, leaving the cache as it was.
     */
    private void clearAllUUIDCache() {
        SharedPreferences btDevPrefs = m_context.getSharedPreferences(CtBluetoothDevice.BT_DEVICE_PREF, 0);
        try {
            Set<String> keys = btDevPrefs.getAll().keySet();
            SharedPreferences.Editor prefsEditor = btDevPrefs.edit();
            for(String key : keys) {
                if(key.startsWith("UUID"+this.getAddress())) {
                    prefsEditor.putInt(key, -1);
                }
            }
            prefsEditor.commit();
        }catch( NullPointerException npe ) {
            
        }
    }
    
    private boolean getRfCommConnectUUIDCacheAttempt( UUID uuidValue ) {
        SharedPreferences btDevPrefs = m_context.getSharedPreferences(CtBluetoothDevice.BT_DEVICE_PREF, 0);
        // Default 0 reads as failure; only a stored 1 counts as a cached success, so -1 from
        // clearAllUUIDCache also reads false.
        int result = btDevPrefs.getInt("UUID"+this.getAddress()+uuidValue.toString(),0);
        return ( result == 1 );
    }
    
    private void saveAttemptedRfCommUUID( UUID uuidValue, boolean successful ) {
        SharedPreferences btDevPrefs = m_context.getSharedPreferences(CtBluetoothDevice.BT_DEVICE_PREF, 0);
        SharedPreferences.Editor prefsEditor = btDevPrefs.edit();
        // Encodes the outcome as 0 or 1; attemptRfComm calls this only after a successful probe.
        int result = ( successful == false )? 0 : 1;
        prefsEditor.putInt("UUID"+this.getAddress()+uuidValue.toString(), result);
        prefsEditor.commit();
    }
    
    public boolean connectRfcomm(Handler handler, UUID uuidValue) {
        // Blocks the caller until the connect thread finishes. stop() first drops any previous
        // threads and the handler, so the handler passed here is the one doRFCommConnection keeps.
        // The result is whether the current socket reports connected.
        stop();
        
        boolean isMediaConnected = isConnectedMedia();
        CtUtilityLogger.i(TAG, "connectRfcomm() - mediaConnected:"+isMediaConnected);
        boolean isTriggerDiscovery = !CtUtilitySystemCheck.isProblemRFCommConnectBuild();
        
        doRFCommConnection(handler, uuidValue, isTriggerDiscovery);
        
        // Reconnect the media profile if it dropped, only for Android 2.x
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB &&
                isMediaConnected && !isConnectedMedia()){
            disconnectRfcomm();
            try {
                Thread.sleep(3000);
            } catch (InterruptedException e) {}
            
            CtUtilityLogger.i(TAG, "Media Profile dropped. Reconnect...");
            connectMedia();
            
            for (int counter = 0; counter < CALLBACK_WAIT_NUMWAITS ; counter++) {
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {}
                
                CtUtilityLogger.i(TAG, "Try "+counter+" Media Profile connected:"+isConnectedMedia());
                
                if(isConnectedMedia()) {
                    // Try Re-connect
                    doRFCommConnection(handler, uuidValue, isTriggerDiscovery);
                    CtUtilityLogger.i(TAG, "Open RFComm..."+isRFCommOpen());
                    break;
                }
            }
        }
        
        return isRFCommOpen();
    }
    
    /**
     * The caller's thread sleeps in 500 ms steps until ConnectThread.run clears
     * m_attemptingConnection, with no time limit of its own. An IOException from closing the old
     * socket or creating the new one skips the wait and is only logged.
     */
    private void doRFCommConnection(Handler handler,UUID uuidValue, boolean isTriggerDiscovery){
        m_triggerDiscovery = isTriggerDiscovery;
        
        m_attemptingConnection = true;
    
        // Normal create socket and connection
        try {
            // The previous socket is closed before the new thread replaces m_btSocket, so at most
            // one socket is open per device; under the lock, as two threads may connect at once.
            synchronized (this) {
                if( m_btSocket != null) m_btSocket.close();
                mConnectThread = new ConnectThread(m_btDev, uuidValue);
                mConnectThread.start();
            }
            
            // A handler is kept only when none is set; connectRfcomm clears the previous one with
            // stop() first, so the new handler takes effect.
            if( m_Handler == null ){
                m_Handler = handler;
            }
            
            // Wait until socket is obtain
            while(m_attemptingConnection){
                try {
                    Thread.sleep(CALLBACK_WAIT_PERWAIT_TIME);
                } catch (InterruptedException e) {}
            }
        } catch (IOException e) {
            CtUtilityLogger.e(TAG, "create() failed:" + e.getMessage());
        }
        
        m_triggerDiscovery = false;
    }
    
    /**
     * False before any connect attempt and after the current socket is closed.
     */
    public boolean isRFCommOpen(){
        return m_btSocket != null && m_btSocket.isConnected();
    }
    
    /**
     * Disconnect from the remote device
     * from the host computer
     */
    public void disconnect(){
        CtUtilityLogger.v(TAG, m_btDev.getName() + " disconnect().");
        
        // Returns early while a disconnect is pending or when the device has neither the audio nor
        // the handsfree flag; RFCOMM is stopped before the profile disconnect is queued.
        if (m_disconnectPending || !hasSupportedProfile())
            return;
        
        disconnectRfcomm();
        
        m_disconnectPending = true;
        
        CtBluetoothService.requestDisconnect(m_context, m_btDev);
        
        triggerStateChangeCallback(STATE_DISCONNECTING);
    }
    
    /**
     * Disconnect from the remote device if rfcomm is established
     */
    public void disconnectRfcomm(){
        // Cancels the reader first, then stop() cancels the connect thread, which closes
        // m_btSocket, and drops the handler; with nothing open, only the handler is cleared.
        if( m_RFCOMMResThread != null ){
            m_RFCOMMResThread.cancel();
            m_RFCOMMResThread = null;           
        }
        
        stop();
    }
    
    /**
     * Write data to the connected rfcomm
     */
    public void sendCommandRfcomm(byte[] cmd) {
        // The reader reference is taken under the lock, so a concurrent synchronized stop() cannot
        // null it between the check and the call; the write itself runs outside the lock. Commands
        // are dropped silently while A2DP is down or no reader exists.
        RFCOMMResponseThread rfcommThread;
        synchronized (this) {
            if(!isConnectedMedia()) return;
            rfcommThread = m_RFCOMMResThread;
        }

        if( rfcommThread != null ) rfcommThread.write(cmd);
    }
    
    /**
     * Suspend A2DP if possible.
     */
    public boolean suspendA2dp(){
        // Polls the sink state every 500 ms up to 10 times and stops polling once three polls, not
        // necessarily consecutive, show a state below playing. Suspend is attempted whatever the
        // count, for example when still playing after 5 s; an interrupt ends polling early.
        CtUtilityLogger.v(TAG, m_btDev.getName() + " suspendA2dp().");

        int isReadyForSuspend = 0;
        for (int counter = 0; counter < CALLBACK_WAIT_NUMWAITS ; counter++) {
            try {
                Thread.sleep(CALLBACK_WAIT_PERWAIT_TIME);
                if(CtBluetoothA2dpHelper.getSinkState(m_btDev) < BluetoothA2dp.STATE_PLAYING) isReadyForSuspend++;
                if( isReadyForSuspend > 2 ) {
                    CtUtilityLogger.v(TAG, m_btDev.getName() + " ready for suspend.");
                    break;
                }
            } catch (InterruptedException e) {
                break;
            }
        }
        
        return CtBluetoothA2dpHelper.suspendSink(m_btDev);
    }
    
    /**
     * Resume A2DP if possible.
     */
    public boolean resumeA2dp(){
        CtUtilityLogger.v(TAG, m_btDev.getName() + " resumeA2dp().");
        return CtBluetoothA2dpHelper.resumeSink(m_btDev);
    }
    
    /**
     * Obtain the supported profile UUIDs
     */
    void jobHandlerInitProfiles(){
        // The pending flag is cleared first, so a later initSupportedProfiles can queue again when
        // this run finds nothing: profiles stay unobtained if the device is not bonded or getUuids
        // returns null. The audio check runs inside initSupportedProfileFlags.
        CtUtilityLogger.v(TAG, m_btDev.getName() + " jobHandlerInitProfiles()");
        m_initProfilePending = false;
        
        // Try to do the uuid check here
        if(!m_profileUuidsObtained && m_btDev.getBondState() == BluetoothDevice.BOND_BONDED) {
            m_profileUuids = CtBluetoothDeviceHelper.getUuids(m_btDev);
            if( m_profileUuids != null ) {
                CtUtilityLogger.v(TAG, m_btDev.getName() + " getUuids " + String.valueOf(m_profileUuids.length));
                m_profileUuidsObtained = true;
                initSupportedProfileFlags();
            }
        }
    }
    
    void disconnectCurrentProfileConnections(){
        // Drops the current headset link and every sink the helper lists as not disconnected,
        // which can include this device itself.
        m_bluetoothHeadset.disconnectCurrentHeadset();
        
        // Each device may have more than 1 A2DP connected
        List<BluetoothDevice> otherConnectedSink 
            = CtBluetoothA2dpHelper.getNonDisconnectedSinks();
        if(otherConnectedSink != null){
            for (BluetoothDevice item : otherConnectedSink){
                CtUtilityLogger.v(TAG, getName() + ": disconnectCurrentProfileConnections() - "+item.getName()+" disconnect..." );
                CtBluetoothA2dpHelper.disconnectSink(item);
            }
        }
    }
    
    /**
     * Connect to the supported/suggested profiles
     */
    boolean jobHandlerConnectPhoneProfile(){
        // Returns false without trying when the device has neither the audio nor the handsfree
        // flag. A headset link held by another device is dropped first; if this device already
        // holds the link, connectHeadset is called again without a drop.
        CtUtilityLogger.v(TAG, m_btDev.getName() + " jobHandlerConnectPhoneProfile().");

        boolean connected = false;
        
        if(hasSupportedProfile()) {
            if(!isConnectedPhone())
                m_bluetoothHeadset.disconnectCurrentHeadset();
            
            connected = m_bluetoothHeadset.connectHeadset(m_btDev);
        }
        
        return connected;
    }

    /**
     * Connect to the supported/suggested profiles
     */
    public boolean jobHandlerConnectMediaProfile(){
        // Returns true at once, without counting an attempt, if A2DP is already up. Otherwise each
        // call counts one attempt toward MAX_CONNECT_RETRY, whatever the outcome.
        CtUtilityLogger.v(TAG, m_btDev.getName() + " jobHandlerConnectMediaProfile().");

        boolean connected = false;
        if(hasSupportedProfile()) {
            if(isConnectedMedia())
                return true;

            boolean isWaitForDisconnect = false;
            
            // Disconnect other audio devices first
            if(m_isAudioDevice){
                List<BluetoothDevice> otherConnectedSink 
                    = CtBluetoothA2dpHelper.getNonDisconnectedSinks();
                if(otherConnectedSink != null){
                    for (BluetoothDevice item : otherConnectedSink){
                        CtUtilityLogger.v(TAG, " jobHandlerConnectMediaProfile() - "+item.getName()+" disconnect..." );
                        CtBluetoothA2dpHelper.disconnectSink(item);
                        isWaitForDisconnect = true;
                    }
                }
            }
            
            // Give the older connections time to clear
            if(isWaitForDisconnect) {
                try {
                    // A 2 s pause (4 × 500 ms) runs only when at least one sink was told to
                    // disconnect.
                    Thread.sleep(CALLBACK_WAIT_PERWAIT_TIME*4);
                } catch (InterruptedException e) {}
            }

            CtUtilityLogger.v(TAG, " jobHandlerConnectMediaProfile() - "+m_btDev.getName() + " connect..." );
            CtUtilityLogger.e(TAG,"Current Sink State:"+ CtBluetoothA2dpHelper.getSinkState(m_btDev));
            
            // Three paths. Pre-Honeycomb builds matched by CtUtilitySystemCheck hand the request
            // to an external service if one resolves, or else call the helper's connect. Other
            // pre-Honeycomb builds set sink priority 1000, then connect. Newer builds connect the
            // sink directly.
            if(Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB){
                if(CtUtilitySystemCheck.isZiiO() || 
                        CtUtilitySystemCheck.isCreativeAndroid()){
                    Intent ziioIntent = null;
                    if(CtUtilitySystemCheck.isZenTouch2()){
                        CtUtilityLogger.e(TAG, "ZEN Touch2 device");
                        ziioIntent = new Intent(PAA_ACTION_REQUEST_FOR_ZENTOUCH2);
                    }else {
                        CtUtilityLogger.e(TAG, "Ziio device");
                        ziioIntent = new Intent(PAA_ACTION_REQUEST_FOR_ZIIO);
                    }
                    List<ResolveInfo> resolveInfos = m_context.getPackageManager()
                        .queryIntentServices(ziioIntent, PackageManager.MATCH_DEFAULT_ONLY);
                    if (resolveInfos.size() > 0) {
                        CtUtilityLogger.e(TAG, "Found matching service for the given intent");
                        if(CtUtilitySystemCheck.isZenTouch2()){
                            ziioIntent.putExtra(PAA_EXTRA_REQUEST_FOR_ZENTOUCH2, 
                                    PAA_REQUEST_CONNECT);
                        }else{
                            ziioIntent.putExtra(PAA_EXTRA_REQUEST_FOR_ZIIO, 
                                    PAA_REQUEST_CONNECT);
                        }
                        ziioIntent.putExtra(BluetoothDevice.EXTRA_DEVICE, m_btDev);

                        m_context.startService(ziioIntent);
                        // The result is true as soon as startService is called, and no link check
                        // follows.
                        connected = true;   // Since we are depending on the external service
                    }else{
                        // Any helper result other than 1 is taken as success.
                        if(CtBluetoothDeviceHelper.connect(m_btDev) != 1) {
                            connected = true;
                        }
                    }
                }else {
                    CtBluetoothA2dpHelper.setSinkPriority(m_btDev, 1000);
                    connected = CtBluetoothA2dpHelper.connectSink(m_btDev);
                }
            } else {
                connected = CtBluetoothA2dpHelper.connectSink(m_btDev);
            }
            
            // Counted after every attempt, so three attempts on a device with a supported profile
            // end retries.
            m_connectRetryCount++;
        } else {
            // No profile then dont need to retry anyway
            m_connectRetryCount = MAX_CONNECT_RETRY;
        }

        return connected;
    }
    
    /**
     * Connect to the supported/suggested profiles
     */
    void connectHeadsetProfile(boolean overrideExist){
        // Needs the handsfree or headset UUID, and with overrideExist false it skips a device that
        // already holds a headset link. Otherwise it drops the current headset, sets priority 1000
        // and connects, and the connect result is not returned.
        if (supportPhoneProfile() && (overrideExist || !m_bluetoothHeadset.isConnected(m_btDev))){
            m_bluetoothHeadset.disconnectCurrentHeadset();
            m_bluetoothHeadset.setPriority(m_btDev, 1000);
            m_bluetoothHeadset.connectHeadset(m_btDev);
        }
    }

    /**
     * Connection service will call this when a retry is required during connection failure
     */
    boolean retryConnectOnFailure(){
        // For example, after three counted attempts the count is 3 and this returns false.
        return m_connectRetryCount < MAX_CONNECT_RETRY;
    }

    /**
     * Disconnect from the supported/suggested profiles
     */
    void jobHandlerDisconnectPhoneProfile(){
        CtUtilityLogger.v(TAG, m_btDev.getName() + " jobHandlerDisconnectPhoneProfile().");
        // Unlike the media variant, there is no supported-profile gate: a device with an open
        // headset link is always disconnected.
        if(isConnectedPhone()){
            m_bluetoothHeadset.disconnectHeadset(m_btDev);
        }
    }

    /**
     * Disconnect from the supported/suggested profiles 
     */
    void jobHandlerDisconnectMediaProfile(){
        CtUtilityLogger.v(TAG, m_btDev.getName() + " jobHandlerDisconnectMediaProfile().");
        // RFCOMM is stopped before the A2DP link drops, even when A2DP is already down, as long as
        // the device has a supported profile.
        if(hasSupportedProfile()) {
            disconnectRfcomm();
            if(isConnectedMedia()) {
                CtBluetoothA2dpHelper.disconnectSink(m_btDev);
            }
        }
    }

    /**
     * Stop all threads
     */
    public synchronized void stop() {
        // Synchronized with the socket swap in doRFCommConnection and with the reader lookup in
        // sendCommandRfcomm. Cancelling the connect thread closes m_btSocket, which ends the
        // reader's loop when its read returns null; the field still refers to the closed socket
        // afterwards.
        if (mConnectThread != null) {
            mConnectThread.cancel();
            mConnectThread = null;
        }
        
        if( m_RFCOMMResThread != null ){
            m_RFCOMMResThread.cancel();
            m_RFCOMMResThread = null;
        }
        
        if( m_Handler != null ){
            m_Handler = null;
        }
    }
    
    /**
     * Stop all threads once the connection is lost.
     */
    private void connectionLost() {
        // Called from clearDisconnectingPending once no profile link remains.
        stop();
    }
    
    /**
     * This thread runs during a outgoing connection with a
     * remote device. It handles all outgoing transmissions and reception.
     * @hide
     */
    private class ConnectThread extends Thread {
        /**
         * Creates the socket on the caller's thread, inside the lock in doRFCommConnection, and
         * stores it straight into m_btSocket; if this throws IOException no thread starts.
         */
        public ConnectThread(BluetoothDevice device, UUID uuid) throws IOException {

            m_btSocket = new VirtualBluetoothSocket(device, uuid, m_context.getApplicationContext());
        }

        public void run() {
            CtUtilityLogger.i(TAG, "BEGIN mConnectThread");
            setName("ConnectThread");

            // Connect the socket
            try {
                // This is a blocking call and should only return 
                // on successful connection or exception
                m_btSocket.connect();
                
                // The reader starts only when isConnected confirms the link; otherwise this thread
                // just logs and ends.
                if( m_btSocket.isConnected() ){
                    
                    m_RFCOMMResThread = new RFCOMMResponseThread(m_btSocket);
                    m_RFCOMMResThread.start();

                }else{
                    CtUtilityLogger.d(TAG, "cannot connect to socket");
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            
            // Reached after a normal return or an IOException, which releases the wait loop in
            // doRFCommConnection.
            m_attemptingConnection = false;
            
            CtUtilityLogger.i(TAG, "END mConnectThread");
        }

        /**
         * Closes whatever m_btSocket currently holds, the socket this thread created unless a
         * newer one has replaced it.
         */
        public void cancel() {
            m_btSocket.close();
        }
    }
    
    // This class will read the RFCOMM response and inform Manager
    private class RFCOMMResponseThread extends Thread {
        /**
         * Shadows the outer TAG so this thread's log lines carry their own tag.
         */
        private static final String         TAG = "RFCOMMResponseThread";
        /**
         * Fixed at construction, so the reader keeps using its own socket even after m_btSocket is
         * replaced.
         */
        private final VirtualBluetoothSocket mmSocket;
        
        public RFCOMMResponseThread(VirtualBluetoothSocket btSocket) {
            
            CtUtilityLogger.d(TAG, "RFCOMMResponseThread()");
            
            mmSocket = btSocket;
        }
        
        public void run() {
            CtUtilityLogger.v(TAG, "run thread for handling RFCOMM response, mmSocket " + mmSocket);
            byte[] buffer = null;
            int bytes = 0;
            
            // The loop ends when the read gives null: the socket was closed (cancel(), or a newer
            // connection closed it). An empty read is treated as "nothing yet" and the loop
            // immediately reads again.
            while(true) {
                // Responses arrive as hex text, and each non-empty one is decoded to bytes, for
                // example "0A1F" becomes the two bytes 0x0A and 0x1F.
                String strRead = mmSocket.read();
                CtUtilityLogger.v(TAG, "RFCommResponseThread - read response: " + strRead);
                
                if( strRead == null ) {
                    break;
                }
                if( strRead.equalsIgnoreCase("") ) {
                    // DO NOTHING
                }else {
                    buffer = hexStringToByteArray(strRead);
                    bytes = buffer.length;

                    // Decoded reads that arrive while no handler is set are dropped.
                    if( m_Handler != null ) {
                        // Forward a copy of the read data to the handler
                        if( bytes > 0 ) {
                            // The clone gives the handler its own array, separate from the decode
                            // buffer.
                            byte[] cpyBuffer = buffer.clone();
                            // The message is posted to the handler's looper, so the handler
                            // code runs on the handler's own thread, not on this RFCOMM
                            // thread.
                            m_Handler.obtainMessage(
                                                    RFCOMM_READ,bytes,-1,cpyBuffer).sendToTarget();
                        }
                    }
                }
            }
        }
        
        /**
         * Writes the buffer to the connected InStream in the VirtualBluetoothSocket.
         */
        public void write(byte[] buffer) {
            // Unlike reads, the RFCOMM_WRITE message is handled synchronously through
            // handleMessage on the writer's thread, before the bytes reach the socket, and it
            // carries the caller's own array. The bytes go out as uppercase hex text, for example
            // 0x0A and 0xFF become "0AFF".
            try {
                if( m_Handler != null ) {
                    m_Handler.handleMessage(m_Handler.obtainMessage(
                                            RFCOMM_WRITE,buffer.length,-1,buffer));
                }
                mmSocket.write(bytesToHex(buffer));
            } catch( IOException e ) {
                CtUtilityLogger.e(TAG,"Exception during write: " + e.getMessage());
            }
        }

        public void cancel() {
            mmSocket.close();
        }
        
        /**
         * Two characters make each byte, high nibble first: "7F" gives (7 << 4) + 15 = 127. Null
         * gives null and an empty string gives an empty array, which run() never passes because it
         * skips empty reads.
         */
        public byte[] hexStringToByteArray(String s) {
            if( s == null ) return null;
            
            int len = s.length();
            byte[] data = new byte[len/2];
            for (int i = 0; i < len; i += 2) {
                data[i / 2] = (byte) ((Character.digit(s.charAt(i), 16) << 4)
                        + Character.digit(s.charAt(i+1), 16));
            }
            return data;
        }
        
        /**
         * Masking with 0xFF keeps negative bytes in table range: (byte)0xF0 is -16, masked to 240,
         * giving 'F' from 240 >>> 4 = 15 and '0' from 240 & 0x0F = 0.
         */
        public String bytesToHex(byte[] bytes) {
            final char[] hexArray = {'0','1','2','3','4','5','6','7','8','9','A','B','C','D','E','F'};
            char[] hexChars = new char[bytes.length * 2];
            int v;
            for( int j = 0; j < bytes.length; j++ ) {
                v = bytes[j] & 0xFF;
                hexChars[j * 2] = hexArray[v >>> 4];
                hexChars[j * 2 + 1] = hexArray[v & 0x0F];
            }
            return new String(hexChars);
        }
    }

    /**
     * Forwards to the most recently created socket, open or closed; before any connectRfcomm there
     * is none and the call does nothing.
     */
    public void registerClientForCallback(String clientIP) {

        if (m_btSocket != null)
            m_btSocket.registerClientForCallback(clientIP);

    }

    /**
     * Same forwarding rule as registerClientForCallback.
     */
    public void unRegisterClientForCallback(String clientIP) {
        if (m_btSocket != null)
            m_btSocket.unRegisterClientForCallback(clientIP);
    }

 }
