/*
 * Keeps the phone-side view of a speaker's equalizer: an ordered preset list, the selected entry,
 * the eleven current gains and the allowed gain ranges, and tells registered Listener objects
 * about changes. Public setters write to the device through DeviceControl, and getters only issue
 * requests. The replies come back through mObserver and are routed to handleParam,
 * handleMultiParams or handleEQPreset, which update the shared state and notify listeners.
 * initEqSettings must run first, because nearly every public operation does nothing until
 * mInitialized is true. User presets are stored through DeviceControl under the current device id,
 * and the selected index is kept in SharedPreferences.
 */
package com.fennolor.central.x7.device;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.fennolor.central.x7.R;
import com.fennolor.lib.soundcoreMgr.etParam;
import com.fennolor.lib.soundcoreMgr.stParamEx;
import com.fennolor.lib.soundcoreMgr.stParamRange;
import com.fennolor.lib.usereqpresetsMgr.CtUserEqPresetItem;
import com.fennolor.lib.utility.CtUtilityLogger;
import com.fennolor.logic.device.DeviceControl;
import com.fennolor.logic.device.EQPresetCallback;
import com.fennolor.logic.device.GetHardwareButtonCallback;
import com.fennolor.logic.device.GetParamCallback;
import com.fennolor.logic.device.GetParamCallback.ParamData;
import com.fennolor.logic.device.Property;
import com.fennolor.logic.device.SpkProperty;

import java.util.ArrayList;
import java.util.Observable;
import java.util.Observer;

public class EqSettings {
	private static final String TAG = "EqSettings";
		
	/**
	 * mObserver is a field initializer, so it is already set when this constructor body passes it
	 * to the listener registry.
	 */
	public EqSettings(Context context, DeviceControl services) {
		mContext = context;
		mServices = services;
		mListeners = new SharedObserverListeners<Listener>(mServices, mObserver);
	}
	
	void cleanupListeners() {
		CtUtilityLogger.v(TAG, "cleanupListeners()");
		mListeners.cleanupListeners();
	}

	/**
	 * Once this runs the object must not be used again: mServices, mListeners and mContext are
	 * null, and mInitialized is not reset, so later calls reach the null fields.
	 */
	void cleanup() {
		CtUtilityLogger.v(TAG, "cleanup()");
		cleanupListeners();
		mListeners = null;
		mServices = null;
		mContext = null;
	}
	
	/**
	 * Callbacks fired by the private update* helpers; each helper walks mListeners.getCopy(), not
	 * the registry's live list.
	 */
	public interface Listener {
		void updateEqCheckbox(boolean enable);
		void updateEqPresetList();
		void updateEqPresetSelection(int index);
		void updateEqBand(EqBand band, int value);
		void updateEqBands(EqPresetBands bands);
	}
	
	/**
	 * EqBand1..EqBand10 map to the device's Band0..Band9 gains and EqBandGain maps to the preamp
	 * gain; for example, EqBand3 is Band2_Gain in getProperty and getEqBand.
	 */
	public enum EqBand {
		EqBand1,
		EqBand2,
		EqBand3,
		EqBand4,
		EqBand5,
		EqBand6,
		EqBand7,
		EqBand8,
		EqBand9,
		EqBand10,
		EqBandGain
	}
	
	/**
	 * FACTORY ids are positions in the device's name array, USER ids come from the user preset
	 * store, and CUSTOM is the single synthetic entry with id -1.
	 */
	public enum PresetType{
		FACTORY, USER, CUSTOM
	}
	
	// Support functions
	public void addListener(Listener listener) {
		mListeners.addListener(listener);
	}
	
	public void removeListener(Listener listener) {
		mListeners.removeListener(listener);
	}

	public boolean supportMasterEnable() {
		return mServices.isButtonSupported(DeviceControl.BUTTON_SBX);
	}
	
	public boolean supportGraphicEQ() {
		return mServices.supportMalcolmSubFeature(DeviceControl.MALCOLM_SUBFEATURE_GRAPHIC_EQ);
	}
	
	// Device EQ Configuration
	public void initEqSettings(String deviceId) {
		// A null id leaves every field, including mInitialized, as it was.
		if (deviceId != null) {
			mCurrentDeviceID = deviceId;
			mSelectedPresetIndex = -1;
			
			// A new custom item is made on each call, so an entry from an earlier device is never
			// matched by remove or lastIndexOf here.
			mCustomPresetItem = new EqPresetItem(-1, PresetType.CUSTOM, mContext.getString(R.string.custom));
			
			// The list is laid out as factory presets at indices 0..mNumFactoryPresets-1, then
			// user presets, and the custom entry is only ever appended after those.
			mEqPresetsList.clear();
			
			// Factory Presets
			ArrayList<EqPresetItem> factoryPresetList = getFactoryPresetsList(); 
			// mNumFactoryPresets is the boundary that handleMultiParams and matchUserPresets use
			// to tell factory indices from user ones.
			mNumFactoryPresets =factoryPresetList.size();
			mEqPresetsList.addAll(factoryPresetList);
			
			// User Custom Presets
			ArrayList<EqPresetItem> userPresetList = getCurrentDeviceUserPresetsList(); 
			if (userPresetList != null) {
				mEqPresetsList.addAll(userPresetList);
			}

			stParamRange range = mServices.getMalcolmParamCustomRange(etParam.eParamEQ_Band0_Gain);
			if (range != null) {
				// The range values are cast to int, so any fractional part is dropped.
				mEQBandMaxValue = (int)range.maxVal;
				mEQBandMinValue = (int)range.minVal;
			} else {
				// Without a device range the band slider falls back to -24..24 and the preamp to
				// -12..12, the same values as the field defaults.
				mEQBandMaxValue = 24;
				mEQBandMinValue = -24;
			}
			
			range = mServices.getMalcolmParamCustomRange(etParam.eParamEQ_Preamp_Gain);
			if (range != null) {
				mPreampBandMaxValue = (int)range.maxVal;
				mPreampBandMinValue = (int)range.minVal;
			} else {
				mPreampBandMaxValue = 12;
				mPreampBandMinValue = -12;
			}
			
			mInitialized  = true;
		}
	}
	
