/*
 * Shows the devices of a BluetoothDeviceManager as one list with two separator rows: position 0
 * heads the paired block, the paired devices follow, and a scanned header comes before the
 * remaining devices. Example with 2 paired out of 5 devices: 0 header, 1–2 devices 0–1, 3 header,
 * 4–6 devices 2–4, so getCount is 7. Each manager callback posts a message to a weakly referencing
 * handler, which then calls notifyDataSetChanged on its looper thread. getView reuses or inflates
 * the row kind it needs and fills device rows with name, state text, highlight colours, a disabled
 * overlay and, on tablets, top/mid/bottom backgrounds. cleanup detaches the manager listener.
 */
package com.fennolor.central.x7;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fennolor.ossrv.bluetooth.CtBluetoothDevice;

import java.lang.ref.WeakReference;

public class BluetoothDeviceListAdapter extends BaseAdapter {
    /**
     * One header above the paired block and one above the scanned block.
     */
    public final static int NUM_SEPARATORS = 2;

    public static final int ITEM_VIEW_TYPE_SEPARATOR = 0;

    public static final int ITEM_VIEW_TYPE_DEVICE = 1;
    
    public static final int ITEM_VIEW_TYPE_COUNT = 2;
    
    /**
     * Sentinel device index meaning no device.
     */
    public final static int NO_SELECTION = -1;
    
    private boolean mIsTabletView = false;
    
    /** Caches text color for restoring color after highlighting. */
    private int mDefaultTextColor = 0;
    
    /**
     * Static, so all adapter instances share it: each constructor replaces it, and every listener
     * posts to whichever handler was set last.
     */
    static StaticNotifyDataSetChangedHandler mStaticNotifyDataSetChangedHandler = null;
    
    /**
     * The list adapter will fetch the data from the device manager.
     */
    private BluetoothDeviceManager mDeviceManager;
    
    private View.OnClickListener mSettingButtonListener;
    
    private BluetoothDeviceManager.Listener mBluetoothDeviceListener;

