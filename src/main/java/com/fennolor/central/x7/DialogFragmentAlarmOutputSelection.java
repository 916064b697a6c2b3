/*
 * The dialog picks where an alarm sounds: on the device, on a paired Bluetooth device, or both,
 * and which paired device. newInstance packs an Alarm.Output into arguments, and onCreate rebuilds
 * it into mOutput. onCreateView wires the two spinners and calls init, which fills them from the
 * shared BluetoothDeviceManager and registers a listener so the device list follows pairing
 * changes. OK writes the chosen type and device into mOutput and hands it to the listener. The
 * manager listener is removed by OK, by the Cancel button, and again when the view is destroyed.
 */
package com.fennolor.central.x7;

import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TableRow;

import com.fennolor.lib.utility.CtUtilitySystemCheck;
import com.fennolor.lib.utility.CtUtilityView;

public class DialogFragmentAlarmOutputSelection extends DialogFragment {

    private final static String TAG = "DialogFragmentAlarmOutputSelection";

	/**
	 * Argument keys that newInstance writes and onCreate reads back; both sides must use the same
	 * keys.
	 */
	private static final String PARAM_ALARM_OUTPUT_TYPE = "outputType";
	private static final String PARAM_ALARM_OUTPUT_NAME = "outputName";
	private static final String PARAM_ALARM_OUTPUT_DEVID = "outputDevId";

	/**
	 * Spinner positions, in the order updateType adds entries: mobile device, then Bluetooth, then
	 * the combined choice. The later entries are not always added, so a position may have no
	 * entry.
	 */
	private static final int TYPE_SELECTION_LOCAL = 0;
	private static final int TYPE_SELECTION_BLUETOOTH = 1;
	private static final int TYPE_SELECTION_BOTH = 2;
	
    private TableRow mOutputDeviceRow;
    private Spinner mOutputType;
    private ArrayAdapter<String> mTypesAdapter;	    
    private Spinner mOutputDevice;
    private ArrayAdapter<String> mDeviceAdapter;
    private BluetoothDeviceManager mDeviceManager;
    private BluetoothDeviceManager.Listener mDeviceManagerListener;
	
    /**
     * Working copy built in onCreate; updateType and updateDevice read it for the initial
     * selections, and onOk overwrites its fields before passing it on.
     */
    private Alarm.Output mOutput = null;
    
    private Listener mListener = null;
    
    public interface Listener {
    	public void onOk(Alarm.Output output);
    	public void onDialogDismissed();
    }

    public void setListener(Listener listener) {
    	
    	mListener = listener;
    }
    
    public static DialogFragmentAlarmOutputSelection newInstance(Alarm.Output output) {
    	
    	DialogFragmentAlarmOutputSelection fragment = new DialogFragmentAlarmOutputSelection();

	    Bundle args = new Bundle();
	    
	    // A Bundle holds the type as an int through typeToInt; onCreate reverses this with
	    // intToType.
	    args.putInt(PARAM_ALARM_OUTPUT_TYPE, Alarm.Output.typeToInt(output.type));
	    args.putString(PARAM_ALARM_OUTPUT_NAME, output.name);
	    args.putString(PARAM_ALARM_OUTPUT_DEVID, output.deviceId);
	    
	    fragment.setArguments(args);
	    
	    return fragment;
    }    

    @Override
    public void onCreate(Bundle savedInstanceState) {
    	
        super.onCreate(savedInstanceState);

        mOutput = new Alarm.Output();

        // Without arguments the output defaults to local, with no name or device id.
        mOutput.type = (getArguments() != null ? Alarm.Output.intToType(getArguments().getInt(PARAM_ALARM_OUTPUT_TYPE)) : Alarm.Output.Type.local);
        mOutput.name = (getArguments() != null ? getArguments().getString(PARAM_ALARM_OUTPUT_NAME) : null);
        mOutput.deviceId = (getArguments() != null ? getArguments().getString(PARAM_ALARM_OUTPUT_DEVID) : null);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        CtUtilityView.unbindReferences(getView());
    }

    @Override
    public void onDestroyView() {
        // Unregisters the manager listener on every view teardown, including a Back cancel, which
        // reaches onCancel(DialogInterface) and not uninit.
        if ( mDeviceManager != null )
            uninit();
        super.onDestroyView();
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.alarm_output_dialog, container, false);
        
        getDialog().setTitle(R.string.location);
        
        mOutputType = (Spinner) view.findViewById(R.id.outputType);
        mOutputDevice = (Spinner) view.findViewById(R.id.outputDevice);
        mOutputDeviceRow = (TableRow) view.findViewById(R.id.outputDeviceRow);
        
    	// One local variable is reused for the OK button and then the Cancel button.
    	Button btScanButton = (Button) view.findViewById(R.id.okButton);

