/*
 * Connects a DeviceControl to UI listeners for speaker configuration, speaker model and preset,
 * speaker or headphone mode, bass management and a set of feature toggles. Setters send a command
 * to the device and usually notify listeners at once. Getters only send requests, and the answers
 * come back through mObserver, which routes each callback type to a handler that updates the
 * cached configuration, model or preset and then notifies listeners. Those caches are reset on
 * connect and disconnect. After cleanup() both mServices and mListeners are null, so it must be
 * the last call on an instance.
 */
package com.fennolor.central.x7.device;

import android.util.SparseArray;

import com.fennolor.lib.soundcoreMgr.stFeatureControl;
import com.fennolor.lib.soundcoreMgr.stSpeakerModel;
import com.fennolor.lib.soundcoreMgr.stSpeakerPreset;
import com.fennolor.lib.utility.CtUtilityLogger;
import com.fennolor.logic.device.DeviceControl;
import com.fennolor.logic.device.DeviceEvent;
import com.fennolor.logic.device.DeviceEventCallback;
import com.fennolor.logic.device.GetFeatureControlAvailabilityCallback;
import com.fennolor.logic.device.GetFeatureControlStatusCallback;
import com.fennolor.logic.device.GetParamCallback;
import com.fennolor.logic.device.MasterControlProperty;
import com.fennolor.logic.device.Property;
import com.fennolor.logic.device.SpeakerConfigurationCallback;
import com.fennolor.logic.device.SpeakerModelCallback;
import com.fennolor.logic.device.SpeakerPresetCallback;
import com.fennolor.logic.device.SpkProperty;

import java.util.ArrayList;
import java.util.Observable;
import java.util.Observer;

/**
 * Keeps the latest speaker configuration, model and preset reported by the device, and forwards
 * every change to registered Listener objects.
 */
public class SpkConfigurationSettings {

	private static final String TAG = "SpkConfigurationSettings";
	
	// Output Speaker Config
	public static final float OUTPUT_SPEAKER_CONFIG_HEADPHONES = 0.0F;
	/**
	 * Float codes written to and read from the SpkConfig property. Only 1.0F to 8.0F are mapped
	 * back to a SPEAKER_CONFIGURATION by handleSpeakerConfigurationParam. The headphones, 6.x, 7.x
	 * and mono codes fall into its warning branch and leave the cached configuration unchanged.
	 */
	public static final float OUTPUT_SPEAKER_CONFIG_2_0 = 1.0F;
	public static final float OUTPUT_SPEAKER_CONFIG_2_1 = 2.0F;
	public static final float OUTPUT_SPEAKER_CONFIG_3_0 = 3.0F;
	public static final float OUTPUT_SPEAKER_CONFIG_3_1 = 4.0F;
	public static final float OUTPUT_SPEAKER_CONFIG_4_0 = 5.0F;
	public static final float OUTPUT_SPEAKER_CONFIG_4_1 = 6.0F;
	public static final float OUTPUT_SPEAKER_CONFIG_5_0 = 7.0F;
	public static final float OUTPUT_SPEAKER_CONFIG_5_1 = 8.0F;
	public static final float OUTPUT_SPEAKER_CONFIG_6_0 = 9.0F;
	public static final float OUTPUT_SPEAKER_CONFIG_6_1 = 10.0F;
	public static final float OUTPUT_SPEAKER_CONFIG_7_0 = 11.0F;
	public static final float OUTPUT_SPEAKER_CONFIG_7_1 = 12.0F;
	public static final float OUTPUT_SPEAKER_CONFIG_MONO_CENTER = 15.0F;
	public static final float OUTPUT_SPEAKER_CONFIG_MONO_RIGHT = 16.0F;
	
	/**
	 * Range 10..500 for a crossover frequency. setBassManagementCrossoverFreq forwards any int
	 * without checking it against these bounds.
	 */
	public static final int BASS_MANAGEMENT_FREQ_MIN = 10;
	public static final int BASS_MANAGEMENT_FREQ_MAX = 500;
	
