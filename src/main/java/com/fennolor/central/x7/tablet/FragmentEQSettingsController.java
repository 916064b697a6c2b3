/*
 * Drives a tablet equalizer panel: ten band sliders, a preamp gain slider, an enable checkbox and
 * a preset spinner with save and delete buttons, all kept in step with the shared EqSettings
 * service from DeviceServices. User input flows one way, from the widget listeners into EqSettings
 * setters. Device state flows back through the EqSettings.Listener callbacks, which only post
 * messages to Handlers; the Handlers then update the widgets on the thread that built this
 * controller. show() must run before updates arrive, because it binds the panel to the active
 * device and registers the listener; hide() unregisters it.
 */
package com.fennolor.central.x7.tablet;

import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.Spinner;
import android.widget.TextView;

import com.fennolor.central.widget.OnVerticalThumbSeekBarChangeListener;
import com.fennolor.central.widget.VerticalSeekBar;
import com.fennolor.central.widget.VerticalThumbSeekBar;
import com.fennolor.central.x7.AppServices;
import com.fennolor.central.x7.DialogFragmentConfirmation;
import com.fennolor.central.x7.DialogFragmentRename;
import com.fennolor.central.x7.EqPresetsArrayAdapter;
import com.fennolor.central.x7.R;
import com.fennolor.central.x7.SCDevice;
import com.fennolor.central.x7.device.DeviceServices;
import com.fennolor.central.x7.device.EqPresetBands;
import com.fennolor.central.x7.device.EqPresetItem;
import com.fennolor.central.x7.device.EqSettings;
import com.fennolor.lib.utility.CtUtilityLogger;

import java.lang.ref.WeakReference;

/**
 * Every view is looked up once in the constructor, but slider ranges, labels and the preset
 * adapter wait for init(), which needs an active device.
 */
public class FragmentEQSettingsController implements EqSettings.Listener {
    private static final String TAG = "FragmentEQSettingsController";

    /**
     * Root view of the panel; every child widget is looked up from it, and its context builds the
     * preset adapter.
     */
    protected View mPanel;
    private CheckBox mEqCheckBox = null;
    private TextView mPresetText = null;
    private Spinner mPresetSpinner;
    private EqPresetsArrayAdapter mPresetsAdapter;
    private Button mSaveButton = null;
    private Button mDeleteButton = null;

    private VerticalThumbSeekBar mEqBand1, mEqBand2, mEqBand3, mEqBand4, mEqBand5, mEqBand6, mEqBand7, mEqBand8, mEqBand9, mEqBand10, mEqBandGain;
    private TextView mEqBand1Value, mEqBand2Value, mEqBand3Value, mEqBand4Value, mEqBand5Value, mEqBand6Value, mEqBand7Value, mEqBand8Value, mEqBand9Value, mEqBand10Value, mEqBandGainValue;
    protected FragmentActivity mFragmentActivity;

    private DialogFragmentRename mDialogRename = null;
    private DialogFragmentRename.Listener mDialogRenameListener = null;

    private DialogFragmentConfirmation mDialogOverwriteConfirmation = null;
    private DialogFragmentConfirmation.Listener mDialogOverwriteConfirmationListener = null;
    /**
     * Index the overwrite dialog's reused listener acts on; each call to
     * showConfirmOverwriteDialog replaces it before the dialog opens.
     */
    private int mOverwritePresetIndex;

    private DialogFragmentConfirmation mDialogDeleteConfirmation = null;
    private DialogFragmentConfirmation.Listener mDialogDeleteConfirmationListener = null;
    /**
     * Same role as mOverwritePresetIndex, for the delete dialog; it holds the spinner position
     * current when Delete was pressed.
     */
    private int mDeletePresetIndex;

    /**
     * Starts false so the spinner's first selection event, raised when it is first laid out, is
     * swallowed rather than sent to the device as a preset change.
     */
    private boolean misEqPresetSpinnerInit = false;
    protected DeviceServices mServices = AppServices.instance().deviceServices();
    /**
     * Address of the device passed to initEqSettings in init(); stays null until init() finds an
     * active device.
     */
    private String mDeviceID = null;