	private ArrayList<EqPresetItem> getFactoryPresetsList(){
		String[] lst = mServices.eqNames();
		ArrayList<EqPresetItem> list = new ArrayList<EqPresetItem>();
		for (int i = 0; i < lst.length; i++){
			// Entry i gets id i, so for factory presets the list index, the id and the device
			// preset number are all the same, which setEqPreset and handleEQPreset rely on.
			list.add(new EqPresetItem(i, PresetType.FACTORY, lst[i]));
		}
		return list;
	}
	
	private ArrayList<EqPresetItem> getCurrentDeviceUserPresetsList(){
		ArrayList<CtUserEqPresetItem> deviceUserPresetList = mServices.getDeviceUserEqPresets(mCurrentDeviceID);
		if (deviceUserPresetList != null){
			ArrayList<EqPresetItem> list = new ArrayList<EqPresetItem>();
			for (CtUserEqPresetItem item : deviceUserPresetList){
				list.add(new EqPresetItem(item.getPresetID(), PresetType.USER, item.getPresetName()));
			}
			return list;
		}
		// null rather than an empty list; initEqSettings then adds no user entries.
		return null;
	}
	
	private EqPresetBands getUserEqPresetBands(int presetId){
		CtUserEqPresetItem item = mServices.getUserEqPreset(presetId);
		// Arguments are in store order: preamp first, then band0 to band9.
		return new EqPresetBands(item.getPreamp(), 
								 item.getBand0(), 
								 item.getBand1(), 
								 item.getBand2(), 
								 item.getBand3(), 
								 item.getBand4(), 
								 item.getBand5(), 
								 item.getBand6(), 
								 item.getBand7(), 
								 item.getBand8(), 
								 item.getBand9());
	}
	
	private EqPresetBands getFactoryEqPresetBands(int factoryId){
		stParamEx eqPreset = mServices.getFactoryEqPreset(factoryId);
		EqPresetBands bands = new EqPresetBands();
		// Each param of the device preset is matched against the eleven EQ parameters, and
		// unmatched params are skipped. A band missing from the preset keeps whatever the
		// no-argument EqPresetBands constructor gave it.
		for (int i = 0; i < eqPreset.numParam; i++){
			if (eqPreset.param[i].compareTo(etParam.eParamEQ_Preamp_Gain) == 0){
				bands.m_preamp = (int)eqPreset.value[i];
			}else if (eqPreset.param[i].compareTo(etParam.eParamEQ_Band0_Gain) == 0){
				bands.m_band0 = (int)eqPreset.value[i];
			}else if (eqPreset.param[i].compareTo(etParam.eParamEQ_Band1_Gain) == 0){
				bands.m_band1 = (int)eqPreset.value[i];
			}else if (eqPreset.param[i].compareTo(etParam.eParamEQ_Band2_Gain) == 0){
				bands.m_band2 = (int)eqPreset.value[i];
			}else if (eqPreset.param[i].compareTo(etParam.eParamEQ_Band3_Gain) == 0){
				bands.m_band3 = (int)eqPreset.value[i];
			}else if (eqPreset.param[i].compareTo(etParam.eParamEQ_Band4_Gain) == 0){
				bands.m_band4 = (int)eqPreset.value[i];
			}else if (eqPreset.param[i].compareTo(etParam.eParamEQ_Band5_Gain) == 0){
				bands.m_band5 = (int)eqPreset.value[i];
			}else if (eqPreset.param[i].compareTo(etParam.eParamEQ_Band6_Gain) == 0){
				bands.m_band6 = (int)eqPreset.value[i];
			}else if (eqPreset.param[i].compareTo(etParam.eParamEQ_Band7_Gain) == 0){
				bands.m_band7 = (int)eqPreset.value[i];
			}else if (eqPreset.param[i].compareTo(etParam.eParamEQ_Band8_Gain) == 0){
				bands.m_band8 = (int)eqPreset.value[i];
			}else if (eqPreset.param[i].compareTo(etParam.eParamEQ_Band9_Gain) == 0){
				bands.m_band9 = (int)eqPreset.value[i];
			}
		}
		return bands;
	}
	
	public int getEqBandMaxValue(){
		return mEQBandMaxValue;
	}
	
	public int getEqBandMinValue(){
		return mEQBandMinValue;
	}
	
	public int getPreampBandMaxValue(){
		return mPreampBandMaxValue;
	}
	
	public int getPreampBandMinValue(){
		return mPreampBandMinValue;
	}
	/**
	 * Nothing is returned here; the reply arrives through mObserver, and handleParam turns an
	 * Enable value into updateEqCheckbox.
	 */
	public void getEqEnable() {
		if (mInitialized)
			mServices.getProperty(SpkProperty.Equalizer.Enable);
	}
	
