/*
 * Lets the user choose one entry from a list of strings in a wheel picker and reports the chosen
 * position. newInstance stores the title, the strings and the starting index in the arguments,
 * onCreate copies them to fields, and onCreateView sets the picker range to the string positions
 * and wires the buttons. onOk reads the picker value and passes it to the listener, while onCancel
 * only closes. Both hide the soft keyboard using the picker's window token, so they rely on
 * onCreateView having set mNumberPicker.
 */
package com.fennolor.central.x7;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;

import com.fennolor.lib.utility.CtUtilityLogger;
import com.fennolor.lib.utility.CtUtilityView;

import net.simonvt.numberpicker.NumberPicker;

public class DialogFragmentNumberPicker extends DialogFragment
{
    private static final String PARAM_TITLE_STRING		= "titleString";
    private static final String PARAM_DISPLAYED_VALUES	= "displayedValues";
    private static final String PARAM_DEFAULT_INDEX		= "defaultIndex";

    private String mTitle = "";
    /**
     * Null when the fragment has no arguments.
     */
    private String[] mDisplayedValues;
    /**
     * Position in mDisplayedValues shown first; it must fall within 0 to length minus 1.
     */
    private int mDefaultIndex = 0;
    /**
     * Set only in onOk, from the picker's current value.
     */
    private int mSelectedIndex = 0;

    private Listener mListener = null;
    public void setListener(final Listener listener) { mListener = listener; }

    public static DialogFragmentNumberPicker newInstance(final String title, final String[] displayedValues, final int defaultIndex)
    {
        DialogFragmentNumberPicker frag = new DialogFragmentNumberPicker();

        Bundle args = new Bundle();
        args.putString(PARAM_TITLE_STRING, title);
        args.putStringArray(PARAM_DISPLAYED_VALUES, displayedValues);
        args.putInt(PARAM_DEFAULT_INDEX, defaultIndex);
        frag.setArguments(args);

        return frag;
    }

    public DialogFragmentNumberPicker()
    {
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        
        mTitle = (getArguments() != null) ? getArguments().getString(PARAM_TITLE_STRING) : "";
        mDisplayedValues = (getArguments() != null) ? getArguments().getStringArray(PARAM_DISPLAYED_VALUES) : null;
        mDefaultIndex = (getArguments() != null) ? getArguments().getInt(PARAM_DEFAULT_INDEX) : 0;
    }
    
    private NumberPicker mNumberPicker;
    private static String TAG = "DialogFragmentNumberPicker";

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        CtUtilityView.unbindReferences(getView());
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState)
    {
        final View rootView = inflater.inflate(R.layout.common_dialog_numberpicker, container, false);

        getDialog().setTitle(mTitle);

        mNumberPicker = (NumberPicker) rootView.findViewById(R.id.numberPicker);
        mNumberPicker.setDisplayedValues(mDisplayedValues);
        // The range spans the displayed strings, so a value is a position in displayedValues.
        mNumberPicker.setMinValue(0);
        // Example: three strings give the range 0 to 2, and a default index of 1 starts on the
        // second string.
        mNumberPicker.setMaxValue(mDisplayedValues.length - 1);
        mNumberPicker.setValue(mDefaultIndex);
        // Focus is enabled on the picker, and onOk and onCancel hide the soft keyboard that focus
        // can bring up.
        mNumberPicker.setFocusable(true);
        mNumberPicker.setFocusableInTouchMode(true);

        Button buttonOk = (Button) rootView.findViewById(R.id.okButton);
        buttonOk.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                onOk();
            }
        });

        Button buttonCancel = (Button) rootView.findViewById(R.id.cancelButton);
        buttonCancel.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(final View v)
            {
                onCancel();
            }
        });

        getDialog().setCancelable(true);
        // An outside tap or back closes the dialog without passing through onOk or onCancel here,
        // so the listener hears nothing in that case.
        getDialog().setCanceledOnTouchOutside(true);

        return rootView;
    }
    
    public void onOk()
    {
    	// The value is a position, not the string; picking the third entry reports 2.
    	mSelectedIndex = mNumberPicker.getValue();
    	
    	CtUtilityLogger.d(TAG, "onOk() - mSelectedIndex: " + mSelectedIndex);
    	
        if(mListener != null)
        {
            mListener.onSetValue(mSelectedIndex);
        }
        
		// Hidden after the listener call and before dismiss, while the picker is still attached to
		// its window.
		InputMethodManager imm = (InputMethodManager)mNumberPicker.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(mNumberPicker.getWindowToken(), 0);

        dismiss();
    }
    
    /**
     * Unlike onOk, no listener call is made, so a cancel leaves the caller's value as it was.
     */
    public void onCancel()
    {
		InputMethodManager imm = (InputMethodManager)mNumberPicker.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(mNumberPicker.getWindowToken(), 0);

    	dismiss();
    }
    
    /**
     * Receives the chosen position in the displayed strings.
     */
    public interface Listener
    {
    	public void onSetValue(final int index);
    }
}
