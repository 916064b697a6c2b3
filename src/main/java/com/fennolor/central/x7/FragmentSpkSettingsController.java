/*
 * Drives a speaker settings screen: it binds to views under a given root, sends user changes to
 * the device services, and redraws the views from what the device reports back. User changes cover
 * speaker model, preset, channel layout, bass management, feature toggles and speaker tests.
 * Device callbacks are never handled directly: each one is posted as a message to a shared
 * StaticCallbackHandler, which calls the matching update*UI method on the handler's thread, while
 * StaticAppHandler times out a busy progress bar. Cached m*Enabled flags hold the last reported
 * state and are set before their views change, so the shared checkbox listener sees no difference
 * and sends nothing back. Callers construct the controller, call show() to register and request
 * current state, and call hide() to unregister, drop queued messages and stop any running test.
 */
package com.fennolor.central.x7;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.fennolor.central.widget.OnThumbSeekBarChangeListener;
import com.fennolor.central.widget.ThumbSeekBar;
import com.fennolor.central.x7.device.DeviceServices;
import com.fennolor.central.x7.device.SpkConfigurationSettings;
import com.fennolor.central.x7.device.SpkConfigurationSettings.SPEAKER_CONFIGURATION;
import com.fennolor.central.x7.device.SpkSetupSettings;
import com.fennolor.central.x7.device.SpkSetupSettings.SPEAKER_TYPE;
import com.fennolor.lib.soundcoreMgr.stSpeakerModel;
import com.fennolor.lib.soundcoreMgr.stSpeakerPreset;
import com.fennolor.lib.utility.CtUtilityLogger;
import com.fennolor.lib.utility.CtUtilitySharedPreference;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class FragmentSpkSettingsController implements SpkSetupSettings.SpkTestListener, SpkConfigurationSettings.Listener {

    private static final String TAG = "FragmentSpkSettingsController";

    /**
     * Message codes for StaticAppHandler; showBusyProgressBar queues the hide code with a delay,
     * and the handler hides the bar when that message comes due.
     */
    private static final int MSG_SHOW_BUSY_PROGRESS_BAR = 0;
    private static final int MSG_HIDE_BUSY_PROGRESS_BAR = 1;

    /**
     * Shared by every instance. Each constructor replaces both handlers, so messages are routed to
     * the most recently constructed controller, which each handler holds only through a weak
     * reference.
     */
    private static StaticAppHandler sStaticAppHandler;
    private static StaticCallbackHandler sStaticCallbackHandler;

    /**
     * Its ordinals are compared directly with device speaker model indices: OTHERS matches index 0
     * and EMU_XM7 matches index 1, so the list order must not change.
     */
    public enum SpeakerModel {
        OTHERS,
        EMU_XM7,
    }

//----------------------------------------------------------------------------------------------
// Spk Configuration Callbacks
//----------------------------------------------------------------------------------------------

    private static final int SPEAKER_CONFIGURATION_CALLBACK = 1;
    private static final int SPEAKER_CONFIGURATION_CHANGED_CALLBACK = 2;
    private static final int DIRECT_MODE_CALLBACK = 3;
    private static final int SPDIF_IN_DIRECT_CALLBACK = 4;
    private static final int POWER_ADAPTER_HIGH_WATTAGE_STATUS_CALLBACK = 5;
    private static final int POWER_ADAPTER_HIGH_WATTAGE_AVAILABILITY_CALLBACK = 6;
    private static final int FULL_RANGE_FRONT_LEFT_RIGHT_CALLBACK = 7;
    private static final int FULL_RANGE_REAR_LEFT_RIGHT_CALLBACK = 8;
    private static final int BASS_MANAGEMENT_ENABLE_CALLBACK = 9;
    private static final int BASS_MANAGEMENT_CROSSOVER_FREQ_CALLBACK = 10;
    private static final int BASS_MANAGEMENT_SUBWOOFER_BOOST_ENABLE_CALLBACK = 11;
    private static final int SPEAKER_MODEL_CALLBACK = 12;
    private static final int SPEAKER_PRESET_CALLBACK = 13;
    private static final int SPEAKER_PRESET_SUPPORT_CHANGED_CALLBACK = 14;

//----------------------------------------------------------------------------------------------
// Spk Test Callbacks
//----------------------------------------------------------------------------------------------

    private static final int SPEAKER_TEST_STARTED_CALLBACK = 31;
    /**
     * Test codes 31 and 32 share StaticCallbackHandler with the configuration codes 1 to 14, so
     * every code in both groups must stay distinct.
     */
    private static final int SPEAKER_TEST_STOPPED_CALLBACK = 32;

    /**
     * Lets the spinner listener ignore the first selection event, which Android delivers after an
     * adapter is attached rather than because the user chose something; initSpkModelSpinner resets
     * it to false.
     */
    private boolean misSpeakerModelSpinnerInit = false;
    private Context mContext;
    protected FragmentActivity mFragmentActivity;
    private ArrayAdapter<CharSequence> mSpkModelSpinnerAdapter;
    /**
     * Model entries from the device services in spinner order. A spinner position indexes this
     * list, while each entry's getIndex() is the device-side model index that is compared and
     * sent.
     */
    ArrayList<stSpeakerModel> mSpeakerModelList;

    /**
     * Last states reported by the device, not read from the views. The checkbox listener sends a
     * command only when a view differs from its flag, and the update*UI methods set the flag
     * before the view so their own setChecked call does not echo back as a command.
     */
    private boolean mDirectModeEnabled = false;
    private boolean mSPDIFInDirectEnabled = false;
    private boolean mPowerAdapterHighWattageEnabled = false;

    /**
     * Channel flags are rebuilt from the reported SPEAKER_CONFIGURATION by
     * updateSpeakerConfigurationUI; the two full-range flags and the two bass flags come from
     * their own device callbacks.
     */
    private boolean mFrontLeftRightEnabled = false;
    private boolean mFrontLeftRightFullRangeEnabled = false;
    private boolean mRearLeftRightEnabled = false;
    private boolean mRearLeftRightFullRangeEnabled = false;
    private boolean mCenterEnabled = false;
    private boolean mSubwooferEnabled = false;
    private boolean mBassManagementEnabled = false;
    private boolean mBassManagementSubwooferBoostEnabled = false;

    /**
     * True while a speaker test is believed to be running, set by the test toggle or by a device
     * report; hide() and updateSpeakerConfigurationUI stop the test when it is set.
     */
    private boolean mIsTestingSpeaker = false;

    /**
     * A new dialog is built on each request, but its listener is created once in
     * showConfirmPowerAdapterHighWattageDialog and reused for later dialogs.
     */
    private DialogFragmentConfirmation mDialogPowerAdapterHighWattageConfirmation = null;
    private DialogFragmentConfirmation.Listener mDialogPowerAdapterHighWattageConfirmationListener = null;

    private Listener mListener = null;

    /**
     * Turns a user spinner choice into a model change. Devices with model selection control get a
     * setSpeakerModel command, and the UI updates only when the device reports the model back.
     * Otherwise the index is stored in shared preferences and a SPEAKER_MODEL_CALLBACK is posted
     * locally, so the UI updates as if the device had reported it.
     */
    private OnItemSelectedListener mSpeakerModelSpinnerItemSelectedListener = new OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
            CtUtilityLogger.i(TAG, "onItemSelected:" + pos);
            // Swallow the first call after initSpkModelSpinner, which comes from attaching the
            // adapter rather than from the user.
            if (!misSpeakerModelSpinnerInit) {
                misSpeakerModelSpinnerInit = true;
                return;
            }
            CtUtilityLogger.i(TAG, "onItemSelected() - mCurrentSpeakerModelIndex: " + mCurrentSpeakerModelIndex);
            // pos is a spinner position and may differ from the device index, so the index is read
            // from the list entry at that position.
            short spkModelIndex = mSpeakerModelList.get(pos).getIndex();
            // Reselecting the model that is already current sends and stores nothing.
            if (mCurrentSpeakerModelIndex != spkModelIndex) {
                CtUtilityLogger.i(TAG, "onItemSelected() - selectedSpkModelIndex: " + spkModelIndex);
                if (mDeviceServices.spkConfigurationSettings().supportSpeakerModelSelectionControl()) {
                    mDeviceServices.spkConfigurationSettings().setSpeakerModel(spkModelIndex);
                } else {
                    // The device has no model selection control; keep the selection locally
                    CtUtilitySharedPreference.setPreference(mContext,
                            SharedPreferenceConstants.SHARED_PREF_FILE,
                            SharedPreferenceConstants.KEY_SPK_MODEL_INDEX,
                            spkModelIndex);

                    // On a device without model selection control, choosing EMU_XM7 also forces a
                    // plain stereo 2.0 configuration.
                    if (spkModelIndex == SpeakerModel.EMU_XM7.ordinal()) {
                        mDeviceServices.spkConfigurationSettings().setSpeakerConfiguration(SpkConfigurationSettings.SPEAKER_CONFIGURATION.STEREO_2_0);
                    }

                    // Posted rather than calling updateSpeakerModelUI directly, so the redraw runs
                    // after this selection event has finished, on the handler's thread, in order
                    // with device reports.
                    Message msg = Message.obtain(sStaticCallbackHandler, SPEAKER_MODEL_CALLBACK, spkModelIndex);
                    sStaticCallbackHandler.sendMessage(msg);
                }
            }
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {
        }
    };

    /**
     * Maps the checked radio button to a position 0 to 4 in speakerPresetList and sends that
     * preset's device index; any other id returns at once. A position past the list end sends
     * nothing, for example button 4 when only three presets exist.
     */
    private RadioGroup.OnCheckedChangeListener mSpeakerPreset_RadioGroup_OnCheckedChangeListener = new RadioGroup.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(RadioGroup group, int checkedId) {
            int selectedPresetIndex = -1;

            switch (checkedId) {
                case R.id.radioButton_Speaker_Preset_1:
                    selectedPresetIndex = 0;
                    break;
                case R.id.radioButton_Speaker_Preset_2:
                    selectedPresetIndex = 1;
                    break;
                case R.id.radioButton_Speaker_Preset_3:
                    selectedPresetIndex = 2;
                    break;
                case R.id.radioButton_Speaker_Preset_4:
                    selectedPresetIndex = 3;
                    break;
                case R.id.radioButton_Speaker_Preset_5:
                    selectedPresetIndex = 4;
                    break;
                default:
                    return;
            }

            ArrayList<stSpeakerPreset> speakerPresetList = mDeviceServices.spkConfigurationSettings().speakerPresetList();

            if (selectedPresetIndex >= 0 && speakerPresetList.size() > selectedPresetIndex) {
                mDeviceServices.spkConfigurationSettings().setSpeakerPreset(speakerPresetList.get(selectedPresetIndex).getIndex());
            }
        }
    };

    /**
     * Shared by every checkbox and dispatched by view id. Each case compares the new state with
     * the last device-reported flag, so a real user change sends a command while a programmatic
     * setChecked that matches the flag is ignored.
     */
    private CompoundButton.OnCheckedChangeListener mCheckBoxListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            CtUtilityLogger.i(TAG, "mCheckBoxListener, onCheckedChanged(), checked: " + isChecked);

            switch (buttonView.getId()) {
                case R.id.directModeEnable:
                    // The command is sent but the flag is not touched here; it changes only when
                    // the device reports back through updateDirectModeEnableUI.
                    if (isChecked != mDirectModeEnabled) {
                        CtUtilityLogger.i(TAG, "UPDATE DIRECT MODE ENABLED COMMAND SENT: " + isChecked);
                        mDeviceServices.spkConfigurationSettings().setDirectMode(isChecked);
                    }
                    break;
                case R.id.spdifInDirectEnable:
                    if (isChecked != mSPDIFInDirectEnabled) {
                        CtUtilityLogger.i(TAG, "UPDATE SPDIF-IN DIRECT ENABLED COMMAND SENT: " + isChecked);
                        mDeviceServices.spkConfigurationSettings().setSPDIFInDirect(isChecked);
                    }

                    break;
                case R.id.powerAdapterHighWattageEnable:
                    // Turning high wattage on needs confirmation in a dialog; turning it off is
                    // sent at once. If the dialog is dismissed, its listener unchecks the box
                    // again.
                    if (isChecked != mPowerAdapterHighWattageEnabled) {

                        if (isChecked) {
                            showConfirmPowerAdapterHighWattageDialog();
                        } else {
                            CtUtilityLogger.i(TAG, "Disabling  Power Adapter High Wattage");
                            mDeviceServices.spkConfigurationSettings().setPowerAdapterHighWattage(false);
                        }
                    }
                    break;
                // The four channel checkboxes don't send their own state: setSpeakerConfiguration
                // reads the rear, center and subwoofer boxes together and sends one combined
                // layout.
                case R.id.spkConfigFrontLeftRightEnable:
                    if (isChecked != mFrontLeftRightEnabled) {
                        CtUtilityLogger.i(TAG, "UPDATE FRONT LEFT RIGHT ENABLED COMMAND SENT: " + isChecked);
                        setSpeakerConfiguration();
                    }
                    break;
                case R.id.spkConfigFrontLeftRightFullRangeEnable:
                    if (isChecked != mFrontLeftRightFullRangeEnabled) {
                        CtUtilityLogger.i(TAG, "UPDATE FULL RANGE FRONT LEFT RIGHT ENABLED COMMAND SENT: " + isChecked);
                        mDeviceServices.spkConfigurationSettings().setFullRangeFrontLeftRight(isChecked);
                        // Switching front full range off while rear full range is on also switches
                        // rear off, since the rear full-range box is editable only while the front
                        // one is checked.
                        if (mRearLeftRightFullRangeEnabled && !isChecked) {
                            mDeviceServices.spkConfigurationSettings().setFullRangeRearLeftRight(isChecked);
                        }
                    }
                    break;
                case R.id.spkConfigRearLeftRightEnable:
                    if (isChecked != mRearLeftRightEnabled) {
                        CtUtilityLogger.i(TAG, "UPDATE REAR LEFT RIGHT ENABLED COMMAND SENT: " + isChecked);
                        setSpeakerConfiguration();
                    }
                    break;
                case R.id.spkConfigRearLeftRightFullRangeEnable:
                    if (isChecked != mRearLeftRightFullRangeEnabled) {
                        CtUtilityLogger.i(TAG, "UPDATE FULL RANGE REAR LEFT RIGHT ENABLED COMMAND SENT: " + isChecked);
                        mDeviceServices.spkConfigurationSettings().setFullRangeRearLeftRight(isChecked);
                    }
                    break;
                case R.id.spkConfigCenterEnable:
                    if (isChecked != mCenterEnabled) {
                        CtUtilityLogger.i(TAG, "UPDATE CENTER ENABLED COMMAND SENT: " + isChecked);
                        setSpeakerConfiguration();
                    }
                    break;
                case R.id.spkConfigSubwooferEnable:
                    if (isChecked != mSubwooferEnabled) {
                        CtUtilityLogger.i(TAG, "UPDATE SUB WOOFER ENABLED COMMAND SENT: " + isChecked);
                        setSpeakerConfiguration();
                    }
                    break;
                case R.id.bassManagementEnable:
                    if (isChecked != mBassManagementEnabled) {
                        CtUtilityLogger.i(TAG, "UPDATE BASS MANAGEMENT ENABLED COMMAND SENT: " + isChecked);
                        // Only the enable command is sent; enabling the crossover and boost
                        // controls waits for the device report in updateBassManagementEnableUI.
                        mDeviceServices.spkConfigurationSettings().setBassManagementEnable((isChecked));
                    }
                    break;
                // This box sends nothing itself. It toggles the configuration subwoofer box, whose
                // listener, when attached, sees a change against mSubwooferEnabled and sends the
                // new layout through setSpeakerConfiguration.
                case R.id.bassManagementSubwoofer:
                    if (isChecked != mSubwooferEnabled) {
                        CtUtilityLogger.i(TAG, "UPDATE BASS MANAGEMENT SUB WOOFER ENABLED: "+ isChecked);
                        // Mirror the state on the speaker configuration subwoofer checkbox
                        mSpkConfigSubwooferEnable.setChecked(isChecked);
                    }
                    break;
                case R.id.bassManagementSubwooferBoostEnable:
                    if (isChecked != mBassManagementSubwooferBoostEnabled) {
                        CtUtilityLogger.i(TAG, "UPDATE BASS MANAGEMENT SUBWOOFER GAIN ENABLED COMMAND SENT: " + isChecked);
                        mDeviceServices.spkConfigurationSettings().setBassManagementSubwooferBoostEnable(isChecked);
                    }
                    break;
            }
        }
    };

    /**
     * Handles the crossover slider. Its progress runs from 0 to the maximum set in the constructor
     * and maps to a frequency by adding 10, so progress 70 is sent and shown as 80 Hz.
     */
    private OnThumbSeekBarChangeListener mSliderListener =new OnThumbSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            ThumbSeekBar sb = (ThumbSeekBar) seekBar;
            CtUtilityLogger.d(TAG, "onProgressChanged progress:" + progress + " fromUser:" + fromUser+ " process:"+process);
            // Three cases. A user drag while the inherited process flag is set sends the
            // frequency, records the progress and updates the label. A user drag while the flag is
            // clear snaps the bar back to the last recorded progress. Any programmatic change,
            // such as a device report, is recorded and shown without sending anything.
            if (fromUser && process) {
                if (seekBar.getId() == R.id.bassManagementCrossover) {
                    mDeviceServices.spkConfigurationSettings().setBassManagementCrossoverFreq(progress + 10);
                }
                sb.currentProgress=progress;
                updateTextOnChange(seekBar,progress);
            }else if (fromUser&&!process)
            {
                seekBar.setProgress(sb.currentProgress);
            }
            else{
                sb.currentProgress=progress;
                updateTextOnChange(seekBar,progress);
            }
        }

        private void updateTextOnChange(SeekBar seekBar, int progress)
        {
            if (seekBar.getId() == R.id.bassManagementCrossover) {
                // The label shows the frequency, not the raw progress, so the text and the sent
                // command agree; progress 0 is shown as 10 Hz.
                mBassManagementFreqValue.setText(String.format(mBassManagementFreqValue.getResources().getString(R.string.hertz_mask), progress + 10));
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
            super.onStartTrackingTouch(seekBar);
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            seekBar.refreshDrawableState();
        }
    };


    /**
     * Maps each info button to a settings key and hands it on; an unmatched id leaves typeKey at
     * -1, which showSpkConfigurationSettingsInfo drops. Both subwoofer info buttons share one key.
     */
    private View.OnClickListener mOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int typeKey = -1;
            switch (v.getId()) {
                case R.id.directModeInfo:
                    typeKey = SpkConfigurationSettings.Setting.lookupKey(
                            SpkConfigurationSettings.Setting.MALCOLM_SUBFEATURE_DIRECT_MODE);
                    break;
                case R.id.spdifInDirectInfo:
                    typeKey = SpkConfigurationSettings.Setting.lookupKey(
                            SpkConfigurationSettings.Setting.MALCOLM_SUBFEATURE_SPDIF_IN_DIRECT);
                    break;
                case R.id.powerAdapterHighWattageInfo:
                    typeKey = SpkConfigurationSettings.Setting.lookupKey(
                            SpkConfigurationSettings.Setting.MALCOLM_SUBFEATURE_POWER_ADAPTER_HIGH_WATTAGE);
                    break;
                case R.id.spkConfigSubwooferInfo:
                case R.id.bassManagementSubwooferInfo:
                    typeKey = SpkConfigurationSettings.Setting.lookupKey(SpkConfigurationSettings.Setting.SPEAKER_CONFIGURATION_SUBWOOFER);
                    break;
            }
            showSpkConfigurationSettingsInfo(typeKey);
        }
    };

    /**
     * Tapping a speaker image starts a test tone for that speaker alone. The highlight and the
     * toggle state are drawn later, when the device reports the test through
     * updateSpeakerTestStarted.
     */
    private View.OnClickListener mSpkImage_OnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            SPEAKER_TYPE speakerType = null;
            switch (v.getId()) {
                case R.id.imageViewSpeakerFrontLeft:
                    speakerType = SpkSetupSettings.SPEAKER_TYPE.FRONT_LEFT;
                    break;
                case R.id.imageViewSpeakerFrontCenter:
                    speakerType = SpkSetupSettings.SPEAKER_TYPE.CENTER;
                    break;
                case R.id.imageViewSpeakerFrontRight:
                    speakerType = SpkSetupSettings.SPEAKER_TYPE.FRONT_RIGHT;
                    break;
                case R.id.imageViewSpeakerRearLeft:
                    speakerType = SpkSetupSettings.SPEAKER_TYPE.REAR_LEFT;
                    break;
                case R.id.imageViewSpeakerRearRight:
                    speakerType = SpkSetupSettings.SPEAKER_TYPE.REAR_RIGHT;
                    break;
                case R.id.imageViewSpeakerSubwoofer:
                    speakerType = SpkSetupSettings.SPEAKER_TYPE.SUBWOOFER;
                    break;
                default:
                    return;
            }

            mDeviceServices.spkSetupSettings().startSpeakerTest(speakerType);
        }
    };

    /**
     * A user toggle starts or stops the test on every speaker. The update*UI methods detach this
     * listener while setting the toggle, so device reports don't send the command again.
     */
    private CompoundButton.OnCheckedChangeListener mSpkTestButton_OnCheckedChangeListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            if (isChecked) {
                mIsTestingSpeaker = true;

                mDeviceServices.spkSetupSettings().startSpeakerTest();
            } else {
                mIsTestingSpeaker = false;
                mDeviceServices.spkSetupSettings().stopSpeakerTest();
            }
        }
    };