	public void setEqEnable(boolean enable) {
		if (mInitialized) {
			CtUtilityLogger.i(getClass().getName(), "setEQEnable() - enable:" + enable);
			mServices.setProperty(SpkProperty.Equalizer.Enable, enable);
			// Reads the value back so listeners show the device's state rather than the requested
			// one.
			getEqEnable();
		}
	}
	
	// EQ Preset Initial Selection
	public ArrayList<EqPresetItem> getEqPresetsList(){
		// Returns the internal list itself, so callers see later edits and any change they make
		// alters this object's state.
		return mInitialized ? mEqPresetsList : null;
	}
	
	public int getEqPresetCount() {
		return mInitialized ? mEqPresetsList.size() : 0;
	}
	
	public EqPresetItem getEqPresetItem(int index) {
		// Only the upper bound is checked; a negative index reaches get and throws
		// IndexOutOfBoundsException.
		return (mInitialized && index < mEqPresetsList.size()) ? mEqPresetsList.get(index) : null;
	}
	
	public void getCurrentEqBands() {
		if (mInitialized){
			// A fresh buffer lets getEqBands collect a complete new set of gains from the replies
			// to the request below. handleMultiParams sets it back to null once it has been used.
			mPresetBands = new EqPresetBands();
			mServices.getEqBands();
		}
	}
	
	/**
	 * -1 means nothing is selected; with the custom entry present it may point at that entry.
	 */
	public int getEqPresetIndex(){
		return mSelectedPresetIndex;
	}
	
	public void setEqPreset(int presetIndex){
		if (mInitialized){
			// presetIndex must be a valid list index; get throws otherwise, even though the CUSTOM
			// case then does nothing.
			PresetType type = mEqPresetsList.get(presetIndex).m_type;
			switch (type) {
				case FACTORY:
					CtUtilityLogger.i(getClass().getName(), "setEqPreset() - Factory Preset - index : " + presetIndex);
					
					// For factory entries the list index equals the device preset number, so
					// presetIndex is passed unchanged. Listeners get the bands before the device
					// is switched.
					EqPresetBands factoryPresetBands = getFactoryEqPresetBands(presetIndex);
					updateEqBands(factoryPresetBands);
					mServices.setEqPreset(presetIndex);
					
					break;
				case CUSTOM:
					// Selecting the custom entry changes neither the device nor the selection.
					return;
					
				case USER:
					CtUtilityLogger.i(getClass().getName(), "setEqPreset() - User Preset - index : " + presetIndex);
					
					// User entries are looked up by their stored id, not by list position.
					EqPresetBands bands = getUserEqPresetBands(mEqPresetsList.get(presetIndex).m_id);
					updateEqBands(bands);
					
					// The device has no stored copy of a user preset, so its eleven gains are sent
					// as one multi-parameter write. Slot 0 is the preamp and slots 1..10 are
					// band0..band9, in the same order for feature, param and value.
					stParamEx pStExParam = new stParamEx(11);
					pStExParam.feature[0] = SpkProperty.Equalizer.Preamp_Gain.feature();
					pStExParam.feature[1] = SpkProperty.Equalizer.Band0_Gain.feature();
					pStExParam.feature[2] = SpkProperty.Equalizer.Band1_Gain.feature();
					pStExParam.feature[3] = SpkProperty.Equalizer.Band2_Gain.feature();
					pStExParam.feature[4] = SpkProperty.Equalizer.Band3_Gain.feature();
					pStExParam.feature[5] = SpkProperty.Equalizer.Band4_Gain.feature();
					pStExParam.feature[6] = SpkProperty.Equalizer.Band5_Gain.feature();
					pStExParam.feature[7] = SpkProperty.Equalizer.Band6_Gain.feature();
					pStExParam.feature[8] = SpkProperty.Equalizer.Band7_Gain.feature();
					pStExParam.feature[9] = SpkProperty.Equalizer.Band8_Gain.feature();
					pStExParam.feature[10] = SpkProperty.Equalizer.Band9_Gain.feature();
					pStExParam.param[0] = SpkProperty.Equalizer.Preamp_Gain.param();
					pStExParam.param[1] = SpkProperty.Equalizer.Band0_Gain.param();
					pStExParam.param[2] = SpkProperty.Equalizer.Band1_Gain.param();
					pStExParam.param[3] = SpkProperty.Equalizer.Band2_Gain.param();
					pStExParam.param[4] = SpkProperty.Equalizer.Band3_Gain.param();
					pStExParam.param[5] = SpkProperty.Equalizer.Band4_Gain.param();
					pStExParam.param[6] = SpkProperty.Equalizer.Band5_Gain.param();
					pStExParam.param[7] = SpkProperty.Equalizer.Band6_Gain.param();
					pStExParam.param[8] = SpkProperty.Equalizer.Band7_Gain.param();
					pStExParam.param[9] = SpkProperty.Equalizer.Band8_Gain.param();
					pStExParam.param[10] = SpkProperty.Equalizer.Band9_Gain.param();
					pStExParam.value[0] = bands.m_preamp;
					pStExParam.value[1] = bands.m_band0;
					pStExParam.value[2] = bands.m_band1;
					pStExParam.value[3] = bands.m_band2;
					pStExParam.value[4] = bands.m_band3;
					pStExParam.value[5] = bands.m_band4;
					pStExParam.value[6] = bands.m_band5;
					pStExParam.value[7] = bands.m_band6;
					pStExParam.value[8] = bands.m_band7;
					pStExParam.value[9] = bands.m_band8;
					pStExParam.value[10] = bands.m_band9;
					
					mServices.setEqBands(pStExParam);
					break;
			}
			
			//Update list only if not custom;
			removeCustomPreset();
			
			// The custom entry is always last, so removing it first leaves presetIndex pointing at
			// the same entry.
			setSelectedPresetIndex(presetIndex);
			updateEqPresetSelection(mSelectedPresetIndex);
		}
	}
	
