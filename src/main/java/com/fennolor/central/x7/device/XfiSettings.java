/*
 * Exposes a speaker's audio effects (surround, crystalizer, bass boost, smart volume, dialog boost
 * and a master switch) through DeviceControl. Each setter writes one property and then tells every
 * listener the value it was given. The getters only send requests for the properties the device
 * supports, and the replies reach listeners through the observer handed to
 * SharedObserverListeners. That observer sends parameter replies to handleParam once per listener
 * and sends button replies to the master-enable update. After cleanup both fields are null, so no
 * other method may be called.
 */
package com.fennolor.central.x7.device;

import android.util.SparseArray;

import com.fennolor.lib.soundcoreMgr.etParam;
import com.fennolor.lib.soundcoreMgr.stParamRange;
import com.fennolor.lib.utility.CtUtilityLogger;
import com.fennolor.logic.device.DeviceControl;
import com.fennolor.logic.device.GetHardwareButtonCallback;
import com.fennolor.logic.device.GetParamCallback;
import com.fennolor.logic.device.Property;
import com.fennolor.logic.device.SpkProperty;

import java.util.ArrayList;
import java.util.Observable;
import java.util.Observer;

/** Xfi audio effects controller. */
public class XfiSettings {
  private static final String TAG = "XfiSettings";

  /**
   * Listener levels run 0 to 100, and the setters divide by 100 before writing, so 50 reaches the
   * device as 0.5f.
   */
  public static final int SURROUND_LEVEL_MIN = 0; // 0 -> 100
  public static final int SURROUND_LEVEL_MAX = 100; // 100%

  public static final int CRYSTALIZER_LEVEL_MIN = 0; // 0 -> 100
  public static final int CRYSTALIZER_LEVEL_MAX = 100; // 100%

  public static final int SVM_LEVEL_MIN = 0; // 0 -> 100
  public static final int SVM_LEVEL_MAX = 100; // 100%

  public static final int XBASS_LEVEL_MIN = 0; // 0 -> 100
  public static final int XBASS_LEVEL_MAX = 100; // 100%

  /**
   * Fallback crossover bounds that getXBassFreqMinValue and getXBassFreqMaxValue return when the
   * device reports no custom range for the crossover parameter.
   */
  public static final int XBASS_FREQ_MIN = 10;
  public static final int XBASS_FREQ_MAX = 1000;

  public static final int DIALOG_PLUS_LEVEL_MIN = 0; // 0 -> 100
  public static final int DIALOG_PLUS_LEVEL_MAX = 100; // 100%

  /**
   * Maps integer keys to sub-features, where each constant's key is its ordinal, from 0 for
   * MALCOLM_SUBFEATURE_SURROUND to 4 for MALCOLM_SUBFEATURE_DIALOG_PLUS.
   */
  public enum Setting {
    MALCOLM_SUBFEATURE_SURROUND, MALCOLM_SUBFEATURE_CRYSTALIZER, MALCOLM_SUBFEATURE_XBASS, MALCOLM_SUBFEATURE_SVM,  MALCOLM_SUBFEATURE_DIALOG_PLUS;

    int mSetting;

    /**
     * Filled in the static block, which runs after every constant's constructor has set mSetting,
     * so the keys are 0 through 4.
     */
    static final SparseArray<Setting> LOOKUP = new SparseArray<XfiSettings.Setting>();
    static
    {
      for (Setting s : Setting.values())
      {
        LOOKUP.put(s.mSetting, s);
      }
    }

    private Setting()
    {
      mSetting = ordinal();
    }

    /**
     * SparseArray.get returns null for a key it does not hold, so any value outside 0 to 4 gives
     * null; lookup(3) gives MALCOLM_SUBFEATURE_SVM.
     */
    public static Setting lookup(int v)
    {
      return LOOKUP.get(v);
    }

    /**
     * Finds the value's slot and then reads its key, which is the ordinal;
     * MALCOLM_SUBFEATURE_XBASS gives 2.
     */
    public static int lookupKey(Setting s)
    {
      final int index = LOOKUP.indexOfValue(s);
      return LOOKUP.keyAt(index);
    }
  }

  /**
   * Device codes are 0 for Normal, 1 for Loud and 2 for Night, mapped one way by int2Type and the
   * other way by setSmartVolumeType.
   */
  public enum SmartVolType {
    Normal, Loud, Night
  }