//----------------------------------------------------------------------------------------------
// Member Variables
//----------------------------------------------------------------------------------------------

    private short mCurrentSpeakerModelIndex = -1;
    /**
     * Last configuration drawn by updateSpeakerConfigurationUI, null until the first report; an
     * equal report skips the channel redraw. The model index above stays -1 until a model is
     * known.
     */
    private SPEAKER_CONFIGURATION mCurrentSpeakerConfiguration;

//----------------------------------------------------------------------------------------------
// Services
//----------------------------------------------------------------------------------------------

    private DeviceServices mDeviceServices = AppServices.instance().deviceServices();

//----------------------------------------------------------------------------------------------
// UI Elements
//----------------------------------------------------------------------------------------------

    private ProgressBar mProgressBar;
    private TextView mSpkModelName;
    private Spinner mSpkModelSpinner;

    private LinearLayout mSpkImageLayout;
    private ImageView mSpkImageBackground;
    private ImageView mSpkImageFrontLeft;
    private ImageView mSpkImageFrontCenter;
    private ImageView mSpkImageFrontRight;
    private ImageView mSpkImageRearLeft;
    private ImageView mSpkImageRearRight;
    private ImageView mSpkImageSubwoofer;
    private ToggleButton mSpkTestButton;

    private LinearLayout mDirectModeLayout;
    private CheckBox mDirectModeEnable;
    private ImageButton mDirectModeInfo;

    private LinearLayout mSPDIFInDirectLayout;
    private CheckBox mSPDIFInDirectEnable;
    private ImageButton mSPDIFInDirectInfo;

    private LinearLayout mPowerAdapterHighWattageLayout;
    private CheckBox mPowerAdapterHighWattageEnable;
    private ImageButton mPowerAdapterHighWattageInfo;

    private TextView mFirmwareUpdate;

    private RadioGroup mSpeakerPresetRadioGroup;
    private RadioButton mSpeakerPresetRadioButton1;
    private RadioButton mSpeakerPresetRadioButton2;
    private RadioButton mSpeakerPresetRadioButton3;
    private RadioButton mSpeakerPresetRadioButton4;
    private RadioButton mSpeakerPresetRadioButton5;

    private LinearLayout mSpeakerConfigurationLayout;
    private CheckBox mSpkConfigFrontLeftRightEnable;
    private CheckBox mSpkConfigFrontLeftRightFullRangeEnable;
    private CheckBox mSpkConfigRearLeftRightEnable;
    private CheckBox mSpkConfigRearLeftRightFullRangeEnable;
    private CheckBox mSpkConfigCenterEnable;
    private CheckBox mSpkConfigSubwooferEnable;
    private ImageButton mSpkConfigSubwooferInfo;

    private RelativeLayout mBassManagementLayout;
    private LinearLayout mBassManagementSubwooferLayout;
    private CheckBox mBassManagementSubwoofer;
    private ImageButton mBassManagementSubwooferInfo;
    private CheckBox mBassManagementEnable;
    private TextView mBassManagementFreqLabel;
    private ThumbSeekBar mBassManagementFreq;
    private TextView mBassManagementFreqValue;
    private CheckBox mBassManagementSubwooferBoostEnable;