	// New Preset Name
	public void addCurrentPreset(String presetName){
		if (mInitialized) {
			setCurrentPresetName(presetName);
			// The gains saved are those in mCurrentPreset, which setEq, handleParam and
			// handleMultiParams keep in step with the device; the id the store returns becomes the
			// current id.
			setCurrentPresetID(addUserEqPreset(mCurrentDeviceID, mCurrentPreset));
			setCurrentPresetType(PresetType.USER);
			
			EqPresetItem newUserPreset = new EqPresetItem(mCurrentPreset.getPresetId(), mCurrentPreset.getPresetType(), mCurrentPreset.getPresetName());
			
			//If a EQ preset has been changed, then it will be marked as Custom, 
			// we need to remove this item on the list
			mEqPresetsList.remove(mCustomPresetItem);
			mEqPresetsList.add(newUserPreset);
			// Example: 5 factory and 2 user presets with custom at index 7. Custom is removed, the
			// new preset goes to index 7, and 7 is selected.
			setSelectedPresetIndex(mEqPresetsList.size() - 1);
			
			updateEqPresetList();
			updateEqPresetSelection(mSelectedPresetIndex);
		}
	}
	
	/**
	 * The eleven values logged and stored follow the mapping EqBandGain to preamp and
	 * EqBand1..EqBand10 to band0..band9.
	 */
	private int addUserEqPreset(String deviceID, EqPreset eqPreset){
		CtUtilityLogger.i(getClass().getName(), "addUserEqPreset() - presetName : " + eqPreset.getPresetName());
		CtUtilityLogger.i(getClass().getName(), "addUserEqPreset() - m_preamp : " + eqPreset.getPresetBand(EqBand.EqBandGain));
		CtUtilityLogger.i(getClass().getName(), "addUserEqPreset() - m_band0 : " + eqPreset.getPresetBand(EqBand.EqBand1));
		CtUtilityLogger.i(getClass().getName(), "addUserEqPreset() - m_band1 : " + eqPreset.getPresetBand(EqBand.EqBand2));
		CtUtilityLogger.i(getClass().getName(), "addUserEqPreset() - m_band2 : " + eqPreset.getPresetBand(EqBand.EqBand3));
		CtUtilityLogger.i(getClass().getName(), "addUserEqPreset() - m_band3 : " + eqPreset.getPresetBand(EqBand.EqBand4));
		CtUtilityLogger.i(getClass().getName(), "addUserEqPreset() - m_band4 : " + eqPreset.getPresetBand(EqBand.EqBand5));
		CtUtilityLogger.i(getClass().getName(), "addUserEqPreset() - m_band5 : " + eqPreset.getPresetBand(EqBand.EqBand6));
		CtUtilityLogger.i(getClass().getName(), "addUserEqPreset() - m_band6 : " + eqPreset.getPresetBand(EqBand.EqBand7));
		CtUtilityLogger.i(getClass().getName(), "addUserEqPreset() - m_band7 : " + eqPreset.getPresetBand(EqBand.EqBand8));
		CtUtilityLogger.i(getClass().getName(), "addUserEqPreset() - m_band8 : " + eqPreset.getPresetBand(EqBand.EqBand9));
		CtUtilityLogger.i(getClass().getName(), "addUserEqPreset() - m_band9 : " + eqPreset.getPresetBand(EqBand.EqBand10));
		
		CtUserEqPresetItem userEqPreset = new CtUserEqPresetItem(
				deviceID,
				eqPreset.getPresetName(),
				eqPreset.getPresetBand(EqBand.EqBandGain),
				eqPreset.getPresetBand(EqBand.EqBand1),
				eqPreset.getPresetBand(EqBand.EqBand2),
				eqPreset.getPresetBand(EqBand.EqBand3),
				eqPreset.getPresetBand(EqBand.EqBand4),
				eqPreset.getPresetBand(EqBand.EqBand5),
				eqPreset.getPresetBand(EqBand.EqBand6),
				eqPreset.getPresetBand(EqBand.EqBand7),
				eqPreset.getPresetBand(EqBand.EqBand8),
				eqPreset.getPresetBand(EqBand.EqBand9),
				eqPreset.getPresetBand(EqBand.EqBand10));
		return mServices.addUserEqPreset(userEqPreset);
	}
	
	public void updateUserPreset(int presetIndex){
		if (mInitialized) {
			EqPresetItem eqPreset = mEqPresetsList.get(presetIndex);
			// Only user presets can be overwritten; other entries are ignored with no
			// notification.
			if (eqPreset.m_type.equals(PresetType.USER)){
				
				setCurrentPresetID(eqPreset.m_id);
				setCurrentPresetType(eqPreset.m_type);
				setCurrentPresetName(eqPreset.m_name);
				
				// Keeps the entry's id and name and replaces its gains with the current ones. The
				// selection moves only if the store reports success.
				if (updateUserEqPreset(eqPreset.m_id, mCurrentDeviceID, mCurrentPreset)){
					removeCustomPreset();
					
					setSelectedPresetIndex(presetIndex);
					updateEqPresetSelection(mSelectedPresetIndex);
				}
			}
		}
	}
	