	/**
	 * Receives every command and query. cleanup() sets it to null, so any later call that uses it
	 * throws NullPointerException.
	 */
	private DeviceControl mServices;
	/**
	 * Stays UNKNOWN until the device reports a value. It is reset to UNKNOWN on every connect or
	 * disconnect event.
	 */
	private SpkConfigurationSettings.SPEAKER_CONFIGURATION mCurrentSpeakerConfiguration = SPEAKER_CONFIGURATION.UNKNOWN;
	/**
	 * A value of -1 means no model index has been received yet. It is reset on connect and
	 * disconnect, and so is mCurrentSpeakerPreset.
	 */
	private short mCurrentSpeakerModel = -1; // default
	private short mCurrentSpeakerPreset = -1; // default
	/**
	 * The handlers below walk getCopy() rather than the registry itself when they notify
	 * listeners.
	 */
	private SharedObserverListeners<Listener> mListeners;

	/**
	 * mObserver is a field initializer, so it is already assigned when this constructor body
	 * passes it to the listener registry.
	 */
	public SpkConfigurationSettings (DeviceControl services) {
		mServices = services;
		mListeners = new SharedObserverListeners<SpkConfigurationSettings.Listener>(mServices, mObserver);
	}
	
	/**
	 * App-level configuration. Every value except UNKNOWN and STEREO_2_0 maps to the device's
	 * MULTI_CHANNEL_5_1 mode, and the variants are told apart only by the SpkConfig code.
	 */
	public enum SPEAKER_CONFIGURATION {
		UNKNOWN,
		STEREO_2_0,
		MULTI_CHANNEL_2_1,
		MULTI_CHANNEL_3_0,
		MULTI_CHANNEL_3_1,
		MULTI_CHANNEL_4_0,
		MULTI_CHANNEL_4_1,
		MULTI_CHANNEL_5_0,
		MULTI_CHANNEL_5_1,
	}
	
    void cleanupListeners() {
    	CtUtilityLogger.v(TAG, "cleanupListeners()");
    	mListeners.cleanupListeners();
    }
    
    /**
     * cleanupListeners() must run before mListeners is set to null. Otherwise it would be called
     * on a null reference.
     */
    void cleanup() {
    	CtUtilityLogger.v(TAG, "cleanup()");
    	cleanupListeners();
    	mListeners = null;
    	mServices = null;
    }
	
	/**
	 * Gives each setting a fixed numeric key and supports lookup in both directions through
	 * LOOKUP.
	 */
	public enum Setting {
		
		MALCOLM_SUBFEATURE_DIRECT_MODE(1),
		MALCOLM_SUBFEATURE_SPDIF_IN_DIRECT(2),
		MALCOLM_SUBFEATURE_POWER_ADAPTER_HIGH_WATTAGE(3),
		MALCOLM_SUBFEATURE_BASS_MANAGEMENT(4),
		SPEAKER_CONFIGURATION_SUBWOOFER(5);
		
	    /**
	     * Filled by the static block below. Enum constants are constructed before that block runs,
	     * so every mSetting is already set.
	     */
	    static final SparseArray<Setting> LOOKUP = new SparseArray<Setting>();
	    static {
	    	for (Setting value : Setting.values())
	    		LOOKUP.put(value.mSetting, value);
	    }
		
	    int mSetting;
	    
	    Setting (int value) {
	    	mSetting = value;
	    }
	    
	    /**
	     * Returns null for a key with no entry. For example, lookup(6) gives null and lookup(4)
	     * gives MALCOLM_SUBFEATURE_BASS_MANAGEMENT.
	     */
	    public static Setting lookup (int setting)
	    {
	      return LOOKUP.get (setting);
	    }
	    
	    /**
	     * Finds the array index of the value, then reads the key at that index. The keys are
	     * stored sorted (1..5), so BASS_MANAGEMENT sits at index 3 and yields key 4.
	     */
	    public static int lookupKey (Setting setting)
	    {
	    	int index = LOOKUP.indexOfValue(setting);
	    	return LOOKUP.keyAt(index);
	    }
	}
	
	/**
	 * Callbacks fire in two ways: straight from the setters, using the value the caller asked for,
	 * and from device responses routed through mObserver.
	 */
	public interface Listener {
		public void updateSpeakerConfigurationChanged();
		public void updateSpeakerConfiguration(SPEAKER_CONFIGURATION speakerConfiguration);
		public void updateSpeakerPresetSupportChanged ();
		public void updateSpeakerModel (short index);
		public void updateSpeakerPreset (short index);
		public void updateSPDIFInDirectEnable(boolean enabled);
		public void updateDirectModeEnable (boolean enabled);
		public void updatePowerAdapterHighWattageEnable (boolean enabled);
		public void updatePowerAdapterHighWattageAvailable (boolean available);
		public void updateBassManagementEnable(boolean enabled);
		public void updateBassManagementCrossoverFreq(int crossoverFrequency);
		public void updateBassManagementSubwooferBoostEnable(boolean enabled);
		public void updateFullRangeFrontLeftRightEnable (boolean enabled);
		public void updateFullRangeRearLeftRightEnable (boolean enabled);
		public void updateHeadphoneHighGainEnable (boolean enabled);
	}
	