//----------------------------------------------------------------------------------------------
// Constructors/Destructor
//----------------------------------------------------------------------------------------------

    public FragmentSpkSettingsController(View rootView, FragmentActivity fragmentActivity) {

        // Both handlers use the looper of the thread running this constructor and replace any
        // handlers from an earlier instance; every later post from this class goes through them.
        sStaticAppHandler = new StaticAppHandler(this);
        sStaticCallbackHandler = new StaticCallbackHandler(this);

        mContext = rootView.getContext();

        mFragmentActivity = fragmentActivity;

        mProgressBar = (ProgressBar) rootView.findViewById(R.id.progressBar);

        mSpkModelName = (TextView) rootView.findViewById(R.id.textView_Speaker_Model_Setting);
        mSpkModelSpinner = (Spinner) rootView.findViewById(R.id.spinner_Speaker_Model_Setting);

        mSpkImageLayout = (LinearLayout) rootView.findViewById(R.id.layout_SpeakerImage);
        mSpkImageBackground = (ImageView) rootView.findViewById(R.id.imageViewSpeaker);
        mSpkImageFrontLeft = (ImageView) rootView.findViewById(R.id.imageViewSpeakerFrontLeft);
        mSpkImageFrontCenter = (ImageView) rootView.findViewById(R.id.imageViewSpeakerFrontCenter);
        mSpkImageFrontRight = (ImageView) rootView.findViewById(R.id.imageViewSpeakerFrontRight);
        mSpkImageRearLeft = (ImageView) rootView.findViewById(R.id.imageViewSpeakerRearLeft);
        mSpkImageRearRight = (ImageView) rootView.findViewById(R.id.imageViewSpeakerRearRight);
        mSpkImageSubwoofer = (ImageView) rootView.findViewById(R.id.imageViewSpeakerSubwoofer);
        mSpkTestButton = (ToggleButton) rootView.findViewById(R.id.toggleButtonTest);

        mDirectModeLayout = (LinearLayout) rootView.findViewById(R.id.linearLayout_DirectMode);
        mDirectModeEnable = (CheckBox) rootView.findViewById(R.id.directModeEnable);
        mDirectModeInfo = (ImageButton) rootView.findViewById(R.id.directModeInfo);

        mSPDIFInDirectLayout = (LinearLayout) rootView.findViewById(R.id.linearLayout_SPDIFInDirect);
        mSPDIFInDirectEnable = (CheckBox) rootView.findViewById(R.id.spdifInDirectEnable);
        mSPDIFInDirectInfo = (ImageButton) rootView.findViewById(R.id.spdifInDirectInfo);

        mPowerAdapterHighWattageLayout = (LinearLayout) rootView.findViewById(R.id
                .linearLayout_PowerAdapterHighWattage);
        mPowerAdapterHighWattageEnable = (CheckBox) rootView.findViewById(R.id.powerAdapterHighWattageEnable);
        mPowerAdapterHighWattageInfo = (ImageButton) rootView.findViewById(R.id.powerAdapterHighWattageInfo);

        mFirmwareUpdate = (TextView) rootView.findViewById(R.id.textView_Firmware_Update);

        mSpeakerPresetRadioGroup = (RadioGroup) rootView.findViewById(R.id.radioGroup_Speaker_Preset);
        mSpeakerPresetRadioButton1 = (RadioButton) rootView.findViewById(R.id.radioButton_Speaker_Preset_1);
        mSpeakerPresetRadioButton2 = (RadioButton) rootView.findViewById(R.id.radioButton_Speaker_Preset_2);
        mSpeakerPresetRadioButton3 = (RadioButton) rootView.findViewById(R.id.radioButton_Speaker_Preset_3);
        mSpeakerPresetRadioButton4 = (RadioButton) rootView.findViewById(R.id.radioButton_Speaker_Preset_4);
        mSpeakerPresetRadioButton5 = (RadioButton) rootView.findViewById(R.id.radioButton_Speaker_Preset_5);

        mSpeakerConfigurationLayout = (LinearLayout) rootView.findViewById(R.id.linearLayout_Speaker_Congifuration);
        mSpkConfigFrontLeftRightEnable = (CheckBox) rootView.findViewById(R.id.spkConfigFrontLeftRightEnable);
        mSpkConfigFrontLeftRightFullRangeEnable = (CheckBox) rootView.findViewById(R.id
                .spkConfigFrontLeftRightFullRangeEnable);
        mSpkConfigRearLeftRightEnable = (CheckBox) rootView.findViewById(R.id.spkConfigRearLeftRightEnable);
        mSpkConfigRearLeftRightFullRangeEnable = (CheckBox) rootView.findViewById(R.id
                .spkConfigRearLeftRightFullRangeEnable);
        mSpkConfigCenterEnable = (CheckBox) rootView.findViewById(R.id.spkConfigCenterEnable);
        mSpkConfigSubwooferEnable = (CheckBox) rootView.findViewById(R.id.spkConfigSubwooferEnable);
        mSpkConfigSubwooferInfo = (ImageButton) rootView.findViewById(R.id.spkConfigSubwooferInfo);

        mBassManagementLayout = (RelativeLayout) rootView.findViewById(R.id.layout_BassManagement);
        mBassManagementSubwooferLayout = (LinearLayout) rootView.findViewById(R.id.layout_BassManagementSubwoofer);
        mBassManagementSubwoofer = (CheckBox) rootView.findViewById(R.id.bassManagementSubwoofer);
        mBassManagementSubwooferInfo = (ImageButton) rootView.findViewById(R.id.bassManagementSubwooferInfo);
        mBassManagementEnable = (CheckBox) rootView.findViewById(R.id.bassManagementEnable);
        mBassManagementFreqLabel = (TextView) rootView.findViewById(R.id.bassManagementCrossoverLabel);
        mBassManagementFreq = (ThumbSeekBar) rootView.findViewById(R.id.bassManagementCrossover);
        mBassManagementFreqValue = (TextView) rootView.findViewById(R.id.bassManagementCrossoverValue);
        mBassManagementSubwooferBoostEnable = (CheckBox) rootView.findViewById(R.id.bassManagementSubwooferBoostEnable);

        // The spinner is filled before the rest of the wiring, and its first selection event is
        // skipped through misSpeakerModelSpinnerInit.
        initSpkModelSpinner(mContext);

        // Front left/right speakers are always on, so check them by default
        mFrontLeftRightEnabled = true;
        // This box is checked and locked before any listener is attached, so the call sends
        // nothing; setSpeakerConfiguration never reads this box.
        mSpkConfigFrontLeftRightEnable.setChecked(mFrontLeftRightEnabled);
        mSpkConfigFrontLeftRightEnable.setEnabled(false);

        // Malcolm

        if (mDeviceServices.spkConfigurationSettings().supportDirectMode()) {
            // Listeners are attached only for features the device supports, so views of
            // unsupported features stay inert even if they are shown later.
            mDirectModeEnable.setOnCheckedChangeListener(mCheckBoxListener);
            mDirectModeInfo.setOnClickListener(mOnClickListener);
        }

        if (mDeviceServices.spkConfigurationSettings().supportSPDIFInDirect()) {
            mSPDIFInDirectEnable.setOnCheckedChangeListener(mCheckBoxListener);
            mSPDIFInDirectInfo.setOnClickListener(mOnClickListener);
        }

        if (mDeviceServices.spkConfigurationSettings().supportPowerAdapterHighWattage()) {
            // The high-wattage box stays disabled until the device reports the mode as available
            // through updatePowerAdapterHighWattageAvailableUI.
            mPowerAdapterHighWattageEnable.setEnabled(false);
            mPowerAdapterHighWattageEnable.setOnCheckedChangeListener(mCheckBoxListener);
            mPowerAdapterHighWattageInfo.setOnClickListener(mOnClickListener);
        }

        if (mDeviceServices.spkConfigurationSettings().supportSpeakerPresetSelectionControl()) {
            mSpeakerPresetRadioGroup.setOnCheckedChangeListener(mSpeakerPreset_RadioGroup_OnCheckedChangeListener);
        }

        if (mDeviceServices.spkConfigurationSettings().supportSpeakerConfiguration()) {
            mSpkConfigFrontLeftRightEnable.setOnCheckedChangeListener(mCheckBoxListener);
            mSpkConfigFrontLeftRightFullRangeEnable.setOnCheckedChangeListener(mCheckBoxListener);
            mSpkConfigRearLeftRightEnable.setOnCheckedChangeListener(mCheckBoxListener);
            mSpkConfigRearLeftRightFullRangeEnable.setOnCheckedChangeListener(mCheckBoxListener);
            mSpkConfigCenterEnable.setOnCheckedChangeListener(mCheckBoxListener);
            mSpkConfigSubwooferEnable.setOnCheckedChangeListener(mCheckBoxListener);
            mSpkConfigSubwooferInfo.setOnClickListener(mOnClickListener);
        }

        if (mDeviceServices.spkConfigurationSettings().supportBassManagement()) {
            mBassManagementEnable.setOnCheckedChangeListener(mCheckBoxListener);
            // With the +10 offset used by the slider and by updateBassManagementCrossoverFreqUI,
            // progress 0 to 490 covers 10 to 500 Hz.
            mBassManagementFreq.setMax(490);
            mBassManagementFreq.setOnSeekBarChangeListener(mSliderListener);
            mBassManagementSubwooferBoostEnable.setOnCheckedChangeListener(mCheckBoxListener);
        }

        // Test taps and the test toggle are wired only when white noise control is supported;
        // otherwise the images and toggle never send test commands.
        if (mDeviceServices.spkSetupSettings().supportWhiteNoiseControl()){
            mSpkImageFrontLeft.setOnClickListener(mSpkImage_OnClickListener);
            mSpkImageFrontCenter.setOnClickListener(mSpkImage_OnClickListener);
            mSpkImageFrontRight.setOnClickListener(mSpkImage_OnClickListener);
            mSpkImageRearLeft.setOnClickListener(mSpkImage_OnClickListener);
            mSpkImageRearRight.setOnClickListener(mSpkImage_OnClickListener);
            mSpkImageSubwoofer.setOnClickListener(mSpkImage_OnClickListener);

            mSpkTestButton.setOnCheckedChangeListener(mSpkTestButton_OnCheckedChangeListener);
        }

        if (mDeviceServices.spkConfigurationSettings().supportSpeakerModelSelectionControl()) {
            // These two are wired only for devices with model selection control, the only case
            // where EMU_XM7 shows the bass-management subwoofer row.
            mBassManagementSubwoofer.setOnCheckedChangeListener(mCheckBoxListener);
            mBassManagementSubwooferInfo.setOnClickListener(mOnClickListener);

            // No speaker model known yet: restore the previously selected one
            if (mCurrentSpeakerModelIndex < 0) {
                // No model has been reported yet, so the stored index is read with -1 as default.
                // A positive value is sent to the device; 0 or a missing value sends nothing. The
                // stored value is removed either way, so it is used at most once.
                short preSelectedSpeakerModelIndex = (short) CtUtilitySharedPreference.getPreference(mContext,
                        SharedPreferenceConstants.SHARED_PREF_FILE,
                        SharedPreferenceConstants.KEY_SPK_MODEL_INDEX,
                        -1);

                if (preSelectedSpeakerModelIndex > 0) {
                    mDeviceServices.spkConfigurationSettings().setSpeakerModel(preSelectedSpeakerModelIndex);
                }

                CtUtilitySharedPreference.removePreference(mContext,
                        SharedPreferenceConstants.SHARED_PREF_FILE,
                        SharedPreferenceConstants.KEY_SPK_MODEL_INDEX);
            }

        }

        // Malcolm
        mDirectModeLayout.setVisibility(View.GONE);
        // Every optional section starts hidden; updateSpeakerConfigurationUI reveals what the
        // device supports once a configuration is known.
        mSPDIFInDirectLayout.setVisibility(View.GONE);
        mPowerAdapterHighWattageLayout.setVisibility(View.GONE);

        mFirmwareUpdate.setVisibility(View.GONE);

        mSpeakerPresetRadioGroup.setVisibility(View.GONE);

        mSpeakerConfigurationLayout.setVisibility(View.GONE);

        mBassManagementLayout.setVisibility(View.GONE);

        mProgressBar.setVisibility(View.GONE);
        // Draws from the configuration the services already hold; a null value draws nothing until
        // show() fetches one and the report arrives.
        updateSpeakerConfigurationUI(mDeviceServices.spkConfigurationSettings().currentSpeakerConfiguration());
    }

    public void setListener(Listener listener) {
        mListener = listener;
    }

    public void removeListener() {
        if (mListener != null) {
            mListener = null;
        }
    }

    /**
     * Rebuilds the spinner from the current model list, clearing misSpeakerModelSpinnerInit first
     * so the selection event caused by the new adapter is skipped. The model name text opens the
     * spinner when tapped.
     */
    private void initSpkModelSpinner(Context context) {
        misSpeakerModelSpinnerInit = false;

        mSpeakerModelList = mDeviceServices.spkConfigurationSettings().speakerModelList();
        String[] spkModelList = new String[mSpeakerModelList.size()];
        for (int i = 0; i < mSpeakerModelList.size(); i++) {
            spkModelList[i] = mSpeakerModelList.get(i).getName();
        }
        mSpkModelSpinnerAdapter = new ArrayAdapter<CharSequence>(context, android.R.layout
                .simple_spinner_item, spkModelList);
        mSpkModelSpinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mSpkModelSpinner.setAdapter(mSpkModelSpinnerAdapter);

        mSpkModelSpinner.setOnItemSelectedListener(mSpeakerModelSpinnerItemSelectedListener);

        mSpkModelName.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mSpkModelSpinner.performClick();
            }
        });
        mSpkModelName.setEnabled(true);
    }

    /**
     * Shows a warning dialog before enabling high-wattage mode. Confirming sends the enable
     * command. Dismissing detaches the listener, drops the dialog reference and unchecks the box;
     * the checked state then follows the device report in updatePowerAdapterHighWattageEnableUI.
     */
    public void showConfirmPowerAdapterHighWattageDialog() {
        if (mDialogPowerAdapterHighWattageConfirmationListener == null) {
            mDialogPowerAdapterHighWattageConfirmationListener = new DialogFragmentConfirmation.Listener() {
                @Override
                public void onConfirmed() {
                    // Enable Power Adapter High Wattage
                    CtUtilityLogger.i(TAG, "Enabling Power Adapter High Wattage");
                    mDeviceServices.spkConfigurationSettings().setPowerAdapterHighWattage(true);
                }

                @Override
                public void onDialogDismissed() {
                    if (mDialogPowerAdapterHighWattageConfirmation != null) {
                        mDialogPowerAdapterHighWattageConfirmation.setListener(null);
                    }
                    mDialogPowerAdapterHighWattageConfirmation = null;

                    // Update UI back
                    mPowerAdapterHighWattageEnable.setChecked(false);
                }
            };
        }

        mDialogPowerAdapterHighWattageConfirmation = DialogFragmentConfirmation.newInstance(R.string.warning,
                R.string
                        .speaker_configuration_power_adapter_high_wattage_warning);

        mDialogPowerAdapterHighWattageConfirmation.setListener(mDialogPowerAdapterHighWattageConfirmationListener);
        mDialogPowerAdapterHighWattageConfirmation.show(mFragmentActivity.getSupportFragmentManager(), "DialogFragmentConfirmation");
    }

    /**
     * Negative keys from unmatched ids are dropped, and nothing is shown when no Listener is set.
     */
    private void showSpkConfigurationSettingsInfo(int typeKey) {
        if (typeKey < 0) {
            return;
        }

        if (mListener != null) {
            mListener.showInfo(typeKey);
        }
    }

    /**
     * Registers for device reports, then requests current state, but only when speaker
     * configuration is supported. Each request restarts the 3-second busy timer, so the bar hides
     * 3 s after the last request unless a report hides it sooner. The configuration is requested
     * last.
     */
    public void show() {
        mDeviceServices.spkSetupSettings().addSpkTestListener(this);
        mDeviceServices.spkConfigurationSettings().addListener(this);

        if (mDeviceServices.spkConfigurationSettings().supportSpeakerConfiguration()) {

            if (mDeviceServices.spkConfigurationSettings().supportBassManagement()) {
                showBusyProgressBar(3000);

                mDeviceServices.spkConfigurationSettings().getBassManagementSettings();
            }

            // Feature settings are fetched once for all three features when any of them is
            // supported.
            if (mDeviceServices.spkConfigurationSettings().supportDirectMode() ||
                    mDeviceServices.spkConfigurationSettings().supportSPDIFInDirect() ||
                    mDeviceServices.spkConfigurationSettings().supportPowerAdapterHighWattage()) {

                showBusyProgressBar(3000);

                mDeviceServices.spkConfigurationSettings().getFeatureControlSettings();
            }

            showBusyProgressBar(3000);

            // Model and preset support are fetched only with model selection control, and preset
            // support is requested after the model.
            if (mDeviceServices.spkConfigurationSettings().supportSpeakerModelSelectionControl()) {
                showBusyProgressBar(3000);

                mDeviceServices.spkConfigurationSettings().getSpeakerModel();


                if (mDeviceServices.spkConfigurationSettings().supportSpeakerPresetSelectionControl()) {

                    showBusyProgressBar(3000);

                    mDeviceServices.spkConfigurationSettings().getSpeakerPresetSupport();
                }
            }

            showBusyProgressBar(3000);
            mDeviceServices.spkConfigurationSettings().getSpeakerConfiguration();

        }
    }

    /**
     * Undoes show(): unregisters both listeners and clears every queued message on both shared
     * handlers, so reports already posted but not yet handled are dropped rather than drawn.
     */
    public void hide() {
        mDeviceServices.spkSetupSettings().removeSpkTestListener(this);
        mDeviceServices.spkConfigurationSettings().removeListener(this);
        sStaticAppHandler.removeCallbacksAndMessages(null);
        sStaticCallbackHandler.removeCallbacksAndMessages(null);
        if(mIsTestingSpeaker) {
            mDeviceServices.spkSetupSettings().stopSpeakerTest();
            mIsTestingSpeaker = false;
        }
    }

    /**
     * Cancels any queued hide and posts a new one, so repeated calls extend the bar: calls at 0 ms
     * and 1000 ms with 3000 ms each hide it at 4000 ms.
     */
    private void showBusyProgressBar(long durationInMilliseconds) {
        sStaticAppHandler.removeMessages(MSG_HIDE_BUSY_PROGRESS_BAR);

        mProgressBar.setVisibility(View.VISIBLE);

        sStaticAppHandler.sendEmptyMessageDelayed(MSG_HIDE_BUSY_PROGRESS_BAR, durationInMilliseconds);
    }

    /**
     * Called when a report makes the bar unneeded; it hides the bar at once, whatever timeouts are
     * still queued.
     */
    private void hideBusyProgressBar() {
        // Remove pending MSG_HIDE_BUSY_PROGRESS_BAR msgs in the queue
        sStaticAppHandler.removeMessages(MSG_HIDE_BUSY_PROGRESS_BAR);

        mProgressBar.setVisibility(View.GONE);
    }

    /**
     * Derives one layout from the rear, center and subwoofer boxes, with front left/right assumed
     * on. For example rear, center and subwoofer checked give 5.1, rear and subwoofer give 4.1,
     * center alone gives 3.0, and none gives 2.0.
     */
    private void setSpeakerConfiguration() {

        SPEAKER_CONFIGURATION spkConfiguration = SPEAKER_CONFIGURATION.STEREO_2_0;

        if (mSpkConfigRearLeftRightEnable.isChecked()) {

            if (mSpkConfigCenterEnable.isChecked()) {
                if (mSpkConfigSubwooferEnable.isChecked()) {
                    spkConfiguration = SPEAKER_CONFIGURATION.MULTI_CHANNEL_5_1;
                } else {
                    spkConfiguration = SPEAKER_CONFIGURATION.MULTI_CHANNEL_5_0;
                }
            } else {
                if (mSpkConfigSubwooferEnable.isChecked()) {
                    spkConfiguration = SPEAKER_CONFIGURATION.MULTI_CHANNEL_4_1;
                } else {
                    spkConfiguration = SPEAKER_CONFIGURATION.MULTI_CHANNEL_4_0;
                }
            }
        } else {

            if (mSpkConfigCenterEnable.isChecked()) {
                if (mSpkConfigSubwooferEnable.isChecked()) {
                    spkConfiguration = SPEAKER_CONFIGURATION.MULTI_CHANNEL_3_1;
                } else {
                    spkConfiguration = SPEAKER_CONFIGURATION.MULTI_CHANNEL_3_0;
                }
            } else {

                if (mSpkConfigSubwooferEnable.isChecked()) {
                    spkConfiguration = SPEAKER_CONFIGURATION.MULTI_CHANNEL_2_1;
                } else {
                    spkConfiguration = SPEAKER_CONFIGURATION.STEREO_2_0;
                }
            }
        }

        CtUtilityLogger.i(TAG, "[setSpeakerConfiguration] spkConfiguration: " + spkConfiguration.toString());
        mDeviceServices.spkConfigurationSettings().setSpeakerConfiguration(spkConfiguration);
    }

    /**
     * Ignores a repeated report. Otherwise stores the flag before checking the box, so the
     * checkbox listener sees no change, and enables the crossover and boost controls only while
     * bass management is on.
     */
    private void updateBassManagementEnableUI(boolean enabled) {
        if (mBassManagementEnabled != enabled) {
            CtUtilityLogger.i(TAG, "UPDATE BASS MANAGEMENT ENABLED RESPONSE: " + enabled);
            mBassManagementEnabled = enabled;
            mBassManagementEnable.setChecked(enabled);

            mBassManagementFreqLabel.setEnabled(enabled);
            mBassManagementFreq.setEnabled(enabled);
            mBassManagementFreqValue.setEnabled(enabled);

            mBassManagementSubwooferBoostEnable.setEnabled(enabled);
        }
    }

    /**
     * Reverses the slider's +10 offset: a reported 120 Hz becomes progress 110. setProgress is not
     * from the user, so the slider listener records and shows it without sending.
     */
    private void updateBassManagementCrossoverFreqUI(int newValue) {
        int newProgress = newValue - 10;
        if (mBassManagementFreq.getProgress() != newProgress) {
            CtUtilityLogger.i(TAG, "UPDATE BASS MANAGEMENT CROSSOVER FREQ: progress=" + newProgress);
            mBassManagementFreq.setProgress(newProgress);
        }
    }

    /**
     * Repeats are ignored, and the flag is stored before setChecked so the checkbox listener sends
     * nothing back.
     */
    private void updateBassManagementSubwooferBoostEnableUI(boolean enabled) {
        if (mBassManagementSubwooferBoostEnabled != enabled) {
            CtUtilityLogger.i(TAG, "UPDATE BASS MANAGEMENT SUBWOOFER BOOST ENABLED RESPONSE: " + enabled);
            mBassManagementSubwooferBoostEnabled = enabled;
            mBassManagementSubwooferBoostEnable.setChecked(enabled);
        }
    }

    /**
     * Central redraw, reached from the configuration callback, the constructor and
     * updateSpeakerModelUI. It hides the optional sections, shows those the device supports, and
     * sets test clickability from speakers mode. It redraws channels only when the configuration
     * changed, chooses the channel and bass sections from the current model, then stops a running
     * test and hides the busy bar.
     */
    private void updateSpeakerConfigurationUI(final SPEAKER_CONFIGURATION spkConfiguration) {

        // Null means nothing known yet and leaves the views untouched; it also ends the nested
        // call from updateSpeakerModelUI when no configuration has been stored yet.
        if (spkConfiguration == null) return;

        CtUtilityLogger.d(TAG, "[updateSpeakerConfigurationUI] mCurrentSpeakerConfiguration: " +  mCurrentSpeakerConfiguration+" spkConfiguration: " + spkConfiguration.toString());

        mDirectModeLayout.setVisibility(View.GONE);
        mSPDIFInDirectLayout.setVisibility(View.GONE);
        mPowerAdapterHighWattageLayout.setVisibility(View.GONE);

        mSpeakerConfigurationLayout.setVisibility(View.GONE);

        mBassManagementLayout.setVisibility(View.GONE);

        // Skip update for an unknown configuration
        if (spkConfiguration.equals(SPEAKER_CONFIGURATION.UNKNOWN)) {
            // An UNKNOWN configuration leaves every optional section hidden and leaves the busy
            // bar to its queued timeout.
            return;
        }

        //Malcolm - Direct Mode Layout
        if (mDeviceServices.spkConfigurationSettings().supportDirectMode()) {
            mDirectModeLayout.setVisibility(View.VISIBLE);
        }

        // Malcolm - SPDIF In Direct Layout
        if (mDeviceServices.spkConfigurationSettings().supportSPDIFInDirect()) {
            mSPDIFInDirectLayout.setVisibility(View.VISIBLE);
        }

        // Malcolm - Power Adapter High Wattage Layout
        if (mDeviceServices.spkConfigurationSettings().supportPowerAdapterHighWattage()) {
            mPowerAdapterHighWattageLayout.setVisibility(View.VISIBLE);
        }

        // Without model selection control, the model comes from local state: the cached index, or
        // else the stored preference with 0 (OTHERS) as default. If the index changes,
        // updateSpeakerModelUI re-enters this method with the stored configuration; on the first
        // report that is still null, so the nested call returns at once, and in a nested pass the
        // index already matches, so recursion stops.
        if (!mDeviceServices.spkConfigurationSettings().supportSpeakerModelSelectionControl()) {
            // Update Speaker Model UI for devices without model selection control

            short spkModelIndex = mCurrentSpeakerModelIndex;

            if (mCurrentSpeakerModelIndex < 0) {
                // Fall back to the stored speaker model index

                spkModelIndex = (short) CtUtilitySharedPreference.getPreference(mContext,
                        SharedPreferenceConstants.SHARED_PREF_FILE,
                        SharedPreferenceConstants.KEY_SPK_MODEL_INDEX,
                        0);
            }
            // The firmware update text is shown only when the model index matches EMU_XM7.
            if (spkModelIndex != SpeakerModel.EMU_XM7.ordinal()) {
                mFirmwareUpdate.setVisibility(View.GONE);
            } else {
                mFirmwareUpdate.setVisibility(View.VISIBLE);
            }

            // Update speaker model name and selection
            updateSpeakerModelUI(spkModelIndex);
        }

        CtUtilityLogger.d(TAG, "[updateSpeakerConfigurationUI] isSpeakersMode: " + mDeviceServices.spkConfigurationSettings().isSpeakersMode());
        //Update Speaker Image Layout
        if(mDeviceServices.spkConfigurationSettings().isSpeakersMode()) {
            // Speaker tests are allowed only in speakers mode; otherwise the images ignore taps
            // and the test toggle is disabled.
            mSpkImageFrontLeft.setClickable(true);
            mSpkImageFrontCenter.setClickable(true);
            mSpkImageFrontRight.setClickable(true);
            mSpkImageRearLeft.setClickable(true);
            mSpkImageRearRight.setClickable(true);
            mSpkImageSubwoofer.setClickable(true);
            mSpkTestButton.setEnabled(true);
        }
        else
        {
            mSpkImageFrontLeft.setClickable(false);
            mSpkImageFrontCenter.setClickable(false);
            mSpkImageFrontRight.setClickable(false);
            mSpkImageRearLeft.setClickable(false);
            mSpkImageRearRight.setClickable(false);
            mSpkImageSubwoofer.setClickable(false);
            mSpkTestButton.setEnabled(false);
        }

        //Update Speaker Configuration
        if (!spkConfiguration.equals(mCurrentSpeakerConfiguration)) {
            // Channel flags are cleared and recomputed only on a real change, so a repeated report
            // does not touch the channel checkboxes.
            mCurrentSpeakerConfiguration = spkConfiguration;

            mFrontLeftRightEnabled = false;
            mRearLeftRightEnabled = false;
            mCenterEnabled = false;
            mSubwooferEnabled = false;

            // Update speaker image layout
            switch (spkConfiguration) {
                // Each case sets the flags for its channels and shows just those speaker images;
                // the test toggle is shown in every case.
                case STEREO_2_0: {
                    mFrontLeftRightEnabled = true;

                    mSpkImageBackground.setImageResource(R.drawable.i_spkr_bg);
                    mSpkImageFrontLeft.setVisibility(View.VISIBLE);
                    mSpkImageFrontCenter.setVisibility(View.GONE);
                    mSpkImageFrontRight.setVisibility(View.VISIBLE);
                    mSpkImageRearLeft.setVisibility(View.GONE);
                    mSpkImageRearRight.setVisibility(View.GONE);
                    mSpkImageSubwoofer.setVisibility(View.GONE);
                    mSpkTestButton.setVisibility(View.VISIBLE);
                    break;
                }
                case MULTI_CHANNEL_2_1: {
                    mFrontLeftRightEnabled = true;
                    mSubwooferEnabled = true;

                    mSpkImageBackground.setImageResource(R.drawable.i_spkr_bg);
                    mSpkImageFrontLeft.setVisibility(View.VISIBLE);
                    mSpkImageFrontCenter.setVisibility(View.GONE);
                    mSpkImageFrontRight.setVisibility(View.VISIBLE);
                    mSpkImageRearLeft.setVisibility(View.GONE);
                    mSpkImageRearRight.setVisibility(View.GONE);
                    mSpkImageSubwoofer.setVisibility(View.VISIBLE);
                    mSpkTestButton.setVisibility(View.VISIBLE);
                    break;
                }
                case MULTI_CHANNEL_3_0: {
                    mFrontLeftRightEnabled = true;
                    mCenterEnabled = true;

                    mSpkImageBackground.setImageResource(R.drawable.i_spkr_bg);
                    mSpkImageFrontLeft.setVisibility(View.VISIBLE);
                    mSpkImageFrontCenter.setVisibility(View.VISIBLE);
                    mSpkImageFrontRight.setVisibility(View.VISIBLE);
                    mSpkImageRearLeft.setVisibility(View.GONE);
                    mSpkImageRearRight.setVisibility(View.GONE);
                    mSpkImageSubwoofer.setVisibility(View.GONE);
                    mSpkTestButton.setVisibility(View.VISIBLE);
                    break;
                }
                case MULTI_CHANNEL_3_1: {
                    mFrontLeftRightEnabled = true;
                    mCenterEnabled = true;
                    mSubwooferEnabled = true;

                    mSpkImageBackground.setImageResource(R.drawable.i_spkr_bg);
                    mSpkImageFrontLeft.setVisibility(View.VISIBLE);
                    mSpkImageFrontCenter.setVisibility(View.VISIBLE);
                    mSpkImageFrontRight.setVisibility(View.VISIBLE);
                    mSpkImageRearLeft.setVisibility(View.GONE);
                    mSpkImageRearRight.setVisibility(View.GONE);
                    mSpkImageSubwoofer.setVisibility(View.VISIBLE);
                    mSpkTestButton.setVisibility(View.VISIBLE);
                    break;
                }
                case MULTI_CHANNEL_4_0: {
                    mFrontLeftRightEnabled = true;
                    mRearLeftRightEnabled = true;

                    mSpkImageBackground.setImageResource(R.drawable.i_spkr_bg);
                    mSpkImageFrontLeft.setVisibility(View.VISIBLE);
                    mSpkImageFrontCenter.setVisibility(View.GONE);
                    mSpkImageFrontRight.setVisibility(View.VISIBLE);
                    mSpkImageRearLeft.setVisibility(View.VISIBLE);
                    mSpkImageRearRight.setVisibility(View.VISIBLE);
                    mSpkImageSubwoofer.setVisibility(View.GONE);
                    mSpkTestButton.setVisibility(View.VISIBLE);
                    break;
                }
                case MULTI_CHANNEL_4_1: {
                    mFrontLeftRightEnabled = true;
                    mRearLeftRightEnabled = true;
                    mSubwooferEnabled = true;

                    mSpkImageBackground.setImageResource(R.drawable.i_spkr_bg);
                    mSpkImageFrontLeft.setVisibility(View.VISIBLE);
                    mSpkImageFrontCenter.setVisibility(View.GONE);
                    mSpkImageFrontRight.setVisibility(View.VISIBLE);
                    mSpkImageRearLeft.setVisibility(View.VISIBLE);
                    mSpkImageRearRight.setVisibility(View.VISIBLE);
                    mSpkImageSubwoofer.setVisibility(View.VISIBLE);
                    mSpkTestButton.setVisibility(View.VISIBLE);
                    break;
                }
                case MULTI_CHANNEL_5_0: {
                    mFrontLeftRightEnabled = true;
                    mRearLeftRightEnabled = true;
                    mCenterEnabled = true;

                    mSpkImageBackground.setImageResource(R.drawable.i_spkr_bg);
                    mSpkImageFrontLeft.setVisibility(View.VISIBLE);
                    mSpkImageFrontCenter.setVisibility(View.VISIBLE);
                    mSpkImageFrontRight.setVisibility(View.VISIBLE);
                    mSpkImageRearLeft.setVisibility(View.VISIBLE);
                    mSpkImageRearRight.setVisibility(View.VISIBLE);
                    mSpkImageSubwoofer.setVisibility(View.GONE);
                    mSpkTestButton.setVisibility(View.VISIBLE);
                    break;
                }
                case MULTI_CHANNEL_5_1: {
                    mFrontLeftRightEnabled = true;
                    mRearLeftRightEnabled = true;
                    mCenterEnabled = true;
                    mSubwooferEnabled = true;

                    mSpkImageBackground.setImageResource(R.drawable.i_spkr_bg);
                    mSpkImageFrontLeft.setVisibility(View.VISIBLE);
                    mSpkImageFrontCenter.setVisibility(View.VISIBLE);
                    mSpkImageFrontRight.setVisibility(View.VISIBLE);
                    mSpkImageRearLeft.setVisibility(View.VISIBLE);
                    mSpkImageRearRight.setVisibility(View.VISIBLE);
                    mSpkImageSubwoofer.setVisibility(View.VISIBLE);
                    mSpkTestButton.setVisibility(View.VISIBLE);
                    break;
                }
                default: {
                    // A value outside the eight layouts hides the bar and returns before the
                    // checkboxes, image layout and model-based sections are updated, though
                    // mCurrentSpeakerConfiguration already holds the new value.
                    hideBusyProgressBar();
                    return;
                }
            }

            //Update Layout
            mSpkConfigFrontLeftRightEnable.setChecked(mFrontLeftRightEnabled);
            // The flags were set first, so these calls match what the checkbox listener compares
            // against and send no configuration back to the device.
            mSpkConfigRearLeftRightEnable.setChecked(mRearLeftRightEnabled);
            mSpkConfigCenterEnable.setChecked(mCenterEnabled);
            mSpkConfigSubwooferEnable.setChecked(mSubwooferEnabled);

            mSpkConfigFrontLeftRightFullRangeEnable.setEnabled(true);
            // Rear full range can be changed only while front full range is checked and rear
            // speakers are on.
            mSpkConfigRearLeftRightFullRangeEnable.setEnabled(mSpkConfigFrontLeftRightFullRangeEnable.isChecked() &&
                    mSpkConfigRearLeftRightEnable.isChecked());

            // Keeps the bass-management subwoofer box in step; its listener compares against
            // mSubwooferEnabled, which now matches, so nothing is sent.
            mBassManagementSubwoofer.setChecked(mSubwooferEnabled);
        }

        mSpkImageLayout.setVisibility(View.VISIBLE);


        // The channel checkboxes are offered only for the OTHERS model (index 0); while the model
        // is still unknown (-1) they stay hidden.
        if (mCurrentSpeakerModelIndex == SpeakerModel.OTHERS.ordinal()) {

            mSpeakerConfigurationLayout.setVisibility(View.VISIBLE);
        }

        // With model selection control and EMU_XM7, only the subwoofer row is shown; in other
        // cases the enable, crossover and boost controls are shown. The section itself appears
        // with model selection control, or when a known model other than EMU_XM7 is set.
        if (mDeviceServices.spkConfigurationSettings().supportBassManagement() ||
                (mDeviceServices.spkConfigurationSettings().supportSpeakerModelSelectionControl() &&
                        mCurrentSpeakerModelIndex == SpeakerModel.EMU_XM7.ordinal())) {

            if (mDeviceServices.spkConfigurationSettings().supportSpeakerModelSelectionControl() &&
                    mCurrentSpeakerModelIndex == SpeakerModel.EMU_XM7.ordinal()) {
                mBassManagementSubwooferLayout.setVisibility(View.VISIBLE);
                mBassManagementEnable.setVisibility(View.GONE);
                mBassManagementSubwooferBoostEnable.setVisibility(View.GONE);
            } else {
                mBassManagementSubwooferLayout.setVisibility(View.GONE);
                mBassManagementEnable.setVisibility(View.VISIBLE);
                mBassManagementSubwooferBoostEnable.setVisibility(View.VISIBLE);
            }

            if (mDeviceServices.spkConfigurationSettings().supportSpeakerModelSelectionControl() ||
                    (mCurrentSpeakerModelIndex >= 0 && mCurrentSpeakerModelIndex != SpeakerModel.EMU_XM7.ordinal())) {
                mBassManagementLayout.setVisibility(View.VISIBLE);
            }


            // Layouts without a subwoofer lock all bass controls; layouts with one make the enable
            // box usable and let the other controls follow its checked state.
            switch (spkConfiguration) {
                case STEREO_2_0:
                case MULTI_CHANNEL_3_0:
                case MULTI_CHANNEL_4_0:
                case MULTI_CHANNEL_5_0:
                    mBassManagementEnable.setEnabled(false);
                    mBassManagementFreqLabel.setEnabled(false);
                    mBassManagementFreq.setEnabled(false);
                    mBassManagementFreqValue.setEnabled(false);
                    mBassManagementSubwooferBoostEnable.setEnabled(false);
                    break;
                case MULTI_CHANNEL_2_1:
                case MULTI_CHANNEL_3_1:
                case MULTI_CHANNEL_4_1:
                case MULTI_CHANNEL_5_1:
                    mBassManagementEnable.setEnabled(true);
                    mBassManagementFreqLabel.setEnabled(mBassManagementEnable.isChecked());
                    mBassManagementFreq.setEnabled(mBassManagementEnable.isChecked());
                    mBassManagementFreqValue.setEnabled(mBassManagementEnable.isChecked());
                    mBassManagementSubwooferBoostEnable.setEnabled(mBassManagementEnable.isChecked());

                    break;
            }
        }

        // Any configuration redraw ends a running test; the toggle and highlights are reset when
        // the device reports the stop.
        if (mIsTestingSpeaker) {
            mDeviceServices.spkSetupSettings().stopSpeakerTest();
        }

        hideBusyProgressBar();
    }

    /**
     * Returns -1 until a model is known, otherwise an index present in the model list or 0.
     */
    public short currentSpeakerModelIndex() {
        return mCurrentSpeakerModelIndex;
    }

    /**
     * Resolves a reported index against mSpeakerModelList and falls back to 0 (OTHERS) when it is
     * absent: with model indices 0 and 1 listed, a report of 7 stores 0. It then selects the
     * matching spinner row with the listener detached, so the choice is not sent back, and
     * redraws. A repeat of the current index does nothing.
     */
    private void updateSpeakerModelUI(final short spkModelIndex) {
        CtUtilityLogger.d(TAG, "[updateSpeakerModelUI] mCurrentSpeakerModelIndex: " + mCurrentSpeakerModelIndex + " spkModelIndex: " + spkModelIndex);

        if (spkModelIndex != mCurrentSpeakerModelIndex) {
            mCurrentSpeakerModelIndex = 0; // Default to Others
            for (int i = 0; i < mSpeakerModelList.size(); i++) {
                if (mSpeakerModelList.get(i).getIndex() == spkModelIndex) {
                    mCurrentSpeakerModelIndex = spkModelIndex;
                    CtUtilityLogger.d(TAG, "[updateSpeakerModelUI] mCurrentSpeakerModelIndex Set To: " + mCurrentSpeakerModelIndex);
                    break;
                }
            }

            for (int i = 0; i < mSpeakerModelList.size(); i++) {
                if (mSpeakerModelList.get(i).getIndex() == mCurrentSpeakerModelIndex) {
                    mSpkModelName.setText(mSpeakerModelList.get(i).getName());
                    mSpkModelSpinner.setOnItemSelectedListener(null);
                    mSpkModelSpinner.setSelection(i);
                    mSpkModelSpinner.setOnItemSelectedListener(mSpeakerModelSpinnerItemSelectedListener);
                    break;
                }
            }
            // Redraws with the stored configuration, not a new report, so the sections that depend
            // on the model pick up the new index.
            updateSpeakerConfigurationUI(mCurrentSpeakerConfiguration);
        }
    }

    /**
     * Rebuilds the preset buttons from speakerPresetList: all five are hidden, then the first
     * min(size, 5) get a name and are shown, and presets past the fifth get no button. With at
     * least one preset the group is shown and the current preset is requested; it arrives through
     * updateSpeakerPreset.
     */
    private void updateSpeakerPresetSupportChangedUI() {
        CtUtilityLogger.d(TAG, "updateSpeakerPresetSupportChangedUI()");

        mSpeakerPresetRadioGroup.setVisibility(View.GONE);
        mSpeakerPresetRadioButton1.setVisibility(View.GONE);
        mSpeakerPresetRadioButton2.setVisibility(View.GONE);
        mSpeakerPresetRadioButton3.setVisibility(View.GONE);
        mSpeakerPresetRadioButton4.setVisibility(View.GONE);
        mSpeakerPresetRadioButton5.setVisibility(View.GONE);

        ArrayList<stSpeakerPreset> speakerPresetList = mDeviceServices.spkConfigurationSettings().speakerPresetList();
        for (int i=0; i<speakerPresetList.size() && i<5; i++) {

            switch (i) {
                case 0:
                    mSpeakerPresetRadioButton1.setText(speakerPresetList.get(i).getName());
                    mSpeakerPresetRadioButton1.setVisibility(View.VISIBLE);
                    break;
                case 1:
                    mSpeakerPresetRadioButton2.setText(speakerPresetList.get(i).getName());
                    mSpeakerPresetRadioButton2.setVisibility(View.VISIBLE);
                    break;
                case 2:
                    mSpeakerPresetRadioButton3.setText(speakerPresetList.get(i).getName());
                    mSpeakerPresetRadioButton3.setVisibility(View.VISIBLE);
                    break;
                case 3:
                    mSpeakerPresetRadioButton4.setText(speakerPresetList.get(i).getName());
                    mSpeakerPresetRadioButton4.setVisibility(View.VISIBLE);
                    break;
                case 4:
                    mSpeakerPresetRadioButton5.setText(speakerPresetList.get(i).getName());
                    mSpeakerPresetRadioButton5.setVisibility(View.VISIBLE);
                    break;
            }

        }

        if (speakerPresetList.size() > 0) {
            mSpeakerPresetRadioGroup.setVisibility(View.VISIBLE);

            mDeviceServices.spkConfigurationSettings().getSpeakerPreset();
        }
    }

    /**
     * Checks the button whose list position holds the reported device preset index, with the group
     * listener detached so the check is not sent back. An index not in the list changes nothing
     * and leaves the bar to its timeout; a match at position 5 or beyond checks no button but
     * still hides the bar.
     */
    private void updateSpeakerPresetUI(short selectedSpeakerPresetIndex) {
        ArrayList<stSpeakerPreset> speakerPresetList = mDeviceServices.spkConfigurationSettings().speakerPresetList();
        for (int i=0; i<speakerPresetList.size(); i++) {

            if (speakerPresetList.get(i).getIndex()  == selectedSpeakerPresetIndex) {
                mSpeakerPresetRadioGroup.setOnCheckedChangeListener(null);
                switch (i) {
                    case 0:
                        mSpeakerPresetRadioGroup.check(R.id.radioButton_Speaker_Preset_1);
                        break;
                    case 1:
                        mSpeakerPresetRadioGroup.check(R.id.radioButton_Speaker_Preset_2);
                        break;
                    case 2:
                        mSpeakerPresetRadioGroup.check(R.id.radioButton_Speaker_Preset_3);
                        break;
                    case 3:
                        mSpeakerPresetRadioGroup.check(R.id.radioButton_Speaker_Preset_4);
                        break;
                    case 4:
                        mSpeakerPresetRadioGroup.check(R.id.radioButton_Speaker_Preset_5);
                        break;
                }

                mSpeakerPresetRadioGroup.setOnCheckedChangeListener(mSpeakerPreset_RadioGroup_OnCheckedChangeListener);

                hideBusyProgressBar();
                break;
            }

        }
    }

    /**
     * Same pattern for the three feature flags: repeats are ignored, and the flag is stored before
     * setChecked so the shared checkbox listener sends nothing back.
     */
    private void updateDirectModeEnableUI(boolean enabled) {
        CtUtilityLogger.i(TAG, "UPDATE DIRECT MODE ENABLE RESPONSE: " + enabled);
        if (mDirectModeEnabled != enabled) {
            mDirectModeEnabled = enabled;
            mDirectModeEnable.setChecked(enabled);
        }
    }

    private void updateSPDIFInDirectEnableUI(boolean enabled) {
        CtUtilityLogger.i(TAG, "UPDATE SPDIF-IN DIRECT ENABLE RESPONSE: " + enabled);
        if (mSPDIFInDirectEnabled != enabled) {
            mSPDIFInDirectEnabled = enabled;
            mSPDIFInDirectEnable.setChecked(enabled);
        }
    }

    private void updatePowerAdapterHighWattageEnableUI(boolean enabled) {
        CtUtilityLogger.i(TAG, "UPDATE POWER ADAPTER HIGH WATTAGE ENABLE RESPONSE: " + enabled);
        if (mPowerAdapterHighWattageEnabled != enabled) {
            mPowerAdapterHighWattageEnabled = enabled;
            mPowerAdapterHighWattageEnable.setChecked(enabled);
        }
    }

    /**
     * Availability only enables or disables the box and leaves its checked state alone.
     */
    private void updatePowerAdapterHighWattageAvailableUI(boolean available) {
        CtUtilityLogger.i(TAG, "UPDATE POWER ADAPTER HIGH WATTAGE AVAILABLE RESPONSE: " + available);
        if (mPowerAdapterHighWattageEnable.isEnabled() != available) {
            mPowerAdapterHighWattageEnable.setEnabled(available);
        }
    }

    /**
     * Besides storing the flag, recomputes whether rear full range can be edited, using the same
     * rule as updateSpeakerConfigurationUI.
     */
    private void updateFullRangeFrontLeftRightEnableUI(boolean enabled) {
        CtUtilityLogger.i(TAG, "UPDATE FULL RANGE FRONT LEFT RIGHT ENABLE RESPONSE: " + enabled);
        if (mFrontLeftRightFullRangeEnabled != enabled) {
            mFrontLeftRightFullRangeEnabled = enabled;
            mSpkConfigFrontLeftRightFullRangeEnable.setChecked(enabled);
            mSpkConfigRearLeftRightFullRangeEnable.setEnabled(mSpkConfigFrontLeftRightFullRangeEnable.isChecked() &&
                    mSpkConfigRearLeftRightEnable.isChecked());
        }
    }

    private void updateFullRangeRearLeftRightEnableUI(boolean enabled) {
        CtUtilityLogger.i(TAG, "UPDATE FULL RANGE REAR LEFT RIGHT ENABLE RESPONSE: " + enabled);
        if (mRearLeftRightFullRangeEnabled != enabled) {
            mRearLeftRightFullRangeEnabled = enabled;
            mSpkConfigRearLeftRightFullRangeEnable.setChecked(enabled);
        }
    }

    /**
     * Highlights only the reported speaker and checks the test toggle with its listener detached,
     * so no start command is sent again. An unmatched type returns after clearing the highlights
     * and leaves the toggle as it was.
     */
    private void updateSpeakerTestStartedUI(SPEAKER_TYPE speakerType) {
        mSpkImageFrontLeft.setSelected(false);
        mSpkImageFrontCenter.setSelected(false);
        mSpkImageFrontRight.setSelected(false);
        mSpkImageRearLeft.setSelected(false);
        mSpkImageRearRight.setSelected(false);
        mSpkImageSubwoofer.setSelected(false);

        switch (speakerType) {
            case FRONT_LEFT:
                mSpkImageFrontLeft.setSelected(true);
                break;
            case CENTER:
                mSpkImageFrontCenter.setSelected(true);
                break;
            case FRONT_RIGHT:
                mSpkImageFrontRight.setSelected(true);
                break;
            case REAR_LEFT:
                mSpkImageRearLeft.setSelected(true);
                break;
            case REAR_RIGHT:
                mSpkImageRearRight.setSelected(true);
                break;
            case SUBWOOFER:
                mSpkImageSubwoofer.setSelected(true);
                break;
            default:
                return;
        }

        mSpkTestButton.setOnCheckedChangeListener(null);
        mSpkTestButton.setChecked(true);
        mSpkTestButton.setOnCheckedChangeListener(mSpkTestButton_OnCheckedChangeListener);
        mIsTestingSpeaker = true;
    }

    /**
     * Clears all highlights and unchecks the toggle with its listener detached, so this report
     * does not send a stop command.
     */
    private void updateSpeakerTestStoppedUI() {
        mSpkImageFrontLeft.setSelected(false);
        mSpkImageFrontCenter.setSelected(false);
        mSpkImageFrontRight.setSelected(false);
        mSpkImageRearLeft.setSelected(false);
        mSpkImageRearRight.setSelected(false);
        mSpkImageSubwoofer.setSelected(false);

        mSpkTestButton.setOnCheckedChangeListener(null);
        mSpkTestButton.setChecked(false);
        mSpkTestButton.setOnCheckedChangeListener(mSpkTestButton_OnCheckedChangeListener);
        mIsTestingSpeaker = false;
    }

    private void updateSpeakerConfigurationChangedUI() {
    }