    /**
     * One listener serves all eleven sliders and picks the band from the view id, so a new slider
     * needs both a case here and a call to setOnSeekBarChangeListener in the constructor.
     */
    private OnVerticalThumbSeekBarChangeListener mSliderListener = new OnVerticalThumbSeekBarChangeListener() {
        @Override
        public void onProgressChanged(
                VerticalSeekBar seekBar, int progress, boolean fromUser) {
            VerticalThumbSeekBar mVerticalThumbSeekBar = (VerticalThumbSeekBar) seekBar;

            // Three cases: a user drag while the process flag is set is sent to the device; a user
            // drag while it is clear snaps back to the last stored position; a change from code,
            // such as _updateEqBand, is only recorded.
            if (fromUser && process) {
                switch (seekBar.getId()) {
                    case R.id.eq_band_1:
                        setEq(EqSettings.EqBand.EqBand1, progress);
                        break;
                    case R.id.eq_band_2:
                        setEq(EqSettings.EqBand.EqBand2, progress);
                        break;
                    case R.id.eq_band_3:
                        setEq(EqSettings.EqBand.EqBand3, progress);
                        break;
                    case R.id.eq_band_4:
                        setEq(EqSettings.EqBand.EqBand4, progress);
                        break;
                    case R.id.eq_band_5:
                        setEq(EqSettings.EqBand.EqBand5, progress);
                        break;
                    case R.id.eq_band_6:
                        setEq(EqSettings.EqBand.EqBand6, progress);
                        break;
                    case R.id.eq_band_7:
                        setEq(EqSettings.EqBand.EqBand7, progress);
                        break;
                    case R.id.eq_band_8:
                        setEq(EqSettings.EqBand.EqBand8, progress);
                        break;
                    case R.id.eq_band_9:
                        setEq(EqSettings.EqBand.EqBand9, progress);
                        break;
                    case R.id.eq_band_10:
                        setEq(EqSettings.EqBand.EqBand10, progress);
                        break;
                    case R.id.eq_band_gain:
                        setEq(EqSettings.EqBand.EqBandGain, progress);
                        break;
                    default:
                        break;
                }
                // Stores the accepted position so a later drag made while the process flag is
                // clear can be undone to it.
                mVerticalThumbSeekBar.currentProgress = seekBar.getProgress();
            } else if (fromUser && process == false) {
                // Undoes the drag by restoring the last stored position, so the slider does not
                // show a value the device never received.
                seekBar.setProgress(mVerticalThumbSeekBar.currentProgress);
            } else{
                // Programmatic moves come from device updates, so the stored position follows them
                // without sending anything back.
                mVerticalThumbSeekBar.currentProgress = seekBar.getProgress();
            }
        }

        @Override
        public void onStartTrackingTouch(VerticalSeekBar seekBar) {
            super.onStartTrackingTouch(seekBar);
        }

        @Override
        public void onStopTrackingTouch(VerticalSeekBar seekBar) {
            // Redraws the slider once the drag ends so its drawable state shows it is no longer
            // pressed.
            seekBar.refreshDrawableState();
        }
    };

