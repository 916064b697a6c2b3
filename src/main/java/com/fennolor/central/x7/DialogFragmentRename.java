/*
 * Edits a name in a text field and reports the result. newInstance stores the current name, an
 * optional length limit and a title resource id in the arguments, onCreate copies them, and
 * onCreateView fills the field, applies the limit and wires the buttons. OK passes the field text
 * to onNameChanged; the Cancel button and a back-key cancel both report onDialogDismissed. The
 * button paths hide the soft keyboard before dismissing, using the field's window token.
 */
package com.fennolor.central.x7;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.InputFilter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;

import com.fennolor.lib.utility.CtUtilityView;

public class DialogFragmentRename extends DialogFragment
{
    private static final String PARAM_CURR_NAME		= "currentName";
    private static final String PARAM_MAX_CHAR		= "maxChar";
    private static final String PARAM_TITLE_RES_ID	= "titleId";

    private String mCurrentName = null;
    /**
     * Zero means no length limit.
     */
    private int mMaxChar = 0;
    private int mTitleResId = 0;

    private Listener mListener = null;
    public void setListener(final Listener listener) { mListener = listener; }

    public static DialogFragmentRename newInstance(final String currentName, final int maxChar, final int titleResId)
    {
        DialogFragmentRename frag = new DialogFragmentRename();

        Bundle args = new Bundle();
        args.putString(PARAM_CURR_NAME, currentName);
        args.putInt(PARAM_MAX_CHAR, maxChar);
        args.putInt(PARAM_TITLE_RES_ID, titleResId);
        frag.setArguments(args);

        return frag;
    }

    public DialogFragmentRename()
    {
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        
        mCurrentName = (getArguments() != null) ? getArguments().getString(PARAM_CURR_NAME)    : null;
        mMaxChar = (getArguments() != null) ? getArguments().getInt(PARAM_MAX_CHAR)     : 0;
        mTitleResId = (getArguments() != null) ? getArguments().getInt(PARAM_TITLE_RES_ID)     : 0;
    }
    
    private EditText mDeviceNameField;

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        CtUtilityView.unbindReferences(getView());
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState)
    {
        final View rootView = inflater.inflate(R.layout.rename_dialog, container, false);

        getDialog().setTitle(mTitleResId);

        mDeviceNameField = (EditText) rootView.findViewById(R.id.renameDialogLabel);
        Button buttonOk = (Button) rootView.findViewById(R.id.okButton);

        // Example: maxChar 16 installs a LengthFilter so typed or pasted text stops at 16
        // characters; setFilters replaces any filters the layout declared.
        if(mMaxChar != 0)
        {
	        InputFilter[] FilterArray = new InputFilter[1];
	        FilterArray[0] = new InputFilter.LengthFilter(mMaxChar);
	        mDeviceNameField.setFilters(FilterArray);
        }

        mDeviceNameField.setText(mCurrentName);
        // Selecting the whole name lets the first keystroke replace it.
        mDeviceNameField.selectAll();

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
        // Outside taps are ignored; back cancels the dialog and reaches onCancel(DialogInterface).
        getDialog().setCanceledOnTouchOutside(false);

        return rootView;
    }
    
    public void onOk()
    {
    	// Passed as typed, without trimming, so it may be empty.
    	String newName = mDeviceNameField.getText().toString();

        if(mListener != null)
        {
            mListener.onNameChanged(newName);
        }
        
		InputMethodManager imm = (InputMethodManager)mDeviceNameField.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(mDeviceNameField.getWindowToken(), 0);

        dismiss();
    }
    
    /**
     * Cancel button path; dismiss does not go through onCancel(DialogInterface), so the listener
     * is called once here.
     */
    public void onCancel()
    {
    	if(mListener != null)
    	{
    		mListener.onDialogDismissed();
    	}
    	
		InputMethodManager imm = (InputMethodManager)mDeviceNameField.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(mDeviceNameField.getWindowToken(), 0);

    	dismiss();
    }

    /**
     * Reached when the dialog itself is cancelled, e.g. by back, giving the listener the same call
     * as the Cancel button.
     */
    @Override
    public void onCancel(final DialogInterface dialog)
    {
        super.onCancel(dialog);
        if(mListener != null)
        {
            mListener.onDialogDismissed();
        }
    }
    
    /**
     * Receives either the new name or a dismissal notice.
     */
    public interface Listener
    {
    	public void onNameChanged(final String name);
    	public void onDialogDismissed();
    }
}
