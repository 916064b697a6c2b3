/*
 * Drives a step-by-step speaker polarity check for the connected audio device: it shows the
 * speakers of the current configuration, plays a test tone on a group of speakers, lets the user
 * invert one side of that group, and then either keeps the result or restores the earlier
 * polarities. Device callbacks arrive through the listener interfaces and are turned into Messages
 * on a static callback Handler, so all view updates run on the Handler's thread. Call show() to
 * register with the device services and request the configuration; the configuration reply lays
 * out the views and asks for the polarities, and those replies fill the image state, the saved
 * original values and the invert checkbox. Button clicks move a single test-step field through a
 * sequence chosen per configuration, and hide() or cancel puts back the saved originals when
 * polarities were changed without Apply.
 */
package com.fennolor.central.x7;

import android.os.Build;
import android.os.Handler;
import android.os.Message;
import org.jraf.android.backport.switchwidget.Switch;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.fennolor.central.x7.device.DeviceServices;
import com.fennolor.central.x7.device.SpkConfigurationSettings;
import com.fennolor.central.x7.device.SpkConfigurationSettings.SPEAKER_CONFIGURATION;
import com.fennolor.central.x7.device.SpkPolarity;
import com.fennolor.central.x7.device.SpkSetupSettings;
import com.fennolor.central.x7.device.SpkSetupSettings.SPEAKER_TYPE;
import com.fennolor.lib.utility.CtUtilityLogger;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

/**
 * Implements three device listener interfaces so one object receives polarity, test and
 * configuration updates; each callback only queues a Message, and the matching UI method runs
 * later from StaticCallbackHandler.
 */