	private boolean updateUserEqPreset(int presetId, String deviceID, EqPreset eqPreset){
		CtUserEqPresetItem userEqPreset = new CtUserEqPresetItem(
				deviceID,
				eqPreset.getPresetName(),
				eqPreset.getPresetBand(EqBand.EqBandGain),
				eqPreset.getPresetBand(EqBand.EqBand1),
				eqPreset.getPresetBand(EqBand.EqBand2),
				eqPreset.getPresetBand(EqBand.EqBand3),
				eqPreset.getPresetBand(EqBand.EqBand4),
				eqPreset.getPresetBand(EqBand.EqBand5),
				eqPreset.getPresetBand(EqBand.EqBand6),
				eqPreset.getPresetBand(EqBand.EqBand7),
				eqPreset.getPresetBand(EqBand.EqBand8),
				eqPreset.getPresetBand(EqBand.EqBand9),
				eqPreset.getPresetBand(EqBand.EqBand10));
		return mServices.updateUserEqPreset(presetId, userEqPreset);
	}
	
	/**
	 * Example: 5 factory presets and users at 5 and 6. Removing index 5 leaves 6 entries, custom
	 * is appended at 6 and selected, and mCurrentPreset takes the custom identity while keeping
	 * its gains.
	 */
	public void removeUserPreset(int presetIndex){
		if (mInitialized){
			EqPresetItem item = mEqPresetsList.get(presetIndex);
			if (item.m_type.equals(PresetType.USER)){
				// Only removes the list entry after the store confirms the delete.
				if (removeUserEqPreset(item.m_id)){
					mEqPresetsList.remove(item);
					//Reinit Index for custom preset
					
					updateEqPresetList();
					addCustomPreset();
					
					setCurrentPresetID(mCustomPresetItem.m_id);
					setCurrentPresetType(mCustomPresetItem.m_type);
					setCurrentPresetName(mCustomPresetItem.m_name);
					updateEqPresetSelection(mSelectedPresetIndex);
				}
			}
		}
	}
	
	private boolean removeUserEqPreset(int presetId){
		// Negative ids, such as the custom entry's -1, are never sent to the store and count as a
		// failed removal.
		if (presetId >= 0){
			return mServices.removeUserEqPreset(presetId);
		}
		return false;
	}
	
	/**
	 * Appends the custom entry if absent, selects it either way, and returns true only when it was
	 * newly added, so callers know whether the selection may have changed.
	 */
	private boolean addCustomPreset() {
		int customIndex = mEqPresetsList.lastIndexOf(mCustomPresetItem);
		boolean update = false;
		if (customIndex < 0) {
			mEqPresetsList.add(mCustomPresetItem);
			customIndex = mEqPresetsList.size() - 1;
			update = true;
			updateEqPresetList();
		}
		
		setSelectedPresetIndex(customIndex);
		return update;
	}

	private boolean removeCustomPreset() {
		if (mEqPresetsList.remove(mCustomPresetItem)) {
			// Selects the last remaining entry; the callers shown overwrite this selection
			// straight afterwards.
			setSelectedPresetIndex(mEqPresetsList.size() - 1);
			
			updateEqPresetList();
			return true;
		}
		return false;
	}
	
	/**
	 * Every current EqBand value has a case, so the default branch only logs and returns null.
	 */
	private Property getProperty(EqBand band) {
		switch (band) {
		case EqBand1:		return SpkProperty.Equalizer.Band0_Gain;
		case EqBand2:		return SpkProperty.Equalizer.Band1_Gain;
		case EqBand3:		return SpkProperty.Equalizer.Band2_Gain;
		case EqBand4:		return SpkProperty.Equalizer.Band3_Gain;
		case EqBand5:		return SpkProperty.Equalizer.Band4_Gain;
		case EqBand6:		return SpkProperty.Equalizer.Band5_Gain;
		case EqBand7:		return SpkProperty.Equalizer.Band6_Gain;
		case EqBand8:		return SpkProperty.Equalizer.Band7_Gain;
		case EqBand9:		return SpkProperty.Equalizer.Band8_Gain;
		case EqBand10:		return SpkProperty.Equalizer.Band9_Gain;
		case EqBandGain:	return SpkProperty.Equalizer.Preamp_Gain;
		default:
			Log.e(TAG, "getProperty() - unhandled EqBand: " + band);
			return null;
		}
	}
	
	public void getEq(EqBand band) {
		if (mInitialized){
			Property prop = getProperty(band);
			// The reply is handled by handleParam, which maps the property back through getEqBand.
			mServices.getProperty(prop);
		}
	}
	
	/**
	 * The device is written and mCurrentPreset updated before notifying listeners. A manual band
	 * change no longer matches any preset, so the custom entry is selected.
	 */
	public void setEq(EqBand band, int gain) {
		if (mInitialized){
			Property property = getProperty(band);
			mServices.setProperty(property, gain);
			
			setCurrentPresetBand(band, gain);
			updateEqBand(band, gain);
			// Selection is announced only when the custom entry was newly added; if it already
			// existed it is reselected without notification.
			if (addCustomPreset()) {
				updateEqPresetSelection(mSelectedPresetIndex);
			}
		}
	}
	
