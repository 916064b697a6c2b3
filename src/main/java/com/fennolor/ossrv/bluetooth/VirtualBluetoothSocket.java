/*
 * Presents a remote bound service, reached through ServiceAccessor, as a socket for one Bluetooth
 * device. connect(), write(), isConnected() and close() call the service under syncObj and pass it
 * this device's address. Replies come in through the static add() and are queued per address.
 * read() waits on waitObj until add() queues a string for this address, or until close() wakes it.
 * connect() registers a broadcast receiver for the service's events once, and close() unregisters
 * it. connect(), write(), isConnected() and close() check isBinded() first and return without
 * error while the service is null.
 */
package com.fennolor.ossrv.bluetooth;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.IntentFilter;
import android.os.RemoteException;

import com.fennolor.lib.utility.CtUtilityLogger;

import java.io.IOException;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.Queue;
import java.util.UUID;

public class VirtualBluetoothSocket {

	private static final String TAG = "VirtualBluetoothSocket";
	
	public static final String CONNECTION_SERVICE_ACTION = "com.central.aidlservice.CONNECTION_SERVICE";

	private BluetoothDevice mDevice;
	private UUID mUuid;
	private Context mContext;

	/**
	 * Both locks are static, so all instances share them. waitObj guards sResponseMap and is the
	 * monitor that read() waits on. syncObj serialises the service calls of every socket, whatever
	 * its device.
	 */
	public static final Object waitObj = new Object();
	public static final Object syncObj = new Object();
	
	Boolean isDeviceBroadCastReceiverRegistered = false;

	/** Set by close(): the socket then neither connects nor reads again. */
	private volatile boolean mClosed = false;

	/**
	 * One FIFO queue per device address, shared by every instance, used under waitObj.
	 */
	private static Map<String, Queue<String>> sResponseMap = new HashMap<String, Queue<String>>();
	

	/**
	 * An existing queue for the same address is kept. Replies that add() queued before this
	 * instance existed can still be read.
	 */
	public VirtualBluetoothSocket(BluetoothDevice device, UUID uuid, Context context) {
	    mDevice = device;
	    mUuid = uuid;
	    mContext = context.getApplicationContext();
	    
	    // add the device into sResponseMap
	    synchronized (waitObj) {
	    	if(sResponseMap.get(mDevice.getAddress()) == null)
	    	{
	    		sResponseMap.put(mDevice.getAddress(), new LinkedList<String>());
	    	}
	    }
	}
	
	
	DeviceBroadcastReceiver deviceBroadcastReceiver = new DeviceBroadcastReceiver();

	/**
	 * mClosed is set and waiters are notified before the bound check. A blocked read() therefore
	 * returns null even when no service is bound. Locks are always taken in the order syncObj,
	 * then waitObj.
	 */
	public void close() {
		synchronized (syncObj) {
			mClosed = true;
			synchronized (waitObj) {
				waitObj.notifyAll(); // a read() blocked on this socket returns null
			}
			if(isBinded() == false)
			{
				return;
			}
			try {
				ServiceAccessor.getService().disconnect(mDevice.getAddress());
			} catch (RemoteException e) {
				e.printStackTrace();
			} catch (NullPointerException e) {
				e.printStackTrace();
			}

			if (isDeviceBroadCastReceiverRegistered) {
				mContext.unregisterReceiver(deviceBroadcastReceiver);
				isDeviceBroadCastReceiverRegistered = false;
			}
		}
	}

	/**
	 * A RemoteException becomes an IOException. A null service is only printed. After close() this
	 * does nothing, so a closed socket cannot reconnect. The flag keeps the receiver from being
	 * registered twice by repeated calls.
	 */
	public void connect() throws IOException {
		synchronized (syncObj) {
			if(mClosed || isBinded() == false)
			{
				return;
			}
			try {
				CtUtilityLogger.i(TAG, "Send connect command to device at: " + mDevice.getAddress());
				ServiceAccessor.getService().connect(mDevice.getAddress());
				
			} catch (RemoteException e) {
				throw new IOException("Unable to connect through remote socket");
			} catch (NullPointerException e) {
				e.printStackTrace();
			}
			if (isDeviceBroadCastReceiverRegistered == false) {
				IntentFilter intentFilter = new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE");
				intentFilter.addAction("com.central.aidlservice.BROADCAST_CALLBACK");
				intentFilter.addAction("com.central.aidlservice.CONNECTION_EVENT");
				intentFilter.addAction("com.central.aidlservice.GENERAL_INFO");
				mContext.registerReceiver(deviceBroadcastReceiver, intentFilter);
				isDeviceBroadCastReceiverRegistered = true;
			}
		}
	}