        btScanButton.setOnClickListener(new View.OnClickListener(){
  			
			@Override
			public void onClick(View v) {
				onOk();
			}
  		});
    	
    	btScanButton = (Button) view.findViewById(R.id.cancelButton);

        btScanButton.setOnClickListener(new View.OnClickListener(){
  			
			@Override
			public void onClick(View v) {
				onCancel();
			}
  		});

        mDeviceManager = AppServices.instance().deviceManager();
        // Only onDeviceListChanged acts; it reruns updateDevice so the device spinner tracks
        // pairing changes while the dialog is open.
        mDeviceManagerListener = new BluetoothDeviceManager.Listener() {

			@Override		
			public void onEnableChanged() {
			}
			@Override
			public void onSelectionChanged() {
			}
			@Override		
			public void onScanningStatusChanged(boolean scanning) {
			}
			@Override
			public void onDeviceFound(BluetoothDevice device, boolean isNew) {
			}
			
			@Override
			public void onDeviceNameChanged(BluetoothDevice device) {
			}
			
			@Override
			public void onDeviceListChanged() {
		        updateDevice();
			}
		};
		
		mTypesAdapter = new ArrayAdapter<String>(view.getContext(), android.R.layout.simple_spinner_item);
		mTypesAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		mOutputType.setAdapter(mTypesAdapter);	

		mDeviceAdapter = new ArrayAdapter<String>(view.getContext(), android.R.layout.simple_spinner_item); 
		mDeviceAdapter.setDropDownViewResource(R.layout.simple_spinner_dropdown_item_multiline);
		mOutputDevice.setAdapter(mDeviceAdapter);

        // Changing the type only shows or hides the device row; mOutput.type stays unchanged until
        // onOk reads the spinner position.
        mOutputType.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {

				switch (position) {
				case TYPE_SELECTION_LOCAL:
					showLocal();
					break;
				case TYPE_SELECTION_BLUETOOTH:
					showBluetooth();
					break;
				case TYPE_SELECTION_BOTH:
					showBoth();
					break;
				default:
                	Log.i(TAG, "onItemSelected() - unhandled: " + position);
					break;
				};
			}
	