public class FragmentSpkPolarityController implements SpkSetupSettings.SpkPolarityListener,
                                                      SpkSetupSettings.SpkTestListener,
                                                      SpkConfigurationSettings.Listener {
    private static final String TAG = "FragmentSpkPolarityController";
	/**
	 * Message codes for StaticCallbackHandler; the shared code in each message tells handleMessage
	 * which update method to call and what type msg.obj holds.
	 */
	private static final int SPEAKER_CONFIGURATION_CALLBACK = 1;
	private static final int FRONT_LEFT_SPEAKER_POLARITY_CALLBACK = 3;
	private static final int FRONT_RIGHT_SPEAKER_POLARITY_CALLBACK = 4;
	private static final int CENTER_SPEAKER_POLARITY_CALLBACK = 5;
	private static final int SUBWOOFER_SPEAKER_POLARITY_CALLBACK = 6;
	private static final int REAR_LEFT_SPEAKER_POLARITY_CALLBACK = 7; 
	private static final int REAR_RIGHT_SPEAKER_POLARITY_CALLBACK = 8; 
	private static final int SIDE_LEFT_SPEAKER_POLARITY_CALLBACK = 9; 
	private static final int SIDE_RIGHT_SPEAKER_POLARITY_CALLBACK = 10;
    /**
     * Test-state codes start at 31 so they stay apart from the speaker polarity codes;
     * SPEAKER_TEST_STOPPED carries no object.
     */
    private static final int SPEAKER_TEST_STARTED_CALLBACK = 31;
    private static final int SPEAKER_TEST_STOPPED_CALLBACK = 32;
    private static final int MULTI_SPEAKER_TEST_STARTED_CALLBACK = 33;

	/**
	 * Codes for StaticAppHandler only; they may reuse values such as 1 because the two Handlers
	 * are separate objects and each dispatches its own messages.
	 */
	private static final int MSG_SHOW_BUSY_PROGRESS_BAR = 0;
	private static final int MSG_HIDE_BUSY_PROGRESS_BAR = 1;

    private ProgressBar mProgressBar;

    private RelativeLayout mBlockScreenLayout;
    /**
     * Speaker/headphone switch and its two icons; they are only updated when the device supports
     * speaker model selection and is not in speakers mode.
     */
    private Switch mSpkHpSwitch = null;
    private ImageView mSpkHpSwitchSpk = null;
    private ImageView mSpkHpSwitchHp = null;
    private LinearLayout mSpkImageLayout;
	private ImageView mSpkImageBackground;
	private ImageView mSpkImageFrontLeft;
	private ImageView mSpkImageFrontCenter;
    private ImageView mSpkImageFrontRight;
    private ImageView mSpkImageRearLeft;
    private ImageView mSpkImageRearRight;
    private ImageView mSpkImageSubwoofer;
    private Button mSpkPolarityStartButton;
    private Button mSpkPolarityCancelButton;
    private Button mSpkPolarityPreviousButton;
    private Button mSpkPolarityNextButton;
    private Button mSpkPolarityApplyButton;
    private ToggleButton mSpkPolarityTestButton;
    private CheckBox mSpkPolarityInvertCheckBox;
    private TextView mSpkPolarityInfo;

    /**
     * Static, so building a new controller replaces both Handlers and later device callbacks reach
     * only the newest controller; the Handlers hold it through a WeakReference.
     */
    private static StaticAppHandler sStaticAppHandler;
    private static StaticCallbackHandler sStaticCallbackHandler; 

	private boolean mIsInit = false;
    /**
     * True while polarities may differ from the saved originals (after Start or an invert) and
     * must be written back by resetSpeakerPolarity; Apply clears it.
     */
    private boolean mNeedReset = false;
    /**
     * Current position in the test sequence; START means no test is running and only the Start
     * button is shown.
     */
    private SPEAKER_TEST_STEP mCurrentTestStep = SPEAKER_TEST_STEP.START;
    /**
     * Per-speaker flags that let the first polarity callback record the original value; once set,
     * nothing in this class clears them, so later callbacks only update the image.
     */
    private boolean mIsFrontLeftInverseInit = false;
    private boolean mIsFrontRightInverseInit = false;
    private boolean mIsFrontCenterInverseInit = false;
    private boolean mIsRearLeftInverseInit = false;
    private boolean mIsRearRightInverseInit = false;
    private boolean mIsSubwooferInverseInit = false;
    /**
     * Polarity values restored on Cancel or hide; filled by the first polarity callback for each
     * speaker and overwritten by Apply with the values current at that moment.
     */
    private boolean mOriginFrontLeftInverse = false;
    private boolean mOriginFrontRightInverse = false;
    private boolean mOriginFrontCenterInverse = false;
    private boolean mOriginRearLeftInverse = false;
    private boolean mOriginRearRightInverse = false;
    private boolean mOriginSubwooferInverse = false;
    /**
     * Set when a test is started from here or reported started by the device, and cleared by the
     * stop callback or by turning the test toggle off; checked before each stopSpeakerTest call.
     */
    private boolean mIsTestingSpeaker = false;
    
    /**
     * Optional host that owns its own cancel button; when set, the local cancel button stays
     * hidden.
     */
    private Listener mListener = null;

    /**
     * Device services are fetched once when the object is built and reused for every request and
     * listener registration.
     */
    private DeviceServices mServices = AppServices.instance().deviceServices();

    /**
     * Writes the user's switch choice to the device: checked selects headphones, unchecked
     * speakers; programmatic updates detach this listener first so they do not send a mode change.
     */
    private CompoundButton.OnCheckedChangeListener mSpkHpSwitchOnCheckChangedListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            if (isChecked) {
                mServices.spkConfigurationSettings().setHeadphonesMode();
            } else {
                mServices.spkConfigurationSettings().setSpeakersMode();
            }
        }
    };

	/**
	 * Filters by view id so only the invert checkbox triggers an inversion;
	 * updateSpeakerPolarityInverseCheckbox detaches this listener while it sets the box, so only
	 * user taps reach it.
	 */
	private CompoundButton.OnCheckedChangeListener mSpkPolarityCheckBox_OnCheckedChangedListener = new CompoundButton.OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			switch (buttonView.getId()) {
			case R.id.speakerPolarityInvertCheckBox:
                invertSpeakerPolarity();
				break;
			default:
				break;
			}
		}
	};

    /**
     * Shared click handler for Start, Cancel, Previous, Next and Apply: it picks the new step,
     * stops a running test, then either restores polarities or starts the test for the new step,
     * and finally redraws the step UI.
     */
    private View.OnClickListener mSpkTestStepButton_OnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Defaults mean a plain step change (Start, Previous, Next) restarts the test for the
            // new step and does not restore polarities.
            boolean needReset = false;
            boolean needStartTest = true;
			switch (v.getId()) {
			case R.id.buttonStart:
                // Start marks that polarities will differ from the originals, sets every speaker
                // of the configuration to non-inverted, and begins with the front left/right pair.
                mNeedReset = true;
                initSpeakerPolarity(); 
                mCurrentTestStep = SPEAKER_TEST_STEP.FRONT_LEFT_RIGHT;
                break;
            // Cancel returns to START and restores the saved originals; no test is started because
            // START has no speaker group.
            case R.id.buttonCancel:
                mCurrentTestStep = SPEAKER_TEST_STEP.START;
                needReset = true;
                needStartTest = false;
                break;
            case R.id.buttonPrevious:
                mCurrentTestStep = getPreviousTestStep();
                break;
            case R.id.buttonNext:
                mCurrentTestStep = getNextTestStep();
                break;
            // Apply ends the sequence and takes the device's current polarities as the new
            // originals, so a later Cancel or hide writes back these values and not the earlier
            // ones.
            case R.id.buttonApply:
                mCurrentTestStep = SPEAKER_TEST_STEP.START;
                mOriginFrontLeftInverse = mServices.spkSetupSettings().currentSpeakerPolarity(SPEAKER_TYPE.FRONT_LEFT);
                mOriginFrontRightInverse = mServices.spkSetupSettings().currentSpeakerPolarity(SPEAKER_TYPE.FRONT_RIGHT);
                mOriginFrontCenterInverse = mServices.spkSetupSettings().currentSpeakerPolarity(SPEAKER_TYPE.CENTER);
                mOriginRearLeftInverse = mServices.spkSetupSettings().currentSpeakerPolarity(SPEAKER_TYPE.REAR_LEFT);
                mOriginRearRightInverse = mServices.spkSetupSettings().currentSpeakerPolarity(SPEAKER_TYPE.REAR_RIGHT);
                mOriginSubwooferInverse = mServices.spkSetupSettings().currentSpeakerPolarity(SPEAKER_TYPE.SUBWOOFER);
                // Cleared so the following resetSpeakerPolarity in hide or cancel does nothing and
                // the applied values stay on the device.
                mNeedReset = false;
                needStartTest = false;
                break;
			default:
				return;
			}
            // The running test is stopped before any restore or new test, so a step change always
            // replaces the old speaker group rather than adding to it.
            if(mIsTestingSpeaker) {
                mServices.spkSetupSettings().stopSpeakerTest(); 
            }
            // Only Cancel sets needReset; resetSpeakerPolarity still returns early when mNeedReset
            // is false, for example when Cancel follows Apply with no change.
            if(needReset) {
                resetSpeakerPolarity(); 
            }
            else if(needStartTest) {
                startMultiSpeakerTest(); 
            }
            // Runs for every handled button, including Apply and Cancel, so text, images, buttons
            // and checkbox always match mCurrentTestStep.
            updateSpeakerPolarityTestStep(); 
        }
    };

    /**
     * Test toggle: checking it starts the group test for the current step; unchecking clears the
     * testing flag at once instead of waiting for the stop callback.
     */
    private CompoundButton.OnCheckedChangeListener mSpkTestButton_OnCheckedChangeListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            if(isChecked) {
                startMultiSpeakerTest(); 
            }
            else {
                mIsTestingSpeaker = false;
                mServices.spkSetupSettings().stopSpeakerTest(); 
            }
        }
    };

    /**
     * Last configuration laid out; starts as UNKNOWN so the first real configuration counts as a
     * change and triggers a polarity request.
     */
    private SPEAKER_CONFIGURATION currentSpkConfiguration = SPEAKER_CONFIGURATION.UNKNOWN;
	
	/**
	 * Must be built on a thread with a Looper, since the two Handlers are created here with the
	 * default constructor and bind to the current thread's Looper.
	 */
	public FragmentSpkPolarityController(View view) {
		sStaticAppHandler = new StaticAppHandler(this);
        sStaticCallbackHandler = new StaticCallbackHandler(this);

		mProgressBar = (ProgressBar) view.findViewById(R.id.progressBar);
        mSpkPolarityInfo = (TextView) view.findViewById(R.id.spkPolarityInfo);
        mBlockScreenLayout = (RelativeLayout) view.findViewById(R.id.layout_BlockScreen);
        // A clickable overlay consumes touches, so when it becomes visible the polarity controls
        // beneath it cannot be used.
        mBlockScreenLayout.setClickable(true);
        mBlockScreenLayout.setVisibility(View.GONE);
        mSpkImageLayout = (LinearLayout) view.findViewById(R.id.layout_SpeakerImage);
        mSpkImageBackground = (ImageView) view.findViewById(R.id.imageViewSpeaker);
        mSpkImageFrontLeft = (ImageView) view.findViewById(R.id.imageViewSpeakerFrontLeft);
        mSpkImageFrontCenter = (ImageView) view.findViewById(R.id.imageViewSpeakerFrontCenter);
        mSpkImageFrontRight = (ImageView) view.findViewById(R.id.imageViewSpeakerFrontRight);
        mSpkImageRearLeft = (ImageView) view.findViewById(R.id.imageViewSpeakerRearLeft);
        mSpkImageRearRight = (ImageView) view.findViewById(R.id.imageViewSpeakerRearRight);
        mSpkImageSubwoofer = (ImageView) view.findViewById(R.id.imageViewSpeakerSubwoofer);
        mSpkPolarityStartButton = (Button) view.findViewById(R.id.buttonStart);
        mSpkPolarityCancelButton = (Button) view.findViewById(R.id.buttonCancel);
        mSpkPolarityPreviousButton = (Button) view.findViewById(R.id.buttonPrevious);
        mSpkPolarityNextButton = (Button) view.findViewById(R.id.buttonNext);
        mSpkPolarityApplyButton = (Button) view.findViewById(R.id.buttonApply);
        mSpkPolarityTestButton = (ToggleButton) view.findViewById(R.id.toggleButtonTest);
        mSpkPolarityInvertCheckBox = (CheckBox) view.findViewById(R.id.speakerPolarityInvertCheckBox);
        mSpkHpSwitch = (Switch) view.findViewById(R.id.spk_hp_switch);
        mSpkHpSwitchSpk = (ImageView) view.findViewById(R.id.spk_hp_switch_spk);
        mSpkHpSwitchHp = (ImageView) view.findViewById(R.id.spk_hp_switch_hp);

		// The busy bar starts hidden; showBusyProgressBar makes it visible for a bounded time.
		mProgressBar.setVisibility(View.GONE);

		mSpkPolarityInvertCheckBox.setOnCheckedChangeListener(mSpkPolarityCheckBox_OnCheckedChangedListener);

        mSpkPolarityStartButton.setOnClickListener(mSpkTestStepButton_OnClickListener); 
        mSpkPolarityCancelButton.setOnClickListener(mSpkTestStepButton_OnClickListener); 
        mSpkPolarityPreviousButton.setOnClickListener(mSpkTestStepButton_OnClickListener); 
        mSpkPolarityNextButton.setOnClickListener(mSpkTestStepButton_OnClickListener); 
        mSpkPolarityApplyButton.setOnClickListener(mSpkTestStepButton_OnClickListener); 
        mSpkPolarityTestButton.setOnCheckedChangeListener(mSpkTestButton_OnCheckedChangeListener); 

        mSpkHpSwitch.setOnCheckedChangeListener(mSpkHpSwitchOnCheckChangedListener);

        // Lays out the views from the configuration already known to the services; the fresh
        // configuration requested in show() may redraw them later.
        updateSpeakerConfigurationUI(mServices.spkConfigurationSettings().currentSpeakerConfiguration());
	}

	/**
	 * The host listener decides where the cancel button is shown; set it before the first step
	 * change so showCancelButton picks the right one.
	 */
	public void setListener(Listener listener) {
		mListener = listener; 
	}

	public void removeListener() {
		if (mListener != null) {
			mListener = null; 
		}
	}

	/**
	 * Registration must come before the configuration request so the reply reaches this object;
	 * the busy bar hides after 3000 ms unless a front-left polarity reply hides it earlier.
	 */
	public void show() {
        mServices.spkSetupSettings().addSpkPolarityListener(this);
        mServices.spkSetupSettings().addSpkTestListener(this);
        mServices.spkConfigurationSettings().addListener(this);
        showBusyProgressBar(3000);
        mServices.spkConfigurationSettings().getSpeakerConfiguration(); 
	}

	/**
	 * Unregisters first so no new callbacks are queued, then drops messages already queued on both
	 * Handlers, so no stale update reaches the views after hiding.
	 */
	public void hide() {
        mServices.spkSetupSettings().removeSpkPolarityListener(this);
        mServices.spkSetupSettings().removeSpkTestListener(this);
        mServices.spkConfigurationSettings().removeListener(this);
        sStaticAppHandler.removeCallbacksAndMessages(null);
        sStaticCallbackHandler.removeCallbacksAndMessages(null);
        // Stops a running test before restoring polarities, matching the order used by the button
        // handler and cancelPolarityCalibration.
        if(mIsTestingSpeaker) {
            mServices.spkSetupSettings().stopSpeakerTest(); 
        }
        // Restores the saved originals only if a test sequence changed polarities without Apply.
        resetSpeakerPolarity(); 
	}

    /**
     * Removing the pending hide first restarts the timeout: a second call at 2000 ms with 3000 ms
     * moves the hide to 5000 ms rather than 3000 ms.
     */
    private void showBusyProgressBar(long delayMillis) {
        sStaticAppHandler.removeMessages(MSG_HIDE_BUSY_PROGRESS_BAR);
        mProgressBar.setVisibility(View.VISIBLE);
        sStaticAppHandler.sendEmptyMessageDelayed(MSG_HIDE_BUSY_PROGRESS_BAR, delayMillis);
    }

    /**
     * Also removes the pending timed hide, so a later timeout does not act on a bar that has
     * already been hidden.
     */
    private void hideBusyProgressBar() {
        sStaticAppHandler.removeMessages(MSG_HIDE_BUSY_PROGRESS_BAR);
        mProgressBar.setVisibility(View.GONE);
    }

    /**
     * Redraws everything that depends on the speaker configuration, resets the sequence to START,
     * and asks the device for polarities only when the configuration has changed to a known value.
     */
    private void updateSpeakerConfigurationUI(SPEAKER_CONFIGURATION spkConfiguration) {
        CtUtilityLogger.d(TAG, "updateSpeakerConfigurationUI()");
        boolean needGetSpkPolarity = false;
        // Compares with the previously laid out configuration: UNKNOWN to MULTI_CHANNEL_5_1 sets
        // the flag, while a repeated MULTI_CHANNEL_5_1 does not request polarities again.
        if(!currentSpkConfiguration.equals(spkConfiguration)) {
            needGetSpkPolarity = true; 
        }
        currentSpkConfiguration = spkConfiguration;

        // Each known configuration shows exactly the speaker images it contains; for example
        // MULTI_CHANNEL_3_1 shows front left, centre, front right and subwoofer and hides both
        // rear speakers.
        switch (currentSpkConfiguration) {
            case STEREO_2_0: 
                mSpkPolarityInfo.setVisibility(View.VISIBLE);
                mSpkImageLayout.setVisibility(View.VISIBLE);
                mSpkImageFrontLeft.setVisibility(View.VISIBLE); 
                mSpkImageFrontCenter.setVisibility(View.GONE); 
                mSpkImageFrontRight.setVisibility(View.VISIBLE); 
                mSpkImageRearLeft.setVisibility(View.GONE);
                mSpkImageRearRight.setVisibility(View.GONE);
                mSpkImageSubwoofer.setVisibility(View.GONE); 
                break;
            case MULTI_CHANNEL_2_1: 
                mSpkPolarityInfo.setVisibility(View.VISIBLE);
                mSpkImageLayout.setVisibility(View.VISIBLE);
                mSpkImageFrontLeft.setVisibility(View.VISIBLE); 
                mSpkImageFrontCenter.setVisibility(View.GONE); 
                mSpkImageFrontRight.setVisibility(View.VISIBLE); 
                mSpkImageRearLeft.setVisibility(View.GONE);
                mSpkImageRearRight.setVisibility(View.GONE);
                mSpkImageSubwoofer.setVisibility(View.VISIBLE); 
                break;
            case MULTI_CHANNEL_3_0: 
                mSpkPolarityInfo.setVisibility(View.VISIBLE);
                mSpkImageLayout.setVisibility(View.VISIBLE);
                mSpkImageFrontLeft.setVisibility(View.VISIBLE); 
                mSpkImageFrontCenter.setVisibility(View.VISIBLE); 
                mSpkImageFrontRight.setVisibility(View.VISIBLE); 
                mSpkImageRearLeft.setVisibility(View.GONE);
                mSpkImageRearRight.setVisibility(View.GONE);
                mSpkImageSubwoofer.setVisibility(View.GONE); 
                break;
            case MULTI_CHANNEL_3_1: 
                mSpkPolarityInfo.setVisibility(View.VISIBLE);
                mSpkImageLayout.setVisibility(View.VISIBLE);
                mSpkImageFrontLeft.setVisibility(View.VISIBLE); 
                mSpkImageFrontCenter.setVisibility(View.VISIBLE); 
                mSpkImageFrontRight.setVisibility(View.VISIBLE); 
                mSpkImageRearLeft.setVisibility(View.GONE);
                mSpkImageRearRight.setVisibility(View.GONE);
                mSpkImageSubwoofer.setVisibility(View.VISIBLE); 
                break;
            case MULTI_CHANNEL_4_0: 
                mSpkPolarityInfo.setVisibility(View.VISIBLE);
                mSpkImageLayout.setVisibility(View.VISIBLE);
                mSpkImageFrontLeft.setVisibility(View.VISIBLE); 
                mSpkImageFrontCenter.setVisibility(View.GONE); 
                mSpkImageFrontRight.setVisibility(View.VISIBLE);
                mSpkImageRearLeft.setVisibility(View.VISIBLE);
                mSpkImageRearRight.setVisibility(View.VISIBLE);
                mSpkImageSubwoofer.setVisibility(View.GONE); 
                break;
            case MULTI_CHANNEL_4_1: 
                mSpkPolarityInfo.setVisibility(View.VISIBLE);
                mSpkImageLayout.setVisibility(View.VISIBLE);
                mSpkImageFrontLeft.setVisibility(View.VISIBLE); 
                mSpkImageFrontCenter.setVisibility(View.GONE); 
                mSpkImageFrontRight.setVisibility(View.VISIBLE);
                mSpkImageRearLeft.setVisibility(View.VISIBLE);
                mSpkImageRearRight.setVisibility(View.VISIBLE);
                mSpkImageSubwoofer.setVisibility(View.VISIBLE); 
                break;
            case MULTI_CHANNEL_5_0: 
                mSpkPolarityInfo.setVisibility(View.VISIBLE);
                mSpkImageLayout.setVisibility(View.VISIBLE);
                mSpkImageFrontLeft.setVisibility(View.VISIBLE); 
                mSpkImageFrontCenter.setVisibility(View.VISIBLE); 
                mSpkImageFrontRight.setVisibility(View.VISIBLE); 
                mSpkImageRearLeft.setVisibility(View.VISIBLE);
                mSpkImageRearRight.setVisibility(View.VISIBLE);
                mSpkImageSubwoofer.setVisibility(View.GONE); 
                break;
            case MULTI_CHANNEL_5_1: 
                mSpkPolarityInfo.setVisibility(View.VISIBLE);
                mSpkImageLayout.setVisibility(View.VISIBLE);
                mSpkImageFrontLeft.setVisibility(View.VISIBLE); 
                mSpkImageFrontCenter.setVisibility(View.VISIBLE); 
                mSpkImageFrontRight.setVisibility(View.VISIBLE); 
                mSpkImageRearLeft.setVisibility(View.VISIBLE);
                mSpkImageRearRight.setVisibility(View.VISIBLE);
                mSpkImageSubwoofer.setVisibility(View.VISIBLE); 
                break;
            // Any configuration not listed, including UNKNOWN, hides the info text and images but
            // keeps their layout space, and cancels the polarity request since there are no
            // speakers to show.
            default: 
                mSpkPolarityInfo.setVisibility(View.INVISIBLE);
                mSpkImageLayout.setVisibility(View.INVISIBLE);
                needGetSpkPolarity = false;
                break;
        } 

        // A configuration update always abandons any step in progress; the polarities changed so
        // far are not restored here.
        mCurrentTestStep = SPEAKER_TEST_STEP.START; 
        updateSpeakerPolarityTestStep();

        // The speaker/headphone overlay only applies to devices with speaker model selection; on
        // others the block layout keeps its previous visibility.
        if(mServices.spkConfigurationSettings().supportSpeakerModelSelectionControl()) {
            if (mServices.spkConfigurationSettings().isSpeakersMode()){
                mBlockScreenLayout.setVisibility(View.GONE);
            } else {
                // Read from the device each time so the switch position follows the device state
                // and not the last user tap.
                boolean spkHpChecked = mServices.spkConfigurationSettings().isHeadphonesMode();
                boolean spkHpEnabled = mServices.spkConfigurationSettings().isSpeakersHeadphoneModeEnabled();
                CtUtilityLogger.d(TAG, "spkHpSwitchUpdate() - checked: " + spkHpChecked + ", enabled: " + spkHpEnabled);

                // Update switch UI.
                mSpkHpSwitch.setOnCheckedChangeListener(null);
                mSpkHpSwitch.setChecked(spkHpChecked);
                mSpkHpSwitch.setEnabled(spkHpEnabled);
                // Reattached only after setChecked and setEnabled, so those programmatic changes
                // do not send a mode command back to the device.
                mSpkHpSwitch.setOnCheckedChangeListener(mSpkHpSwitchOnCheckChangedListener);
                mSpkHpSwitchSpk.setEnabled(spkHpEnabled);
                mSpkHpSwitchHp.setEnabled(spkHpEnabled);

                // The two icons mark the active side only when switching is allowed; when
                // disabled, their selected state is left as it was.
                if (spkHpEnabled) {
                    mSpkHpSwitchSpk.setSelected(!spkHpChecked);
                    mSpkHpSwitchHp.setSelected(spkHpChecked);
                }
                // Outside speakers mode the overlay covers the polarity controls, since the test
                // drives speakers.
                mBlockScreenLayout.setVisibility(View.VISIBLE);
            }
        }
        
        // A test started before the configuration changed is stopped, since its speaker group may
        // not exist in the new layout.
        if(mIsTestingSpeaker) {
            mServices.spkSetupSettings().stopSpeakerTest(); 
        }

        // The busy bar stays until the front-left polarity reply hides it or 3000 ms pass.
        if(needGetSpkPolarity) { 
            showBusyProgressBar(3000);
            mServices.spkSetupSettings().getSpeakerPolaritySettings();
        } 
    } 

    /**
     * Builds the speaker group for the current step and asks the device to play the test on all of
     * them together; groups pair the speakers under test with front left and right as reference
     * where needed.
     */
    private void startMultiSpeakerTest(){
        ArrayList<SPEAKER_TYPE> speakerList = new ArrayList<SPEAKER_TYPE>(); 
        switch (mCurrentTestStep) {
            case FRONT_LEFT_RIGHT: 
                speakerList.add(SPEAKER_TYPE.FRONT_LEFT); 
                speakerList.add(SPEAKER_TYPE.FRONT_RIGHT); 
                break; 
            case REAR_LEFT_RIGHT: 
                speakerList.add(SPEAKER_TYPE.REAR_LEFT); 
                speakerList.add(SPEAKER_TYPE.REAR_RIGHT); 
                break; 
            case FRONT_REAR_PAIR: 
                speakerList.add(SPEAKER_TYPE.FRONT_LEFT); 
                speakerList.add(SPEAKER_TYPE.FRONT_RIGHT); 
                speakerList.add(SPEAKER_TYPE.REAR_LEFT); 
                speakerList.add(SPEAKER_TYPE.REAR_RIGHT); 
                break; 
            case FRONT_CENTER:
                speakerList.add(SPEAKER_TYPE.FRONT_LEFT); 
                speakerList.add(SPEAKER_TYPE.FRONT_RIGHT); 
                speakerList.add(SPEAKER_TYPE.CENTER); 
                break; 
            case SUBWOOFER: 
                speakerList.add(SPEAKER_TYPE.FRONT_LEFT); 
                speakerList.add(SPEAKER_TYPE.FRONT_RIGHT); 
                speakerList.add(SPEAKER_TYPE.SUBWOOFER); 
                break; 
            // START has no group, so no test is requested and the testing flag is left unchanged.
            default: 
                return; 
        }
        // Set before the device confirms, so a quick step change still stops this test even if the
        // started callback has not arrived yet.
        mIsTestingSpeaker = true; 
        mServices.spkSetupSettings().startMultiSpeakerTest(speakerList); 
    } 

    /**
     * Flips the polarity of the speaker on the non-reference side of the current group; the new
     * value is the inverse of what the device settings currently report for that speaker.
     */
    private void invertSpeakerPolarity() {
        switch (mCurrentTestStep) {
            // Only the right speaker is flipped, so front left stays the reference; each tap
            // toggles whether the pair matches.
            case FRONT_LEFT_RIGHT: 
                mServices.spkSetupSettings().setSpeakerPolarity(SPEAKER_TYPE.FRONT_RIGHT, !mServices.spkSetupSettings().currentSpeakerPolarity(SPEAKER_TYPE.FRONT_RIGHT)); 
                break; 
            case REAR_LEFT_RIGHT: 
                mServices.spkSetupSettings().setSpeakerPolarity(SPEAKER_TYPE.REAR_RIGHT, !mServices.spkSetupSettings().currentSpeakerPolarity(SPEAKER_TYPE.REAR_RIGHT)); 
                break; 
            // Both rear speakers are flipped in one batch so the rear pair keeps its own match
            // while its relation to the front pair changes.
            case FRONT_REAR_PAIR: 
                ArrayList<SpkPolarity> spkPolarityList = new ArrayList<SpkPolarity>() ;
                spkPolarityList.add(new SpkPolarity(SPEAKER_TYPE.REAR_LEFT, !mServices.spkSetupSettings().currentSpeakerPolarity(SPEAKER_TYPE.REAR_LEFT)));
                spkPolarityList.add(new SpkPolarity(SPEAKER_TYPE.REAR_RIGHT, !mServices.spkSetupSettings().currentSpeakerPolarity(SPEAKER_TYPE.REAR_RIGHT)));
                mServices.spkSetupSettings().setSpeakerPolarities(spkPolarityList);
                break; 
            case FRONT_CENTER: 
                mServices.spkSetupSettings().setSpeakerPolarity(SPEAKER_TYPE.CENTER, !mServices.spkSetupSettings().currentSpeakerPolarity(SPEAKER_TYPE.CENTER)); 
                break; 
            case SUBWOOFER: 
                mServices.spkSetupSettings().setSpeakerPolarity(SPEAKER_TYPE.SUBWOOFER, !mServices.spkSetupSettings().currentSpeakerPolarity(SPEAKER_TYPE.SUBWOOFER)); 
                break; 
            default: 
                return; 
        }
        // Any inversion means the device now differs from the originals, so hide or Cancel must
        // restore them unless Apply is pressed.
        mNeedReset = true; 
    } 

    /**
     * Sets every speaker of the current configuration to non-inverted as a common starting point
     * for the test; an unlisted configuration gives an empty list and nothing is sent.
     */
    private void initSpeakerPolarity(){
        ArrayList<SpkPolarity> spkPolarityList = new ArrayList<SpkPolarity>() ; 
        SPEAKER_CONFIGURATION currentSpeakerConfiguration = mServices.spkConfigurationSettings().currentSpeakerConfiguration(); 
        switch (currentSpeakerConfiguration) {
            case STEREO_2_0: 
                spkPolarityList.add(new SpkPolarity(SPEAKER_TYPE.FRONT_LEFT, false)); 
                spkPolarityList.add(new SpkPolarity(SPEAKER_TYPE.FRONT_RIGHT, false)); 
                break;
            case MULTI_CHANNEL_2_1: 
                spkPolarityList.add(new SpkPolarity(SPEAKER_TYPE.FRONT_LEFT, false)); 
                spkPolarityList.add(new SpkPolarity(SPEAKER_TYPE.FRONT_RIGHT, false)); 
                spkPolarityList.add(new SpkPolarity(SPEAKER_TYPE.SUBWOOFER, false)); 
                break; 
            case MULTI_CHANNEL_3_0: 
                spkPolarityList.add(new SpkPolarity(SPEAKER_TYPE.FRONT_LEFT, false)); 
                spkPolarityList.add(new SpkPolarity(SPEAKER_TYPE.FRONT_RIGHT, false)); 
                spkPolarityList.add(new SpkPolarity(SPEAKER_TYPE.CENTER, false)); 
                break; 
            case MULTI_CHANNEL_3_1: 
                spkPolarityList.add(new SpkPolarity(SPEAKER_TYPE.FRONT_LEFT, false)); 
                spkPolarityList.add(new SpkPolarity(SPEAKER_TYPE.FRONT_RIGHT, false)); 
                spkPolarityList.add(new SpkPolarity(SPEAKER_TYPE.CENTER, false)); 
                spkPolarityList.add(new SpkPolarity(SPEAKER_TYPE.SUBWOOFER, false)); 
                break; 
            case MULTI_CHANNEL_4_0: 
                spkPolarityList.add(new SpkPolarity(SPEAKER_TYPE.FRONT_LEFT, false)); 
                spkPolarityList.add(new SpkPolarity(SPEAKER_TYPE.FRONT_RIGHT, false)); 
                spkPolarityList.add(new SpkPolarity(SPEAKER_TYPE.REAR_LEFT, false)); 
                spkPolarityList.add(new SpkPolarity(SPEAKER_TYPE.REAR_RIGHT, false)); 
                break; 
            case MULTI_CHANNEL_4_1: 
                spkPolarityList.add(new SpkPolarity(SPEAKER_TYPE.FRONT_LEFT, false)); 
                spkPolarityList.add(new SpkPolarity(SPEAKER_TYPE.FRONT_RIGHT, false)); 
                spkPolarityList.add(new SpkPolarity(SPEAKER_TYPE.REAR_LEFT, false)); 
                spkPolarityList.add(new SpkPolarity(SPEAKER_TYPE.REAR_RIGHT, false)); 
                spkPolarityList.add(new SpkPolarity(SPEAKER_TYPE.SUBWOOFER, false)); 
                break; 
            case MULTI_CHANNEL_5_0: 
                spkPolarityList.add(new SpkPolarity(SPEAKER_TYPE.FRONT_LEFT, false)); 
                spkPolarityList.add(new SpkPolarity(SPEAKER_TYPE.FRONT_RIGHT, false)); 
                spkPolarityList.add(new SpkPolarity(SPEAKER_TYPE.CENTER, false)); 
                spkPolarityList.add(new SpkPolarity(SPEAKER_TYPE.REAR_LEFT, false)); 
                spkPolarityList.add(new SpkPolarity(SPEAKER_TYPE.REAR_RIGHT, false)); 
                break; 
            case MULTI_CHANNEL_5_1: 
                spkPolarityList.add(new SpkPolarity(SPEAKER_TYPE.FRONT_LEFT, false)); 
                spkPolarityList.add(new SpkPolarity(SPEAKER_TYPE.FRONT_RIGHT, false)); 
                spkPolarityList.add(new SpkPolarity(SPEAKER_TYPE.CENTER, false)); 
                spkPolarityList.add(new SpkPolarity(SPEAKER_TYPE.REAR_LEFT, false)); 
                spkPolarityList.add(new SpkPolarity(SPEAKER_TYPE.REAR_RIGHT, false)); 
                spkPolarityList.add(new SpkPolarity(SPEAKER_TYPE.SUBWOOFER, false)); 
                break; 
            default: 
                break;
        } 
        // An empty list means no known configuration, so the device is not sent an empty batch.
        if(!spkPolarityList.isEmpty()) {
            mServices.spkSetupSettings().setSpeakerPolarities(spkPolarityList);
        }
    } 

    /**
     * Writes the saved original polarity back to every speaker of the current configuration in one
     * batch, undoing Start and any inversions.
     */
    private void resetSpeakerPolarity() {
        // Does nothing after Apply or before any change, so calling it from hide, Cancel and
        // cancelPolarityCalibration is harmless when there is nothing to undo.
        if(!mNeedReset) return; 
        ArrayList<SpkPolarity> spkPolarityList = new ArrayList<SpkPolarity>() ;
        SPEAKER_CONFIGURATION currentSpeakerConfiguration = mServices.spkConfigurationSettings().currentSpeakerConfiguration();         
        switch (currentSpeakerConfiguration) {
            case STEREO_2_0: 
                spkPolarityList.add(new SpkPolarity(SPEAKER_TYPE.FRONT_LEFT, mOriginFrontLeftInverse)); 
                spkPolarityList.add(new SpkPolarity(SPEAKER_TYPE.FRONT_RIGHT, mOriginFrontRightInverse)); 
                break;
            case MULTI_CHANNEL_2_1: 
                spkPolarityList.add(new SpkPolarity(SPEAKER_TYPE.FRONT_LEFT, mOriginFrontLeftInverse)); 
                spkPolarityList.add(new SpkPolarity(SPEAKER_TYPE.FRONT_RIGHT, mOriginFrontRightInverse)); 
                spkPolarityList.add(new SpkPolarity(SPEAKER_TYPE.SUBWOOFER, mOriginSubwooferInverse)); 
                break; 
            case MULTI_CHANNEL_3_0: 
                spkPolarityList.add(new SpkPolarity(SPEAKER_TYPE.FRONT_LEFT, mOriginFrontLeftInverse)); 
                spkPolarityList.add(new SpkPolarity(SPEAKER_TYPE.FRONT_RIGHT, mOriginFrontRightInverse)); 
                spkPolarityList.add(new SpkPolarity(SPEAKER_TYPE.CENTER, mOriginFrontCenterInverse)); 
                break; 
            case MULTI_CHANNEL_3_1: 
                spkPolarityList.add(new SpkPolarity(SPEAKER_TYPE.FRONT_LEFT, mOriginFrontLeftInverse)); 
                spkPolarityList.add(new SpkPolarity(SPEAKER_TYPE.FRONT_RIGHT, mOriginFrontRightInverse)); 
                spkPolarityList.add(new SpkPolarity(SPEAKER_TYPE.CENTER, mOriginFrontCenterInverse)); 
                spkPolarityList.add(new SpkPolarity(SPEAKER_TYPE.SUBWOOFER, mOriginSubwooferInverse)); 
                break; 
            case MULTI_CHANNEL_4_0: 
                spkPolarityList.add(new SpkPolarity(SPEAKER_TYPE.FRONT_LEFT, mOriginFrontLeftInverse)); 
                spkPolarityList.add(new SpkPolarity(SPEAKER_TYPE.FRONT_RIGHT, mOriginFrontRightInverse)); 
                spkPolarityList.add(new SpkPolarity(SPEAKER_TYPE.REAR_LEFT, mOriginRearLeftInverse)); 
                spkPolarityList.add(new SpkPolarity(SPEAKER_TYPE.REAR_RIGHT, mOriginRearRightInverse)); 
                break; 
            case MULTI_CHANNEL_4_1: 
                spkPolarityList.add(new SpkPolarity(SPEAKER_TYPE.FRONT_LEFT, mOriginFrontLeftInverse)); 
                spkPolarityList.add(new SpkPolarity(SPEAKER_TYPE.FRONT_RIGHT, mOriginFrontRightInverse)); 
                spkPolarityList.add(new SpkPolarity(SPEAKER_TYPE.REAR_LEFT, mOriginRearLeftInverse)); 
                spkPolarityList.add(new SpkPolarity(SPEAKER_TYPE.REAR_RIGHT, mOriginRearRightInverse)); 
                spkPolarityList.add(new SpkPolarity(SPEAKER_TYPE.SUBWOOFER, mOriginSubwooferInverse)); 
                break; 
            case MULTI_CHANNEL_5_0: 
                spkPolarityList.add(new SpkPolarity(SPEAKER_TYPE.FRONT_LEFT, mOriginFrontLeftInverse)); 
                spkPolarityList.add(new SpkPolarity(SPEAKER_TYPE.FRONT_RIGHT, mOriginFrontRightInverse)); 
                spkPolarityList.add(new SpkPolarity(SPEAKER_TYPE.CENTER, mOriginFrontCenterInverse)); 
                spkPolarityList.add(new SpkPolarity(SPEAKER_TYPE.REAR_LEFT, mOriginRearLeftInverse)); 
                spkPolarityList.add(new SpkPolarity(SPEAKER_TYPE.REAR_RIGHT, mOriginRearRightInverse)); 
                break; 
            case MULTI_CHANNEL_5_1: 
                spkPolarityList.add(new SpkPolarity(SPEAKER_TYPE.FRONT_LEFT, mOriginFrontLeftInverse)); 
                spkPolarityList.add(new SpkPolarity(SPEAKER_TYPE.FRONT_RIGHT, mOriginFrontRightInverse)); 
                spkPolarityList.add(new SpkPolarity(SPEAKER_TYPE.CENTER, mOriginFrontCenterInverse)); 
                spkPolarityList.add(new SpkPolarity(SPEAKER_TYPE.REAR_LEFT, mOriginRearLeftInverse)); 
                spkPolarityList.add(new SpkPolarity(SPEAKER_TYPE.REAR_RIGHT, mOriginRearRightInverse)); 
                spkPolarityList.add(new SpkPolarity(SPEAKER_TYPE.SUBWOOFER, mOriginSubwooferInverse)); 
                break; 
            default: 
                break;
        } 
        // The flag is cleared only after a batch is sent; with an unknown configuration it stays
        // set so a later call can still restore the values.
        if(!spkPolarityList.isEmpty()) {
            mServices.spkSetupSettings().setSpeakerPolarities(spkPolarityList);
            mNeedReset = false; 
        }
    }

    /**
     * Sets the checkbox to show whether the group under test is currently inverted, without firing
     * an inversion; START leaves the box untouched.
     */
    private void updateSpeakerPolarityInverseCheckbox() {
        boolean checkBoxValue = false;  
        switch (mCurrentTestStep) {
            // For a pair the box shows mismatch, not raw polarity: front left false and front
            // right true gives checked, both true gives unchecked.
            case FRONT_LEFT_RIGHT: 
                checkBoxValue = (mServices.spkSetupSettings().currentSpeakerPolarity(SPEAKER_TYPE.FRONT_LEFT) != 
                        mServices.spkSetupSettings().currentSpeakerPolarity(SPEAKER_TYPE.FRONT_RIGHT)); 
                break; 
            case REAR_LEFT_RIGHT: 
                checkBoxValue = (mServices.spkSetupSettings().currentSpeakerPolarity(SPEAKER_TYPE.REAR_LEFT) != 
                        mServices.spkSetupSettings().currentSpeakerPolarity(SPEAKER_TYPE.REAR_RIGHT)); 
                break; 
            // Front left stands for the front pair and rear left for the rear pair, matching the
            // way invertSpeakerPolarity flips both rear speakers together.
            case FRONT_REAR_PAIR: 
                checkBoxValue = (mServices.spkSetupSettings().currentSpeakerPolarity(SPEAKER_TYPE.FRONT_LEFT) != 
                        mServices.spkSetupSettings().currentSpeakerPolarity(SPEAKER_TYPE.REAR_LEFT)); 
                break; 
            // Centre and subwoofer are compared with no reference speaker, so the box shows that
            // speaker's own inversion.
            case FRONT_CENTER:
                checkBoxValue = mServices.spkSetupSettings().currentSpeakerPolarity(SPEAKER_TYPE.CENTER); 
                break; 
            case SUBWOOFER: 
                checkBoxValue = mServices.spkSetupSettings().currentSpeakerPolarity(SPEAKER_TYPE.SUBWOOFER); 
                break; 
            default: 
                return; 
        } 
        // The listener is detached around setChecked so redrawing the box does not flip a polarity
        // and loop back through a polarity callback.
        mSpkPolarityInvertCheckBox.setOnCheckedChangeListener(null);
        mSpkPolarityInvertCheckBox.setChecked(checkBoxValue);
        mSpkPolarityInvertCheckBox.setOnCheckedChangeListener(mSpkPolarityCheckBox_OnCheckedChangedListener);
    } 

    /**
     * Redraws the four parts of the UI that depend on mCurrentTestStep; called after every step
     * change and after a configuration update.
     */
    private void updateSpeakerPolarityTestStep() {
        updateTestSpeakerInfo(); 
        updateTestSpeakerImage(); 
        updateTestSpeakerButton(); 
        updateSpeakerPolarityInverseCheckbox(); 
    } 

    /**
     * Returns the step before the current one in the sequence for the current configuration; any
     * pair not listed falls through to START.
     */
    private SPEAKER_TEST_STEP getPreviousTestStep() {
        SPEAKER_CONFIGURATION currentSpeakerConfiguration = mServices.spkConfigurationSettings().currentSpeakerConfiguration(); 
        switch (currentSpeakerConfiguration) {
            // Both of these sequences have only two steps, so going back always leads to front
            // left/right.
            case MULTI_CHANNEL_2_1: 
            case MULTI_CHANNEL_3_0: 
                return SPEAKER_TEST_STEP.FRONT_LEFT_RIGHT; 
            case MULTI_CHANNEL_3_1: 
                switch (mCurrentTestStep) {
                    case FRONT_CENTER: 
                        return SPEAKER_TEST_STEP.FRONT_LEFT_RIGHT; 
                    case SUBWOOFER: 
                        return SPEAKER_TEST_STEP.FRONT_CENTER; 
                    default: 
                        break;
                } 
                break; 
            case MULTI_CHANNEL_4_0: 
                switch (mCurrentTestStep) {
                    case REAR_LEFT_RIGHT: 
                        return SPEAKER_TEST_STEP.FRONT_LEFT_RIGHT; 
                    case FRONT_REAR_PAIR: 
                        return SPEAKER_TEST_STEP.REAR_LEFT_RIGHT; 
                    default: 
                        break;
                } 
                break; 
            case MULTI_CHANNEL_4_1: 
                switch (mCurrentTestStep) {
                    case REAR_LEFT_RIGHT: 
                        return SPEAKER_TEST_STEP.FRONT_LEFT_RIGHT; 
                    case FRONT_REAR_PAIR: 
                        return SPEAKER_TEST_STEP.REAR_LEFT_RIGHT; 
                    case SUBWOOFER: 
                        return SPEAKER_TEST_STEP.FRONT_REAR_PAIR; 
                    default: 
                        break;
                } 
                break; 
            case MULTI_CHANNEL_5_0: 
                switch (mCurrentTestStep) {
                    case REAR_LEFT_RIGHT: 
                        return SPEAKER_TEST_STEP.FRONT_LEFT_RIGHT; 
                    case FRONT_REAR_PAIR: 
                        return SPEAKER_TEST_STEP.REAR_LEFT_RIGHT; 
                    case FRONT_CENTER: 
                        return SPEAKER_TEST_STEP.FRONT_REAR_PAIR; 
                    default: 
                        break;
                } 
                break; 
            case MULTI_CHANNEL_5_1: 
                switch (mCurrentTestStep) {
                    case REAR_LEFT_RIGHT: 
                        return SPEAKER_TEST_STEP.FRONT_LEFT_RIGHT; 
                    case FRONT_REAR_PAIR: 
                        return SPEAKER_TEST_STEP.REAR_LEFT_RIGHT; 
                    case FRONT_CENTER: 
                        return SPEAKER_TEST_STEP.FRONT_REAR_PAIR; 
                    case SUBWOOFER: 
                        return SPEAKER_TEST_STEP.FRONT_CENTER; 
                    default: 
                        break;
                } 
                break; 
            default: 
                break;
        } 

        // STEREO_2_0 and unknown configurations land here; the Previous button is disabled on the
        // first step, so this is reached only from a state that has no earlier step.
        return SPEAKER_TEST_STEP.START; 
    }

    /**
     * Returns the step after the current one; for MULTI_CHANNEL_5_1 the order is front left/right,
     * rear left/right, front/rear pair, front centre, subwoofer.
     */
    private SPEAKER_TEST_STEP getNextTestStep() {
        SPEAKER_CONFIGURATION currentSpeakerConfiguration = mServices.spkConfigurationSettings().currentSpeakerConfiguration(); 
        switch (currentSpeakerConfiguration) {
            // Two-step sequences jump straight from front left/right to their second step without
            // checking the current step.
            case MULTI_CHANNEL_2_1: 
                return SPEAKER_TEST_STEP.SUBWOOFER; 
            case MULTI_CHANNEL_3_0: 
                return SPEAKER_TEST_STEP.FRONT_CENTER; 
            case MULTI_CHANNEL_3_1: 
                switch (mCurrentTestStep) {
                    case FRONT_LEFT_RIGHT: 
                        return SPEAKER_TEST_STEP.FRONT_CENTER; 
                    case FRONT_CENTER: 
                        return SPEAKER_TEST_STEP.SUBWOOFER; 
                    default: 
                        break;
                } 
                break; 
            case MULTI_CHANNEL_4_0: 
                switch (mCurrentTestStep) {
                    case FRONT_LEFT_RIGHT: 
                        return SPEAKER_TEST_STEP.REAR_LEFT_RIGHT; 
                    case REAR_LEFT_RIGHT: 
                        return SPEAKER_TEST_STEP.FRONT_REAR_PAIR; 
                    default: 
                        break;
                } 
                break; 
            case MULTI_CHANNEL_4_1: 
                switch (mCurrentTestStep) {
                    case FRONT_LEFT_RIGHT: 
                        return SPEAKER_TEST_STEP.REAR_LEFT_RIGHT; 
                    case REAR_LEFT_RIGHT: 
                        return SPEAKER_TEST_STEP.FRONT_REAR_PAIR; 
                    case FRONT_REAR_PAIR: 
                        return SPEAKER_TEST_STEP.SUBWOOFER; 
                    default: 
                        break;
                } 
                break; 
            case MULTI_CHANNEL_5_0: 
                switch (mCurrentTestStep) {
                    case FRONT_LEFT_RIGHT: 
                        return SPEAKER_TEST_STEP.REAR_LEFT_RIGHT; 
                    case REAR_LEFT_RIGHT: 
                        return SPEAKER_TEST_STEP.FRONT_REAR_PAIR; 
                    case FRONT_REAR_PAIR: 
                        return SPEAKER_TEST_STEP.FRONT_CENTER; 
                    default: 
                        break;
                } 
                break; 
            case MULTI_CHANNEL_5_1: 
                switch (mCurrentTestStep) {
                    case FRONT_LEFT_RIGHT: 
                        return SPEAKER_TEST_STEP.REAR_LEFT_RIGHT; 
                    case REAR_LEFT_RIGHT: 
                        return SPEAKER_TEST_STEP.FRONT_REAR_PAIR; 
                    case FRONT_REAR_PAIR: 
                        return SPEAKER_TEST_STEP.FRONT_CENTER; 
                    case FRONT_CENTER: 
                        return SPEAKER_TEST_STEP.SUBWOOFER; 
                    default: 
                        break;
                } 
                break; 
            default: 
                break;
        } 

        // The last step of each sequence, STEREO_2_0 and unknown configurations fall back to
        // START; on last steps the Next button is hidden, so Apply or Cancel ends the sequence
        // instead.
        return SPEAKER_TEST_STEP.START; 
    }

    /**
     * Shows the instruction text for the current step; START shows the general information text.
     */
    private void updateTestSpeakerInfo() {
        switch (mCurrentTestStep) {
            case FRONT_LEFT_RIGHT: 
                mSpkPolarityInfo.setText(R.string.speaker_configuration_polarity_test_front_left_right);
                break; 
            case REAR_LEFT_RIGHT:
                mSpkPolarityInfo.setText(R.string.speaker_configuration_polarity_test_rear_left_right);
                break; 
            case FRONT_REAR_PAIR: 
                mSpkPolarityInfo.setText(R.string.speaker_configuration_polarity_test_front_rear_pair);
                break; 
            case FRONT_CENTER: 
                mSpkPolarityInfo.setText(R.string.speaker_configuration_polarity_test_front_center);
                break; 
            case SUBWOOFER: 
                mSpkPolarityInfo.setText(R.string.speaker_configuration_polarity_test_subwoofer);
                break; 
            case START: 
                mSpkPolarityInfo.setText(R.string.speaker_configuration_polarity_info);
                break; 
            default: 
                break; 
        }
    } 

    /**
     * Keeps the speakers under test at full opacity and dims the rest; at START all are shown at
     * full opacity.
     */
    private void updateTestSpeakerImage() {
        switch (mCurrentTestStep) {
            case FRONT_LEFT_RIGHT: 
                dimSpeakerImage(SPEAKER_TYPE.FRONT_LEFT, false); 
                dimSpeakerImage(SPEAKER_TYPE.FRONT_RIGHT, false); 
                dimSpeakerImage(SPEAKER_TYPE.CENTER, true); 
                dimSpeakerImage(SPEAKER_TYPE.REAR_LEFT, true); 
                dimSpeakerImage(SPEAKER_TYPE.REAR_RIGHT, true); 
                dimSpeakerImage(SPEAKER_TYPE.SUBWOOFER, true); 
                break; 
            case REAR_LEFT_RIGHT: 
                dimSpeakerImage(SPEAKER_TYPE.FRONT_LEFT, true); 
                dimSpeakerImage(SPEAKER_TYPE.FRONT_RIGHT, true); 
                dimSpeakerImage(SPEAKER_TYPE.CENTER, true); 
                dimSpeakerImage(SPEAKER_TYPE.REAR_LEFT, false); 
                dimSpeakerImage(SPEAKER_TYPE.REAR_RIGHT, false); 
                dimSpeakerImage(SPEAKER_TYPE.SUBWOOFER, true); 
                break; 
            case FRONT_REAR_PAIR: 
                dimSpeakerImage(SPEAKER_TYPE.FRONT_LEFT, false); 
                dimSpeakerImage(SPEAKER_TYPE.FRONT_RIGHT, false); 
                dimSpeakerImage(SPEAKER_TYPE.CENTER, true); 
                dimSpeakerImage(SPEAKER_TYPE.REAR_LEFT, false); 
                dimSpeakerImage(SPEAKER_TYPE.REAR_RIGHT, false); 
                dimSpeakerImage(SPEAKER_TYPE.SUBWOOFER, true); 
                break; 
            case FRONT_CENTER: 
                dimSpeakerImage(SPEAKER_TYPE.FRONT_LEFT, false); 
                dimSpeakerImage(SPEAKER_TYPE.FRONT_RIGHT, false); 
                dimSpeakerImage(SPEAKER_TYPE.CENTER, false); 
                dimSpeakerImage(SPEAKER_TYPE.REAR_LEFT, true); 
                dimSpeakerImage(SPEAKER_TYPE.REAR_RIGHT, true); 
                dimSpeakerImage(SPEAKER_TYPE.SUBWOOFER, true); 
                break; 
            case SUBWOOFER: 
                dimSpeakerImage(SPEAKER_TYPE.FRONT_LEFT, false); 
                dimSpeakerImage(SPEAKER_TYPE.FRONT_RIGHT, false); 
                dimSpeakerImage(SPEAKER_TYPE.CENTER, true); 
                dimSpeakerImage(SPEAKER_TYPE.REAR_LEFT, true); 
                dimSpeakerImage(SPEAKER_TYPE.REAR_RIGHT, true); 
                dimSpeakerImage(SPEAKER_TYPE.SUBWOOFER, false); 
                break; 
            case START: 
                dimSpeakerImage(SPEAKER_TYPE.FRONT_LEFT, false); 
                dimSpeakerImage(SPEAKER_TYPE.FRONT_RIGHT, false); 
                dimSpeakerImage(SPEAKER_TYPE.CENTER, false); 
                dimSpeakerImage(SPEAKER_TYPE.REAR_LEFT, false); 
                dimSpeakerImage(SPEAKER_TYPE.REAR_RIGHT, false); 
                dimSpeakerImage(SPEAKER_TYPE.SUBWOOFER, false); 
                break; 
            default: 
                break; 
        }
    } 

    /**
     * Applies one of two opacity levels to a single speaker image; b_dim true gives the dimmed
     * level and false full opacity.
     */
    private void dimSpeakerImage(SPEAKER_TYPE spk_type, boolean b_dim) {
        // From Honeycomb on, View.setAlpha takes a float from 0 to 1, so dimmed is 0.5 and normal
        // is 1.0.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            float alpha = 0.5f ; 
            if(!b_dim) {
                alpha = 1.0f; 
            }

            switch (spk_type) {
                case FRONT_LEFT: 
                    mSpkImageFrontLeft.setAlpha(alpha); 
                    break; 
                case FRONT_RIGHT: 
                    mSpkImageFrontRight.setAlpha(alpha); 
                    break; 
                case CENTER: 
                    mSpkImageFrontCenter.setAlpha(alpha); 
                    break; 
                case REAR_LEFT: 
                    mSpkImageRearLeft.setAlpha(alpha); 
                    break; 
                case REAR_RIGHT: 
                    mSpkImageRearRight.setAlpha(alpha); 
                    break; 
                case SUBWOOFER: 
                    mSpkImageSubwoofer.setAlpha(alpha); 
                    break; 
                default: 
                    break;
            } 
        } 
        else {
            // Older platforms use ImageView.setAlpha with an int from 0 to 255, so dimmed is 200
            // and normal 255, a lighter dim than 0.5.
            int alpha = 200; 
            if(!b_dim) {
                alpha = 255; 
            }

            switch (spk_type) {
                case FRONT_LEFT: 
                    mSpkImageFrontLeft.setAlpha(alpha); 
                    break; 
                case FRONT_RIGHT: 
                    mSpkImageFrontRight.setAlpha(alpha); 
                    break; 
                case CENTER: 
                    mSpkImageFrontCenter.setAlpha(alpha); 
                    break; 
                case REAR_LEFT: 
                    mSpkImageRearLeft.setAlpha(alpha); 
                    break; 
                case REAR_RIGHT: 
                    mSpkImageRearRight.setAlpha(alpha); 
                    break; 
                case SUBWOOFER: 
                    mSpkImageSubwoofer.setAlpha(alpha); 
                    break; 
                default: 
                    break;
            } 
        } 
    }

    /**
     * Chooses which navigation buttons appear for the current step: Next on steps that have a
     * following step, Apply on the last step of the configuration's sequence, and only Start at
     * START.
     */
    private void updateTestSpeakerButton() {
        SPEAKER_CONFIGURATION currentSpeakerConfiguration = mServices.spkConfigurationSettings().currentSpeakerConfiguration(); 
        switch (mCurrentTestStep) {
            case FRONT_LEFT_RIGHT: 
                switch (currentSpeakerConfiguration) {
                    case STEREO_2_0: 
                        mSpkPolarityStartButton.setVisibility(View.GONE); 
                        mSpkPolarityPreviousButton.setVisibility(View.VISIBLE); 
                        mSpkPolarityNextButton.setVisibility(View.GONE); 
                        mSpkPolarityApplyButton.setVisibility(View.VISIBLE); 
                        mSpkPolarityTestButton.setVisibility(View.VISIBLE); 
                        mSpkPolarityInvertCheckBox.setVisibility(View.VISIBLE); 
                        showCancelButton(); 
                        break; 
                    default: 
                        mSpkPolarityStartButton.setVisibility(View.GONE); 
                        mSpkPolarityPreviousButton.setVisibility(View.VISIBLE); 
                        mSpkPolarityNextButton.setVisibility(View.VISIBLE); 
                        mSpkPolarityApplyButton.setVisibility(View.GONE); 
                        mSpkPolarityTestButton.setVisibility(View.VISIBLE); 
                        mSpkPolarityInvertCheckBox.setVisibility(View.VISIBLE); 
                        showCancelButton(); 
                        break;
                }
                // Previous is shown but disabled on the first step of every sequence, since there
                // is no earlier test step.
                mSpkPolarityPreviousButton.setEnabled(false);
                break; 
            case REAR_LEFT_RIGHT: 
                mSpkPolarityStartButton.setVisibility(View.GONE); 
                mSpkPolarityPreviousButton.setVisibility(View.VISIBLE); 
                mSpkPolarityNextButton.setVisibility(View.VISIBLE); 
                mSpkPolarityApplyButton.setVisibility(View.GONE); 
                mSpkPolarityTestButton.setVisibility(View.VISIBLE); 
                mSpkPolarityInvertCheckBox.setVisibility(View.VISIBLE); 
                mSpkPolarityPreviousButton.setEnabled(true); 
                showCancelButton(); 
                break; 
            case FRONT_REAR_PAIR: 
                switch (currentSpeakerConfiguration) {
                    // MULTI_CHANNEL_4_0 ends at the front/rear pair, so Apply replaces Next there;
                    // 4_1, 5_0 and 5_1 continue.
                    case MULTI_CHANNEL_4_0: 
                        mSpkPolarityStartButton.setVisibility(View.GONE); 
                        mSpkPolarityPreviousButton.setVisibility(View.VISIBLE); 
                        mSpkPolarityNextButton.setVisibility(View.GONE); 
                        mSpkPolarityApplyButton.setVisibility(View.VISIBLE); 
                        mSpkPolarityTestButton.setVisibility(View.VISIBLE); 
                        mSpkPolarityInvertCheckBox.setVisibility(View.VISIBLE); 
                        showCancelButton(); 
                        break; 
                    default: 
                        mSpkPolarityStartButton.setVisibility(View.GONE); 
                        mSpkPolarityPreviousButton.setVisibility(View.VISIBLE); 
                        mSpkPolarityNextButton.setVisibility(View.VISIBLE); 
                        mSpkPolarityApplyButton.setVisibility(View.GONE); 
                        mSpkPolarityTestButton.setVisibility(View.VISIBLE); 
                        mSpkPolarityInvertCheckBox.setVisibility(View.VISIBLE); 
                        showCancelButton(); 
                        break;
                }
                mSpkPolarityPreviousButton.setEnabled(true);
                break; 
            case FRONT_CENTER: 
                switch (currentSpeakerConfiguration) {
                    case MULTI_CHANNEL_3_0: 
                    case MULTI_CHANNEL_5_0: 
                        mSpkPolarityStartButton.setVisibility(View.GONE); 
                        mSpkPolarityPreviousButton.setVisibility(View.VISIBLE); 
                        mSpkPolarityNextButton.setVisibility(View.GONE); 
                        mSpkPolarityApplyButton.setVisibility(View.VISIBLE); 
                        mSpkPolarityTestButton.setVisibility(View.VISIBLE); 
                        mSpkPolarityInvertCheckBox.setVisibility(View.VISIBLE); 
                        showCancelButton(); 
                        break; 
                    default: 
                        mSpkPolarityStartButton.setVisibility(View.GONE); 
                        mSpkPolarityPreviousButton.setVisibility(View.VISIBLE); 
                        mSpkPolarityNextButton.setVisibility(View.VISIBLE); 
                        mSpkPolarityApplyButton.setVisibility(View.GONE); 
                        mSpkPolarityTestButton.setVisibility(View.VISIBLE); 
                        mSpkPolarityInvertCheckBox.setVisibility(View.VISIBLE); 
                        showCancelButton(); 
                        break;
                }
                mSpkPolarityPreviousButton.setEnabled(true);
                break; 
            case SUBWOOFER: 
                switch (currentSpeakerConfiguration) {
                    case MULTI_CHANNEL_2_1: 
                    case MULTI_CHANNEL_3_1: 
                    case MULTI_CHANNEL_4_1: 
                    case MULTI_CHANNEL_5_1: 
                        mSpkPolarityStartButton.setVisibility(View.GONE); 
                        mSpkPolarityPreviousButton.setVisibility(View.VISIBLE); 
                        mSpkPolarityNextButton.setVisibility(View.GONE); 
                        mSpkPolarityApplyButton.setVisibility(View.VISIBLE); 
                        mSpkPolarityTestButton.setVisibility(View.VISIBLE); 
                        mSpkPolarityInvertCheckBox.setVisibility(View.VISIBLE); 
                        showCancelButton(); 
                        break; 
                    default: 
                        mSpkPolarityStartButton.setVisibility(View.GONE); 
                        mSpkPolarityPreviousButton.setVisibility(View.VISIBLE); 
                        mSpkPolarityNextButton.setVisibility(View.VISIBLE); 
                        mSpkPolarityApplyButton.setVisibility(View.GONE); 
                        mSpkPolarityTestButton.setVisibility(View.VISIBLE); 
                        mSpkPolarityInvertCheckBox.setVisibility(View.VISIBLE); 
                        showCancelButton(); 
                        break;
                }
                mSpkPolarityPreviousButton.setEnabled(true);
                break; 
            // START hides every test control and the cancel button, leaving only Start.
            case START: 
                mSpkPolarityStartButton.setVisibility(View.VISIBLE); 
                mSpkPolarityPreviousButton.setVisibility(View.GONE); 
                mSpkPolarityNextButton.setVisibility(View.GONE); 
                mSpkPolarityApplyButton.setVisibility(View.GONE); 
                mSpkPolarityTestButton.setVisibility(View.GONE); 
                mSpkPolarityInvertCheckBox.setVisibility(View.GONE); 
                hideCancelButton(); 
                break; 
            default: 
                break; 
        }
    } 

    /**
     * With a host listener the host shows its own cancel button and the local one is hidden;
     * without one the local button is shown.
     */
    private void showCancelButton() {
        if (mListener != null) {
        	mSpkPolarityCancelButton.setVisibility(View.GONE);
            mListener.showCancelButton(); 
        }
        else {
        	mSpkPolarityCancelButton.setVisibility(View.VISIBLE);
        }
    } 

    /**
     * Hides the local button and, if present, asks the host to hide its own.
     */
    private void hideCancelButton() {
    	mSpkPolarityCancelButton.setVisibility(View.GONE);
        if (mListener != null) {
            mListener.hideCancelButton();
        }
    } 

    /**
     * Runs on each front-left polarity reply: the first reply is kept as the original value, the
     * image's selected state shows inversion, and the checkbox is recomputed since it depends on
     * pair polarity.
     */
    private void updateFrontLeftSpeakerPolarityUI(boolean is_inverse) {
        if(!mIsFrontLeftInverseInit) {
            mOriginFrontLeftInverse = is_inverse; 
            mIsFrontLeftInverseInit = true; 
        }
        mSpkImageFrontLeft.setSelected(is_inverse); 
        updateSpeakerPolarityInverseCheckbox(); 
    } 

    /**
     * Same handling as front left for the front right speaker; the checkbox refresh matters most
     * here because this is the side the invert action flips.
     */
    private void updateFrontRightSpeakerPolarityUI(boolean is_inverse) {
        if(!mIsFrontRightInverseInit) {
            mOriginFrontRightInverse = is_inverse; 
            mIsFrontRightInverseInit = true; 
        }
        mSpkImageFrontRight.setSelected(is_inverse); 
        updateSpeakerPolarityInverseCheckbox(); 
    } 

    /**
     * Same handling for the centre speaker, whose own polarity drives the checkbox on the front
     * centre step.
     */
    private void updateCenterSpeakerPolarityUI(boolean is_inverse) {
        if(!mIsFrontCenterInverseInit) {
            mOriginFrontCenterInverse = is_inverse; 
            mIsFrontCenterInverseInit = true; 
        }
        mSpkImageFrontCenter.setSelected(is_inverse);
        updateSpeakerPolarityInverseCheckbox(); 
    } 

    /**
     * Same handling for the rear left speaker, the rear reference in the front/rear pair
     * comparison.
     */
    private void updateRearLeftSpeakerPolarityUI(boolean is_inverse) {
        if(!mIsRearLeftInverseInit) {
            mOriginRearLeftInverse = is_inverse; 
            mIsRearLeftInverseInit = true; 
        }
        mSpkImageRearLeft.setSelected(is_inverse);
        updateSpeakerPolarityInverseCheckbox(); 
    } 

    /**
     * Same handling for the rear right speaker.
     */
    private void updateRearRightSpeakerPolarityUI(boolean is_inverse) {
        if(!mIsRearRightInverseInit) {
            mOriginRearRightInverse = is_inverse; 
            mIsRearRightInverseInit = true; 
        }
        mSpkImageRearRight.setSelected(is_inverse);
        updateSpeakerPolarityInverseCheckbox(); 
    } 

    /**
     * Same handling for the subwoofer, whose own polarity drives the checkbox on the subwoofer
     * step.
     */
    private void updateSubwooferSpeakerPolarityUI(boolean is_inverse) {
        if(!mIsSubwooferInverseInit) {
            mOriginSubwooferInverse = is_inverse; 
            mIsSubwooferInverseInit = true; 
        }
        mSpkImageSubwoofer.setSelected(is_inverse);
        updateSpeakerPolarityInverseCheckbox(); 
    } 

    /**
     * Mirrors a device-reported test start on the toggle with its listener detached, so the redraw
     * does not start a second test.
     */
    private void updateSpeakerTestStartedUI(SpkSetupSettings.SPEAKER_TYPE speaker) {
        mSpkPolarityTestButton.setOnCheckedChangeListener(null); 
        mSpkPolarityTestButton.setChecked(true); 
        mSpkPolarityTestButton.setOnCheckedChangeListener(mSpkTestButton_OnCheckedChangeListener); 
        mIsTestingSpeaker = true; 
    }

    private void updateMultiSpeakerTestStartedUI(ArrayList<SpkSetupSettings.SPEAKER_TYPE> speakerList) {
        mSpkPolarityTestButton.setOnCheckedChangeListener(null); 
        mSpkPolarityTestButton.setChecked(true); 
        mSpkPolarityTestButton.setOnCheckedChangeListener(mSpkTestButton_OnCheckedChangeListener); 
        mIsTestingSpeaker = true; 
    } 

    /**
     * Mirrors a device-reported stop on the toggle without calling stopSpeakerTest again, and
     * clears the testing flag.
     */
    private void updateSpeakerTestStoppedUI() {
        mSpkPolarityTestButton.setOnCheckedChangeListener(null); 
        mSpkPolarityTestButton.setChecked(false); 
        mSpkPolarityTestButton.setOnCheckedChangeListener(mSpkTestButton_OnCheckedChangeListener); 
        mIsTestingSpeaker = false; 
    } 

    /**
     * Device callbacks may come from a non-UI thread, so each one only posts a Message carrying
     * its value; the view work happens in StaticCallbackHandler.handleMessage.
     */
    @Override
	public void updateSpeakerConfiguration(SPEAKER_CONFIGURATION spkConfiguration) {
		// The configuration enum travels as msg.obj and is cast back by the handler; the boolean
		// callbacks below send a boxed Boolean the same way.
		Message message = Message.obtain(sStaticCallbackHandler, SPEAKER_CONFIGURATION_CALLBACK, spkConfiguration);
    	sStaticCallbackHandler.sendMessage(message);
	}

    @Override
	public void updateFrontLeftSpeakerPolarity(boolean is_inverse) {
		Message message = Message.obtain(sStaticCallbackHandler, FRONT_LEFT_SPEAKER_POLARITY_CALLBACK, is_inverse);
    	sStaticCallbackHandler.sendMessage(message);
	}

    @Override
	public void updateFrontRightSpeakerPolarity(boolean is_inverse) {
		Message message = Message.obtain(sStaticCallbackHandler, FRONT_RIGHT_SPEAKER_POLARITY_CALLBACK, is_inverse);
    	sStaticCallbackHandler.sendMessage(message);
	}

    @Override
	public void updateCenterSpeakerPolarity(boolean is_inverse) {
		Message message = Message.obtain(sStaticCallbackHandler, CENTER_SPEAKER_POLARITY_CALLBACK, is_inverse);
    	sStaticCallbackHandler.sendMessage(message);
	}

    @Override
	public void updateSubwooferSpeakerPolarity(boolean is_inverse) {
		Message message = Message.obtain(sStaticCallbackHandler, SUBWOOFER_SPEAKER_POLARITY_CALLBACK, is_inverse);
    	sStaticCallbackHandler.sendMessage(message);
	}

    /**
     * Side speaker replies are queued like the others, but the handler only logs them because this
     * screen has no side speaker views.
     */
    @Override
    public void updateSideLeftSpeakerPolarity(boolean is_inverse) {
        Message message = Message.obtain(sStaticCallbackHandler, SIDE_LEFT_SPEAKER_POLARITY_CALLBACK, is_inverse);
        sStaticCallbackHandler.sendMessage(message);
    }

    @Override
    public void updateSideRightSpeakerPolarity(boolean is_inverse) {
        Message message = Message.obtain(sStaticCallbackHandler, SIDE_RIGHT_SPEAKER_POLARITY_CALLBACK, is_inverse);
        sStaticCallbackHandler.sendMessage(message);
    }

    @Override
    public void updateRearLeftSpeakerPolarity(boolean is_inverse) {
        Message message = Message.obtain(sStaticCallbackHandler, REAR_LEFT_SPEAKER_POLARITY_CALLBACK, is_inverse);
        sStaticCallbackHandler.sendMessage(message);
    }

    @Override
    public void updateRearRightSpeakerPolarity(boolean is_inverse) {
        Message message = Message.obtain(sStaticCallbackHandler, REAR_RIGHT_SPEAKER_POLARITY_CALLBACK, is_inverse);
        sStaticCallbackHandler.sendMessage(message);
    }

    /**
     * The empty overrides below belong to the listener interfaces but carry settings this screen
     * does not display.
     */
    @Override
    public void updateSpeakerModel(short SpeakerModel) {
    }

    @Override
    public void updateSpeakerPresetSupportChanged() {
    }

    @Override
    public void updateSpeakerTestStarted(SpkSetupSettings.SPEAKER_TYPE speaker) {
        Message message = Message.obtain(sStaticCallbackHandler, SPEAKER_TEST_STARTED_CALLBACK, speaker); 
        sStaticCallbackHandler.sendMessage(message); 
    }

    @Override
    public void updateMultiSpeakerTestStarted(ArrayList<SpkSetupSettings.SPEAKER_TYPE> speakerList) {
        Message message = Message.obtain(sStaticCallbackHandler, MULTI_SPEAKER_TEST_STARTED_CALLBACK, speakerList); 
        sStaticCallbackHandler.sendMessage(message); 
    }

    @Override
    public void updateSpeakerTestStopped() {
        sStaticCallbackHandler.sendEmptyMessage(SPEAKER_TEST_STOPPED_CALLBACK); 
    }

    @Override
    public void updateSpeakerPreset(short preset){
    }

    @Override
    public void updateBassManagementCrossoverFreq(int bassManagementCrossoverFreq){
    }

    @Override
    public void updateBassManagementEnable(boolean is_enable){
    }

    @Override
    public void updateBassManagementSubwooferBoostEnable(boolean is_enable){
    }

    @Override
    public void updateSPDIFInDirectEnable(boolean is_enable){
    }

    @Override
    public void updateDirectModeEnable(boolean is_enable){
    }

    @Override
    public void updateFullRangeFrontLeftRightEnable(boolean is_enable){
    }

    @Override
	public void updateFullRangeRearLeftRightEnable(boolean is_enable) {
	}

    @Override
    public void updatePowerAdapterHighWattageAvailable(boolean is_avaliable) {
    }

    @Override
    public void updatePowerAdapterHighWattageEnable(boolean is_enable) {
    }

    @Override
    public void updateHeadphoneHighGainEnable(boolean is_enable) {

    }

    @Override
    public void updateSpeakerConfigurationChanged(){
    }

    /**
     * Unlike the other callbacks, this runs directly on the caller's thread rather than through
     * the Handler; it stops any test, returns to START, restores originals if needed and redraws.
     */
    @Override
    public void cancelPolarityCalibration() {
        if(mIsTestingSpeaker) {
            mServices.spkSetupSettings().stopSpeakerTest(); 
        }
        mCurrentTestStep = SPEAKER_TEST_STEP.START; 
        resetSpeakerPolarity(); 
        updateSpeakerPolarityTestStep(); 
    } 

    /**
     * Owns the busy bar timeout; the WeakReference lets the controller be collected even while a
     * delayed hide message is still queued.
     */
    static class StaticAppHandler extends Handler {
    	WeakReference<FragmentSpkPolarityController> mTarget = null;
    	
        StaticAppHandler(FragmentSpkPolarityController target) {
        	mTarget = new WeakReference<FragmentSpkPolarityController>(target);
        }

        /**
         * Messages for a collected controller are dropped, since there are no views left to
         * update.
         */
        @Override
        public void handleMessage(Message msg) {
        	FragmentSpkPolarityController target = mTarget.get();
            
            if (target != null) {
                switch (msg.what) {
                    case MSG_SHOW_BUSY_PROGRESS_BAR: {
                        target.showBusyProgressBar(3000);
                    }
                    break;

                    case MSG_HIDE_BUSY_PROGRESS_BAR: {
                        // The hide is skipped when another hide message is still queued, so an
                        // earlier timeout cannot cut short a later, longer one.
                        if(!hasMessages(MSG_HIDE_BUSY_PROGRESS_BAR)) {
                            target.hideBusyProgressBar();
                        }
                    }
                    break;
                }
            }
        }
    }

    /**
     * Runs the view updates for all device callbacks on the thread whose Looper it was created on;
     * hide() clears its queue so no stale update follows.
     */
    static class StaticCallbackHandler extends Handler {
    	private WeakReference<FragmentSpkPolarityController> mTarget = null;
    	
        StaticCallbackHandler(FragmentSpkPolarityController target) {
        	mTarget = new WeakReference<FragmentSpkPolarityController>(target);
        }

        /**
         * Dispatches on msg.what and casts msg.obj to the type its sender put in: the
         * configuration enum, a Boolean, a speaker type or a speaker list.
         */
        @Override
        public void handleMessage(Message msg) {
        	FragmentSpkPolarityController target = mTarget.get();
        	if (target != null) {
        		if (msg.what == FragmentSpkPolarityController.SPEAKER_CONFIGURATION_CALLBACK) {
                    CtUtilityLogger.i(TAG, "handleMessage, SPEAKER_CONFIGURATION_CALLBACK");
                    target.updateSpeakerConfigurationUI((SPEAKER_CONFIGURATION) msg.obj); 
                }
                else if (msg.what == FragmentSpkPolarityController.FRONT_LEFT_SPEAKER_POLARITY_CALLBACK) {
                    CtUtilityLogger.i(TAG, "handleMessage, FRONT_LEFT_SPEAKER_POLARITY_CALLBACK");
                    target.updateFrontLeftSpeakerPolarityUI((Boolean) msg.obj);
                    // Only the front-left reply hides the busy bar, as the earliest sign that the
                    // polarity request was answered; other speakers' replies leave the bar to its
                    // timeout.
                    target.hideBusyProgressBar();
                }
                else if (msg.what == FragmentSpkPolarityController.FRONT_RIGHT_SPEAKER_POLARITY_CALLBACK) {
                    CtUtilityLogger.i(TAG, "handleMessage, FRONT_RIGHT_SPEAKER_POLARITY_CALLBACK");
                    target.updateFrontRightSpeakerPolarityUI((Boolean) msg.obj);
                }
                else if (msg.what == FragmentSpkPolarityController.CENTER_SPEAKER_POLARITY_CALLBACK) {
                    CtUtilityLogger.i(TAG, "handleMessage, CENTER_SPEAKER_POLARITY_CALLBACK");
                    target.updateCenterSpeakerPolarityUI((Boolean) msg.obj);
                }
                else if (msg.what == FragmentSpkPolarityController.SUBWOOFER_SPEAKER_POLARITY_CALLBACK) {
	                CtUtilityLogger.i(TAG, "handleMessage, SUBWOOFER_SPEAKER_POLARITY_CALLBACK");
	                target.updateSubwooferSpeakerPolarityUI((Boolean) msg.obj);
	            }
				else if (msg.what == FragmentSpkPolarityController.REAR_LEFT_SPEAKER_POLARITY_CALLBACK) {
					CtUtilityLogger.i(TAG, "handleMessage, REAR_LEFT_SPEAKER_POLARITY_CALLBACK");
					target.updateRearLeftSpeakerPolarityUI((Boolean) msg.obj);
				}
				else if (msg.what == FragmentSpkPolarityController.REAR_RIGHT_SPEAKER_POLARITY_CALLBACK) {
					CtUtilityLogger.i(TAG, "handleMessage, REAR_RIGHT_SPEAKER_POLARITY_CALLBACK");
					target.updateRearRightSpeakerPolarityUI((Boolean) msg.obj);
				}
				else if (msg.what == FragmentSpkPolarityController.SIDE_LEFT_SPEAKER_POLARITY_CALLBACK) {
					CtUtilityLogger.i(TAG, "handleMessage, SIDE_LEFT_SPEAKER_POLARITY_CALLBACK");
				}
				else if (msg.what == FragmentSpkPolarityController.SIDE_RIGHT_SPEAKER_POLARITY_CALLBACK) {
					CtUtilityLogger.i(TAG, "handleMessage, SIDE_RIGHT_SPEAKER_POLARITY_CALLBACK");
				}
	            else if (msg.what == FragmentSpkPolarityController.SPEAKER_TEST_STARTED_CALLBACK) {
	                CtUtilityLogger.i(TAG, "handleMessage, SPEAKER_TEST_STARTED_CALLBACK");
	                target.updateSpeakerTestStartedUI((SPEAKER_TYPE) msg.obj); 	
	            }
	            else if (msg.what == FragmentSpkPolarityController.SPEAKER_TEST_STOPPED_CALLBACK) {
	                CtUtilityLogger.i(TAG, "handleMessage, SPEAKER_TEST_STOPPED_CALLBACK");
	                target.updateSpeakerTestStoppedUI(); 	
	            }
	            else if (msg.what == FragmentSpkPolarityController.MULTI_SPEAKER_TEST_STARTED_CALLBACK) {
	                CtUtilityLogger.i(TAG, "handleMessage, MULTI_SPEAKER_TEST_STARTED_CALLBACK");
	                // The list cast is unchecked; it holds because only
	                // updateMultiSpeakerTestStarted sends this code.
	                target.updateMultiSpeakerTestStartedUI((ArrayList<SPEAKER_TYPE>) msg.obj); 	
                }
            }
        }
    }

    /**
     * Test steps in navigation order; each configuration walks a subset of them, chosen by
     * getNextTestStep and getPreviousTestStep.
     */
    private enum SPEAKER_TEST_STEP {START, FRONT_LEFT_RIGHT, REAR_LEFT_RIGHT, FRONT_REAR_PAIR, FRONT_CENTER, SUBWOOFER};

	/**
	 * Lets a host supply its own cancel control; showCancelButton and hideCancelButton are called
	 * as the sequence enters and leaves START.
	 */
	public static interface Listener {
		public void showCancelButton();
		public void hideCancelButton(); 
	}

}
