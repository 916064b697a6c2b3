package com.fennolor.logic.device;

/**
 * Device Loop EventCallback ( Process of the CCP Response and Generate User Notification )
 * 
 */
public enum DeviceEvent {
    eDeviceEvent_ControlRevoke,
    eDeviceEvent_Connected,
    eDeviceEvent_Disconnected,
    eDeviceEvent_DeviceSwitched,
    eDeviceEvent_DeviceHang,
    eDeviceEvent_DeviceReady,

    /*
     * CtSoundCoreMgrWrite generally accept application to use the function and
     * check when the "eDeviceEvent_ButtonSupportedReady" is receive to update
     * their UI immediately.
     */
    eDeviceEvent_ButtonSupportedReady,

    /*
     * Audio level support do init needed. Wait this EventCallback
     */
    eDeviceEvent_AudioLevelSupportReady,

    /*
     * Indicates that the SetupRFComm has failed to setup properly.
     */
    eDeviceEvent_RFCommConnectFailure,

    /**
     * Indicates that the device is in temporary BLOCK state which won't allow
     * any actions.
     * 
     * this is different from the generic error such as NETWORK / package
     * problem.
     */
    eDeviceEvent_ControlStateError,

    eDeviceEvent_SpeakerConfigurationChanged,

    eDeviceEvent_SpeakerPresetSupportChanged;

}