//----------------------------------------------------------------------------------------------
// SpkTestListener Implementation
//----------------------------------------------------------------------------------------------

    @Override
    public void updateSpeakerTestStarted(SPEAKER_TYPE speakerType) {
        // Device callbacks only post messages; the view work runs in StaticCallbackHandler on the
        // handler's thread, in the order the reports arrive.
        Message msg = Message.obtain(sStaticCallbackHandler, SPEAKER_TEST_STARTED_CALLBACK, speakerType);
        sStaticCallbackHandler.sendMessage(msg);
    }

    @Override
    public void updateMultiSpeakerTestStarted(ArrayList<SpkSetupSettings.SPEAKER_TYPE> arrayList) {

    }

    @Override
    public void updateSpeakerTestStopped() {
        sStaticCallbackHandler.sendEmptyMessage(SPEAKER_TEST_STOPPED_CALLBACK);
    }

//----------------------------------------------------------------------------------------------
// SpkConfigurationSettings.Listener Implementation
//----------------------------------------------------------------------------------------------

    @Override
    public void updateSpeakerConfiguration(SPEAKER_CONFIGURATION spkConfiguration) {
        // The configuration travels as msg.obj and is cast back in StaticCallbackHandler, so the
        // type posted here must match that cast.
        Message msg = Message.obtain(sStaticCallbackHandler, SPEAKER_CONFIGURATION_CALLBACK, spkConfiguration);
        sStaticCallbackHandler.sendMessage(msg);
    }

    @Override
    public void updateSpeakerConfigurationChanged() {
        sStaticCallbackHandler.sendEmptyMessage(SPEAKER_CONFIGURATION_CHANGED_CALLBACK);
    }

    @Override
    public void updateSpeakerModel(short spkModelIndex) {
        // The short is boxed to Short, matching the (Short) cast on the handling side; a boxed
        // Integer would fail that cast.
        Message msg = Message.obtain(sStaticCallbackHandler, SPEAKER_MODEL_CALLBACK, spkModelIndex);
        sStaticCallbackHandler.sendMessage(msg);
    }

    @Override
    public void updateSpeakerPreset(short speakerPresetId) {
        Message msg = Message.obtain(sStaticCallbackHandler, SPEAKER_PRESET_CALLBACK, speakerPresetId);
        sStaticCallbackHandler.sendMessage(msg);
    }

    @Override
    public void updateSpeakerPresetSupportChanged() {
        sStaticCallbackHandler.sendEmptyMessage(SPEAKER_PRESET_SUPPORT_CHANGED_CALLBACK);
    }

    @Override
    public void updateBassManagementEnable(boolean enabled) {
        // The boolean is boxed to Boolean, matching the (Boolean) casts in StaticCallbackHandler.
        Message msg = Message.obtain(sStaticCallbackHandler, BASS_MANAGEMENT_ENABLE_CALLBACK, enabled);
        sStaticCallbackHandler.sendMessage(msg);
    }

    @Override
    public void updateBassManagementCrossoverFreq(int freq) {
        // The int is boxed to Integer, matching the (Integer) cast before
        // updateBassManagementCrossoverFreqUI.
        Message msg = Message.obtain(sStaticCallbackHandler, BASS_MANAGEMENT_CROSSOVER_FREQ_CALLBACK, freq);
        sStaticCallbackHandler.sendMessage(msg);
    }

    @Override
    public void updateBassManagementSubwooferBoostEnable(boolean enabled) {
        Message msg = Message.obtain(sStaticCallbackHandler, BASS_MANAGEMENT_SUBWOOFER_BOOST_ENABLE_CALLBACK,
                enabled);
        sStaticCallbackHandler.sendMessage(msg);
    }

    @Override
    public void updateDirectModeEnable(boolean enabled) {
        Message msg = Message.obtain(sStaticCallbackHandler, DIRECT_MODE_CALLBACK, enabled);
        sStaticCallbackHandler.sendMessage(msg);
    }

    @Override
    public void updateSPDIFInDirectEnable(boolean enabled) {
        Message msg = Message.obtain(sStaticCallbackHandler, SPDIF_IN_DIRECT_CALLBACK, enabled);
        sStaticCallbackHandler.sendMessage(msg);
    }

    @Override
    public void updatePowerAdapterHighWattageEnable(boolean enabled) {
        Message msg = Message.obtain(sStaticCallbackHandler, POWER_ADAPTER_HIGH_WATTAGE_STATUS_CALLBACK,
                enabled);
        sStaticCallbackHandler.sendMessage(msg);
    }

    @Override
    public void updatePowerAdapterHighWattageAvailable(boolean available) {
        Message msg = Message.obtain(sStaticCallbackHandler, POWER_ADAPTER_HIGH_WATTAGE_AVAILABILITY_CALLBACK,
                available);
        sStaticCallbackHandler.sendMessage(msg);
    }

    @Override
    public void updateFullRangeFrontLeftRightEnable(boolean enabled) {
        Message msg = Message.obtain(sStaticCallbackHandler, FULL_RANGE_FRONT_LEFT_RIGHT_CALLBACK, enabled);
        sStaticCallbackHandler.sendMessage(msg);
    }

    @Override
    public void updateFullRangeRearLeftRightEnable(boolean enabled) {
        Message msg = Message.obtain(sStaticCallbackHandler, FULL_RANGE_REAR_LEFT_RIGHT_CALLBACK, enabled);
        sStaticCallbackHandler.sendMessage(msg);
    }

    @Override
    public void updateHeadphoneHighGainEnable(boolean enabled) {

    }

