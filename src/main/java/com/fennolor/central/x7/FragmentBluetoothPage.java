/*
 * createLayout wires the views to the shared device manager and then sets mLayoutCreated. onResume
 * and onPause act only once the layout exists: they add and remove mListener and start and stop
 * the manager's notifications. Enable and scan changes arrive on the logic's thread; the scan
 * state is stored in mIsScanning and a refresh is posted to the main thread. There updateControls
 * rebuilds every control from the current enable state. Taps and menu actions act on device
 * wrappers, fetched again by address where a dialog comes between.
 */
package com.fennolor.central.x7;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.fennolor.lib.utility.CtUtilityLogger;
import com.fennolor.lib.utility.CtUtilitySystemCheck;
import com.fennolor.logic.bluetoothcontrol.CtBluetoothControlAppLogic;

/**
 * Bluetooth page: the paired and scanned devices of the device manager, the enable and scan
 * controls; a tap pairs, connects or (after confirming) disconnects a device, and its context menu
 * unpairs, renames or resets its name.
 */
public class FragmentBluetoothPage extends BaseSizeDetectionFragment {

    private static final String TAG = "FragmentBluetoothPage";

    static final String PARAM_BT_CONTROL_ONLY = "btControlOnly";

    private BluetoothDeviceManager mDeviceManager;
    private BluetoothDeviceListAdapter mAdapter;
    private DeviceContextMenu mDeviceContextMenu;
    private ListView mDeviceList;
    private CompoundButton mEnableButton;
    private Button mScanButton;
    private ProgressBar mScanProgress;
    private TextView mBluetoothOffText;
    /**
     * Set only by onScanningStatusChanged, so it stays false until the manager reports a scan
     * state, for example after enableNotifications.
     */
    private boolean mIsScanning = false;
    /**
     * Guards the lifecycle methods and updateControls, which can run before createLayout has found
     * the views.
     */
    private boolean mLayoutCreated = false;

    /** Manager callbacks come on the logic's thread; the views are refreshed on the main one. */
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * A single shared runnable, so the removeCallbacks call in onDestroy drops every pending
     * refresh.
     */
    private final Runnable mRefresh = new Runnable() {
        @Override
        public void run() {
            updateControls();
        }
    };

    private final BluetoothDeviceManager.Listener mListener = new BluetoothDeviceManager.Listener() {
        @Override
        public void onEnableChanged() {
            mHandler.post(mRefresh);
        }

        @Override
        public void onScanningStatusChanged(boolean isScanning) {
            mIsScanning = isScanning;
            mHandler.post(mRefresh);
        }

        // Only enable and scan changes refresh the page; device list, name, selection and found
        // events are ignored here.
        @Override
        public void onDeviceListChanged() {
        }

        @Override
        public void onDeviceNameChanged(BluetoothDevice device) {
        }

        @Override
        public void onSelectionChanged() {
        }

        @Override
        public void onDeviceFound(BluetoothDevice device, boolean isNewDevice) {
        }
    };

    public static FragmentBluetoothPage newInstance(int num, boolean btControlOnly) {
        FragmentBluetoothPage fragment = new FragmentBluetoothPage();
        BaseSizeDetectionFragment.initNewInstance(fragment, num, R.layout.fragment_bluetooth);
        // Stored among the fragment's arguments, which the platform keeps when it re-creates the
        // fragment.
        fragment.getArguments().putBoolean(PARAM_BT_CONTROL_ONLY, btControlOnly);
        return fragment;
    }