	public void addListener(Listener listener) {
		CtUtilityLogger.d(TAG, "Adding listener: " + listener.toString());
		
		mListeners.addListener(listener);
	}
	
	public void removeListener(Listener listener) {
		CtUtilityLogger.d(TAG, "Removing listener: " + listener.toString());
		
		mListeners.removeListener(listener);
	}
	
	public boolean supportSpeakerConfiguration() {
		return mServices.supportSpeakerConfiguration();
	}
	
	/**
	 * All multichannel variants share the device's 5.1 support check. For example,
	 * MULTI_CHANNEL_3_0 is supported exactly when MULTI_CHANNEL_5_1 is supported, and UNKNOWN is
	 * never supported.
	 */
	public boolean isSpeakerConfigurationSupported(SPEAKER_CONFIGURATION speakerConfiguration) {
		switch(speakerConfiguration) {
			case STEREO_2_0:
				return mServices.isSpeakerConfigurationSupported(DeviceControl.SPEAKER_CONFIGURATION.STEREO_2_0);
				
			case MULTI_CHANNEL_2_1:
			case MULTI_CHANNEL_3_0:
			case MULTI_CHANNEL_3_1:
			case MULTI_CHANNEL_4_0:
			case MULTI_CHANNEL_4_1:
			case MULTI_CHANNEL_5_0:
			case MULTI_CHANNEL_5_1:
				return mServices.isSpeakerConfigurationSupported(DeviceControl.SPEAKER_CONFIGURATION.MULTI_CHANNEL_5_1);
			case UNKNOWN:
			default:
				return false;
		}
	}
	
	public boolean supportBassManagement() {
		// bass management sub-feature
		return mServices.supportMalcolmSubFeature(DeviceControl.MALCOLM_SUBFEATURE_BASS_MGMT);
	}
	
	/**
	 * Returns the cache and does not query the device. Call getSpeakerConfiguration() to refresh
	 * it.
	 */
	public SPEAKER_CONFIGURATION currentSpeakerConfiguration() {
		return mCurrentSpeakerConfiguration;
	}
	
	/**
	 * Sends two requests. The device mode comes back as a SpeakerConfigurationCallback and the
	 * SpkConfig code as a GetParamCallback. Both are handled through mObserver.
	 */
	public void getSpeakerConfiguration() {
		mServices.getSpeakerConfiguration();
		mServices.getProperty(MasterControlProperty.OutputSpeakerConfig.SpkConfig);
	}
	