			public void onNothingSelected(AdapterView<?> parentView) {

				Log.i(TAG, "onNothingSelected()");
			}
        });

        // Back cancels, but outside touches do not; uninit also runs when the view is
        // destroyed.
        getDialog().setCancelable(true);     
        getDialog().setCanceledOnTouchOutside(false);     

        // This must run after both adapters are attached, because updateType and updateDevice fill
        // them and set selections.
        init();
        
        return view;
    }
    
	public void onOk() {
    	
    	if ( mListener != null ) {

	        Alarm.Output.Type type;
	        
	        // Any position other than 0, 1 or 2, including -1 when nothing is selected, falls back
	        // to local.
	        switch (mOutputType.getSelectedItemPosition()) {
	        case TYPE_SELECTION_LOCAL:
	        	type = Alarm.Output.Type.local;
	        	break;
	        case TYPE_SELECTION_BLUETOOTH:
	        	type = Alarm.Output.Type.bluetooth;
	        	break;
	        case TYPE_SELECTION_BOTH:
	        	type = Alarm.Output.Type.both;
	        	break;
	        default:
	        	type = Alarm.Output.Type.local;
	            break;
	        }
    		mOutput.type = type;
    		
    		// A local output carries no device, so its name and id are cleared.
    		if ( mOutput.type == Alarm.Output.Type.local ) {
    			mOutput.name = null;
    			mOutput.deviceId = null;
			} else {
				// The name and id come from the paired device at the spinner's index. With nothing
				// paired, or an index that is -1 or past the list, mOutput keeps the values it
				// arrived with.
				if ( mDeviceManager.numPairedDevices() > 0 ) {
		        	int deviceIndex = mOutputDevice.getSelectedItemPosition();
		        	if ( deviceIndex == -1 || deviceIndex >= mDeviceManager.numPairedDevices() )
		        		;
				    else {
				    	BluetoothDevice device = mDeviceManager.getPairedDevice(deviceIndex);
				    	mOutput.name = device.displayName();
				    	mOutput.deviceId = device.deviceAddress();
		        	}
				}
			}

			mListener.onOk(mOutput);
    	}
		
		// Runs whether or not a listener was set; the fragment then dismisses itself.
		uninit();

		dismiss();
	}
	
	public void onCancel() {

		if ( mListener != null )
			mListener.onDialogDismissed();

		uninit();

		dismiss();
	}

	/**
	 * Reached on a Back cancel; it only informs the listener and leaves removal of the manager
	 * listener to onDestroyView.
	 */
	@Override
	public void onCancel(DialogInterface dialog) {
		super.onCancel(dialog);
		if ( mListener != null )
			mListener.onDialogDismissed();
	}

	private void init() {
		
		updateType();
		updateDevice();
		
		mDeviceManager.addListener(mDeviceManagerListener);
	}
	
	private void uninit() {
		
		mDeviceManager.removeListener(mDeviceManagerListener);
	}
	
	public void refreshDevices() {
		
		mDeviceAdapter.clear();
		
		final int numPairedDevices = mDeviceManager.numPairedDevices();
		for ( int count = 0; count < numPairedDevices; count++ ) {

			BluetoothDevice device = mDeviceManager.getPairedDevice(count);
			mDeviceAdapter.add(device.displayName());
		}
	}
	
	/**
	 * Returns the first paired device whose address matches, by index in the manager's order, or
	 * -1 when none does, for example after the device was unpaired.
	 */
	private int findDevice(String deviceAddress) {
    	
    	int result = -1;
		
		final int numPairedDevices = mDeviceManager.numPairedDevices();
		for ( int count = 0; count < numPairedDevices; count++ ) {
			
			BluetoothDevice device = mDeviceManager.getPairedDevice(count);
			if ( device.deviceAddress().equals(deviceAddress) ) {
				result = count;
				break;
			}
		}
		
		return result;
	}
	
	/**
	 * Adds Bluetooth at position 1, and the combined choice at position 2 except on ZiiO or
	 * Creative Android devices.
	 */
	private void populateBluetoothTypes(Resources resources) {

		mTypesAdapter.add(resources.getString(R.string.bluetooth));
		
		// The combined output is not offered on ZiiO or Creative Android devices
		Boolean isZiio = CtUtilitySystemCheck.isZiiO();
		Boolean isCreativeAndroid = CtUtilitySystemCheck.isCreativeAndroid();
		if (!isZiio && !isCreativeAndroid)
			mTypesAdapter.add(resources.getString(R.string.mobile_device_and_bluetooth));
	}
	
	public void updateType() {

		mTypesAdapter.clear();
		
		Resources resources = mOutputType.getResources();
		
		mTypesAdapter.add(resources.getString(R.string.mobile_device));
		// A local output gets the Bluetooth choices only when at least one device is paired. A
		// non-local output always gets them, so its stored Bluetooth entry exists even when
		// nothing is paired now.
		if ( mOutput.type == Alarm.Output.Type.local ) {
			if ( mDeviceManager.numPairedDevices() > 0 )
				populateBluetoothTypes(resources);
		} else
			populateBluetoothTypes(resources);

		int position;
		// Example: a stored bluetooth type selects position 1, which makes the item listener show
		// the device row.
		switch ( mOutput.type ) {
		case local:
			position = TYPE_SELECTION_LOCAL;
			break;
		case bluetooth:
			position = TYPE_SELECTION_BLUETOOTH;
			break;
		case both:
			position = TYPE_SELECTION_BOTH;
			break;
		default:
			position = TYPE_SELECTION_LOCAL;
			break;
		}
		
		mOutputType.setSelection(position);
	}

	/**
	 * Refills the device list, then selects the stored device. Nothing is selected for a local
	 * output, because its device row is hidden.
	 */
	public void updateDevice() {
		
		refreshDevices();
		
		Alarm.Output output = mOutput;
	
		// Only if we are not local
		if ( output.type != Alarm.Output.Type.local ) {
			// When devices are paired, the stored device is found by address. If it is gone, the
			// type spinner moves to position 0, and the item listener hides the device row;
			// mOutput.type itself only changes in onOk.
			if ( mDeviceManager.numPairedDevices() > 0 ) {
	        	mOutputDevice.setEnabled(true);
	        	// Only reset if we can find the device
	            final int deviceIndex = findDevice(output.deviceId);
	            if ( deviceIndex >= 0 )
	            	mOutputDevice.setSelection(deviceIndex);
	            else
	            	// Fallback to local if device has been deleted
	            	mOutputType.setSelection(0);
	            
			} else {
            	// With nothing paired, the spinner is disabled and shows only the stored name as a
            	// placeholder. onOk then keeps the stored name and id, since the paired count is
            	// zero.
            	mOutputDevice.setEnabled(false);
			    if ( output.name != null ) {
			    	mDeviceAdapter.add(output.name);
			    	mOutputDevice.setSelection(0);
			    }
		    }
		}
	}
	
	/**
	 * The show methods differ only in the device row's visibility; showBluetooth and showBoth do
	 * the same thing.
	 */
	private void showLocal() {

		mOutputDeviceRow.setVisibility(View.GONE);	
	}

	private void showBluetooth() {
		
		mOutputDeviceRow.setVisibility(View.VISIBLE);	
	}

	private void showBoth() {

		mOutputDeviceRow.setVisibility(View.VISIBLE);	
	}
	
}