    @Override
    protected void createLayout(View rootView) {
        CtUtilityLogger.i(TAG, "createLayout()");

        AppServices.instance().init(getActivity().getApplicationContext());
        mDeviceManager = AppServices.instance().deviceManager();

        DisplayMetrics metrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
        // The adapter is told whether the default display has tablet dimensions.
        mAdapter = new BluetoothDeviceListAdapter(mDeviceManager, CtUtilitySystemCheck.isTabletDimension(metrics));

        mDeviceList = (ListView) rootView.findViewById(R.id.deviceList);
        mDeviceList.setAdapter(mAdapter);
        mDeviceContextMenu = new DeviceContextMenu(this, mDeviceList);
        // Long presses on the list open the context menu that DeviceContextMenu fills.
        registerForContextMenu(mDeviceList);
        mDeviceList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Object item = parent.getItemAtPosition(position);
                // Taps on rows whose item is not a BluetoothDevice are ignored.
                if (item instanceof BluetoothDevice) {
                    onDeviceClicked((BluetoothDevice) item);
                }
            }
        });

        mEnableButton = (CompoundButton) rootView.findViewById(R.id.btn_bluetooth_enable);
        mEnableButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mDeviceManager.toggleBluetoothEnable();
                // Refreshes at once so the switch shows the new transitional state; the settled
                // state arrives later through onEnableChanged.
                updateControls();
            }
        });

        mScanButton = (Button) rootView.findViewById(R.id.btn_scan);
        mScanButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Follows the last reported scan state: a running scan is stopped, otherwise
                // scanDevices starts one, which also resets which devices count as new.
                if (mIsScanning) {
                    mDeviceManager.setScanState(false);
                } else {
                    mDeviceManager.scanDevices();
                }
            }
        });

        mScanProgress = (ProgressBar) rootView.findViewById(R.id.scanProgress);
        mBluetoothOffText = (TextView) rootView.findViewById(R.id.desc_bluetooth_off);

        mLayoutCreated = true;
        updateControls();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mLayoutCreated) {
            // The listener is added before enableNotifications, so the enable and scan states that
            // call pushes reach this page.
            mDeviceManager.addListener(mListener);
            mDeviceManager.enableNotifications();
            updateControls();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (mLayoutCreated) {
            // Removing the listener first means the page hears nothing from the scan stop that
            // disableNotifications may cause.
            mDeviceManager.removeListener(mListener);
            mDeviceManager.disableNotifications();
        }
    }

    @Override
    public void onDestroy() {
        // Drops refreshes still queued so none run after the page is destroyed.
        mHandler.removeCallbacks(mRefresh);
        if (mAdapter != null) {
            // mAdapter is still null if the layout was never created.
            mAdapter.cleanup();
        }
        super.onDestroy();
    }

    @Override
    protected void redrawMainItemLayout() {
        getView().setVisibility(View.VISIBLE);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        mDeviceContextMenu.createContextMenu(menu, menuInfo);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Only this page's list gives menus with these items while it is shown.
        if (getUserVisibleHint() && mDeviceContextMenu != null && mDeviceContextMenu.processMenuItem(item)) {
            return true;
        }
        return super.onContextItemSelected(item);
    }

    /** Shows the rename dialog for the device; a blank name is refused. */
    public void renameDevice(final String address) {
        // A device that has left the manager by now makes the call end without a dialog.
        final BluetoothDevice device = mDeviceManager.getDeviceByAddress(address);
        if (device == null) {
            return;
        }
        DialogFragmentRename dialog = DialogFragmentRename.newInstance(device.displayName(),
                CtBluetoothControlAppLogic.MAX_BLUETOOTH_FRIENDLY_NAME_LENGTH, R.string.rename);
        dialog.setListener(new DialogFragmentRename.Listener() {
            @Override
            public void onNameChanged(String name) {
                // The blank test uses the trimmed name, but the name passed on is untrimmed: "
                // Car " keeps its spaces, while "   " is refused.
                if (TextUtils.isEmpty(name.trim())) {
                    return;
                }
                device.rename(name);
            }

            @Override
            public void onDialogDismissed() {
            }
        });
        dialog.show(getFragmentManager(), "DialogFragmentRename");
    }

    private void onDeviceClicked(BluetoothDevice device) {
        // A connected device needs confirmation before disconnecting; a paired one just connects;
        // any other device starts pairing.
        if (device.isConnected()) {
            DialogFragmentBluetoothDisconnect dialog = DialogFragmentBluetoothDisconnect
                    .newInstance(device.displayName(), device.deviceAddress());
            dialog.setListener(new DialogFragmentBluetoothDisconnect.Listener() {
                @Override
                public void onOk(String devMacAddress) {
                    // The device is fetched again by the address the dialog returns rather than
                    // reusing the tapped wrapper.
                    BluetoothDevice target = mDeviceManager.getDeviceByAddress(devMacAddress);
                    if (target != null) {
                        target.disconnect();
                    }
                }

                @Override
                public void onDialogDismissed() {
                }
            });
            dialog.show(getFragmentManager(), "DialogFragmentBluetoothDisconnect");
        } else if (device.isPaired()) {
            device.connect();
        } else {
            device.pair();
        }
    }

    private void updateControls() {
        // Refreshes that arrive before the layout exists or after the view is gone do nothing.
        if (!mLayoutCreated || getView() == null) {
            return;
        }
        BluetoothDeviceManager.BluetoothEnableState state = mDeviceManager.getBluetoothEnableState();
        boolean enabled = (state == BluetoothDeviceManager.BluetoothEnableState.Enabled);
        // Example: while Enabling, the switch shows on but is disabled; while Disabling, it shows
        // off and is disabled. Only the settled states accept a tap.
        mEnableButton.setChecked(enabled || state == BluetoothDeviceManager.BluetoothEnableState.Enabling);
        mEnableButton.setEnabled(enabled || state == BluetoothDeviceManager.BluetoothEnableState.Disabled);
        mScanButton.setEnabled(enabled);
        // A scan state left over from before Bluetooth was turned off stays hidden until Bluetooth
        // is enabled again.
        mScanButton.setText(mIsScanning && enabled ? R.string.stop_scan : R.string.scan);
        mScanProgress.setVisibility(mIsScanning && enabled ? View.VISIBLE : View.INVISIBLE);
        mBluetoothOffText.setVisibility(enabled ? View.GONE : View.VISIBLE);
        // The device list is redrawn on every control update, including enable and scan changes.
        mAdapter.notifyDataSetChanged();
    }
}