	/**
	 * Does not change mCurrentSpeakerConfiguration. The cache moves only when the SpkConfig
	 * read-back at the end reaches handleSpeakerConfigurationParam.
	 */
	public void setSpeakerConfiguration(SPEAKER_CONFIGURATION speakerConfiguration) {
		// Compares against the cached value. If the cache already matches, no command is sent,
		// even when the cache is out of date with the device.
		if (mCurrentSpeakerConfiguration.equals(speakerConfiguration))
			return;
		
		// Each configuration maps to a device speaker configuration plus an output SpkConfig value
		switch(speakerConfiguration) {
			case STEREO_2_0:
				mServices.setSpeakerConfiguration(DeviceControl.SPEAKER_CONFIGURATION.STEREO_2_0);
				mServices.setProperty(MasterControlProperty.OutputSpeakerConfig.SpkConfig, OUTPUT_SPEAKER_CONFIG_2_0);
				break;
				
			case MULTI_CHANNEL_2_1:
				// Each multichannel case selects device 5.1 mode and then writes its own layout
				// code. For example, MULTI_CHANNEL_3_1 sends 4.0F.
				mServices.setSpeakerConfiguration(DeviceControl.SPEAKER_CONFIGURATION.MULTI_CHANNEL_5_1);
				mServices.setProperty(MasterControlProperty.OutputSpeakerConfig.SpkConfig, OUTPUT_SPEAKER_CONFIG_2_1);
				break;
				
			case MULTI_CHANNEL_3_0:
				mServices.setSpeakerConfiguration(DeviceControl.SPEAKER_CONFIGURATION.MULTI_CHANNEL_5_1);
				mServices.setProperty(MasterControlProperty.OutputSpeakerConfig.SpkConfig, OUTPUT_SPEAKER_CONFIG_3_0);
				break;
				
			case MULTI_CHANNEL_3_1:
				mServices.setSpeakerConfiguration(DeviceControl.SPEAKER_CONFIGURATION.MULTI_CHANNEL_5_1);
				mServices.setProperty(MasterControlProperty.OutputSpeakerConfig.SpkConfig, OUTPUT_SPEAKER_CONFIG_3_1);
				break;
				
			case MULTI_CHANNEL_4_0:
				mServices.setSpeakerConfiguration(DeviceControl.SPEAKER_CONFIGURATION.MULTI_CHANNEL_5_1);
				mServices.setProperty(MasterControlProperty.OutputSpeakerConfig.SpkConfig, OUTPUT_SPEAKER_CONFIG_4_0);
				break;
			
			case MULTI_CHANNEL_4_1:
				mServices.setSpeakerConfiguration(DeviceControl.SPEAKER_CONFIGURATION.MULTI_CHANNEL_5_1);
				mServices.setProperty(MasterControlProperty.OutputSpeakerConfig.SpkConfig, OUTPUT_SPEAKER_CONFIG_4_1);
				break;
				
			case MULTI_CHANNEL_5_0:
				mServices.setSpeakerConfiguration(DeviceControl.SPEAKER_CONFIGURATION.MULTI_CHANNEL_5_1);
				mServices.setProperty(MasterControlProperty.OutputSpeakerConfig.SpkConfig, OUTPUT_SPEAKER_CONFIG_5_0);
				break;
				
			case MULTI_CHANNEL_5_1:
				mServices.setSpeakerConfiguration(DeviceControl.SPEAKER_CONFIGURATION.MULTI_CHANNEL_5_1);
				mServices.setProperty(MasterControlProperty.OutputSpeakerConfig.SpkConfig, OUTPUT_SPEAKER_CONFIG_5_1);
				break;
				
			case UNKNOWN:
			default:
				// no-op
			return;
		}
		
		// Send a getProperty to verify the change:
		mServices.getProperty(MasterControlProperty.OutputSpeakerConfig.SpkConfig);
	}
	
	public boolean supportSpeakerModelSelectionControl() {
		return mServices.supportSpeakerModelSelectionControl();
	}
	
	public short currentSpeakerModel() {
		return mCurrentSpeakerModel;
	}
	
	public ArrayList<stSpeakerModel> speakerModelList() {
		return mServices.speakerModelList();
	}
	
	public void getSpeakerModel() {
		mServices.getSpeakerModel();
	}
	
	/**
	 * Updates the cache and notifies listeners right away, without waiting for the device to
	 * confirm. The index is not checked against speakerModelList().
	 */
	public void setSpeakerModel(short index) {
		mServices.setSpeakerModel(index);
		mCurrentSpeakerModel = index;
		for (Listener listener : mListeners.getCopy())
			listener.updateSpeakerModel(mCurrentSpeakerModel);
	}
	
	public boolean supportSpeakerPresetSelectionControl() {
		return mServices.supportSpeakerPresetSelectionControl();
	}
	
	public short currentSpeakerPreset() {
		return mCurrentSpeakerPreset;
	}
	
	public ArrayList<stSpeakerPreset> speakerPresetList() {
		return mServices.speakerPresetList();
	}
	
	public void getSpeakerPresetSupport() {
		mServices.getSpeakerPresetSupport();
	}
	
	public void getSpeakerPreset() {
		mServices.getSpeakerPreset();
	}
	
	/**
	 * Updates the cache and notifies listeners right away, like setSpeakerModel. The index is not
	 * checked against speakerPresetList().
	 */
	public void setSpeakerPreset(short index) {
		mServices.setSpeakerPreset(index);
		mCurrentSpeakerPreset = index;
		for (Listener listener : mListeners.getCopy())
			listener.updateSpeakerPreset(mCurrentSpeakerPreset);
	}
	
	public boolean isSpeakersHeadphoneModeEnabled() {
		return mServices.isSpeakerHeadphoneModeEnabled();
	}
	