//----------------------------------------------------------------------------------------------
// StaticAppHandler Class
//----------------------------------------------------------------------------------------------

    static class StaticAppHandler extends Handler {

        /**
         * Held weakly so a queued delayed hide does not keep the controller alive; once the
         * reference is cleared, messages become no-ops.
         */
        WeakReference<FragmentSpkSettingsController> mTarget;

        StaticAppHandler(FragmentSpkSettingsController controller) {
            // super() binds the handler to the current thread's looper, which is the thread that
            // constructed the controller.
            super();
            mTarget = new WeakReference<FragmentSpkSettingsController>(controller);
        }

        @Override
        public void handleMessage(Message msg) {

            FragmentSpkSettingsController controller = mTarget.get();

            if (controller != null) {

                switch (msg.what) {

                    case MSG_SHOW_BUSY_PROGRESS_BAR:
                        // A show request from the queue uses the same 3-second timeout as show().
                        final long durationInMilliseconds = 3000;
                        controller.showBusyProgressBar(durationInMilliseconds);
                        break;

                    case MSG_HIDE_BUSY_PROGRESS_BAR:
                        // If 0 pending MSG_HIDE_BUSY_PROGRESS_BAR msgs in the queue, then hide the progress bar
                        if (!hasMessages(MSG_HIDE_BUSY_PROGRESS_BAR)) {
                            controller.hideBusyProgressBar();
                        }
                        break;
                }
            }
        }
    }

