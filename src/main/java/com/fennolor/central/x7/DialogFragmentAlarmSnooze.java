/*
 * Shows a snooze dialog whose spinner lists Alarm.snoozeDurations() as pluralised minute labels
 * and reports the chosen minutes through Listener. The starting minutes come from the arguments
 * built by newInstance and are read in onCreate. Once onCreateView has filled the adapter, init
 * preselects the matching entry. The adapter is filled in array order, so a spinner position
 * equals an index into snoozeDurations() and onOk maps the selection straight back to minutes. OK
 * reports onOk, while Cancel and the back key report onDialogDismissed.
 */
package com.fennolor.central.x7;

import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;

import com.fennolor.lib.utility.CtUtilityView;

public class DialogFragmentAlarmSnooze extends DialogFragment {

    private static final String PARAM_ALARM_SNOOZE_MIN = "snoozeMins";

    /**
     * Minutes to preselect; holds the argument value until init runs and is overwritten with the
     * picked value in onOk.
     */
    private int mSnoozeMinutes = 0;

    private Spinner mSnoozeDuration;

    private Listener mListener = null;

    public static interface Listener {
        public void onOk(int snoozeMins);
        public void onDialogDismissed();
    }

    public void setListener(Listener listener) {
        mListener = listener;
    }

    static public DialogFragmentAlarmSnooze newInstance(int snoozeMins) {
        DialogFragmentAlarmSnooze f = new DialogFragmentAlarmSnooze();

        Bundle args = new Bundle();
        args.putInt(PARAM_ALARM_SNOOZE_MIN, snoozeMins);
        f.setArguments(args);
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments the dialog starts from 15 minutes.
        mSnoozeMinutes = getArguments() != null ? getArguments().getInt(PARAM_ALARM_SNOOZE_MIN) : 15;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        CtUtilityView.unbindReferences(this.getView());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.alarm_snooze_dialog, container, false);
        getDialog().setTitle(R.string.snooze);

        mSnoozeDuration = (Spinner)view.findViewById(R.id.snoozeDuration);

        Button okButton = (Button)view.findViewById(R.id.okButton);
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

        // one spinner entry per available snooze duration
        ArrayAdapter<String> snoozeDurationAdapter = new ArrayAdapter<String>(view.getContext(), android.R.layout.simple_spinner_item);

        Resources res = mSnoozeDuration.getResources();
        for (int snoozeMinute : Alarm.snoozeDurations()) {
            // The count both picks the plural form and fills the label, e.g. 1 gives the singular
            // string and 10 the plural one with 10 inserted.
            snoozeDurationAdapter.add(res.getQuantityString(R.plurals.duration_in_minutes, snoozeMinute, snoozeMinute));
        }
        snoozeDurationAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mSnoozeDuration.setAdapter(snoozeDurationAdapter);

        getDialog().setCancelable(true);
        // The back key still cancels and reaches onCancel(DialogInterface), but a tap outside the
        // dialog does nothing.
        getDialog().setCanceledOnTouchOutside(false);

        init();

        return view;
    }

    public void onOk() {
        if (mListener != null) {
            int item = mSnoozeDuration.getSelectedItemPosition();
            // Position i is index i of snoozeDurations(), because the adapter was filled in that
            // order.
            mSnoozeMinutes = Alarm.snoozeDurations()[item];
            mListener.onOk(mSnoozeMinutes);
        }
        dismiss();
    }

    /**
     * Button path: dismiss() does not cancel the dialog, so the listener hears onDialogDismissed
     * once here and not again from onCancel(DialogInterface).
     */
    public void onCancel() {
        if (mListener != null) {
            mListener.onDialogDismissed();
        }
        dismiss();
    }

    /**
     * Back-key path, which does not pass through the Cancel button, so the listener is told here.
     */
    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        if (mListener != null) {
            mListener.onDialogDismissed();
        }
    }

    private void init() {
        int[] values = Alarm.snoozeDurations();
        int item = -1;
        // There is no break, so if a value appears twice the last index wins; e.g. 10 minutes in
        // {5, 10, 15} gives item 1.
        for (int i = 0; i < values.length; i++) {
            if (mSnoozeMinutes == values[i]) {
                item = i;
            }
        }

        mSnoozeDuration.setSelection(item);
    }

}
