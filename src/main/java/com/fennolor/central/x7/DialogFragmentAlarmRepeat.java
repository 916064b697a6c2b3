/*
 * The dialog edits an alarm's weekly repeat as a byte bitmask, one bit per day from Monday 0x01 to
 * Sunday 0x40. newInstance stores the byte in arguments, and onCreate reads it into mRepeat. init
 * ticks the checkboxes from it, and OK rebuilds the mask from the boxes for the listener. Cancel
 * and Back only report the dismissal.
 */
package com.fennolor.central.x7;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;

import com.fennolor.lib.utility.CtUtilityView;

public class DialogFragmentAlarmRepeat extends DialogFragment {

	private static final String PARAM_ALARM_REPEAT = "repeat";
	
    private CheckBox mMonday;
    private CheckBox mTuesday;
    private CheckBox mWednesday;
    private CheckBox mThursday;
    private CheckBox mFriday;
    private CheckBox mSaturday;
    private CheckBox mSunday;
	
    /**
     * The mask as received, read only by init; checkbox edits leave it unchanged because
     * getRepeatMask builds a new value.
     */
    private byte mRepeat = 0;
    
    private Listener mListener = null;
    
    public interface Listener {
    	public void onOk(byte repeat);
    	public void onDialogDismissed();
    }

    public void setListener(Listener listener) {
    	
    	mListener = listener;
    }
    
    public static DialogFragmentAlarmRepeat newInstance(byte repeat) {
    	
    	DialogFragmentAlarmRepeat fragment = new DialogFragmentAlarmRepeat();

	    Bundle args = new Bundle();
	    
	    args.putByte(PARAM_ALARM_REPEAT, repeat);
	    
	    fragment.setArguments(args);
	    
	    return fragment;
    }    

    @Override
    public void onCreate(Bundle savedInstanceState) {
    	
        super.onCreate(savedInstanceState);

        // Missing arguments mean no day repeats.
        mRepeat = getArguments() != null ? getArguments().getByte(PARAM_ALARM_REPEAT) : 0;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        CtUtilityView.unbindReferences(getView());
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.alarm_repeat_dialog, container, false);

        getDialog().setTitle(R.string.repeat);

        mMonday = (CheckBox) view.findViewById(R.id.mondayEnable);
        mTuesday = (CheckBox) view.findViewById(R.id.tuesdayEnable);
        mWednesday = (CheckBox) view.findViewById(R.id.wednesdayEnable);
        mThursday = (CheckBox) view.findViewById(R.id.thursdayEnable);
        mFriday = (CheckBox) view.findViewById(R.id.fridayEnable);
        mSaturday = (CheckBox) view.findViewById(R.id.saturdayEnable);
        mSunday = (CheckBox) view.findViewById(R.id.sundayEnable);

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
        
        getDialog().setCancelable(true);
        // Back cancels and reaches onCancel(DialogInterface); touches outside the dialog do not
        // cancel it.
        getDialog().setCanceledOnTouchOutside(false);

        init();
        
        return view;
    }
    
	/**
	 * Reports the mask rebuilt from the checkboxes, not mRepeat.
	 */
	public void onOk() {

    	if ( mListener != null )
    		mListener.onOk(getRepeatMask());
    	
		dismiss();
	}
	
	public void onCancel() {

		if ( mListener != null )
			mListener.onDialogDismissed();

		dismiss();
	}

	/**
	 * Back-button cancel path; it notifies the listener the same way the Cancel button does.
	 */
	@Override
	public void onCancel(DialogInterface dialog) {
		super.onCancel(dialog);
		if ( mListener != null )
			mListener.onDialogDismissed();
	}

	
	/**
	 * Example: mRepeat 0x15 is 0x01|0x04|0x10, so Monday, Wednesday and Friday are ticked. Bit
	 * 0x80 is never read.
	 */
	private void init() {

		updateCheckBox( mMonday, mRepeat, 0x01 );
		updateCheckBox( mTuesday, mRepeat, 0x02 );
		updateCheckBox( mWednesday, mRepeat, 0x04 );
		updateCheckBox( mThursday, mRepeat, 0x08 );
		updateCheckBox( mFriday, mRepeat, 0x10 );
		updateCheckBox( mSaturday, mRepeat, 0x20 );
		updateCheckBox( mSunday, mRepeat, 0x40 );
	}
	
	/**
	 * A box is checked only when every bit of mask is set in repeat; each mask here has a single
	 * bit, so that bit alone decides.
	 */
	private void updateCheckBox( CheckBox checkbox, int repeat, int mask ) {
		
		checkbox.setChecked( (repeat & mask) == mask );
	}
	
	/**
	 * Starts from 0 and ORs in the bit of each checked day. For example, Tuesday and Sunday give
	 * 0x02|0x40 = 0x42. The largest result, 0x7F, fits in a byte, so the casts lose nothing.
	 */
	private byte getRepeatMask() {
		
		byte mask = 0;
		
		mask = (byte) applyMask( mMonday, 0x01, mask );
		mask = (byte) applyMask( mTuesday, 0x02, mask );
		mask = (byte) applyMask( mWednesday, 0x04, mask );
		mask = (byte) applyMask( mThursday, 0x08, mask );
		mask = (byte) applyMask( mFriday, 0x10, mask );
		mask = (byte) applyMask( mSaturday, 0x20, mask );
		mask = (byte) applyMask( mSunday, 0x40, mask );
		
		return mask;
	}

	/**
	 * The day bit comes before the running value here, the reverse of updateCheckBox's argument
	 * order; swapping them at a call site would still OR the same bits.
	 */
	private int applyMask( CheckBox checkbox, int mask, int repeat ) {
		
		int value;
		
		if ( checkbox.isChecked() )
			value = ( repeat | mask );
		else
			value = repeat;
		
		return value;
	}
}