  /**
   * Called both as an echo from each setter and when the device answers a property or button
   * request, so an implementation sees the same value more than once.
   */
  public interface Listener {
    public void updateMasterEnable(boolean state);
    public void updateSurroundEnable(boolean state);
    public void updateSurroundLevel(int level);
    public void updateCrystalizerEnable(boolean state);
    public void updateCrystalizerLevel(int level);
    public void updateXBassEnable(boolean state);
    public void updateXBassLevel(int level);
    public void updateXBassCrossoverFreq(int freq);
    public void updateSmartVolEnable(boolean state);
    public void updateSmartVolType(SmartVolType type);
    public void updateSmartVolLevel(int level);
    public void updateDialogPlusEnable(boolean state);
    public void updateDialogPlusLevel(int level);
  }

  /**
   * Ignores null data and any type other than the two callback types, so other notifications pass
   * through without effect.
   */
  private Observer mObserver = new Observer() {

    public void update(Observable observable, Object data) {
      if (data == null) return;

      if (data instanceof GetParamCallback) handleGetParam((GetParamCallback) data);
      else if (data instanceof GetHardwareButtonCallback) handleHardwareButton((GetHardwareButtonCallback) data);
    }

  };

  private DeviceControl mServices;

  private SharedObserverListeners<Listener> mListeners;

  public XfiSettings(DeviceControl services) {
    mServices = services;
    // The observer is created in the field initializer, which runs before this constructor body,
    // so it is non-null when passed here.
    mListeners = new SharedObserverListeners<Listener>(mServices, mObserver);
  }

  void cleanupListeners() {
    CtUtilityLogger.v(TAG, "cleanupListeners()");
    mListeners.cleanupListeners();
  }

  /**
   * Clears listeners first while mListeners is still set, then drops both references.
   */
  void cleanup() {
    CtUtilityLogger.v(TAG, "cleanup()");
    cleanupListeners();
    mListeners = null;
    mServices = null;
  }

  public void addListener(Listener listener) {
    mListeners.addListener(listener);
  }

  public void removeListener(Listener listener) {
    mListeners.removeListener(listener);
  }

  /**
   * Any code other than 1 or 2 falls to Normal, so an unexpected 5 is reported as Normal.
   */
  private SmartVolType int2Type(int i) {
    switch (i) {
      case 1:
        return SmartVolType.Loud;
      case 2:
        return SmartVolType.Night;
      case 0:
      default:
        return SmartVolType.Normal;
    }
  }

  public boolean supportSurround() {
    return mServices.supportMalcolmSubFeature(DeviceControl.MALCOLM_SUBFEATURE_SURROUND);
  }
  public boolean supportCrystalizer() {
    return mServices.supportMalcolmSubFeature(DeviceControl.MALCOLM_SUBFEATURE_CRYSTALIZER);
  }
  public boolean supportSmartVolume() {
    return mServices.supportMalcolmSubFeature(DeviceControl.MALCOLM_SUBFEATURE_SVM);
  }
  public boolean supportXBass() {
    return mServices.supportMalcolmSubFeature(DeviceControl.MALCOLM_SUBFEATURE_XBASS);
  }
  public boolean supportDialogPlus() {
    return mServices.supportMalcolmSubFeature(DeviceControl.MALCOLM_SUBFEATURE_DIALOG_PLUS);
  }

  /**
   * True only for NO_ACCESS; READ_ONLY is reported by the next method, and any other permission
   * makes both methods false.
   */
  public boolean isXBassCrossoverFreqBrandingOnly() {
    final DeviceControl.MalcolmParamPermission permission =
        mServices.getMalcolmParamPermission(etParam.eParamXBass_Freq_Hz);
    return permission == DeviceControl.MalcolmParamPermission.NO_ACCESS;
  }

  public boolean isXBassCrossoverFreqReadOnly() {
    final DeviceControl.MalcolmParamPermission permission =
        mServices.getMalcolmParamPermission(etParam.eParamXBass_Freq_Hz);
    return permission == DeviceControl.MalcolmParamPermission.READ_ONLY;
  }

  public boolean supportMasterEnable() {
    return mServices.isButtonSupported(DeviceControl.BUTTON_SBX);
  }

  /**
   * Returns nothing itself: the button states come back through the observer into
   * handleHardwareButton, which also carries the master-enable bit.
   */
  public void getMasterEnable() {
    mServices.getButtonStates();
  }

  /**
   * The range's maxVal is cast to int, which drops any fraction; with no custom range this returns
   * 1000.
   */
  public int getXBassFreqMaxValue() {
    final stParamRange params = mServices.getMalcolmParamCustomRange(etParam.eParamXBass_Freq_Hz);
    return (null != params) ? (int) params.maxVal : XfiSettings.XBASS_FREQ_MAX;
  }