	private void setCurrentPresetBand(EqBand band, int value){
		mCurrentPreset.setPresetBand(band, value);
	}
	
	private void setCurrentPresetBands(EqPresetBands bands){
		mCurrentPreset.setPresetBands(bands);
	}
	
	private void setCurrentPresetID(int presetId){
		mCurrentPreset.setPresetId(presetId);
	}
	
	private void setCurrentPresetType(PresetType presetType){
		mCurrentPreset.setPresetType(presetType);
	}
	
	private void setCurrentPresetName(String presetName){
		mCurrentPreset.setPresetName(presetName);
	}
	
	// Support functions
	private void updateEqCheckbox(boolean enable) {
		for (Listener listener : mListeners.getCopy()) {
			listener.updateEqCheckbox(enable);
		}
	}

	private void updateEqPresetList() {
		for (Listener listener : mListeners.getCopy()) {
			listener.updateEqPresetList();
		}
	}
	
	private void updateEqPresetSelection(int index) {
		for (Listener listener : mListeners.getCopy()) {
			listener.updateEqPresetSelection(index);
		}
	}
	
	private void updateEqBand(EqBand band, int gain) {
		for (Listener listener : mListeners.getCopy()) {
			listener.updateEqBand(band, gain);
		}
	}
	
	private void updateEqBands(EqPresetBands bands) {
		for (Listener listener : mListeners.getCopy()) {
			listener.updateEqBands(bands);
		}
	}
	
	/**
	 * More than one parameter is treated as a band set for handleMultiParams; a single parameter
	 * goes to handleParam, and an empty array does nothing.
	 */
	private void handleGetParam(final GetParamCallback result) {
		final ParamData[] params = result.params();
		
		// If it is EQ feature
		if (params.length > 1){
			handleMultiParams(result);
		}else{
			for (ParamData r : params) {
				handleParam(r);
			}
		}
	}

	/**
	 * Any hardware button event triggers a fresh read of the enable state when the device supports
	 * master enable.
	 */
	private void handleHardwareButton() {
		if (supportMasterEnable()) {
			getEqEnable();
		}
	}
	
	/**
	 * Inverse of getProperty; returns null for Enable and any non-EQ property.
	 */
	private EqBand getEqBand(Property prop) {
		if (prop.equals(SpkProperty.Equalizer.Band0_Gain)) return EqBand.EqBand1;
		if (prop.equals(SpkProperty.Equalizer.Band1_Gain)) return EqBand.EqBand2;
		if (prop.equals(SpkProperty.Equalizer.Band2_Gain)) return EqBand.EqBand3;
		if (prop.equals(SpkProperty.Equalizer.Band3_Gain)) return EqBand.EqBand4;
		if (prop.equals(SpkProperty.Equalizer.Band4_Gain)) return EqBand.EqBand5;
		if (prop.equals(SpkProperty.Equalizer.Band5_Gain)) return EqBand.EqBand6;
		if (prop.equals(SpkProperty.Equalizer.Band6_Gain)) return EqBand.EqBand7;
		if (prop.equals(SpkProperty.Equalizer.Band7_Gain)) return EqBand.EqBand8;
		if (prop.equals(SpkProperty.Equalizer.Band8_Gain)) return EqBand.EqBand9;
		if (prop.equals(SpkProperty.Equalizer.Band9_Gain)) return EqBand.EqBand10;
		if (prop.equals(SpkProperty.Equalizer.Preamp_Gain)) return EqBand.EqBandGain;
		return null;
	}
	
	private void handleParam(ParamData r) {
		Property prop = r.property();
		
		if (prop == null){
			CtUtilityLogger.i(getClass().getName(), "handleParam() - null property in callback");
			return;
		}
		
		if (prop.equals(SpkProperty.Equalizer.Enable)) {
			updateEqCheckbox(r.boolValue());
		} else {
			EqBand band = getEqBand(prop);
			if (band != null) {
				int gain = r.intValue();
				// Keeps mCurrentPreset in step with the device so addCurrentPreset and
				// updateUserPreset save what the device really has.
				setCurrentPresetBand(band, gain);
				updateEqBand(band, gain);
			} else {
				Log.d(TAG, "handleParam() - not EQ property:");
			}
		}
	}
	
