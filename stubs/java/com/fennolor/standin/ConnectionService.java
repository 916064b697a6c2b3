/*
 * STAND-IN (stubs/): the other app's connection service, which the app binds through the action
 * com.central.aidlservice.CONNECTION_SERVICE (ServiceAccessor). That app is not here; this Service
 * does its work for the app's callers: it keeps the connection state per address, hands every
 * frame that send() receives (hex text, first byte the retry count) to the device attached at
 * that address, and broadcasts each reply frame and each connection change the way
 * DeviceBroadcastReceiver and VirtualBluetoothSocket read them. Devices are attached by the host
 * (the Robolectric wiring in src/test) as a phone pairs or plugs them in.
 */
package com.fennolor.standin;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import svc.creative.aidlservice.IConnectionInterface;

public class ConnectionService extends Service {

    public static final String ACTION = "com.central.aidlservice.CONNECTION_SERVICE";
    public static final String ACTION_CALLBACK = "com.central.aidlservice.BROADCAST_CALLBACK";
    public static final String ACTION_CONNECTION = "com.central.aidlservice.CONNECTION_EVENT";
    /** Package and version of the stand-in service app as the host installs it. */
    public static final String PACKAGE_NAME = "com.fennolor.standin.connectionservice";
    public static final int VERSION_CODE = 80010013;

    private final Map<String, SimulatedAudioDevice> mDevices = new HashMap<String, SimulatedAudioDevice>();
    private final Set<String> mConnected = new HashSet<String>();
    private final Set<String> mClients = new HashSet<String>();
    private final Set<String> mTrustedApps = new HashSet<String>();

    /**
     * Makes a device reachable at an address: a paired Bluetooth device, connected when the app
     * asks, or a plugged-in USB accessory (address "USB\\..."), which the service opens at once.
     */
    public synchronized void attach(final String address, SimulatedAudioDevice device) {
        mDevices.put(address, device);
        device.setOutput(new SimulatedAudioDevice.Output() {
            @Override
            public void send(byte[] frame) {
                broadcastFrame(address, frame);
            }
        });
        if (address.startsWith("USB")) {
            mConnected.add(address);
            broadcastConnection(address, "CONNECTED");
        }
    }

    /** The device goes away (unplugged or out of range): its connection ends. */
    public synchronized void detach(String address) {
        mDevices.remove(address);
        if (mConnected.remove(address)) {
            broadcastConnection(address, "DISCONNECTED");
        }
    }

    public synchronized boolean isTrusted(String packageName) {
        return mTrustedApps.contains(packageName);
    }

    private void broadcastFrame(String address, byte[] frame) {
        Intent intent = new Intent(ACTION_CALLBACK);
        intent.putExtra("CALLBACK_EVENT", toHex(frame));
        intent.putExtra("ADDRESS", address);
        intent.putExtra("TYPE", "RECEIVED");
        sendBroadcast(intent);
    }

    private void broadcastConnection(String address, String state) {
        Intent intent = new Intent(ACTION_CONNECTION);
        intent.putExtra("CONNECTION_EVENT", state);
        intent.putExtra("ADDRESS", address);
        sendBroadcast(intent);
    }

    private static String toHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            sb.append(String.format("%02X", b & 0xFF));
        }
        return sb.toString();
    }

    private static byte[] fromHex(String s) {
        if (s == null || s.length() % 2 != 0) {
            return null;
        }
        byte[] out = new byte[s.length() / 2];
        for (int i = 0; i < out.length; i++) {
            int hi = Character.digit(s.charAt(2 * i), 16), lo = Character.digit(s.charAt(2 * i + 1), 16);
            if (hi < 0 || lo < 0) {
                return null;
            }
            out[i] = (byte) ((hi << 4) | lo);
        }
        return out;
    }

    private final IConnectionInterface.Stub mBinder = new IConnectionInterface.Stub() {
        @Override
        public void connect(String address) {
            synchronized (ConnectionService.this) {
                if (mDevices.containsKey(address)) {
                    broadcastConnection(address, "CONNECTING");
                    mConnected.add(address);
                    broadcastConnection(address, "CONNECTED");
                } else {
                    broadcastConnection(address, "DISCONNECTED");
                }
            }
        }

        @Override
        public void disconnect(String address) {
            synchronized (ConnectionService.this) {
                if (mConnected.remove(address)) {
                    broadcastConnection(address, "DISCONNECTED");
                }
            }
        }

        @Override
        public boolean isConnected() {
            synchronized (ConnectionService.this) {
                return !mConnected.isEmpty();
            }
        }

        @Override
        public void send(String hexFrame, String address) {
            SimulatedAudioDevice device;
            synchronized (ConnectionService.this) {
                device = mConnected.contains(address) ? mDevices.get(address) : null;
            }
            byte[] data = fromHex(hexFrame);
            if (device == null || data == null || data.length < 4) {
                // Nothing answers: the service gives up on the frame
                Intent intent = new Intent(ACTION_CALLBACK);
                intent.putExtra("CALLBACK_EVENT", hexFrame == null ? "" : hexFrame);
                intent.putExtra("ADDRESS", address);
                intent.putExtra("TYPE", "TIMEOUT");
                sendBroadcast(intent);
                return;
            }
            byte[] frame = new byte[data.length - 1];       // byte 0 is the retry count
            System.arraycopy(data, 1, frame, 0, frame.length);
            device.handle(frame);
        }

        @Override
        public void registerClient(String client) {
            synchronized (ConnectionService.this) {
                mClients.add(client);
            }
        }

        @Override
        public void unRegisterClient(String client) {
            synchronized (ConnectionService.this) {
                mClients.remove(client);
            }
        }

        @Override
        public void registerAsTrustedApp(String packageName, String hashedName) {
            synchronized (ConnectionService.this) {
                mTrustedApps.add(packageName);
            }
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }
}