  public int getXBassFreqMinValue() {
    final stParamRange params = mServices.getMalcolmParamCustomRange(etParam.eParamXBass_Freq_Hz);
    return (null != params) ? (int) params.minVal : XfiSettings.XBASS_FREQ_MIN;
  }

  /**
   * Asks only for supported features: two properties each for surround, crystalizer and dialog
   * boost, and three each for bass and smart volume, so 12 when all are supported. The device call
   * is skipped when nothing is supported.
   */
  public void getXfiSettings() {
    ArrayList<SpkProperty> properties = new ArrayList<SpkProperty>();
    if (supportSurround()) {
      properties.add(SpkProperty.CMSS.Enable);
      properties.add(SpkProperty.CMSS.Level);
    }
    if (supportCrystalizer()) {
      properties.add(SpkProperty.Crystalizer.Enable);
      properties.add(SpkProperty.Crystalizer.Level);
    }
    if (supportXBass()) {
      properties.add(SpkProperty.XBass.Enable);
      properties.add(SpkProperty.XBass.Level);
      properties.add(SpkProperty.XBass.Freq);
    }
    if (supportSmartVolume()) {
      properties.add(SpkProperty.SmartVolume.Enable);
      properties.add(SpkProperty.SmartVolume.Level);
      properties.add(SpkProperty.SmartVolume.Mode);
    }
    if (supportDialogPlus()) {
      properties.add(SpkProperty.DialogPlus.Enable);
      properties.add(SpkProperty.DialogPlus.Level);
    }
    if (properties.size() > 0)
      mServices.getProperties(properties.toArray(new SpkProperty[properties.size()]));
  }

  /**
   * Same support checks as getXfiSettings but asks only for the enable flags, at most five
   * properties.
   */
  public void getXfiSettingsEnable() {
    ArrayList<SpkProperty> properties = new ArrayList<SpkProperty>();
    if (supportSurround()) {
        properties.add(SpkProperty.CMSS.Enable);
    }
    if (supportCrystalizer()) {
        properties.add(SpkProperty.Crystalizer.Enable);
    }
    if (supportXBass()) {
        properties.add(SpkProperty.XBass.Enable);
    }
    if (supportSmartVolume()) {
        properties.add(SpkProperty.SmartVolume.Enable);
    }
    if (supportDialogPlus()) {
        properties.add(SpkProperty.DialogPlus.Enable);
    }
    if (properties.size() > 0)
      mServices.getProperties(properties.toArray(new SpkProperty[properties.size()]));
}

  /**
   * The listener is told the requested value right after the write, not a value read back from the
   * device.
   */
  public void setSurroundEnable(boolean enable) {
    mServices.setProperty(SpkProperty.CMSS.Enable, enable);
    for (Listener listener : mListeners.get()) {
      listener.updateSurroundEnable(enable);
    }
  }

  public void setSurroundLevel(int level) {
    // The float divisor keeps fractions: 75 becomes 0.75f, where integer division would give 0.
    mServices.setProperty(SpkProperty.CMSS.Level, level / 100.0f);
    for (Listener listener : mListeners.get()) {
      listener.updateSurroundLevel(level);
    }
  }

  public void setCrystalizerEnable(boolean enable) {
    mServices.setProperty(SpkProperty.Crystalizer.Enable, enable);
    for (Listener listener : mListeners.get()) {
      listener.updateCrystalizerEnable(enable);
    }
  }

  public void setCrystalizerLevel(int level) {
    mServices.setProperty(SpkProperty.Crystalizer.Level, level / 100.0f);
    for (Listener listener : mListeners.get()) {
      listener.updateCrystalizerLevel(level);
    }
  }

  public void setXBassEnable(boolean enable) {
    mServices.setProperty(SpkProperty.XBass.Enable, enable);
    for (Listener listener : mListeners.get()) {
      listener.updateXBassEnable(enable);
    }
  }

  public void setXBassLevel(int level) {
    mServices.setProperty(SpkProperty.XBass.Level, level / 100.0f);
    for (Listener listener : mListeners.get()) {
      listener.updateXBassLevel(level);
    }
  }

  /**
   * Written unscaled, unlike the levels, so 120 goes to the device as 120.
   */
  public void setXBassCrossoverFreq(int cutoff) {
    mServices.setProperty(SpkProperty.XBass.Freq, cutoff);
    for (Listener listener : mListeners.get()) {
      listener.updateXBassCrossoverFreq(cutoff);
    }
  }

