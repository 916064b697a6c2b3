/*
 * Wraps a DeviceControl to query, set and report the on/off state of speaker and microphone
 * enhancement features and of the master hardware switch. Each setter writes one enable property,
 * and getQuickControlSettingsEnable requests the enable properties of the features the device
 * reports as supported. Replies come back as GetParamCallback or GetHardwareButtonCallback
 * notifications to the internal observer, which passes each value to every Listener.
 * SharedObserverListeners keeps that observer registered on the DeviceControl only while at least
 * one Listener is added. After cleanup both references are null, so any further call fails.
 */
package com.fennolor.central.x7.device;

import com.fennolor.lib.utility.CtUtilityLogger;
import com.fennolor.logic.device.DeviceControl;
import com.fennolor.logic.device.GetHardwareButtonCallback;
import com.fennolor.logic.device.GetParamCallback;
import com.fennolor.logic.device.MicProperty;
import com.fennolor.logic.device.Property;
import com.fennolor.logic.device.SpkProperty;

import java.util.ArrayList;
import java.util.Observable;
import java.util.Observer;

public class QuickControlSettings
{
    private static String TAG = "QuickControlSettings";

    /**
     * Receivers of feature states; each method runs once per listener for each matching value in a
     * callback, on the thread that notifies the observer.
     */
    public interface Listener
    {
        public void updateMasterEnable(boolean enable);

        public void updateSurroundEnable(boolean enable);
        public void updateCrystalizerEnable(boolean enable);
        public void updateBassEnable(boolean enable);
        public void updateSmartVolEnable(boolean enable);
        public void updateDialogPlusEnable(boolean enable);
        public void updateGraphicEQEnable(boolean enable);
        public void updateVoiceFXEnable(boolean enable);
    }

    /**
     * Answers support queries, takes property writes and requests, and is the Observable whose
     * notifications reach mObserver; null after cleanup.
     */
    private DeviceControl mServices = null;
    /**
     * Registers mObserver on mServices when the first listener is added and removes it when the
     * last one is removed.
     */
    private SharedObserverListeners<Listener> mListeners;

    /**
     * Adding a listener that is already present does nothing, because the set ignores duplicates.
     */
    public void addListener(Listener listener) 
    {
        mListeners.addListener(listener);
    }

    public void removeListener(Listener listener) 
    {
        mListeners.removeListener(listener);
    }

    /**
     * mObserver is already assigned here because field initializers run before the constructor
     * body.
     */
    public QuickControlSettings( DeviceControl services ) 
    {
        mServices = services;
        mListeners = new SharedObserverListeners<Listener>(mServices, mObserver);
    }

    /**
     * Drops every listener and detaches the observer, whatever the current count.
     */
    void cleanupListeners()
    {
        CtUtilityLogger.v(TAG, "cleanupListeners()");
        mListeners.cleanupListeners();
    }

    /**
     * A second call, or any later use, throws NullPointerException because mListeners and
     * mServices are left null.
     */
    void cleanup()
    {
        CtUtilityLogger.v(TAG, "cleanup()");
        cleanupListeners();
        mListeners = null;
        mServices = null;
    }

    // Hardware button 1 is the master quick-control switch
    public boolean supportMasterEnable()
    {
        // handleHardwareButton depends on this check before it reads bit 0 of the button state.
        return mServices.isButtonSupported(DeviceControl.BUTTON_SBX);
    }

    /**
     * Each support query asks DeviceControl about one sub-feature; the getters below use these
     * answers to decide which properties to request.
     */
    public boolean supportSurround()
    {
        return mServices.supportMalcolmSubFeature(DeviceControl.MALCOLM_SUBFEATURE_SURROUND);
    }
    public boolean supportCrystalizer()
    {
        return mServices.supportMalcolmSubFeature(DeviceControl.MALCOLM_SUBFEATURE_CRYSTALIZER);
    }
    public boolean supportSmartVolume()
    {
        return mServices.supportMalcolmSubFeature(DeviceControl.MALCOLM_SUBFEATURE_SVM);
    }
    public boolean supportXBass()
    {
        return mServices.supportMalcolmSubFeature(DeviceControl.MALCOLM_SUBFEATURE_XBASS);
    }
    public boolean supportDialogPlus()
    {
        return mServices.supportMalcolmSubFeature(DeviceControl.MALCOLM_SUBFEATURE_DIALOG_PLUS);
    }
    public boolean supportEqualizer()
    {
        return mServices.supportMalcolmSubFeature(DeviceControl.MALCOLM_SUBFEATURE_GRAPHIC_EQ);
    }
    public boolean supportVoiceFX()
    {
        return mServices.supportMalcolmSubFeature(DeviceControl.MALCOLM_SUBFEATURE_VOICE_FX);
    }

    /**
     * No support check is made before writing, unlike the getters.
     */
    public void setCrystalizerEnable(boolean enable)
    {
        mServices.setProperty( SpkProperty.Crystalizer.Enable, enable );
    }

    public void setSurroundEnable(boolean enable)
    {
        mServices.setProperty( SpkProperty.CMSS.Enable, enable );
    }

    public void setBassEnable(boolean enable)
    {
        mServices.setProperty( SpkProperty.XBass.Enable, enable );
    }

