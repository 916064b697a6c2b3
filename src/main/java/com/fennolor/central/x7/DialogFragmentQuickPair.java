/*
 * Runs a quick pairing through a QuickPairer and shows its progress as a status text and a
 * progress bar. The pairer is created in onCreate from the app's device manager, gets the listener
 * and is started in onStart, loses the listener in onStop and is cancelled in onDestroy. Pairer
 * state codes travel as the what field of empty messages to a static Handler, which hands them to
 * onStateChanged on its own thread through a weak reference. Back and outside taps cannot close
 * the dialog; it closes from the Cancel button or when the pairer reports finish.
 */
package com.fennolor.central.x7;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.fennolor.lib.utility.CtUtilityLogger;
import com.fennolor.lib.utility.CtUtilityView;

import java.lang.ref.WeakReference;

public class DialogFragmentQuickPair extends DialogFragment
{
	private static final String TAG = "DialogFragmentQuickPair";

	/**
	 * Set to null in onDestroy, which is why the cancel click checks it.
	 */
	private QuickPairer mQuickPairer;

	private ProgressBar mQuickPairProgress;
	private TextView mStatusText;

	// Forwards pairer state changes to the handler so the UI is updated on its thread
	private QuickPairer.Listener mQuickPairerListener = new QuickPairer.Listener()
	{
		@Override
		public void onStateChanged(int state)
		{
			// The state int travels as the message's what field; the static field is read at call
			// time.
			mStaticNotifyDataSetChangedHandler.sendEmptyMessage(state);
		}
	};

	/**
	 * Static, so one handler serves all instances; each onCreate replaces it, and listeners of
	 * older instances then post to the newest fragment.
	 */
	static StaticNotifyDataSetChangedHandler mStaticNotifyDataSetChangedHandler;
	static class StaticNotifyDataSetChangedHandler extends Handler
	{
		/**
		 * Weak, so a pending message does not keep a destroyed fragment alive; messages for a
		 * collected fragment are dropped.
		 */
		WeakReference<DialogFragmentQuickPair> mTarget = null;

		/**
		 * The no-argument Handler constructor binds to the looper of the creating thread, here the
		 * one running onCreate, so UI updates happen there.
		 */
		StaticNotifyDataSetChangedHandler(final DialogFragmentQuickPair frag)
		{
			mTarget = new WeakReference<DialogFragmentQuickPair>(frag);
		}

		@Override
		public void handleMessage(Message msg)
		{
			DialogFragmentQuickPair frag = mTarget.get();

			if(frag != null)
			{
				frag.onStateChanged(msg.what);
			}
		}
	}

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        CtUtilityLogger.v(TAG, "onCreate()");

        mStaticNotifyDataSetChangedHandler = new StaticNotifyDataSetChangedHandler(this);

		mQuickPairer = new QuickPairer(AppServices.instance().deviceManager());
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();

        CtUtilityLogger.v(TAG, "onDestroy()");

        // Stops any pairing still in progress before the reference is dropped.
        mQuickPairer.cancel();
        mQuickPairer = null;

        CtUtilityView.unbindReferences(getView());
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState)
    {
		CtUtilityLogger.v(TAG, "onCreateView()");

        View rootView = inflater.inflate(R.layout.quickpair_dialog, container, false);
        String dialogTitle = rootView.getContext().getResources().getString(R.string.sb_connect);
        mStatusText = (TextView)rootView.findViewById(R.id.statusText);
        mQuickPairProgress = (ProgressBar)rootView.findViewById(R.id.quickPairProgressbar);

        getDialog().setTitle(dialogTitle);

		Button cancelButton = (Button) rootView.findViewById(R.id.cancelButton);
		cancelButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(final View v)
			{
				CtUtilityLogger.v(TAG, "cancel clicked");

				// Stops pairing before closing, so no further state arrives for a dismissed
				// dialog.
				if (mQuickPairer != null)
					mQuickPairer.cancel();

				// Allows closing even after the activity has saved its state.
				dismissAllowingStateLoss();
			}
		});

        // Non-cancelable, so the Cancel button's pairer.cancel call is the only user route out.
        getDialog().setCancelable(false);
        getDialog().setCanceledOnTouchOutside(false);

		return rootView;
    }

    @Override
    public void onDestroyView()
    {
		super.onDestroyView();

		CtUtilityLogger.v(TAG, "onDestroyView()");
    }

    @Override
    public void onStart()
    {
		super.onStart();

		CtUtilityLogger.v(TAG, "onStart()");

		// The listener is attached before doQuickPair so state changes raised from the start are
		// seen.
		mQuickPairer.addListener(mQuickPairerListener);
		// Each onStart starts pairing again, for example when the activity returns to the
		// foreground.
		mQuickPairer.doQuickPair();
    }

    @Override
    public void onStop()
    {
		super.onStop();

		CtUtilityLogger.v(TAG, "onStop()");

		// Stops UI updates while stopped; the pairer keeps running until cancelled in onDestroy.
		mQuickPairer.removeListener(mQuickPairerListener);
    }

	// Updates progress and status text for the pairer state codes
	public void onStateChanged(final int state)
	{    	
		// A code not listed here leaves the views unchanged.
		switch(state)
		{
			case QuickPairer.QUICK_PAIR_STATE_IDLE:
				mQuickPairProgress.setVisibility(View.INVISIBLE);
				mStatusText.setText("");
				break;

			case QuickPairer.QUICK_PAIR_STATE_BT_ENABLING:
				mQuickPairProgress.setVisibility(View.VISIBLE);
				mStatusText.setText(R.string.status_enable_bluetooth);
				break;

			case QuickPairer.QUICK_PAIR_STATE_STARTING_DETECTION:
				mQuickPairProgress.setVisibility(View.VISIBLE);
				mStatusText.setText(R.string.status_scanning);
				break;

			// Starting detection and detecting both show the scanning text.
			case QuickPairer.QUICK_PAIR_STATE_DETECTING:
				mQuickPairProgress.setVisibility(View.VISIBLE);
				mStatusText.setText(R.string.status_scanning);
				break;

			case QuickPairer.QUICK_PAIR_STATE_PAIRING:
				mQuickPairProgress.setVisibility(View.VISIBLE);
				mStatusText.setText(R.string.status_pairing);
				break;

			case QuickPairer.QUICK_PAIR_STATE_CONNECTING:
				mQuickPairProgress.setVisibility(View.VISIBLE);
				mStatusText.setText(R.string.status_connecting);
				break;

			// The dialog stays open so the user can read the result and press Cancel.
			case QuickPairer.QUICK_PAIR_STATE_NOT_FOUND:
				mStatusText.setText(R.string.status_sbx_not_found);
				mQuickPairProgress.setVisibility(View.INVISIBLE);
				break;

			// The only state that closes the dialog by itself.
			case QuickPairer.QUICK_PAIR_STATE_FINISH:
				mQuickPairProgress.setVisibility(View.INVISIBLE);
				mStatusText.setText(R.string.status_quick_pair_done);
				dismissAllowingStateLoss();
				break;
		}
	}
}