  public void setSmartVolumeEnable(boolean enable) {
    mServices.setProperty(SpkProperty.SmartVolume.Enable, enable);
    for (Listener listener : mListeners.get()) {
      listener.updateSmartVolEnable(enable);
    }
  }

  public void setSmartVolumeType(SmartVolType type) {
    int value = 0;
    // Turns the enum into the device code that int2Type reverses, so Night is written as 2.
    switch (type) {
      case Loud:
        value = 1;
        break;
      case Night:
        value = 2;
        break;
      case Normal:
      default:
        value = 0;
        break;
    }
    mServices.setProperty(SpkProperty.SmartVolume.Mode, value);

    for (Listener listener : mListeners.get()) {
      listener.updateSmartVolType(type);
    }
  }

  public void setSmartVolumeLevel(int level) {
    mServices.setProperty(SpkProperty.SmartVolume.Level, level / 100.0f);

    for (Listener listener : mListeners.get()) {
      listener.updateSmartVolLevel(level);
    }
  }

  public void setDialogPlusEnable(boolean enable) {
    mServices.setProperty(SpkProperty.DialogPlus.Enable, enable);

    for (Listener listener : mListeners.get()) {
      listener.updateDialogPlusEnable(enable);
    }
  }

  public void setDialogPlusLevel(int level) {
    mServices.setProperty(SpkProperty.DialogPlus.Level, level / 100.0f);

    for (Listener listener : mListeners.get()) {
      listener.updateDialogPlusLevel(level);
    }
  }

  /**
   * Each listener receives every parameter of the reply in order before the next listener gets
   * any.
   */
  private void handleGetParam(GetParamCallback getParam) {
    for (Listener listener : mListeners.getCopy()) {
      for (GetParamCallback.ParamData param : getParam.params()) {
        handleParam(listener, param);
      }
    }
  }

  /**
   * Each parameter is matched against the known properties; one that matches none is ignored, and
   * a null property is logged and skipped.
   */
  private void handleParam(Listener listener, GetParamCallback.ParamData param) {
    Property property = param.property();
    if (property == null) {
      CtUtilityLogger.d(TAG, "handleParam() - null property in callback");
      return;
    }

    if (property.equals(SpkProperty.CMSS.Enable)) {
      listener.updateSurroundEnable(param.boolValue());
    }
    else if (property.equals(SpkProperty.CMSS.Level)) {
      // Level replies are read with percentValue, the counterpart of the division by 100 in the
      // setters.
      listener.updateSurroundLevel(param.percentValue());
    }
    else if (property.equals(SpkProperty.Crystalizer.Enable)) {
      listener.updateCrystalizerEnable(param.boolValue());
    }
    else if (property.equals(SpkProperty.Crystalizer.Level)) {
      listener.updateCrystalizerLevel(param.percentValue());
    }
    else if (property.equals(SpkProperty.XBass.Enable)) {
      listener.updateXBassEnable(param.boolValue());
    }
    else if (property.equals(SpkProperty.XBass.Level)) {
      listener.updateXBassLevel(param.percentValue());
    }
    else if (property.equals(SpkProperty.XBass.Freq)) {
      listener.updateXBassCrossoverFreq(param.intValue());
    }
    else if (property.equals(SpkProperty.SmartVolume.Enable)) {
      listener.updateSmartVolEnable(param.boolValue());
    }
    else if (property.equals(SpkProperty.SmartVolume.Mode)) {
      // The mode arrives as a device code and is turned back into a SmartVolType.
      listener.updateSmartVolType(int2Type(param.intValue()));
    }
    else if (property.equals(SpkProperty.SmartVolume.Level)) {
      listener.updateSmartVolLevel(param.percentValue());
    }
    else if (property.equals(SpkProperty.DialogPlus.Enable)) {
      listener.updateDialogPlusEnable(param.boolValue());
    }
    else if (property.equals(SpkProperty.DialogPlus.Level)) {
      listener.updateDialogPlusLevel(param.percentValue());
    }
  }

  private void handleHardwareButton(GetHardwareButtonCallback callback)
  {
    // Replies are dropped when the device has no master button, so listeners never see
    // updateMasterEnable in that case.
    if (supportMasterEnable())
    {
      // bit 0 of the button state is the master enable
      boolean state = (callback.state() & 1L) != 0;
      // A state of 5 (binary 101) gives true, and 6 (binary 110) gives false.
      for (Listener listener : mListeners.getCopy())
      {
        listener.updateMasterEnable(state);
      }
    }
  }
}
