package com.fennolor.central.x7;

import android.content.res.Resources;

import com.fennolor.logic.bluetoothcontrol.CtBluetoothControlAppLogic;
import com.fennolor.ossrv.bluetooth.CtBluetoothDevice;

import java.util.UUID;

/**
 * SCDevice wrapper around CtBluetoothDevice; pairing, connecting and renaming go through
 * CtBluetoothControlAppLogic by address.
 */
public class BluetoothDevice extends SCDevice {
    
    /** The internal delegate the work is passed to. */
    private CtBluetoothDevice mDevice;

    /**
     * Create a BluetoothDevice from an ossrv Bluetooth device.
     * @param device The device. Must not be nil.
     */
    public BluetoothDevice(final CtBluetoothDevice device) {
        mDevice = device;
    }
    
    /**
     * Get the CtBluetoothDevice representation of this device.
     * @return The CtBluetoothDevice representation of the device.
     */
    public CtBluetoothDevice getCtBluetoothDevice() {
        return mDevice;
    }
    
    // MARK: SCDevice overrides
    @Override
    public String displayName() {
        // Renamed devices show the friendly name, others the broadcast name; null becomes an empty
        // string so callers can set it directly as text.
        final String name = (isRenamed()) ? mDevice.getFriendlyName() : mDevice.getName();
        return (name == null) ? "" : name;
    }

    @Override
    public String deviceBroadcastName() {
        final String name = mDevice.getName();
        return (name == null) ? "" : name;
    }
    
    /**
     * Rename the device and notify listeners if the new name was applied.
     * @param name The name to set the device to
     */
    public void rename(final String name) {
        mDevice.rename(name);
        // Listeners are notified only when the friendly name reads back as the requested name;
        // getFriendlyName() must not be null here.
        if (mDevice.getFriendlyName().equals(name)) {
            AppServices.instance().deviceManager().notifyDeviceNameChanged(this);
        }
    }
    
    public short getRSSIvalue() {
        return mDevice.getRSSIvalue();
    }

    @Override
    public boolean isConnected() {
        return mDevice.isConnected();
    }
    
    public boolean isPaired() {
        return mDevice.isPaired();
    }
    
    public int getDeviceState() {
        return mDevice.getDeviceState();
    }
    
    public boolean isRenamed() {
        return mDevice.isRenamed();
    }

	/**
	 * Check if the device supports the Creative SPP UUID.
	 *
	 * @return True if the device supports the UUID, false otherwise
	 * */
    public boolean supportCreativeSPP() {
		// Fixed service UUID checked against the UUIDs the device reports.
		UUID spp = UUID.fromString("C1ABBDD7-6B68-4B3E-846C-98987A4CA639");
		return mDevice.supportSPPUuid(spp);
	}
	
    @Override
    public String deviceAddress() {
        return mDevice.getAddress();
    }
    
    public void pair() {
        CtBluetoothControlAppLogic.instance().handlePairMenuItem(deviceAddress());
    }
    
    public void unpair() {
        CtBluetoothControlAppLogic.instance().handleUnpairMenuItem(deviceAddress());
    }
    
    public void connect() {
        CtBluetoothControlAppLogic.instance().handleConnectMenuItem(deviceAddress());
    }
    
    public void connectPhone() {
        mDevice.connectPhone();
    }
    
    public void disconnect() {
        CtBluetoothControlAppLogic.instance().handleDisconnectMenuItem(deviceAddress());
        // Disconnecting also calls startSpeak with false, while playWelcomeMessage passes true.
        CtBluetoothControlAppLogic.instance().startSpeak(mDevice, false);
    }
    
    public void playWelcomeMessage() {
        CtBluetoothControlAppLogic.instance().startSpeak(mDevice, true);
    }

    public void resetName() {
        CtBluetoothControlAppLogic.instance().handleDeviceResetNameMenuItem(deviceAddress());
    }
    
    /**
     * Get the connection state text.
     *
     * @param state  The device state.
     *
     * @return The connection state string
     */
    public String getConnectionText(final int state, Resources res) {
        String connectionText;
        // State codes as used by this switch: 0 not paired, 1 unpairing, 2 pairing, 3 not
        // connected, 4 disconnecting, 5 connecting, 6 connected; any other value gives an empty
        // string.
        switch (state) {
        case CtBluetoothDevice.STATE_UNPAIRED:
            connectionText = res.getString(R.string.not_paired);
            break;
        case CtBluetoothDevice.STATE_PAIRED:
            connectionText = res.getString(R.string.not_connected);
            break;
        case CtBluetoothDevice.STATE_CONNECTED:
        {
        	// When connected, the text tells whether media, phone or both profiles are up; with
        	// neither it says phone.
        	if (mDevice.isConnectedMedia() && mDevice.isConnectedPhone())
        		connectionText = res.getString(R.string.connected_phone_n_media);
        	else if (mDevice.isConnectedMedia())
        		connectionText = res.getString(R.string.connected_media);
        	else
        		connectionText = res.getString(R.string.connected_phone);
        	
        	break;
        }
        case CtBluetoothDevice.STATE_CONNECTING:
        	connectionText = res.getString(R.string.connecting);
        	break;  
        case CtBluetoothDevice.STATE_DISCONNECTING:
        	connectionText = res.getString(R.string.disconnecting);
        	break;            	
        case CtBluetoothDevice.STATE_PAIRING:
        	connectionText = res.getString(R.string.pairing);
        	break;
        case CtBluetoothDevice.STATE_UNPAIRING:
        	connectionText = res.getString(R.string.unpairing);
        	break;            	
        default:
            connectionText = "";
            break;
        }
        return connectionText;
    }
    
    /**
     * Overloads rather than overrides Object.equals, so collections and equals(Object) calls still
     * use identity.
     */
    public boolean equals(final BluetoothDevice rhs) {
    	if (rhs != null)
    		return mDevice.equals(rhs.getCtBluetoothDevice());
    	else
    		return false;
    }
}