	public boolean isSpeakersMode() {
		return mServices.speakerHeadphoneMode() == DeviceControl.SPEAKER_HEADPHONE_MODE.SPEAKER_MODE;
	}
	
	public boolean isHeadphonesMode() {
		return mServices.speakerHeadphoneMode() == DeviceControl.SPEAKER_HEADPHONE_MODE.HEADPHONE_MODE;
	}
	
	public void setSpeakersMode() {
		mServices.setSpeakerHeadphoneMode(DeviceControl.SPEAKER_HEADPHONE_MODE.SPEAKER_MODE);
	}
	
	public void setHeadphonesMode() {
		mServices.setSpeakerHeadphoneMode(DeviceControl.SPEAKER_HEADPHONE_MODE.HEADPHONE_MODE);
	}
	
	/**
	 * Requests all five bass-management properties in one getProperties call when the sub-feature
	 * is supported. Otherwise the list stays empty and nothing is sent. Results come back one by
	 * one through handleParam.
	 */
	public void getBassManagementSettings() {
		ArrayList<SpkProperty> settings = new ArrayList<SpkProperty>();
		if (supportBassManagement()) {
			settings.add(SpkProperty.BassManagement.Enable);
			settings.add(SpkProperty.BassManagement.Freq);
			settings.add(SpkProperty.BassManagement.Subwoofer_Boost);
			settings.add(SpkProperty.BassManagement.Speaker_Size_FLFR);
			settings.add(SpkProperty.BassManagement.Speaker_Size_RLRR);
		}
		
		if (settings.size() > 0) {
			SpkProperty[] generics = settings.toArray (new SpkProperty[settings.size()]);
			mServices.getProperties(generics);
		}
	}
	
	/**
	 * Notifies listeners with the requested value at once. The device's own value arrives later
	 * only if getBassManagementSettings() is called.
	 */
	public void setBassManagementEnable(boolean enabled) {
		mServices.setProperty(SpkProperty.BassManagement.Enable, enabled);
		for (Listener listener : mListeners.getCopy())
			listener.updateBassManagementEnable(enabled);
	}
	
	public void setBassManagementCrossoverFreq(int crossoverFrequency) {
		mServices.setProperty(SpkProperty.BassManagement.Freq, crossoverFrequency);
		for (Listener listener : mListeners.getCopy())
			listener.updateBassManagementCrossoverFreq(crossoverFrequency);
	}
	
	public void setBassManagementSubwooferBoostEnable(boolean enabled) {
		mServices.setProperty(SpkProperty.BassManagement.Subwoofer_Boost, enabled);
		for (Listener listener : mListeners.getCopy())
			listener.updateBassManagementSubwooferBoostEnable(enabled);
	}

	/**
	 * One callback can carry several parameters. Each one is handled on its own, in array order.
	 */
	private void handleGetParam (GetParamCallback callback) {
	    GetParamCallback.ParamData[] params = callback.params();
	    
	    for (GetParamCallback.ParamData data : params) {
	      handleParam (data);
	    }
	}
	
	private void handleParam (GetParamCallback.ParamData data) {
		final String METHOD = "handleParam() - ";
	    
		// A parameter without a property is logged and skipped, while the other parameters in the
		// same callback are still processed.
		Property property = data.property();
		
	    if (property == null) {
	    	CtUtilityLogger.d(TAG, METHOD + "null property in callback");
	      return;
	    }

		CtUtilityLogger.v(TAG, METHOD + "data: " + data.property().toString());
	    
        // Speaker size flags are stored inverted. A device value of true is reported as full range
        // disabled, which mirrors the negation in setFullRangeFrontLeftRight and
        // setFullRangeRearLeftRight.
        if (property.equals(SpkProperty.BassManagement.Speaker_Size_FLFR)) {
            for (Listener listener : mListeners.getCopy())
                listener.updateFullRangeFrontLeftRightEnable(!data.boolValue());
        } else if (property.equals(SpkProperty.BassManagement.Speaker_Size_RLRR)) {
            for (Listener listener : mListeners.getCopy())
                listener.updateFullRangeRearLeftRightEnable(!data.boolValue());
	    } else if (property.equals(SpkProperty.BassManagement.Enable)) {
			for (Listener listener : mListeners.getCopy())
				listener.updateBassManagementEnable(data.boolValue());
	    } else if (property.equals(SpkProperty.BassManagement.Freq)) {
			// The crossover frequency is read as an int, matching the int written by
			// setBassManagementCrossoverFreq.
			for (Listener listener : mListeners.getCopy())
				listener.updateBassManagementCrossoverFreq(data.intValue());
		} else if (property.equals(SpkProperty.BassManagement.Subwoofer_Boost)) {
			for (Listener listener : mListeners.getCopy())
				listener.updateBassManagementSubwooferBoostEnable(data.boolValue());
			
			// Master Control
		} else if (property.equals(MasterControlProperty.OutputSpeakerConfig.SpkConfig)) {
			handleSpeakerConfigurationParam(data.floatValue());
	    }
	}
	