//----------------------------------------------------------------------------------------------
// StaticCallbackHandler Class
//----------------------------------------------------------------------------------------------

    static class StaticCallbackHandler extends Handler {

        /**
         * Weak for the same reason as in StaticAppHandler; reports for a controller that has been
         * collected are dropped.
         */
        private WeakReference<FragmentSpkSettingsController> mTarget;

        StaticCallbackHandler(FragmentSpkSettingsController controller) {
            super();
            mTarget = new WeakReference<FragmentSpkSettingsController>(controller);
        }

        @Override
        public void handleMessage(Message msg) {

            FragmentSpkSettingsController controller = mTarget.get();

            if (controller != null) {

                // Dispatches by code and casts msg.obj back to the type each callback posted;
                // codes that match no branch are ignored.
                if (msg.what == BASS_MANAGEMENT_ENABLE_CALLBACK) {
                    CtUtilityLogger.i(TAG, "handleMessage, BASS_MANAGEMENT_ENABLE_CALLBACK: " + (Boolean)msg.obj);
                    controller.updateBassManagementEnableUI((Boolean) msg.obj);
                } else if (msg.what == BASS_MANAGEMENT_CROSSOVER_FREQ_CALLBACK) {
                    CtUtilityLogger.i(TAG, "handleMessage, BASS_MANAGEMENT_CROSSOVER_FREQ_CALLBACK");
                    controller.updateBassManagementCrossoverFreqUI((Integer) msg.obj);
                } else if (msg.what == BASS_MANAGEMENT_SUBWOOFER_BOOST_ENABLE_CALLBACK) {
                    CtUtilityLogger.i(TAG, "handleMessage, BASS_MANAGEMENT_SUBWOOFER_BOOST_ENABLE_CALLBACK");
                    controller.updateBassManagementSubwooferBoostEnableUI((Boolean) msg.obj);
                } else if (msg.what == SPEAKER_CONFIGURATION_CALLBACK) {
                    CtUtilityLogger.i(TAG, "handleMessage, SPEAKER_CONFIGURATION_CALLBACK");
                    controller.updateSpeakerConfigurationUI((SPEAKER_CONFIGURATION) msg.obj);
                } else if (msg.what == SPEAKER_CONFIGURATION_CHANGED_CALLBACK) {
                    CtUtilityLogger.i(TAG, "handleMessage, SPEAKER_CONFIGURATION_CHANGED_CALLBACK");
                    controller.updateSpeakerConfigurationChangedUI();
                } else if (msg.what == SPEAKER_MODEL_CALLBACK) {
                    CtUtilityLogger.i(TAG, "handleMessage, SPEAKER_MODEL_CALLBACK");
                    controller.updateSpeakerModelUI((Short) msg.obj);
                } else if (msg.what == SPEAKER_PRESET_CALLBACK) {
                    CtUtilityLogger.i(TAG, "handleMessage, SPEAKER_PRESET_CALLBACK");
                    controller.updateSpeakerPresetUI((Short) msg.obj);
                } else if (msg.what == SPEAKER_PRESET_SUPPORT_CHANGED_CALLBACK) {
                    CtUtilityLogger.i(TAG, "handleMessage, SPEAKER_PRESET_CHANGED_CALLBACK");
                    controller.updateSpeakerPresetSupportChangedUI();
                } else if (msg.what == DIRECT_MODE_CALLBACK) {
                    CtUtilityLogger.i(TAG, "handleMessage, DIRECT_MODE_CALLBACK");
                    controller.updateDirectModeEnableUI((Boolean) msg.obj);
                } else if (msg.what == SPDIF_IN_DIRECT_CALLBACK) {
                    CtUtilityLogger.i(TAG, "handleMessage, SPDIF_IN_DIRECT_CALLBACK");
                    controller.updateSPDIFInDirectEnableUI((Boolean) msg.obj);
                } else if (msg.what == POWER_ADAPTER_HIGH_WATTAGE_STATUS_CALLBACK) {
                    CtUtilityLogger.i(TAG, "handleMessage, POWER_ADAPTER_HIGH_WATTAGE_STATUS_CALLBACK");
                    controller.updatePowerAdapterHighWattageEnableUI((Boolean) msg.obj);
                } else if (msg.what == POWER_ADAPTER_HIGH_WATTAGE_AVAILABILITY_CALLBACK) {
                    CtUtilityLogger.i(TAG, "handleMessage, POWER_ADAPTER_HIGH_WATTAGE_AVAILABILITY_CALLBACK");
                    controller.updatePowerAdapterHighWattageAvailableUI((Boolean) msg.obj);
                } else if (msg.what == FULL_RANGE_FRONT_LEFT_RIGHT_CALLBACK) {
                    CtUtilityLogger.i(TAG, "handleMessage, FULL_RANGE_FRONT_LEFT_RIGHT_CALLBACK");
                    controller.updateFullRangeFrontLeftRightEnableUI((Boolean) msg.obj);
                } else if (msg.what == FULL_RANGE_REAR_LEFT_RIGHT_CALLBACK) {
                    CtUtilityLogger.i(TAG, "handleMessage, FULL_RANGE_REAR_LEFT_RIGHT_CALLBACK");
                    controller.updateFullRangeRearLeftRightEnableUI((Boolean) msg.obj);
                } else if (msg.what == SPEAKER_TEST_STARTED_CALLBACK) {
                    CtUtilityLogger.i(TAG, "handleMessage, SPEAKER_TEST_STARTED_CALLBACK");
                    controller.updateSpeakerTestStartedUI((SPEAKER_TYPE) msg.obj);
                } else if (msg.what == SPEAKER_TEST_STOPPED_CALLBACK) {
                    CtUtilityLogger.i(TAG, "handleMessage, SPEAKER_TEST_STOPPED_CALLBACK");
                    controller.updateSpeakerTestStoppedUI();
                }
            }
        }
    }

//----------------------------------------------------------------------------------------------
// Inner Interface
//----------------------------------------------------------------------------------------------

    interface Listener {
        /**
         * Receives the settings key of a tapped info button; keys come from
         * SpkConfigurationSettings.Setting.lookupKey and are never negative here.
         */
        void showInfo(int typeKey);
    }

}