	private void handleMultiParams(GetParamCallback result) {
		// null when no buffer is pending or not all eleven gains have arrived yet; the values
		// gathered so far stay in mPresetBands for the next callback.
		EqPresetBands presetBands = getEqBands(result);
		
		if (presetBands != null) {
			setCurrentPresetBands(presetBands);
			
			CtUtilityLogger.i(TAG, "SelectedPreset:" + mSelectedPresetIndex);
			int presetIndex = mSelectedPresetIndex;
			
			// A negative value means the device reports no preset. In that case the bands are
			// matched first against the saved selection, then against any user preset. For
			// example, with 5 factory presets, saved index 7 and devicePresetIndex -1: if entry 7's stored gains
			// equal the reported bands, 7 is kept. Otherwise the user presets are searched by
			// gains.
			int devicePresetIndex = mServices.getEqPreset();
			int newIndex = devicePresetIndex;
			if (devicePresetIndex < 0) {
				// When we don't yet have a valid EQ preset, first check the currently selected index from the list.
				newIndex = (presetIndex >= 0 && presetIndex < mEqPresetsList.size())
						? matchSelectedPreset(presetBands) : presetIndex;
				
				if (newIndex < 0) {
					// The selected entry does not match, so try to find a matching user preset.
					newIndex = matchUserPresets(presetBands);
				}
			} else {
				// We have a valid EQ preset and we need to map this preset back to its matching index in the list.
				if (presetIndex >= mNumFactoryPresets) {
					// Number of factory presets is static, so if previous selected index is a user preset,
					//   we'll have to match this user presets again with our list since the order of list
					//   might have changed if some of the user presets have been modified and
					//   repositioned in the list.
					
					presetIndex = matchUserPresets(presetBands);
				}
				
				// Only a user preset match replaces devicePresetIndex. Otherwise the device's preset number is
				// used directly as the list index.
				if (presetIndex >= mNumFactoryPresets) {
					newIndex = presetIndex;
				}
			}
			
			if (newIndex < 0) {
				// still no matching preset; set to "Custom"
				addCustomPreset();
				newIndex = mSelectedPresetIndex;
			}
			
			// for updating selection
			if (mSelectedPresetIndex != newIndex) {
				setSelectedPresetIndex(newIndex);
			}
			
			updateEqPresetSelection(mSelectedPresetIndex);
			updateEqBands(presetBands);
			
			// Later multi-parameter replies are ignored until getCurrentEqBands makes a new
			// buffer.
			mPresetBands = null;
		}
	}
	
	private void handleEQPreset(EQPresetCallback result) {
		CtUtilityLogger.v(TAG, "handleEQPreset()");
		final int index = result.preset();
		// -1 from the device means its gains match no preset, so the custom entry is shown.
		if (index == -1) { // Custom
			addCustomPreset();
		} else {
			removeCustomPreset();
			// The device number is used as a list index, which matches the factory entries'
			// positions.
			mSelectedPresetIndex = index;
		}
		updateEqPresetSelection(mSelectedPresetIndex);
	}
	
	/**
	 * Collects values into mPresetBands across possibly several callbacks, and each Set flag marks
	 * a gain as received. A null property stops this callback early and returns null, but values
	 * already written stay in the buffer.
	 */
	private EqPresetBands getEqBands(GetParamCallback result) {
		if (mPresetBands == null) {
			return null;
		}
		for (final ParamData res : result.params()) {
			Property prop = res.property();
			if (prop == null) {
				CtUtilityLogger.i(getClass().getName(), "getEqBands() - null property in callback");
				return null;
			}
			
			if (prop.equals(SpkProperty.Equalizer.Preamp_Gain)) {		mPresetBands.m_preamp = res.intValue();		mPresetBands.m_preampSet = true;}
			else if (prop.equals(SpkProperty.Equalizer.Band0_Gain)) {	mPresetBands.m_band0 = res.intValue();		mPresetBands.m_band0Set = true;}
			else if (prop.equals(SpkProperty.Equalizer.Band1_Gain)) {	mPresetBands.m_band1 = res.intValue();		mPresetBands.m_band1Set = true;}
			else if (prop.equals(SpkProperty.Equalizer.Band2_Gain)) {	mPresetBands.m_band2 = res.intValue();		mPresetBands.m_band2Set = true;}
			else if (prop.equals(SpkProperty.Equalizer.Band3_Gain)) {	mPresetBands.m_band3 = res.intValue();		mPresetBands.m_band3Set = true;}
			else if (prop.equals(SpkProperty.Equalizer.Band4_Gain)) {	mPresetBands.m_band4 = res.intValue();		mPresetBands.m_band4Set = true;}
			else if (prop.equals(SpkProperty.Equalizer.Band5_Gain)) {	mPresetBands.m_band5 = res.intValue();		mPresetBands.m_band5Set = true;}
			else if (prop.equals(SpkProperty.Equalizer.Band6_Gain)) {	mPresetBands.m_band6 = res.intValue();		mPresetBands.m_band6Set = true;}
			else if (prop.equals(SpkProperty.Equalizer.Band7_Gain)) {	mPresetBands.m_band7 = res.intValue();		mPresetBands.m_band7Set = true;}
			else if (prop.equals(SpkProperty.Equalizer.Band8_Gain)) {	mPresetBands.m_band8 = res.intValue();		mPresetBands.m_band8Set = true;}
			else if (prop.equals(SpkProperty.Equalizer.Band9_Gain)) {	mPresetBands.m_band9 = res.intValue();		mPresetBands.m_band9Set = true;}
		}

		//Update only when all params are updated
		if (mPresetBands.areAllBandsSet()){
			// The buffer is only returned once areAllBandsSet reports true.
			return mPresetBands;
		}
		return null;
	}
	
	private void setSelectedPresetIndex(int index){
		mSelectedPresetIndex = index;
	}
	
	// Preference functions
	public void loadPresetIndex(int selectedId){
		if (mInitialized) {
			// The key combines the device id with the caller's id, so each device keeps its own
			// saved selection per id; for example, device "D1" and id 3 give "D1:eq:3".
			String key = mCurrentDeviceID + ":" + "eq" + ":" + selectedId;
			SharedPreferences settings = mContext.getSharedPreferences(EQ_PRESET_PREF, Context.MODE_PRIVATE);
			// -1, meaning no selection, when nothing was saved under this key.
			setSelectedPresetIndex(settings.getInt(key, -1));
		}
	}
	
