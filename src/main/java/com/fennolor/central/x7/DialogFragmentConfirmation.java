/*
 * Shows a confirmation dialog whose title, message and optional button labels are string resource
 * ids passed through the fragment arguments. A newInstance factory packs the ids into a Bundle,
 * onCreate reads them back into fields, and onCreateView applies them to the inflated layout and
 * wires the OK button, the Cancel button and the back key. OK reports onConfirmed and Cancel or
 * back reports onDialogDismissed, each just before dismiss. The listener is held only in a field,
 * not in the arguments, so a recreated fragment has none until setListener is called again.
 */
package com.fennolor.central.x7;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.fennolor.lib.utility.CtUtilityView;

public class DialogFragmentConfirmation extends DialogFragment
{
    /**
     * Bundle keys shared by the factories and onCreate; a key written under one name and read
     * under another would silently give 0.
     */
    private static final String PARAM_TITLE_RES_ID		= "titleId";
    private static final String PARAM_MESSAGE_RES_ID	= "messageId";
    private static final String PARAM_CANCEL_RES_ID		= "cancelId";
    private static final String PARAM_OK_RES_ID			= "okId";

    /**
     * Zero means no resource; for the two button labels it keeps the layout's own text.
     */
    private int mTitleResId = 0;
    private int mMessageResId = 0;
    private int mCancelResId = 0;
    private int mOkResId = 0;

    private Listener mListener = null;
    public void setListener(final Listener listener) { mListener = listener; }

    /**
     * Leaves the button keys out, so onCreate reads 0 for them and the layout's default labels
     * stay.
     */
    public static DialogFragmentConfirmation newInstance(final int titleResId, final int messageResId)
    {
        DialogFragmentConfirmation frag = new DialogFragmentConfirmation();

        Bundle args = new Bundle();
        args.putInt(PARAM_TITLE_RES_ID, titleResId);
        args.putInt(PARAM_MESSAGE_RES_ID, messageResId);
        frag.setArguments(args);

        return frag;
    }
    
    public static DialogFragmentConfirmation newInstance(final int titleResId, final int messageResId, final int cancelResId, final int okResId)
    {
        DialogFragmentConfirmation frag = new DialogFragmentConfirmation();

        Bundle args = new Bundle();
        args.putInt(PARAM_TITLE_RES_ID, titleResId);
        args.putInt(PARAM_MESSAGE_RES_ID, messageResId);
        args.putInt(PARAM_CANCEL_RES_ID, cancelResId);
        args.putInt(PARAM_OK_RES_ID, okResId);
        frag.setArguments(args);

        return frag;
    }

    public DialogFragmentConfirmation()
    {
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        
        // Read from the arguments on every onCreate, so the values survive recreation; getInt
        // gives 0 for a missing key, e.g. cancelId after the two-argument factory.
        mTitleResId = (getArguments() != null) ? getArguments().getInt(PARAM_TITLE_RES_ID)     : 0;
        mMessageResId = (getArguments() != null) ? getArguments().getInt(PARAM_MESSAGE_RES_ID) : 0;
        mCancelResId = (getArguments() != null) ? getArguments().getInt(PARAM_CANCEL_RES_ID) : 0;
        mOkResId = (getArguments() != null) ? getArguments().getInt(PARAM_OK_RES_ID) : 0;
    }
    
	private TextView mMessageField;

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        CtUtilityView.unbindReferences(getView());
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState)
    {
        final View rootView = inflater.inflate(R.layout.confirmation_dialog, container, false);

        getDialog().setTitle(mTitleResId);

        mMessageField = (TextView) rootView.findViewById(R.id.message);
        mMessageField.setText(mMessageResId);

        Button buttonOk = (Button) rootView.findViewById(R.id.okButton);
        buttonOk.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                onOk();
            }
        });
        
        // Only a positive id replaces the label; the 0 left by the short factory keeps the layout
        // text.
        if(mOkResId > 0)
        {
        	buttonOk.setText(mOkResId);
        }

        Button buttonCancel = (Button) rootView.findViewById(R.id.cancelButton);
        buttonCancel.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(final View v)
            {
                onCancel();
            }
        });
        
        if(mCancelResId > 0)
        {
        	buttonCancel.setText(mCancelResId);
        }

        getDialog().setOnKeyListener(new DialogInterface.OnKeyListener()
        {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event)
            {
                // Acting on key-up only makes one back press call onCancel once instead of on both
                // down and up; returning false lets the dialog's own back handling go on as well.
                if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP)
                {
                	onCancel();
                }
                
                return false;
            }
        });

        getDialog().setCancelable(true);
        // Outside taps are ignored, so the only ways out are the two buttons and back, and each of
        // them reaches the listener.
        getDialog().setCanceledOnTouchOutside(false);

        return rootView;
    }
    
    /**
     * The listener runs before dismiss, while the fragment is still attached.
     */
    public void onOk()
    {
        if(mListener != null)
        {
            mListener.onConfirmed();
        }

        dismiss();
    }
    
    /**
     * Shared by the Cancel button and the back key handler.
     */
    public void onCancel()
    {
    	if(mListener != null)
    	{
    		mListener.onDialogDismissed();
    	}
    	
    	dismiss();
    }
    
    /**
     * Implemented by the caller; exactly one of the two methods is called per button press or back
     * release.
     */
    public interface Listener
    {
    	public void onConfirmed();
    	public void onDialogDismissed();
    }
}