	/**
	 * Exact float equality works here because every code is a small whole number, which a float
	 * represents exactly. For example, 4.0F selects MULTI_CHANNEL_3_1.
	 */
	private void handleSpeakerConfigurationParam (float spkConfig) {
		final String METHOD = "handleSpeakerConfigurationParam - ";
		
		CtUtilityLogger.i(TAG, METHOD + "spkConfig: " + spkConfig);
		
        if (spkConfig == OUTPUT_SPEAKER_CONFIG_2_0)
            mCurrentSpeakerConfiguration = SPEAKER_CONFIGURATION.STEREO_2_0;
        
        else if (spkConfig == OUTPUT_SPEAKER_CONFIG_2_1)
            mCurrentSpeakerConfiguration = SPEAKER_CONFIGURATION.MULTI_CHANNEL_2_1;

        else if (spkConfig == OUTPUT_SPEAKER_CONFIG_3_0)
            mCurrentSpeakerConfiguration = SPEAKER_CONFIGURATION.MULTI_CHANNEL_3_0;

        else if (spkConfig == OUTPUT_SPEAKER_CONFIG_3_1)
            mCurrentSpeakerConfiguration = SPEAKER_CONFIGURATION.MULTI_CHANNEL_3_1;

        else if (spkConfig == OUTPUT_SPEAKER_CONFIG_4_0)
            mCurrentSpeakerConfiguration = SPEAKER_CONFIGURATION.MULTI_CHANNEL_4_0;

        else if (spkConfig == OUTPUT_SPEAKER_CONFIG_4_1)
            mCurrentSpeakerConfiguration = SPEAKER_CONFIGURATION.MULTI_CHANNEL_4_1;

        else if (spkConfig == OUTPUT_SPEAKER_CONFIG_5_0)
            mCurrentSpeakerConfiguration = SPEAKER_CONFIGURATION.MULTI_CHANNEL_5_0;

        else if (spkConfig == OUTPUT_SPEAKER_CONFIG_5_1)
            mCurrentSpeakerConfiguration = SPEAKER_CONFIGURATION.MULTI_CHANNEL_5_1;

        else {
            // Ignoring unknown speaker configurations
        	CtUtilityLogger.w(TAG, METHOD + "unhandled spkConfig: " + spkConfig);
        }

        // Runs in the unhandled branch too. For example, a code of 15.0F keeps the previous
        // configuration and still sends it to listeners.
        for (Listener listener : mListeners.getCopy())
            listener.updateSpeakerConfiguration(mCurrentSpeakerConfiguration);
	}
	
	/**
	 * HEADPHONES and MULTI_CHANNEL_5_1 leave the cache unchanged but still notify listeners.
	 * STEREO_2_0 sets the cache. Any other value returns without notifying.
	 */
	private void handleSpeakerConfigurationData(SpeakerConfigurationCallback data) {
		final String METHOD = "handleSpeakerConfigurationData - ";
		CtUtilityLogger.i(TAG, METHOD+ "data.speakerConfiguration(): " + data.speakerConfiguration().toString());
		
		switch(data.speakerConfiguration()) {
			case HEADPHONES:
				break;
				
			case MULTI_CHANNEL_5_1:
				// the multi-channel subtype is set once the SpkConfig parameter arrives
				break;
				
			case STEREO_2_0:
				mCurrentSpeakerConfiguration = SPEAKER_CONFIGURATION.STEREO_2_0;
				break;
				
			default:
				// no-op
			return;
		}
		
		for(Listener listener : mListeners.getCopy()) {
			listener.updateSpeakerConfiguration(mCurrentSpeakerConfiguration);
		}
	}
	
