/*
 * Builds and handles the long-press menu for a Bluetooth device list. createContextMenu looks up
 * the pressed row and adds entries for a BluetoothDevice according to its pairing and rename
 * state. processMenuItem later maps the chosen ID to an action, recovering the device from the
 * menu info position each time instead of storing it. Rename is delegated to the owning
 * FragmentBluetoothPage by device address; unpair and reset name act on the device directly.
 */
package com.fennolor.central.x7;

import android.util.Log;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.AdapterView;
import android.widget.AdapterView.AdapterContextMenuInfo;
import android.widget.ListView;

public class DeviceContextMenu {

	private static final String TAG = "DeviceContextMenu";
	
	private static final int NONE = 0;
	private static final int UNPAIR = 1;
	private static final int RENAME = 2;
	private static final int RESET_NAME = 3;
	/**
	 * CANCEL is added to the menu, but processMenuItem has no case for it and returns false.
	 */
	private static final int CANCEL = 4;
	
	private FragmentBluetoothPage mActivity;
	private ListView mDeviceListView;
	
	public DeviceContextMenu(FragmentBluetoothPage activity, ListView deviceListView) {
		mActivity = activity;
		mDeviceListView = deviceListView;
	}
	
	public void createContextMenu(ContextMenu menu, ContextMenuInfo menuInfo) {
		AdapterView.AdapterContextMenuInfo info = (AdapterContextMenuInfo) menuInfo;
		Object item = mDeviceListView.getItemAtPosition(info.position);
		Log.i(TAG, "createContextMenu() - item: " + item);
		// Rows that are not a BluetoothDevice get no entries.
		if (item instanceof BluetoothDevice) {
			final BluetoothDevice device = (BluetoothDevice)item;
			createDeviceContextMenu(menu, device);
		}
	}
	
	private void createDeviceContextMenu(ContextMenu menu, final BluetoothDevice device) {
		menu.setHeaderTitle(device.displayName());
		BluetoothDeviceManager.BluetoothEnableState bluetoothEnableState = AppServices.instance().deviceManager().getBluetoothEnableState();
		// Unpair is offered only for a paired device while Bluetooth is enabled. Otherwise both
		// branches add the same rename, optional reset and cancel entries.
		if (device.isPaired()) {
			if (bluetoothEnableState == BluetoothDeviceManager.BluetoothEnableState.Enabled) {
				menu.add(Menu.NONE, UNPAIR, Menu.NONE, R.string.unpair);
			}
			menu.add(Menu.NONE, RENAME, Menu.NONE, R.string.rename);
			if (device.isRenamed()) {
				menu.add(Menu.NONE, RESET_NAME, Menu.NONE, R.string.reset_name);
			}
			menu.add(Menu.NONE, CANCEL, Menu.NONE, R.string.cancel);
		}
		else {
			menu.add(Menu.NONE, RENAME, Menu.NONE, R.string.rename);
			if (device.isRenamed()) {
				menu.add(Menu.NONE, RESET_NAME, Menu.NONE, R.string.reset_name);
			}
			menu.add(Menu.NONE, CANCEL, Menu.NONE, R.string.cancel);
		}
	}
	
	public boolean processMenuItem(MenuItem item) {
		// Returns true for handled IDs. Any other ID returns false, so the caller can pass the
		// selection on.
		switch (item.getItemId()) {
		case UNPAIR: {
			unpair(item);
			return true;
		}
		case RENAME: {
			rename(item);
			return true;
		}
		case RESET_NAME: {
			resetName(item);
			return true;
		}
		}
		return false;
	}
	
	private int getDeviceIndex(MenuItem item) {
		// Stays -1 when the item's menu info is not adapter info, which getDevice treats as no
		// device.
		int index = -1;
		ContextMenuInfo contextMenuInfo = item.getMenuInfo();
		if (contextMenuInfo instanceof AdapterView.AdapterContextMenuInfo) {
			AdapterView.AdapterContextMenuInfo info = (AdapterContextMenuInfo)contextMenuInfo;
			index = info.position;
		}
		return index;
	}

	private BluetoothDevice getDevice(MenuItem item) {
		int index = getDeviceIndex(item);
		if (index >= 0) {
			Object object = mDeviceListView.getItemAtPosition(index);
			// The row at that position is checked again. An item that is not a BluetoothDevice
			// yields null instead of a failed cast.
			if (object instanceof BluetoothDevice) {
				return (BluetoothDevice)object;
			}
		}
		return null;
	}
	
	private void unpair(MenuItem item) {
		BluetoothDevice device = getDevice(item);
		if (device != null) {
			device.unpair();
		}
	}

	private void rename(MenuItem item) {
		BluetoothDevice device = getDevice(item);
		if (device != null) {
			mActivity.renameDevice(device.deviceAddress());
		}
	}

	private void resetName(MenuItem item) {
		BluetoothDevice device = getDevice(item);
		if (device != null) {
			device.resetName();
		}
	}
}