	public void savePresetIndex(int selectedId){
		if (mInitialized) {
			String key = mCurrentDeviceID + ":" + "eq" + ":" + selectedId;
			SharedPreferences settings = mContext.getSharedPreferences(EQ_PRESET_PREF, Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = settings.edit();
			editor.putInt(key, mSelectedPresetIndex);
			 //Commit the edits!
			editor.commit();
		}
	}
	
	public void deletePresetIndex(int selectedId){
		if (mInitialized) {
			String key = mCurrentDeviceID + ":" + "eq" + ":" + selectedId;
			SharedPreferences settings = mContext.getSharedPreferences(EQ_PRESET_PREF, Context.MODE_PRIVATE);
			settings.edit().remove(key).commit();
		}
	}
	
	/**
	 * Compares the selected entry's stored gains with the reported ones and returns the index if
	 * all eleven are equal, otherwise -1. The entry's m_id is passed to getUserEqPreset whatever
	 * its type, and a null result also gives -1.
	 */
	private int matchSelectedPreset(EqPresetBands presetBands){
		int newIndex = mSelectedPresetIndex;
		if (newIndex >= 0 && newIndex < mEqPresetsList.size()){
			//To check whether the value in the previous selected save state matches with the current
			int id = mEqPresetsList.get(newIndex).m_id;
			CtUserEqPresetItem userPreset = mServices.getUserEqPreset(id);
			if (userPreset != null){
				if (presetBands.m_preamp != userPreset.getPreamp()){
					newIndex = -1;
				}else if (presetBands.m_band0 != userPreset.getBand0()){
					newIndex = -1;
				}else if (presetBands.m_band1 != userPreset.getBand1()){
					newIndex = -1;
				}else if (presetBands.m_band2 != userPreset.getBand2()){
					newIndex = -1;
				}else if (presetBands.m_band3 != userPreset.getBand3()){
					newIndex = -1;
				}else if (presetBands.m_band4 != userPreset.getBand4()){
					newIndex = -1;
				}else if (presetBands.m_band5 != userPreset.getBand5()){
					newIndex = -1;
				}else if (presetBands.m_band6 != userPreset.getBand6()){
					newIndex = -1;
				}else if (presetBands.m_band7 != userPreset.getBand7()){
					newIndex = -1;
				}else if (presetBands.m_band8 != userPreset.getBand8()){
					newIndex = -1;
				}else if (presetBands.m_band9 != userPreset.getBand9()){
					newIndex = -1;
				}
			}else{
				newIndex = -1;
			}
		}
		return newIndex;
	}
	
	private int matchUserPresets(EqPresetBands presetBands) {
		int newIndex = -1;
		// The store is queried for this device's presets with exactly these gains, and only the
		// first one returned is used.
		ArrayList<CtUserEqPresetItem> userPresets = mServices.getDeviceUserEqPresetsByEqBands(
				mCurrentDeviceID, 
				presetBands.m_preamp,
				presetBands.m_band0,
				presetBands.m_band1,
				presetBands.m_band2,
				presetBands.m_band3,
				presetBands.m_band4,
				presetBands.m_band5,
				presetBands.m_band6,
				presetBands.m_band7,
				presetBands.m_band8,
				presetBands.m_band9);
		
		if (userPresets != null && !userPresets.isEmpty()){
			// The scan starts at mNumFactoryPresets and matches by id, because list positions of
			// user presets can change while their ids do not.
			for (int i = mNumFactoryPresets; i < mEqPresetsList.size(); i++) {// user presets follow the factory presets
				EqPresetItem p = mEqPresetsList.get(i);
				if (p.m_id == userPresets.get(0).getPresetID()) {
					newIndex = i;
					break;
				}
			}
		}
		return newIndex;
	}
	
	private Context mContext;
	
	/**
	 * Package-private, unlike the other fields.
	 */
	DeviceControl mServices;
	
	private SharedObserverListeners<Listener> mListeners;
	
	/**
	 * Set by initEqSettings; used as the store key for user presets and in preference keys.
	 */
	private String mCurrentDeviceID;
	
	private EqPresetItem mCustomPresetItem;
	private int mNumFactoryPresets;
	
	private ArrayList<EqPresetItem> mEqPresetsList	= new ArrayList<EqPresetItem>();
	private int mSelectedPresetIndex			= -1;
	/**
	 * Mirror of the device's current gains plus the identity of the active preset, used when a
	 * preset is saved or updated.
	 */
	private EqPreset mCurrentPreset				= new EqPreset();
	
	// Init to default values and are updated with real values when initEqSettings() is invoked
	private int mEQBandMaxValue = 24, mEQBandMinValue = -24;
	private int mPreampBandMaxValue = 12, mPreampBandMinValue = -12;
	
	private boolean mInitialized				= false;
	
	private static final String EQ_PRESET_PREF = "EQ_PRESET_PREF";
	
	/**
	 * Starts non-null, so a band set that arrives before any getCurrentEqBands call is still
	 * collected.
	 */
	private EqPresetBands mPresetBands			= new EqPresetBands();
	
	/**
	 * Routes each device callback by its type; null data and other types are ignored.
	 */
	private Observer mObserver = new Observer() {
		@Override
		public void update(Observable o, Object data) {
			if (data == null) {
				return;
			}
			
			if (data instanceof GetParamCallback) {
				final GetParamCallback result = (GetParamCallback) data;
				handleGetParam(result);
			} else if (data instanceof GetHardwareButtonCallback) {
				handleHardwareButton();
			} else if (data instanceof EQPresetCallback){
				final EQPresetCallback result = (EQPresetCallback) data;
				handleEQPreset(result);
			}
		}
	};
}