	/**
	 * Takes the device's index as the new cache, replacing any value set earlier by
	 * setSpeakerModel.
	 */
	private void handleSpeakerModelData(SpeakerModelCallback data) {
		mCurrentSpeakerModel = data.index();
		
		for (Listener listener : mListeners.getCopy())
			listener.updateSpeakerModel(mCurrentSpeakerModel);
	}
	
	private void handleSpeakerPresetData(SpeakerPresetCallback data) {
		mCurrentSpeakerPreset = data.index();
		
		for (Listener listener : mListeners.getCopy())
			listener.updateSpeakerPreset(mCurrentSpeakerPreset);
	}

	/**
	 * Connect and disconnect reset the three caches but notify no listener. Listeners only see the
	 * new values when later callbacks arrive.
	 */
	private void handleEvent (DeviceEventCallback callback) {
	    if (callback.event() == DeviceEvent.eDeviceEvent_Disconnected
	    		|| callback.event() == DeviceEvent.eDeviceEvent_Connected) {
	      mCurrentSpeakerConfiguration = SPEAKER_CONFIGURATION.UNKNOWN;
	      mCurrentSpeakerModel = -1;
	      mCurrentSpeakerPreset = -1;
	      
	    } else if (callback.event() == DeviceEvent.eDeviceEvent_SpeakerConfigurationChanged) {
	      // Listeners hear about the change first. The configuration is then re-read only when
	      // speaker model selection control is unsupported and at least one listener is
	      // registered. The read-back then triggers updateSpeakerConfiguration.
	      for (Listener listener : mListeners.getCopy())
	        listener.updateSpeakerConfigurationChanged();
	      
	      // Request to update speaker configuration when DeviceEvent received
	      if (!mServices.supportSpeakerModelSelectionControl() && !mListeners.isEmpty())
	        getSpeakerConfiguration();
	      
	    } else if (callback.event() == DeviceEvent.eDeviceEvent_SpeakerPresetSupportChanged) {
	    	
		      for (Listener listener : mListeners.getCopy())
			        listener.updateSpeakerPresetSupportChanged();
	      
	    }
	    
	}

	/**
	 * Routes each notification by its runtime type. Null data and unmatched types are ignored.
	 */
	private Observer mObserver = new Observer () {
	    @Override
	    public void update (Observable observable, Object data) {

	      if (data == null)
	        return;

	      if (data instanceof GetParamCallback) {
	        handleGetParam ((GetParamCallback) data);
	        
	      } else if (data instanceof SpeakerConfigurationCallback) {
	    	handleSpeakerConfigurationData((SpeakerConfigurationCallback)data);
	    	
	      } else if (data instanceof SpeakerModelCallback) {
	    	  handleSpeakerModelData((SpeakerModelCallback) data);

	      } else if (data instanceof SpeakerPresetCallback) {
	    	  handleSpeakerPresetData((SpeakerPresetCallback) data);

	      } else if (data instanceof DeviceEventCallback) {
	        handleEvent ((DeviceEventCallback) data);
	        
	      } else if (data instanceof GetFeatureControlStatusCallback) {
	    	handleFeatureControlStatus((GetFeatureControlStatusCallback) data);
	      } else if (data instanceof GetFeatureControlAvailabilityCallback) {
		  	handleFeatureControlAavailability((GetFeatureControlAvailabilityCallback) data);
	      }
	    }
	};
	
	/**
	 * The status is a bitmask: 0x20 is direct mode, 0x40 headphone high gain, 0x80 SPDIF in direct
	 * and 0x100 power adapter high wattage. For example, status 0xA0 reports direct mode and SPDIF
	 * on and high gain off. Each flag is sent only if its feature is supported, and the support
	 * checks repeat for every listener.
	 */
	public void handleFeatureControlStatus(GetFeatureControlStatusCallback callback) {
		CtUtilityLogger.v(TAG, "handleFeatureControlStatus()");
		for (Listener listener : mListeners.getCopy()) {
			if (supportDirectMode()) {
				listener.updateDirectModeEnable((callback.status() & 0x20L) != 0L);
			}

			if (supportSPDIFInDirect()) {
				listener.updateSPDIFInDirectEnable((callback.status() & 0x80L) != 0L);
			}
			
			if (supportHeadphoneHighGain()) {
				listener.updateHeadphoneHighGainEnable((callback.status() & 0x40L) != 0L);
			}
			
			if (supportPowerAdapterHighWattage()) {
				listener.updatePowerAdapterHighWattageEnable((callback.status() & 0x100L) != 0L);
			}
		}
	}
	