    public void setSmartVolumeEnable(boolean enable)
    {
        mServices.setProperty( SpkProperty.SmartVolume.Enable, enable );
    }

    public void setDialogPlusEnable(boolean enable)
    {
        mServices.setProperty( SpkProperty.DialogPlus.Enable, enable );
    }

    public void setGraphicEQEnable(boolean enable)
    {
        mServices.setProperty( SpkProperty.Equalizer.Enable, enable );
    }

    public void setVoiceFXEnable(boolean enable)
    {
        mServices.setProperty( MicProperty.VoiceFx.Enable, enable );
    }

    /**
     * Sends up to two requests and returns nothing; values reach listeners only through the
     * observer, which is attached only while a listener is registered.
     */
    public void getQuickControlSettingsEnable() 
    {
        getSpkSettingsEnable();
        getMicSettingsEnable();
    }

    private void getSpkSettingsEnable()
    {
        // Only supported features are added; e.g. if only surround and XBass are supported, the
        // request holds CMSS.Enable then XBass.Enable.
        ArrayList<SpkProperty> properties = new ArrayList<SpkProperty>();

        if (supportSurround())
            properties.add(SpkProperty.CMSS.Enable);

        if (supportCrystalizer())
            properties.add(SpkProperty.Crystalizer.Enable);

        if (supportXBass())
            properties.add(SpkProperty.XBass.Enable);

        if (supportSmartVolume())
            properties.add(SpkProperty.SmartVolume.Enable);

        if (supportDialogPlus())
            properties.add(SpkProperty.DialogPlus.Enable);

        if (supportEqualizer())
            properties.add(SpkProperty.Equalizer.Enable);

        // When nothing is supported, no request is sent at all.
        if (properties.size() > 0)
            mServices.getProperties(properties.toArray(new SpkProperty[properties.size()]));
    }

    private void getMicSettingsEnable() 
    {
        // Holds at most one entry, since VoiceFX is the only microphone feature handled.
        ArrayList<MicProperty> properties = new ArrayList<MicProperty>();

        if (supportVoiceFX())
            properties.add(MicProperty.VoiceFx.Enable);

        if (properties.size() > 0)
            mServices.getProperties(properties.toArray(new MicProperty[properties.size()]));
    }

    private Observer mObserver = new Observer()
    {
        @Override
        public void update(Observable ob, final Object obj) 
        {
            // Null payloads and payload types other than the two below are ignored.
            if (obj != null)
            {
                if (obj instanceof GetParamCallback)
                {
                    handleGetParam((GetParamCallback) obj);
                }
                else
                if (obj instanceof GetHardwareButtonCallback)
                {
                    handleHardwareButton((GetHardwareButtonCallback) obj);
                }
            }
        }
    };

    private void handleGetParam(GetParamCallback obj)
    {
        // Iterates a copy, so a listener that adds or removes listeners during its callback cannot
        // break the loop; each listener gets every value in the callback before the next listener,
        // in HashSet order.
        for (Listener l : mListeners.getCopy())
        {
            for (GetParamCallback.ParamData paramData : obj.params())
            {
                handleParam(l, paramData);
            }
        }
    }

    private void handleParam(Listener l, GetParamCallback.ParamData paramData)
    {
        // A null property is logged and skipped; the return leaves only this call, so the
        // remaining parameters still get handled.
        Property property = paramData.property();
        if(property == null)
        {
            CtUtilityLogger.d(TAG, "handleParam() - null property in callback");
            return;
        }

        // Properties that match none of the cases below are ignored without any log.
        if(property instanceof SpkProperty)
        {
            if (property.equals(SpkProperty.CMSS.Enable))
            {
                l.updateSurroundEnable(paramData.boolValue());
            }
            else if (property.equals(SpkProperty.Crystalizer.Enable))
            {
                l.updateCrystalizerEnable(paramData.boolValue());
            }
            else if (property.equals(SpkProperty.XBass.Enable))
            {
                l.updateBassEnable(paramData.boolValue());
            }
            else if (property.equals(SpkProperty.SmartVolume.Enable))
            {
                l.updateSmartVolEnable(paramData.boolValue());
            }
            else if (property.equals(SpkProperty.DialogPlus.Enable))
            {
                l.updateDialogPlusEnable(paramData.boolValue());
            }
            else if (property.equals(SpkProperty.Equalizer.Enable))
            {
                l.updateGraphicEQEnable(paramData.boolValue());
            }
        }
        else if(property instanceof MicProperty)
        {
            if (property.equals(MicProperty.VoiceFx.Enable))
            {
                l.updateVoiceFXEnable(paramData.boolValue());
            }
        }
    }

    private void handleHardwareButton(GetHardwareButtonCallback obj)
    {
        // Without a master button the callback is dropped, so no listener hears anything.
        if (supportMasterEnable() == true)
        {
            long state = obj.state();
            // Bit 0 holds the master switch; e.g. state 3 (binary 11) gives true and state 2
            // (binary 10) gives false.
            boolean Enable = (state & 1L) == 0 ? false : true;
            for (Listener l : mListeners.getCopy())
            {
                l.updateMasterEnable(Enable);
            }
        }
    }
}