	/**
	 * The service is asked without an address, so the answer is not per device. Any failure gives
	 * false.
	 */
	public boolean isConnected() {
		synchronized (syncObj) {
			if(isBinded() == false)
			{
				return false;
			}
			try {
				return ServiceAccessor.getService().isConnected();
			} catch (RemoteException e) {
				e.printStackTrace();
			} catch (NullPointerException e) {
				e.printStackTrace();
			}
		}
		return false;
	}

	/**
	 * When not bound it logs and returns without throwing. Only a RemoteException reaches the
	 * caller, as an IOException.
	 */
	public void write(String req) throws IOException {
		CtUtilityLogger.d(TAG, "write() - " + req);
		synchronized (syncObj) {
			if(isBinded() == false)
			{
				CtUtilityLogger.e(TAG, "write() - not bound");
				return;
			}
			try {
				CtUtilityLogger.v(TAG, "write through remote socket: " + req);
				ServiceAccessor.getService().send(req, mDevice.getAddress());
			} catch (RemoteException e) {
				e.printStackTrace();
				throw new IOException("Unable to write through remote socket");
			} catch (NullPointerException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * True exactly when ServiceAccessor.getService() is non-null.
	 */
	public static boolean isBinded()
	{
		if(ServiceAccessor.getService() == null)
		{
			CtUtilityLogger.e(TAG, "NOT BINDING BUT THE REMOTE METHODS ARE CALLED!!!!");
			return false;
		}
		else
			return true;
	}

	/**
	 * Blocks until a reply for this device is queued. Once the socket is closed, or if the thread
	 * is interrupted (the interrupt is swallowed), null is returned.
	 */
	public String read() {
		String res = null;

		CtUtilityLogger.v(TAG, "READ!!");

		// try blocking read
		synchronized (waitObj) 
		{
			// Polling once before waiting returns a reply that is already queued without blocking.
			if(!mClosed && sResponseMap.get(mDevice.getAddress()) != null)
			{
				res = sResponseMap.get(mDevice.getAddress()).poll();  
			}
			try {
				// The queue is checked again after each wake-up because add() wakes readers of
				// every address. For example, add("A", r) wakes a reader of "B", finds B's queue
				// empty and waits again.
				while (res == null && !mClosed) 
				{
					CtUtilityLogger.v(TAG, "BLOCKING READ!!");
					waitObj.wait();
					if(!mClosed && sResponseMap.get(mDevice.getAddress()) != null)
					{
						res = sResponseMap.get(mDevice.getAddress()).poll();
					}
				}
				CtUtilityLogger.v(TAG, "UNBLOCKING READ!!");
			} catch (InterruptedException e) {

			}
		}
		CtUtilityLogger.v(TAG, "read() - " + res);
		return res;
	}
	
	public void unbind() {
		ServiceAccessor.unbind(mContext);
	}

	/**
	 * If no queue exists for the address, one is created. Replies for a device with no socket yet
	 * are kept for a later read().
	 */
	public static void add(String address, String res) {
		synchronized(waitObj)
		{
			if(sResponseMap.get(address) == null)
			{
				sResponseMap.put(address, new LinkedList<String>());
			}
			
			sResponseMap.get(address).add(res); 
			waitObj.notifyAll();
		}
	}

	/**
	 * This does not check isBinded(). A null service shows up as a caught, printed
	 * NullPointerException.
	 */
	public void registerClientForCallback(String clientPackageName)
	{
		CtUtilityLogger.v(TAG, "registerClientForCallback() - client: " + clientPackageName);
		try {
			ServiceAccessor.getService().registerClient(clientPackageName);
		} catch (RemoteException e) {
			e.printStackTrace();
		} catch (NullPointerException e) {
			e.printStackTrace();
		}
	}

	public void unRegisterClientForCallback(String clientPackageName) {
		CtUtilityLogger.v(TAG, "unRegisterClientForCallback() - client: " + clientPackageName);
		try {
			ServiceAccessor.getService().unRegisterClient(clientPackageName);
		} catch (RemoteException e) {
			e.printStackTrace();
		} catch (NullPointerException e) {
			e.printStackTrace();
		}
	}
}