    /**
     * Only user taps reach this listener; StaticUpdateEQEventHandler detaches it while it sets the
     * checkbox from device state.
     */
    private CompoundButton.OnCheckedChangeListener mEqCheckboxChangeListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton switch_, boolean isChecked) {
            // The enable state is sent to the device first, then the local controls are enabled or
            // disabled to match.
            mServices.eqSettings().setEqEnable(isChecked);
            setControls(isChecked);
        }
    };

    private AdapterView.OnItemSelectedListener mPresetSpinnerItemSelectedListener = new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(
                AdapterView<?> parent, View view, int position, long id) {

            CtUtilityLogger.i(TAG, "onItemSelected:" + position);

            // The first selection event comes from the spinner's own initialisation
            if(misEqPresetSpinnerInit == false){
                misEqPresetSpinnerInit = true;
                return;
            }

            // Comparing with the service's index stops an echo: setPresetControls selects the
            // service's own index on the spinner, and the event that raises ends here.
            int currentIdx = mServices.eqSettings().getEqPresetIndex();
            CtUtilityLogger.i(TAG, "currentIdx:" + currentIdx);

            if(currentIdx == position)
                return;

            // Items with a negative m_id are not applied, so picking one changes only the spinner,
            // not the device.
            EqPresetItem item = mPresetsAdapter.getItem(position);
            if( item.m_id >= 0 ){
                CtUtilityLogger.i(TAG, "setEqPreset:" + position);
                // The spinner position is used directly as the preset index, so adapter order must
                // match the order of EqSettings' preset list.
                mServices.eqSettings().setEqPreset(position);
            }
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {}
    };

    /**
     * Set only when init() succeeds, so show() retries init() until a device is active.
     */
    private boolean mIsInit = false;

    /**
     * Looks up every widget and wires all listeners; it does not touch EqSettings ranges or
     * presets, so no device is needed yet.
     */
    public FragmentEQSettingsController(View panel, FragmentActivity activity) {
        super();

        mPanel = panel;
        mFragmentActivity = activity;

        mEqCheckBox = (CheckBox) mPanel.findViewById(R.id.EqCheckbox);
        mPresetText = (TextView) mPanel.findViewById(R.id.presetText);
        mPresetSpinner = (Spinner) mPanel.findViewById(R.id.presetSpinner);
        mSaveButton = (Button) mPanel.findViewById(R.id.saveButton);
        mDeleteButton = (Button) mPanel.findViewById(R.id.deleteButton);

        mEqBand1 = (VerticalThumbSeekBar) mPanel.findViewById(R.id.eq_band_1);
        mEqBand2 = (VerticalThumbSeekBar) mPanel.findViewById(R.id.eq_band_2);
        mEqBand3 = (VerticalThumbSeekBar) mPanel.findViewById(R.id.eq_band_3);
        mEqBand4 = (VerticalThumbSeekBar) mPanel.findViewById(R.id.eq_band_4);
        mEqBand5 = (VerticalThumbSeekBar) mPanel.findViewById(R.id.eq_band_5);
        mEqBand6 = (VerticalThumbSeekBar) mPanel.findViewById(R.id.eq_band_6);
        mEqBand7 = (VerticalThumbSeekBar) mPanel.findViewById(R.id.eq_band_7);
        mEqBand8 = (VerticalThumbSeekBar) mPanel.findViewById(R.id.eq_band_8);
        mEqBand9 = (VerticalThumbSeekBar) mPanel.findViewById(R.id.eq_band_9);
        mEqBand10 = (VerticalThumbSeekBar) mPanel.findViewById(R.id.eq_band_10);
        mEqBandGain = (VerticalThumbSeekBar) mPanel.findViewById(R.id.eq_band_gain);

        mEqBand1Value = (TextView) mPanel.findViewById(R.id.eq_band_1_value);
        mEqBand2Value = (TextView) mPanel.findViewById(R.id.eq_band_2_value);
        mEqBand3Value = (TextView) mPanel.findViewById(R.id.eq_band_3_value);
        mEqBand4Value = (TextView) mPanel.findViewById(R.id.eq_band_4_value);
        mEqBand5Value = (TextView) mPanel.findViewById(R.id.eq_band_5_value);
        mEqBand6Value = (TextView) mPanel.findViewById(R.id.eq_band_6_value);
        mEqBand7Value = (TextView) mPanel.findViewById(R.id.eq_band_7_value);
        mEqBand8Value = (TextView) mPanel.findViewById(R.id.eq_band_8_value);
        mEqBand9Value = (TextView) mPanel.findViewById(R.id.eq_band_9_value);
        mEqBand10Value = (TextView) mPanel.findViewById(R.id.eq_band_10_value);
        mEqBandGainValue = (TextView) mPanel.findViewById(R.id.eq_band_gain_value);

        mEqBand1.setOnSeekBarChangeListener(mSliderListener);
        mEqBand2.setOnSeekBarChangeListener(mSliderListener);
        mEqBand3.setOnSeekBarChangeListener(mSliderListener);
        mEqBand4.setOnSeekBarChangeListener(mSliderListener);
        mEqBand5.setOnSeekBarChangeListener(mSliderListener);
        mEqBand6.setOnSeekBarChangeListener(mSliderListener);
        mEqBand7.setOnSeekBarChangeListener(mSliderListener);
        mEqBand8.setOnSeekBarChangeListener(mSliderListener);
        mEqBand9.setOnSeekBarChangeListener(mSliderListener);
        mEqBand10.setOnSeekBarChangeListener(mSliderListener);
        mEqBandGain.setOnSeekBarChangeListener(mSliderListener);

        mEqCheckBox.setOnCheckedChangeListener(mEqCheckboxChangeListener);

        // Tapping the preset name opens the spinner's dropdown, so the text works as the spinner's
        // visible face.
        final View.OnClickListener tvClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mPresetSpinner.performClick();
            }
        };
        mPresetText.setOnClickListener(tvClickListener);

        mPresetSpinner.setOnItemSelectedListener(mPresetSpinnerItemSelectedListener);

        // Save opens the name dialog; the name then goes through checkPresetName before any preset
        // is added.
        mSaveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showPresetNameDialog();
            }
        });

        // Delete acts on whichever spinner position is selected when pressed, captured now and
        // kept in mDeletePresetIndex.
        mDeleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showConfirmDeleteDialog(mPresetSpinner.getSelectedItemPosition());
            }
        });
    }

    /**
     * Returns false and changes nothing when no device is active; show() ignores the result and
     * relies on mIsInit to try again next time.
     */
    private boolean init() {
        boolean result = false;

        SCDevice device = mServices.getActiveDevice();
        if(device != null) {
            mDeviceID = device.deviceAddress();
            // The service is bound to this device before any range is read, so the min and max
            // getters below answer for it.
            mServices.eqSettings().initEqSettings(mDeviceID);

            TextView eqBandMaxValueLabel = (TextView) mPanel.findViewById(R.id.eq_band_max_value_label);
            TextView eqBandMinValueLabel = (TextView) mPanel.findViewById(R.id.eq_band_min_value_label);
            TextView eqPreampBandMaxValueLabel = (TextView) mPanel.findViewById(R.id.eq_preamp_max_value_label);
            TextView eqPreampBandMinValueLabel = (TextView) mPanel.findViewById(R.id.eq_preamp_min_value_label);
            // Scale labels show the raw dB limits, while the sliders work in progress units offset
            // from the minimum.
            eqBandMaxValueLabel.setText(String.format("%ddB", getEqBandMaxValue()));
            eqBandMinValueLabel.setText(String.format("%ddB", getEqBandMinValue()));
            eqPreampBandMaxValueLabel.setText(String.format("%ddB", getPreampBandMaxValue()));
            eqPreampBandMinValueLabel.setText(String.format("%ddB", getPreampBandMinValue()));

            // Slider progress runs from 0 to max minus min. For example, with a band range of -12
            // to 12 dB, setMax gets 24 and the starting progress for 0 dB is 12, the centre.
            mEqBand1.setMax(eqBandValue2Progress(EqSettings.EqBand.EqBand1, getEqBandMaxValue()));
            mEqBand1.setProgress(eqBandValue2Progress(EqSettings.EqBand.EqBand1, 0));
            mEqBand2.setMax(eqBandValue2Progress(EqSettings.EqBand.EqBand2, getEqBandMaxValue()));
            mEqBand2.setProgress(eqBandValue2Progress(EqSettings.EqBand.EqBand2, 0));
            mEqBand3.setMax(eqBandValue2Progress(EqSettings.EqBand.EqBand3, getEqBandMaxValue()));
            mEqBand3.setProgress(eqBandValue2Progress(EqSettings.EqBand.EqBand3, 0));
            mEqBand4.setMax(eqBandValue2Progress(EqSettings.EqBand.EqBand4, getEqBandMaxValue()));
            mEqBand4.setProgress(eqBandValue2Progress(EqSettings.EqBand.EqBand4, 0));
            mEqBand5.setMax(eqBandValue2Progress(EqSettings.EqBand.EqBand5, getEqBandMaxValue()));
            mEqBand5.setProgress(eqBandValue2Progress(EqSettings.EqBand.EqBand5, 0));
            mEqBand6.setMax(eqBandValue2Progress(EqSettings.EqBand.EqBand6, getEqBandMaxValue()));
            mEqBand6.setProgress(eqBandValue2Progress(EqSettings.EqBand.EqBand6, 0));
            mEqBand7.setMax(eqBandValue2Progress(EqSettings.EqBand.EqBand7, getEqBandMaxValue()));
            mEqBand7.setProgress(eqBandValue2Progress(EqSettings.EqBand.EqBand7, 0));
            mEqBand8.setMax(eqBandValue2Progress(EqSettings.EqBand.EqBand8, getEqBandMaxValue()));
            mEqBand8.setProgress(eqBandValue2Progress(EqSettings.EqBand.EqBand8, 0));
            mEqBand9.setMax(eqBandValue2Progress(EqSettings.EqBand.EqBand9, getEqBandMaxValue()));
            mEqBand9.setProgress(eqBandValue2Progress(EqSettings.EqBand.EqBand9, 0));
            mEqBand10.setMax(eqBandValue2Progress(EqSettings.EqBand.EqBand10, getEqBandMaxValue()));
            mEqBand10.setProgress(eqBandValue2Progress(EqSettings.EqBand.EqBand10, 0));
            // The gain slider uses the preamp range, not the band range, on both its maximum and
            // its starting position.
            mEqBandGain.setMax(eqBandValue2Progress(EqSettings.EqBand.EqBandGain, getPreampBandMaxValue()));
            mEqBandGain.setProgress(eqBandValue2Progress(EqSettings.EqBand.EqBandGain, 0));

            // The adapter is built once per successful init; later preset changes only call
            // notifyDataSetChanged on it.
            mPresetsAdapter = new EqPresetsArrayAdapter(mPanel.getContext(), mServices.eqSettings().getEqPresetsList());
            mPresetSpinner.setAdapter(mPresetsAdapter);

            // Marked done only after every slider and the adapter are ready, so a later show()
            // never sees a half-set panel.
            mIsInit = true;
            result = true;
        }
        return result ;
    }

    /**
     * Values are not read back here; the two requests below ask the service, and the answers
     * arrive through the listener callbacks.
     */
    public void show()
    {
        if(mIsInit == false)
            init();

        // Registering before the requests means callbacks they trigger are not missed.
        mServices.eqSettings().addListener(this);

        // Despite the getter names, these two calls return nothing here; they prompt updates that
        // come back through updateEqCheckbox and updateEqBands.
        getEqEnable();
        getEqPreset();
    }

    public void hide(){
        // After this no device updates reach the panel, though messages already queued still run
        // if the controller is alive.
        mServices.eqSettings().removeListener(this);
    }

    /**
     * Converts slider progress back to dB before sending. For example, with a minimum of -12 dB,
     * progress 18 becomes a gain of 6.
     */
    private void setEq(EqSettings.EqBand band, int percentage) {
        int gain = eqBandProgress2Value(band, percentage);
        mServices.eqSettings().setEq(band, gain);
    }

    //--------------------------------------------------------------
    //			Get Settings from Device
    //--------------------------------------------------------------

    private int getEqBandMaxValue(){
        // Range lookups are read from the service each time they are needed, so they follow
        // whatever device initEqSettings was last given.
        return mServices.eqSettings().getEqBandMaxValue(); }

    private int getEqBandMinValue(){
        return mServices.eqSettings().getEqBandMinValue(); }

    private int getPreampBandMaxValue(){
        return mServices.eqSettings().getPreampBandMaxValue(); }

    private int getPreampBandMinValue(){
        return mServices.eqSettings().getPreampBandMinValue(); }

    private void getEqEnable() {
        // Result is ignored; the enable state is expected back through updateEqCheckbox.
        mServices.eqSettings().getEqEnable();
    }

    private void getEqPreset() {
        // Result is ignored; the band values are expected back through updateEqBand or
        // updateEqBands.
        mServices.eqSettings().getCurrentEqBands();
    }

    /**
     * Opened by checkPresetName when the typed name matches an existing user preset; confirming
     * overwrites that preset with the current bands.
     */
    public void showConfirmOverwriteDialog(final int preset_index)
    {
        mOverwritePresetIndex = preset_index;
        if (mDialogOverwriteConfirmationListener == null)
        {
            // The listener is created only on the first call and reused afterwards. Its
            // onConfirmed uses the preset index stored by the latest call.
            mDialogOverwriteConfirmationListener = new DialogFragmentConfirmation.Listener()
            {
                @Override
                public void onConfirmed()
                {
                    updateUserPreset(mOverwritePresetIndex);
                }

                @Override
                public void onDialogDismissed()
                {
                    if (mDialogOverwriteConfirmation != null)
                        mDialogOverwriteConfirmation.setListener(null);
                    mDialogOverwriteConfirmation = null;

                    // Whenever this dialog reports dismissal, the name dialog opens again, so the
                    // user can pick a different name.
                    showPresetNameDialog();
                }
            };
        }

        mDialogOverwriteConfirmation = DialogFragmentConfirmation.newInstance(R.string.confirm, R.string.msg_eqpreset_confirm_overwrite);
        mDialogOverwriteConfirmation.setListener(mDialogOverwriteConfirmationListener);
        mDialogOverwriteConfirmation.show(mFragmentActivity.getSupportFragmentManager(), "DialogFragmentConfirmation");
    }

    /**
     * Shares the fragment tag with the overwrite dialog, but has its own listener and stored
     * index.
     */
    public void showConfirmDeleteDialog(final int preset_index)
    {
        mDeletePresetIndex = preset_index;
        if (mDialogDeleteConfirmationListener == null)
        {
            // The listener is created only on the first call and reused afterwards. Its
            // onConfirmed uses the preset index stored by the latest call.
            mDialogDeleteConfirmationListener = new DialogFragmentConfirmation.Listener()
            {
                @Override
                public void onConfirmed()
                {
                    deleteUserPreset(mDeletePresetIndex);
                }

                @Override
                public void onDialogDismissed()
                {
                    if (mDialogDeleteConfirmation != null)
                        mDialogDeleteConfirmation.setListener(null);
                    mDialogDeleteConfirmation = null;
                }
            };
        }

        mDialogDeleteConfirmation = DialogFragmentConfirmation.newInstance(R.string.confirm, R.string.deleteconfirmation);
        mDialogDeleteConfirmation.setListener(mDialogDeleteConfirmationListener);
        mDialogDeleteConfirmation.show(mFragmentActivity.getSupportFragmentManager(), "DialogFragmentConfirmation");
    }

    /**
     * Returns true when the name must not be added directly: blank after trimming, or matching a
     * user preset, in which case the overwrite dialog has already been shown.
     */
    public boolean checkPresetName(String presetName){
        boolean ret = false;

        // A blank name is rejected quietly; nothing is added and no message is shown.
        if (TextUtils.isEmpty(presetName.trim())) {
            ret = true;
        } else {
            // Only presets of type USER are checked, ignoring case and outer spaces, so a factory
            // preset's name can be reused; the first match wins.
            for (int i = 0; i < mPresetSpinner.getCount(); i++) {
                EqPresetItem item = mServices.eqSettings().getEqPresetItem(i);
                if (item != null) {
                    if (item.m_type.equals(EqSettings.PresetType.USER) && item.m_name.trim().equalsIgnoreCase(presetName.trim())) {
                        showConfirmOverwriteDialog(i);
                        ret = true;
                        break;
                    }
                }
            }
        }
        return ret;
    }

    /**
     * The listener is built once and reused; the dialog itself is recreated on each call, always
     * starting with an empty name and a 25-character limit.
     */
    public void showPresetNameDialog()
    {
        if (mDialogRenameListener == null)
        {
            mDialogRenameListener = new DialogFragmentRename.Listener()
            {
                @Override
                public void onNameChanged(String name)
                {
                    // A name is added as a new user preset only if checkPresetName found no reason
                    // to stop.
                    if(!checkPresetName(name))
                        addCurrentUserPreset(name);
                }

                @Override
                public void onDialogDismissed()
                {
                    if (mDialogRename != null)
                        mDialogRename.setListener(null);
                    mDialogRename = null;
                }
            };
        }

        mDialogRename = DialogFragmentRename.newInstance("", 25, R.string.title_eqpreset_name);
        mDialogRename.setListener(mDialogRenameListener);
        mDialogRename.show(mFragmentActivity.getSupportFragmentManager(), "DialogFragmentRename");
    }

    //--------------------------------------------------------------
    //			Operations in Preset
    //--------------------------------------------------------------

    public void addCurrentUserPreset(String name){
        // Each preset change is followed by notifyDataSetChanged so the spinner redraws from the
        // adapter's data.
        mServices.eqSettings().addCurrentPreset(name);
        mPresetsAdapter.notifyDataSetChanged();
    }

    private void updateUserPreset(int preset_index) {
        mServices.eqSettings().updateUserPreset(preset_index);
        mPresetsAdapter.notifyDataSetChanged();
    }

    private void deleteUserPreset(int preset_index) {
        mServices.eqSettings().removeUserPreset(preset_index);
        mPresetsAdapter.notifyDataSetChanged();
    }

    /**
     * Disabling greys out the sliders, the preset text and both buttons; enabling defers the
     * button states to setPresetControls, which reads the current preset type.
     */
    private void setControls(boolean enable){

        mPresetText.setEnabled(enable);
        mEqBand1.setEnabled(enable);
        mEqBand2.setEnabled(enable);
        mEqBand3.setEnabled(enable);
        mEqBand4.setEnabled(enable);
        mEqBand5.setEnabled(enable);
        mEqBand6.setEnabled(enable);
        mEqBand7.setEnabled(enable);
        mEqBand8.setEnabled(enable);
        mEqBand9.setEnabled(enable);
        mEqBand10.setEnabled(enable);
        mEqBandGain.setEnabled(enable);

        if(enable) {
            setPresetControls();
        } else {
            mSaveButton.setEnabled(false);
            mDeleteButton.setEnabled(false);
        }
    }

    /**
     * Syncs the spinner and preset text with the service's current preset index, then sets the
     * buttons by preset type. A negative index leaves the text and buttons as they were.
     */
    private void setPresetControls(){

        int selectIdx = mServices.eqSettings().getEqPresetIndex();
        mPresetSpinner.setSelection(selectIdx);

        CtUtilityLogger.i(TAG, "setPresetControls: idx:" + selectIdx );

        if(selectIdx >= 0) {
            EqPresetItem item = (EqPresetItem)mPresetSpinner.getItemAtPosition(selectIdx);
            if(item != null){
                mPresetText.setText(item.m_name);

                // Factory presets allow neither action, user presets can only be deleted, and
                // custom band settings can only be saved as a new preset.
                switch (item.m_type) {
                    case FACTORY:
                        mSaveButton.setEnabled(false);
                        mDeleteButton.setEnabled(false);
                        break;
                    case USER:
                        mSaveButton.setEnabled(false);
                        mDeleteButton.setEnabled(true);
                        break;
                    case CUSTOM:
                        mSaveButton.setEnabled(true);
                        mDeleteButton.setEnabled(false);
                        break;
                    default :
                        break;
                }
            }
        }
    }

    /**
     * Maps a dB value to slider progress by subtracting the range minimum, the preamp one for the
     * gain slider. With a minimum of -12, a value of 0 gives progress 12.
     */
    private int eqBandValue2Progress(EqSettings.EqBand band, int value) {
        return value - ( band.equals(EqSettings.EqBand.EqBandGain) ? getPreampBandMinValue() : getEqBandMinValue() );
    }
    /**
     * Inverse of eqBandValue2Progress: adds back the same minimum, so a round trip returns the
     * value unchanged.
     */
    private int eqBandProgress2Value(EqSettings.EqBand band, int progress) {
        return progress + ( band.equals(EqSettings.EqBand.EqBandGain) ? getPreampBandMinValue() : getEqBandMinValue() );
    }

    /**
     * May be called off the UI thread, so it only posts the state; StaticUpdateEQEventHandler
     * applies it to the widgets.
     */
    @Override
    public void updateEqCheckbox(boolean checked) {
        Message msg = mStaticUpdateEQEventHandler.obtainMessage();
        msg.obj = checked;
        mStaticUpdateEQEventHandler.sendMessage(msg);
    }

    /**
     * Tells StaticUpdatePresetHandler whether to refresh the whole preset list or only the
     * selection and buttons.
     */
    public enum UPDATE_PRESET {
        EQ_PRESETLIST,
        EQ_PRESETSELECTION
    }

    /**
     * Holds only a weak reference, so queued messages do not keep the controller alive; they are
     * dropped if it has been collected.
     */
    static class StaticUpdatePresetHandler extends  Handler {
        private WeakReference<FragmentEQSettingsController> mTarget = null;
        StaticUpdatePresetHandler(FragmentEQSettingsController target) { mTarget = new WeakReference<FragmentEQSettingsController>(target); }

        @Override
        public void handleMessage(Message msg) {
            FragmentEQSettingsController owner = mTarget.get();
            if (owner != null) {
                UPDATE_PRESET eq = (UPDATE_PRESET)msg.obj;
                switch(eq){
                    case EQ_PRESETLIST:
                        // Redraws the spinner from the adapter after the preset list changes.
                        owner.mPresetsAdapter.notifyDataSetChanged();
                        break;
                    case EQ_PRESETSELECTION:
                        owner.setPresetControls();
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Created with the no-argument Handler constructor during field setup, so it runs on the
     * Looper of the thread that constructs the controller.
     */
    private StaticUpdatePresetHandler mStaticUpdatePresetHandler = new StaticUpdatePresetHandler(this);
    static class StaticUpdateEQEventHandler  extends  Handler {
        private WeakReference<FragmentEQSettingsController> mTarget = null;
        StaticUpdateEQEventHandler(FragmentEQSettingsController target) { mTarget = new WeakReference<FragmentEQSettingsController>(target); }

        @Override
        public void handleMessage(Message msg) {
            FragmentEQSettingsController owner = mTarget.get();
            if (owner != null) {
                Boolean checked = (Boolean)msg.obj;

                // Detach the listener so the programmatic change is not sent back to the device
                owner.mEqCheckBox.setOnCheckedChangeListener(null);
                owner.mEqCheckBox.setChecked(checked);
                owner.mEqCheckBox.setOnCheckedChangeListener(owner.mEqCheckboxChangeListener);
                // setControls runs as well, because the listener it would otherwise go through was
                // detached for setChecked.
                owner.setControls(checked);

            }
        }
    }
    private StaticUpdateEQEventHandler mStaticUpdateEQEventHandler = new StaticUpdateEQEventHandler(this);

    /**
     * Handles two message kinds, told apart by the type of msg.obj: one band with its value, or a
     * whole set of preset bands.
     */
    static class StaticUpdateEqBandHandler extends  Handler {
        private WeakReference<FragmentEQSettingsController> mTarget = null;
        StaticUpdateEqBandHandler(FragmentEQSettingsController target) { mTarget = new WeakReference<FragmentEQSettingsController>(target); }

        @Override
        public void handleMessage(Message msg) {
            FragmentEQSettingsController owner = mTarget.get();
            if (owner != null) {
                if( msg.obj instanceof EqBandAndValueObj) {
                    EqBandAndValueObj obj = (EqBandAndValueObj)msg.obj;
                    owner._updateEqBand(obj.getBand(), obj.getValue());
                } else if( msg.obj instanceof EqPresetBands) {
                    EqPresetBands obj = (EqPresetBands)msg.obj;
                    owner._updateEqBands(obj);
                }
            }
        }
    }

    /**
     * Non-static inner class, so each instance also holds a reference to its controller while it
     * waits in the message queue.
     */
    class EqBandAndValueObj {
        EqSettings.EqBand m_band;
        int m_value;
        public EqSettings.EqBand getBand() { return m_band; }
        public int getValue() { return m_value; }

        public EqBandAndValueObj(EqSettings.EqBand band, int value) {
            m_band = band;
            m_value = value;
        }
    }

    private StaticUpdateEqBandHandler mStaticUpdateEqBandHandler = new StaticUpdateEqBandHandler(this);

    /**
     * Runs on the caller's thread; the UI work happens later in StaticUpdatePresetHandler.
     */
    @Override
    public void updateEqPresetList(){
        CtUtilityLogger.i(TAG, "updateEqPresetList()");

        Message msg = mStaticUpdateEQEventHandler.obtainMessage();
        msg.obj = UPDATE_PRESET.EQ_PRESETLIST;
        mStaticUpdatePresetHandler.sendMessage(msg);
    }

    @Override
    public void updateEqPresetSelection(int index){
        CtUtilityLogger.i(TAG, "updateEqPresetSelection() - index : " + index);

        Message msg = mStaticUpdateEQEventHandler.obtainMessage();
        msg.obj = UPDATE_PRESET.EQ_PRESETSELECTION;
        mStaticUpdatePresetHandler.sendMessage(msg);
    }

    /**
     * Returns null for a band with no slider; callers must check before using the result.
     */
    private VerticalSeekBar getSlider(EqSettings.EqBand band) {
        switch (band) {
            case EqBand1: return mEqBand1;
            case EqBand2: return mEqBand2;
            case EqBand3: return mEqBand3;
            case EqBand4: return mEqBand4;
            case EqBand5: return mEqBand5;
            case EqBand6: return mEqBand6;
            case EqBand7: return mEqBand7;
            case EqBand8: return mEqBand8;
            case EqBand9: return mEqBand9;
            case EqBand10: return mEqBand10;
            case EqBandGain: return mEqBandGain;
            default: return null;
        }
    }

    private TextView getValueField(EqSettings.EqBand band) {
        switch (band) {
            case EqBand1: return mEqBand1Value;
            case EqBand2: return mEqBand2Value;
            case EqBand3: return mEqBand3Value;
            case EqBand4: return mEqBand4Value;
            case EqBand5: return mEqBand5Value;
            case EqBand6: return mEqBand6Value;
            case EqBand7: return mEqBand7Value;
            case EqBand8: return mEqBand8Value;
            case EqBand9: return mEqBand9Value;
            case EqBand10: return mEqBand10Value;
            case EqBandGain: return mEqBandGainValue;
            default: return null;
        }
    }

    /**
     * Wraps band and value in one object because a Message here carries a single obj.
     */
    @Override
    public void updateEqBand(EqSettings.EqBand band, int value){
        Message msg = mStaticUpdateEqBandHandler.obtainMessage();
        msg.obj = new EqBandAndValueObj(band, value);
        mStaticUpdateEqBandHandler.sendMessage(msg);
    }
    @Override
    public void updateEqBands(EqPresetBands bands){
        Message msg = mStaticUpdateEqBandHandler.obtainMessage();
        msg.obj = bands;
        mStaticUpdateEqBandHandler.sendMessage(msg);
    }

    /**
     * Runs on the handler's thread. Setting progress from code reaches mSliderListener with
     * fromUser false, so it only records the position and sends nothing back.
     */
    public void _updateEqBand(EqSettings.EqBand band, int value){
        int valueProgress = eqBandValue2Progress(band, value);

        VerticalSeekBar slider = getSlider(band);
        if(slider != null) {
            slider.setProgress(valueProgress);
        }

        TextView valueField = getValueField(band);
        if(valueField != null) {
            // The label shows the raw dB value, not the offset progress.
            valueField.setText(value + "dB");
        }
    }

    /**
     * Posts each of the eleven values as its own message, preamp first, instead of updating the
     * widgets directly; preset fields m_band0 to m_band9 fill sliders 1 to 10.
     */
    public void _updateEqBands(EqPresetBands bands){
        updateEqBand(EqSettings.EqBand.EqBandGain, bands.m_preamp);
        updateEqBand(EqSettings.EqBand.EqBand1, bands.m_band0);
        updateEqBand(EqSettings.EqBand.EqBand2, bands.m_band1);
        updateEqBand(EqSettings.EqBand.EqBand3, bands.m_band2);
        updateEqBand(EqSettings.EqBand.EqBand4, bands.m_band3);
        updateEqBand(EqSettings.EqBand.EqBand5, bands.m_band4);
        updateEqBand(EqSettings.EqBand.EqBand6, bands.m_band5);
        updateEqBand(EqSettings.EqBand.EqBand7, bands.m_band6);
        updateEqBand(EqSettings.EqBand.EqBand8, bands.m_band7);
        updateEqBand(EqSettings.EqBand.EqBand9, bands.m_band8);
        updateEqBand(EqSettings.EqBand.EqBand10, bands.m_band9);
    }
}