	/**
	 * The availability bit is inverted compared with the status bit: a cleared 0x100 means
	 * available. For example, status 0x100 reports false and status 0 reports true.
	 */
	public void handleFeatureControlAavailability(GetFeatureControlAvailabilityCallback callback) {
		CtUtilityLogger.v(TAG, "handleFeatureControlAavailability()");
		for (Listener listener : mListeners.getCopy()) {
			if (supportPowerAdapterHighWattage()) {
				listener.updatePowerAdapterHighWattageAvailable((callback.status() & 0x100L) == 0L);
			}
		}
	}

	public boolean supportDirectMode() {
		return mServices.isFeatureControlSupported(stFeatureControl.Feature.DIRECT_MODE);
	}
	
	/**
	 * Notifies listeners with the requested value at once. The device's state is read back only
	 * through getFeatureControlSettings().
	 */
	public void setDirectMode(boolean enabled) {
		mServices.setFeatureControlState(stFeatureControl.Feature.DIRECT_MODE, enabled);
		for (Listener listener : mListeners.getCopy()) {
			listener.updateDirectModeEnable(enabled);
		}
	}

	public boolean supportSPDIFInDirect() {
		return mServices.isFeatureControlSupported(stFeatureControl.Feature.SPDIF_IN_DIRECT);
	}
	
	public void setSPDIFInDirect(boolean enabled) {
		mServices.setFeatureControlState(stFeatureControl.Feature.SPDIF_IN_DIRECT, enabled);
		for (Listener listener : mListeners.getCopy()) {
			listener.updateSPDIFInDirectEnable(enabled);
		}
	}

	/**
	 * Sends two requests, whose answers return as GetFeatureControlStatusCallback and
	 * GetFeatureControlAvailabilityCallback through mObserver.
	 */
	public void getFeatureControlSettings() {
		mServices.getFeatureControlStatus();
		mServices.getFeatureControlAvailability();
	}
	
	public boolean supportHeadphoneHighGain() {
		return mServices.isFeatureControlSupported(stFeatureControl.Feature.HEADPHONE_HIGH_GAIN);
	}
	
	/**
	 * Writes the inverted value, so enabled=true stores false in Speaker_Size_FLFR. Listeners are
	 * told the requested value, not the stored one.
	 */
	public void setFullRangeFrontLeftRight(boolean enabled) {
		mServices.setProperty(SpkProperty.BassManagement.Speaker_Size_FLFR, !enabled);
		for (Listener listener : mListeners.getCopy())
			listener.updateFullRangeFrontLeftRightEnable(enabled);
	}
	
	/**
	 * Same inversion as setFullRangeFrontLeftRight, applied to the rear pair through
	 * Speaker_Size_RLRR.
	 */
	public void setFullRangeRearLeftRight(boolean enabled) {
        mServices.setProperty(SpkProperty.BassManagement.Speaker_Size_RLRR, !enabled);
        for (Listener listener : mListeners.getCopy())
        	listener.updateFullRangeRearLeftRightEnable(enabled);
	}
	
	/**
	 * Notifies listeners with the requested value at once. The device's state returns later in the
	 * 0x40 bit of handleFeatureControlStatus.
	 */
	public void setHeadphoneHighGain(boolean enabled) {
		mServices.setFeatureControlState(stFeatureControl.Feature.HEADPHONE_HIGH_GAIN, enabled);
		for (Listener listener : mListeners.getCopy()) {
			listener.updateHeadphoneHighGainEnable(enabled);
		}
	}
	
	public boolean supportPowerAdapterHighWattage() {
		return mServices.isFeatureControlSupported(stFeatureControl.Feature.POWER_ADAPTER_HIGH_WATTAGE);
	}

	/**
	 * Notifies listeners with the requested value at once. The device's state returns later in the
	 * 0x100 bit of handleFeatureControlStatus.
	 */
	public void setPowerAdapterHighWattage(boolean enabled) {
		mServices.setFeatureControlState(stFeatureControl.Feature.POWER_ADAPTER_HIGH_WATTAGE, enabled);
		for (Listener listener : mListeners.getCopy()) {
			listener.updatePowerAdapterHighWattageEnable(enabled);
		}
	}
}
