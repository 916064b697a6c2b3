/*
 * Asks the user to confirm disconnecting a Bluetooth device, showing its name in the message and,
 * on OK, handing its MAC address to Listener.onOk. Both values travel as fragment arguments from
 * newInstance to onCreate, and onCreateView puts the name into the message. Cancel and the back
 * key report onDialogDismissed instead.
 */
package com.fennolor.central.x7;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.fennolor.lib.utility.CtUtilityView;

public class DialogFragmentBluetoothDisconnect extends DialogFragment {

    /**
     * The name is only displayed; only the address is passed back.
     */
    private String mDeviceName = null;
    private String mDeviceAddr = null;

    private static final String PARAM_DEVICE_NAME = "deviceName";
    private static final String PARAM_DEVICE_MAC_ADDR = "deviceMacAddress";

    private Listener mListener = null;

    public static interface Listener {
        public void onOk(String devMacAddress);
        public void onDialogDismissed();
    }

    public void setListener(Listener listener) {
        mListener = listener;
    }

    static public DialogFragmentBluetoothDisconnect newInstance(String devName, String devMacAddress) {
        DialogFragmentBluetoothDisconnect f = new DialogFragmentBluetoothDisconnect();

        Bundle args = new Bundle();
        args.putString(PARAM_DEVICE_NAME, devName);
        args.putString(PARAM_DEVICE_MAC_ADDR, devMacAddress);
        f.setArguments(args);
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments both name and address stay null.
        mDeviceName = getArguments() != null ? getArguments().getString(PARAM_DEVICE_NAME) : null;
        mDeviceAddr = getArguments() != null ? getArguments().getString(PARAM_DEVICE_MAC_ADDR) : null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        CtUtilityView.unbindReferences(this.getView());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.bluetooth_disconnect_dialog, container, false);
        getDialog().setTitle(R.string.title_disconnect);

        TextView messageText = (TextView)view.findViewById(R.id.label_disconnect_message);
        Button okButton = (Button)view.findViewById(R.id.okButton);

        // Fills the placeholder in message_disconnect with the device name.
        messageText.setText(String.format(getResources().getString(R.string.message_disconnect), mDeviceName));
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onOk();
            }
        });

        Button cancelButton = (Button)view.findViewById(R.id.cancelButton);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onCancel();
            }
        });

        getDialog().setCancelable(true);
        // The back key cancels and reaches onCancel(DialogInterface); a tap outside the dialog
        // does nothing.
        getDialog().setCanceledOnTouchOutside(false);

        return view;
    }

    public void onOk() {
        if (mListener != null) {
            // Returns the address, not the displayed name, to the listener.
            mListener.onOk(mDeviceAddr);
        }

        dismiss();
    }

    /**
     * Button path: dismiss() does not cancel the dialog, so the listener is told once here and not
     * again from onCancel(DialogInterface).
     */
    public void onCancel() {
        if (mListener != null) {
            mListener.onDialogDismissed();
        }
        dismiss();
    }

    /**
     * Back-key path, which bypasses the Cancel button, so the dismissal is reported here.
     */
    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        if (mListener != null) {
            mListener.onDialogDismissed();
        }
    }

}