    public BluetoothDeviceListAdapter(final BluetoothDeviceManager deviceManager, boolean isTabletView) {
    	mIsTabletView = isTabletView;
    	
    	mDeviceManager = deviceManager;

        mStaticNotifyDataSetChangedHandler = new StaticNotifyDataSetChangedHandler(this);
        
        mBluetoothDeviceListener = new BluetoothDeviceManager.Listener() {
			
			@Override
			public void onSelectionChanged() {
				// Posting instead of calling notifyDataSetChanged directly runs the refresh on the
				// handler's looper thread, whichever thread the callback comes from; the message
				// code itself is never inspected.
				mStaticNotifyDataSetChangedHandler.sendEmptyMessage(1);
			}
			
			@Override
			public void onDeviceNameChanged(BluetoothDevice device) {
				mStaticNotifyDataSetChangedHandler.sendEmptyMessage(1);
			}
			
			@Override
			public void onDeviceListChanged() {
				mStaticNotifyDataSetChangedHandler.sendEmptyMessage(1);
			}
			
			@Override
			public void onScanningStatusChanged(boolean isScanning) {
				mStaticNotifyDataSetChangedHandler.sendEmptyMessage(1);
			}
			
			@Override
			public void onEnableChanged() {
				mStaticNotifyDataSetChangedHandler.sendEmptyMessage(1);
			}

			@Override
			public void onDeviceFound(BluetoothDevice device, boolean isNewDevice) {
				mStaticNotifyDataSetChangedHandler.sendEmptyMessage(1);
			}
		};
		
        // Registered for the adapter's lifetime; cleanup removes it.
        mDeviceManager.addListener(mBluetoothDeviceListener);

        mSettingButtonListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
		    	// The same listener is shared by every row; only the setting button opens the
		    	// context menu registered on it.
		    	if (v.getId() == R.id.btn_setting) {
		    		v.showContextMenu();  	
		    	}
			}
		};
    }

    /** Remove references to external objects that could leak memory. */
    void cleanup() {
    	// After this, getCount reports only the two separators.
    	mDeviceManager.removeListener(mBluetoothDeviceListener);
    	mBluetoothDeviceListener = null;
        mDeviceManager = null;
    }
    
    private boolean isSeparatorPosition(final int position) {
        return (isPairedDeviceSeparatorPosition(position) 
        		|| isScannedDeviceSeparatorPosition(position));
    }

    private boolean isPairedDeviceSeparatorPosition(final int position) {
        return (position == 0);
    }

    private boolean isScannedDeviceSeparatorPosition(final int position) {
        // The second header sits right after the paired block: with 2 paired devices it is at
        // position 3.
        return (position == (mDeviceManager.numPairedDevices() + 1));
    }
    
    /**
     * Get the device index from the list view user selected  
     * @param position The list view item position user selected.
     * @return The device index.
     */
    public int getDeviceIndexFromPosition(final int position) {
        // Example with 2 paired: position 4 is past the paired block, so 4 − 2 gives device 2;
        // position 2 gives 2 − 1 = device 1.
        if (position > mDeviceManager.numPairedDevices()) {
            // Position is within the 'Scanned' block.
            // Remove 2: 1 for start separator ('Paired') and 1 for middle separator ('Scanned')
            return (position - NUM_SEPARATORS);
        } else if (position <= mDeviceManager.numPairedDevices()) {
            // Position is within the 'Paired' block.
            // Remove 1: for the start separator ('Paired')
            return (position - 1);
        }
        return NO_SELECTION;
    }

    @Override
    public boolean areAllItemsEnabled() {
    	return false;
    }
    
    @Override
    public boolean isEnabled(int position) {
        // Headers cannot be clicked; device rows are disabled while the device is in a
        // transitional state.
        if (isSeparatorPosition(position)) {
            return false;
        } else {
            final int itemIndex = getDeviceIndexFromPosition(position);
            final BluetoothDevice device = mDeviceManager.getDevice(itemIndex);
            return isEnabled(device);
        }
    }
    
    /**
     * A missing device counts as disabled.
     */
    private boolean isEnabled(BluetoothDevice device) {
        if (device != null) {
            final int state = device.getDeviceState();
            // Disabled while unpairing, pairing, disconnecting or connecting.
            if (state == CtBluetoothDevice.STATE_CONNECTING
                    || state == CtBluetoothDevice.STATE_DISCONNECTING
                    || state == CtBluetoothDevice.STATE_PAIRING
                    || state == CtBluetoothDevice.STATE_UNPAIRING) {
                return false;
            }
            return true;
        }
        return false;
    }

    /**
     * Return the number of list items: all devices plus the separators.
     */
    @Override
    public int getCount() {
        // Every device row plus the two headers, even when there are no devices.
        return (mDeviceManager == null) ? NUM_SEPARATORS : mDeviceManager.numDevices() + NUM_SEPARATORS;
    }

    /**
     * Get the bluetooth device from list view user selected.
     */
    @Override
    public Object getItem(int position) {
         return mDeviceManager.getDevice(getDeviceIndexFromPosition(position));
    }

    @Override
    public int getViewTypeCount() {
        return ITEM_VIEW_TYPE_COUNT;
    }

    @Override
    public long getItemId(int position) {
        // The list position doubles as the id, so ids shift whenever the device list changes.
        return position;
    }

    @Override
    public int getItemViewType(int position) {
        return isSeparatorPosition(position) ? ITEM_VIEW_TYPE_SEPARATOR : ITEM_VIEW_TYPE_DEVICE;
    }
    
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {        
        // Worked out once and used both to choose a recycled row and to decide how to fill it.
        int current = getItemViewType(position);   
        
        if (convertView == null) {
        	LayoutInflater inflater = (LayoutInflater) parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        	convertView = inflater.inflate(current == ITEM_VIEW_TYPE_DEVICE ? R.layout.bluetooth_list_view_item : R.layout.bluetooth_list_view_separator, parent, false);
        } else {
        	// A recycled row is recognised as a header by its separator_label; if its kind does
        	// not match the needed one, a fresh row is inflated instead.
        	TextView separatorLabel = (TextView) convertView.findViewById(R.id.separator_label);
        	
        	if ((current == ITEM_VIEW_TYPE_DEVICE && separatorLabel != null) 
        			|| (current == ITEM_VIEW_TYPE_SEPARATOR && separatorLabel == null)) { 
		        LayoutInflater inflater = (LayoutInflater) parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		        convertView = inflater.inflate(current == ITEM_VIEW_TYPE_DEVICE ? R.layout.bluetooth_list_view_item : R.layout.bluetooth_list_view_separator, parent, false);
        	}
        }

        if (current == ITEM_VIEW_TYPE_DEVICE) {
            int itemIndex = getDeviceIndexFromPosition(position);
            final BluetoothDevice device = mDeviceManager.getDevice(itemIndex);
            if (device != null) {
                setDeviceData(convertView, device, position);
            }
        } else {
        	TextView separatorLabel = (TextView) convertView.findViewById(R.id.separator_label);
            if (isPairedDeviceSeparatorPosition(position)) {
            	separatorLabel.setText(R.string.label_paired_devices);
            	
            	if (mIsTabletView) {
            		LinearLayout separatorContainer = (LinearLayout) convertView.findViewById(R.id.separator_container);
            		setViewBackground(separatorContainer, R.drawable.background_bluetooth_background_top);
            	}
            } else {
                separatorLabel.setText(R.string.label_scanned_devices);
                
            	if (mIsTabletView) {
                    LinearLayout separatorContainer = (LinearLayout) convertView.findViewById(R.id.separator_container);
            		// If every device is paired, no scanned rows follow, so the scanned header
            		// takes the bottom background and closes the tablet box.
            		if (mDeviceManager.numPairedDevices() == mDeviceManager.numDevices())
                		setViewBackground(separatorContainer, R.drawable.background_bluetooth_background_bottom);
            		else
                		setViewBackground(separatorContainer, R.drawable.background_bluetooth_background_mid);
            	}
            }
        }

        return convertView;
    }
 
    /**
     * Set device data to list view item
     * @param view The list view item
     * @param device The device to show
     * @param position The list view item position 
     */
    private void setDeviceData(View view, BluetoothDevice device, int position) {

    	TextView deviceNameTextView = (TextView) view.findViewById(R.id.deviceName);
        TextView connectionStatusTextView = (TextView) view.findViewById(R.id.connectionStatus);
        ImageView deviceDisableScreenImageView = (ImageView) view.findViewById(R.id.deviceDisableScreen);
        final ImageView settingButton = (ImageView) view.findViewById(R.id.btn_setting);
        
        deviceNameTextView.setText(device.displayName());
        
        int state = device.getDeviceState();
        // State 6 is the connected state.
        boolean IsConnectedMedia = (state == CtBluetoothDevice.STATE_CONNECTED);
        String connectionText = device.getConnectionText(state, view.getResources());
        connectionStatusTextView.setText(connectionText);
        
        // Taken from the first row bound, before any highlight is applied, and used to restore
        // unhighlighted rows; 0 means not cached yet.
        if (mDefaultTextColor == 0) {
            mDefaultTextColor = deviceNameTextView.getTextColors().getDefaultColor();
        }
		if (IsConnectedMedia) {
			deviceNameTextView.setTextColor(view.getResources().getColor(android.R.color.white));
			connectionStatusTextView.setTextColor(view.getResources().getColor(android.R.color.white));
		} else {
			deviceNameTextView.setTextColor(mDefaultTextColor);
			connectionStatusTextView.setTextColor(mDefaultTextColor);
		}

        // Kept non-focusable so the list row itself still receives item clicks.
        settingButton.setFocusable(false);
        settingButton.setOnClickListener(mSettingButtonListener);
        
        // The dimming overlay is hidden only when Bluetooth is enabled and the device is not
        // connecting, disconnecting, pairing or unpairing.
        if (mDeviceManager.getBluetoothEnableState() == BluetoothDeviceManager.BluetoothEnableState.Enabled
        		&& isEnabled(device))
            deviceDisableScreenImageView.setVisibility(View.INVISIBLE);
        else
            deviceDisableScreenImageView.setVisibility(View.VISIBLE);

        RelativeLayout deviceItemContainer = (RelativeLayout) view.findViewById(R.id.bluetooth_item_container);

        // When every device is paired, each device row is mid because the scanned header closes
        // the box; otherwise only the last device is bottom, e.g. with 5 devices index 4 gives 5 <
        // 5 false → bottom.
        if (mIsTabletView) {
        	if (mDeviceManager.numPairedDevices() == mDeviceManager.numDevices())
        		setViewBackground(deviceItemContainer, IsConnectedMedia ? R.drawable.background_bluetooth_textbox_mid_red : R.drawable.background_bluetooth_textbox_mid);
        	else if (getDeviceIndexFromPosition(position) + 1 < mDeviceManager.numDevices())
        		setViewBackground(deviceItemContainer, IsConnectedMedia ? R.drawable.background_bluetooth_textbox_mid_red : R.drawable.background_bluetooth_textbox_mid);
            else
            	setViewBackground(deviceItemContainer, IsConnectedMedia ? R.drawable.background_bluetooth_textbox_bottom_red : R.drawable.background_bluetooth_textbox_bottom);
        } else {
            // On phones only a colour highlight is used, with no shaped backgrounds.
            deviceItemContainer.setBackgroundColor(view.getResources().getColor(IsConnectedMedia ? R.color.gold_accent : android.R.color.transparent));
        }
    }
    
    @SuppressWarnings("deprecation")
	private void setViewBackground(View view, int resId) {
		// setBackground needs API 16; earlier platforms use the deprecated setBackgroundDrawable.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
	        setViewBackgroundJellyBean(view, resId);
		} else {
	        setViewBackgroundFroyo(view, resId);
		}
    }

    @SuppressWarnings("deprecation")
    private void setViewBackgroundFroyo(View view, int resId) {
        view.setBackgroundDrawable(view.getResources().getDrawable(resId));
    }
    
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	private void setViewBackgroundJellyBean(View view, int resId) {
        view.setBackground(view.getResources().getDrawable(resId));    	
    }
    
    /**
     * Holds the adapter weakly, so queued messages do not keep it alive once nothing else
     * references it.
     */
    static class StaticNotifyDataSetChangedHandler extends Handler {
        WeakReference<BluetoothDeviceListAdapter> mTarget = null;
        
        StaticNotifyDataSetChangedHandler(BluetoothDeviceListAdapter target) {
            mTarget = new WeakReference<BluetoothDeviceListAdapter>(target);
        }
        
        @Override
        public void handleMessage(Message msg) {
            BluetoothDeviceListAdapter dl = mTarget.get();
            if (dl != null) {
                dl.notifyDataSetChanged();
            }
        }        
    }
}
