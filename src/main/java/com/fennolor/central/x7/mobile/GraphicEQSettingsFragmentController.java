/*
 * Connects the graphic equalizer panel to the device's EQ settings service: eleven sliders for ten
 * bands plus a preamp gain, an enable checkbox, a preset spinner with a name label, and save and
 * delete buttons. User actions go out through mServices.eqSettings(), converting slider progress
 * into a band value on the way. Device changes come back through the EqSettings.Listener
 * callbacks, which post messages to three Handler subclasses so that views are changed on the
 * handlers' thread. show() must be called to register for those callbacks and hide() to
 * unregister. The rename, overwrite and delete dialogs chain into one another to add, replace or
 * remove user presets.
 */
package com.fennolor.central.x7.mobile;

import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.fennolor.central.widget.OnThumbSeekBarChangeListener;
import com.fennolor.central.widget.ThumbSeekBar;
import com.fennolor.central.x7.AppServices;
import com.fennolor.central.x7.DialogFragmentConfirmation;
import com.fennolor.central.x7.DialogFragmentRename;
import com.fennolor.central.x7.EqPresetsArrayAdapter;
import com.fennolor.central.x7.R;
import com.fennolor.central.x7.device.DeviceServices;
import com.fennolor.central.x7.device.EqPresetBands;
import com.fennolor.central.x7.device.EqPresetItem;
import com.fennolor.central.x7.device.EqSettings;
import com.fennolor.central.x7.device.EqSettings.EqBand;
import com.fennolor.lib.utility.CtUtilityLogger;

import java.lang.ref.WeakReference;

public class GraphicEQSettingsFragmentController implements  EqSettings.Listener
{
    private final static String TAG = "GraphicEQSettingsFragmentController";

    /**
     * The activity whose support fragment manager hosts the rename and confirmation dialogs.
     */
    protected FragmentActivity      mFragmentActivity;
    /**
     * Root view that the constructor searches for every control by id.
     */
    protected View                  mPanel;

    private final CheckBox          mEqEnable;
    private final TextView          mPresetName;
    private final Spinner               mPresetSpinner;
    private final Button            mSaveButton;
    private final Button            mDeleteButton;
    private final ThumbSeekBar      mEqBand1;
    private final ThumbSeekBar      mEqBand2;
    private final ThumbSeekBar      mEqBand3;
    private final ThumbSeekBar      mEqBand4;
    private final ThumbSeekBar      mEqBand5;
    private final ThumbSeekBar      mEqBand6;
    private final ThumbSeekBar      mEqBand7;
    private final ThumbSeekBar      mEqBand8;
    private final ThumbSeekBar      mEqBand9;
    private final ThumbSeekBar      mEqBand10;
    private final ThumbSeekBar      mEqBandGain;
    private final TextView          mEqBand1Value;
    private final TextView          mEqBand2Value;
    private final TextView          mEqBand3Value;
    private final TextView          mEqBand4Value;
    private final TextView          mEqBand5Value;
    private final TextView          mEqBand6Value;
    private final TextView          mEqBand7Value;
    private final TextView          mEqBand8Value;
    private final TextView          mEqBand9Value;
    private final TextView          mEqBand10Value;
    private final TextView          mEqBandGainValue;

    /**
     * Adapter over the service's preset list; after the service adds, updates or removes presets
     * it is only told to redraw, so it must be backed by that same list.
     */
    private final EqPresetsArrayAdapter   mPresetsAdapter;

    private DialogFragmentRename    mDialogRename = null;
    private DialogFragmentRename.Listener   mDialogRenameListener = null;
    private DialogFragmentConfirmation  mDialogOverwriteConfirmation = null;
    private DialogFragmentConfirmation.Listener  mDialogOverwriteConfirmationListener = null;
    private DialogFragmentConfirmation  mDialogDeleteConfirmation = null;
    private DialogFragmentConfirmation.Listener  mDialogDeleteConfirmationListener = null;

    /**
     * False until the spinner's first onItemSelected call, which is ignored so that attaching the
     * adapter and laying out the spinner does not send a preset change to the device.
     */
    private boolean             misEqPresetSpinnerInit = false;

    /**
     * Field initializers run before the constructor body, so this service, the slider, enable and
     * spinner listeners, and the three handlers declared lower down all exist by the time the
     * constructor uses them.
     */
    private final DeviceServices mServices = AppServices.instance().deviceServices();

    public GraphicEQSettingsFragmentController(final View panel, final FragmentActivity fragmentActivity)
    {
        // Prepares the EQ settings for the active device first, because the min and max band
        // values read below come from that settings object.
        mServices.eqSettings().initEqSettings(mServices.getActiveDevice().deviceAddress());

        mPanel = panel;
        mFragmentActivity = fragmentActivity;

        mEqEnable = (CheckBox)mPanel.findViewById(R.id.EqCheckbox);

        mPresetName = (TextView)mPanel.findViewById(R.id.presetText);
        mPresetSpinner = (Spinner)mPanel.findViewById(R.id.presetSpinner);
        mSaveButton = (Button)mPanel.findViewById(R.id.saveButton);
        mDeleteButton = (Button)mPanel.findViewById(R.id.deleteButton);
        mEqBand1 = (ThumbSeekBar)mPanel.findViewById(R.id.eq_band_1);
        mEqBand2 = (ThumbSeekBar)mPanel.findViewById(R.id.eq_band_2);
        mEqBand3 = (ThumbSeekBar)mPanel.findViewById(R.id.eq_band_3);
        mEqBand4 = (ThumbSeekBar)mPanel.findViewById(R.id.eq_band_4);
        mEqBand5 = (ThumbSeekBar)mPanel.findViewById(R.id.eq_band_5);
        mEqBand6 = (ThumbSeekBar)mPanel.findViewById(R.id.eq_band_6);
        mEqBand7 = (ThumbSeekBar)mPanel.findViewById(R.id.eq_band_7);
        mEqBand8 = (ThumbSeekBar)mPanel.findViewById(R.id.eq_band_8);
        mEqBand9 = (ThumbSeekBar)mPanel.findViewById(R.id.eq_band_9);
        mEqBand10 = (ThumbSeekBar)mPanel.findViewById(R.id.eq_band_10);
        mEqBandGain = (ThumbSeekBar)mPanel.findViewById(R.id.eq_band_gain);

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

        TextView eqBandMaxValue = (TextView)mPanel.findViewById(R.id.eq_band_max_value_label);
        TextView eqBandMinValue = (TextView)mPanel.findViewById(R.id.eq_band_min_value_label);
        TextView eqPreampMaxValue = (TextView)mPanel.findViewById(R.id.eq_preamp_max_value_label);
        TextView eqPreampMinValue = (TextView)mPanel.findViewById(R.id.eq_preamp_min_value_label);
        // Scale labels show whole decibels, for example a maximum of 12 becomes "12dB".
        eqBandMaxValue.setText(String.format("%ddB",getEqBandMaxValue()));
        eqBandMinValue.setText(String.format("%ddB",getEqBandMinValue()));
        eqPreampMaxValue.setText(String.format("%ddB",getPreampBandMaxValue()));
        eqPreampMinValue.setText(String.format("%ddB",getPreampBandMinValue()));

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

        // A slider runs from 0 to (max - min), so setMax gets the converted maximum and
        // setProgress gets the position of 0 dB; for example with a band range of -12 to 12 the
        // max is 24 and the starting progress is 12.
        mEqBand1.setMax(eqBandValue2Progress(EqBand.EqBand1,getEqBandMaxValue()));
        mEqBand1.setProgress(eqBandValue2Progress(EqBand.EqBand1,0));
        mEqBand2.setMax(eqBandValue2Progress(EqBand.EqBand2,getEqBandMaxValue()));
        mEqBand2.setProgress(eqBandValue2Progress(EqBand.EqBand2,0));
        mEqBand3.setMax(eqBandValue2Progress(EqBand.EqBand3,getEqBandMaxValue()));
        mEqBand3.setProgress(eqBandValue2Progress(EqBand.EqBand3,0));
        mEqBand4.setMax(eqBandValue2Progress(EqBand.EqBand4,getEqBandMaxValue()));
        mEqBand4.setProgress(eqBandValue2Progress(EqBand.EqBand4,0));
        mEqBand5.setMax(eqBandValue2Progress(EqBand.EqBand5,getEqBandMaxValue()));
        mEqBand5.setProgress(eqBandValue2Progress(EqBand.EqBand5,0));
        mEqBand6.setMax(eqBandValue2Progress(EqBand.EqBand6,getEqBandMaxValue()));
        mEqBand6.setProgress(eqBandValue2Progress(EqBand.EqBand6,0));
        mEqBand7.setMax(eqBandValue2Progress(EqBand.EqBand7,getEqBandMaxValue()));
        mEqBand7.setProgress(eqBandValue2Progress(EqBand.EqBand7,0));
        mEqBand8.setMax(eqBandValue2Progress(EqBand.EqBand8,getEqBandMaxValue()));
        mEqBand8.setProgress(eqBandValue2Progress(EqBand.EqBand8,0));
        mEqBand9.setMax(eqBandValue2Progress(EqBand.EqBand9,getEqBandMaxValue()));
        mEqBand9.setProgress(eqBandValue2Progress(EqBand.EqBand9,0));
        mEqBand10.setMax(eqBandValue2Progress(EqBand.EqBand10,getEqBandMaxValue()));
        mEqBand10.setProgress(eqBandValue2Progress(EqBand.EqBand10,0));
        mEqBandGain.setMax(eqBandValue2Progress(EqBand.EqBandGain,getPreampBandMaxValue()));
        mEqBandGain.setProgress(eqBandValue2Progress(EqBand.EqBandGain,0));

        mEqEnable.setOnCheckedChangeListener(mEnableListener);

        // Tapping the preset name opens the spinner's dropdown, so the label acts as the visible
        // face of the spinner.
        mPresetName.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mPresetSpinner.performClick();
            }
        });

        mPresetSpinner.setOnItemSelectedListener(mPresetSpinnerItemSelectedListener);

        mPresetsAdapter = new EqPresetsArrayAdapter(mPanel.getContext(), mServices.eqSettings().getEqPresetsList());
        mPresetSpinner.setAdapter(mPresetsAdapter);

        mSaveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showPresetNameDialog();

            }
        });

        mDeleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Deletion targets whatever position the spinner currently shows.
                showConfirmDeleteDialog(mPresetSpinner.getSelectedItemPosition());
            }
        });
    }

    /**
     * Registers for EQ callbacks and then asks for the enable state and current bands; the
     * returned values are not used here, so the display relies on the callbacks registered just
     * above.
     */
    public void show()
    {
        mServices.eqSettings().addListener(this);

        mServices.eqSettings().getEqEnable();
        mServices.eqSettings().getCurrentEqBands();
    }

    /**
     * Must balance show(), otherwise the service keeps calling back into a hidden panel.
     */
    public void hide()
    {
        mServices.eqSettings().removeListener(this);
    }

    /**
     * The listener is built once and reused, but a new dialog is created on each call with an
     * empty starting name.
     */
    public void showPresetNameDialog() {
        if (mDialogRenameListener == null)
        {
            mDialogRenameListener = new DialogFragmentRename.Listener()
            {
                @Override
                public void onNameChanged(final String name)
                {
                    // checkPresetName returns false only for a usable new name, so a preset is
                    // added only then; a blank name is dropped and a user preset with the same
                    // name leads to the overwrite dialog.
                    if(checkPresetName(name) == false) {
                        addCurrentUserPreset(name);
                    }
                }
                @Override
                public void onDialogDismissed()
                {
                    // Detaches the listener and drops the reference so a dismissed dialog no
                    // longer calls back into this controller.
                    if (mDialogRename != null)
                        mDialogRename.setListener(null);
                    mDialogRename = null;
                }
            };
        }

        mDialogRename = DialogFragmentRename.newInstance("", 25,R.string.title_eqpreset_name);
        mDialogRename.setListener(mDialogRenameListener);
        mDialogRename.show(mFragmentActivity.getSupportFragmentManager(), "DialogFragmentRename");
    }

    /**
     * Returns true when the name must not become a new preset: when it is blank after trimming, or
     * when it matches the name of a USER preset ignoring case and surrounding spaces, in which
     * case the overwrite dialog is opened for that index. The loop uses the spinner's item count
     * but reads items from the service, so both must hold the same list in the same order. Factory
     * and custom presets with the same name do not block it.
     */
    public boolean checkPresetName(final String name) {
        if(TextUtils.isEmpty(name.trim())) {
            return true;
        }

        for(int i=0;i<mPresetSpinner.getCount();i++)
        {
            EqPresetItem eqPresetItem = mServices.eqSettings().getEqPresetItem(i);
            if(eqPresetItem != null)
            {
                if(eqPresetItem.m_type.equals(EqSettings.PresetType.USER) && eqPresetItem.m_name.trim().equalsIgnoreCase(name.trim()))
                {
                    showConfirmOverwriteDialog(i);
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Turns slider progress back into a band value before sending it, for example progress 5 on a
     * -12 to 12 band sends -7.
     */
    private void setEq(final EqBand band, int value)
    {
        int newValue = eqBandProgress2Value(band,value);
        mServices.eqSettings().setEq(band, newValue);
    }

    /**
     * Enables or greys out the name label and all eleven sliders together. When enabling, the save
     * and delete buttons follow the selected preset's type; when disabling, both are turned off
     * whatever the preset.
     */
    private void setControls(final boolean enabled) {
        mPresetName.setEnabled(enabled);
        mEqBand1.setEnabled(enabled);
        mEqBand2.setEnabled(enabled);
        mEqBand3.setEnabled(enabled);
        mEqBand4.setEnabled(enabled);
        mEqBand5.setEnabled(enabled);
        mEqBand6.setEnabled(enabled);
        mEqBand7.setEnabled(enabled);
        mEqBand8.setEnabled(enabled);
        mEqBand9.setEnabled(enabled);
        mEqBand10.setEnabled(enabled);
        mEqBandGain.setEnabled(enabled);

        if(enabled)
        {
            setPresetControls();
        }else
        {
            mSaveButton.setEnabled(false);
            mDeleteButton.setEnabled(false);
        }
    }

    private void setPresetControls()
    {
        // Brings the spinner in line with the preset index held by the service and then sets the
        // name and buttons from that preset; a negative index leaves the name and buttons
        // unchanged.
        int cur_index = mServices.eqSettings().getEqPresetIndex();
        mPresetSpinner.setSelection(cur_index);
        CtUtilityLogger.i(TAG, "setPresetControls: idx:" + cur_index);
        if(cur_index >= 0)
        {
            EqPresetItem eqPresetItem = (EqPresetItem)mPresetSpinner.getItemAtPosition(cur_index);
            if(eqPresetItem != null )
            {
                mPresetName.setText(eqPresetItem.m_name);

                // set the enabled state of the save and delete buttons to correspond to
                // those of the currently selected preset
                switch(eqPresetItem.m_type) {
                    // Factory presets can be neither saved nor deleted, user presets can only be
                    // deleted, and the custom (edited) state can only be saved as a new preset.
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
                }
            }
        }

    }


    private int getEqBandMaxValue()
    {
        return mServices.eqSettings().getEqBandMaxValue();
    }

    private int getEqBandMinValue()
    {
        return mServices.eqSettings().getEqBandMinValue();
    }

    private int getPreampBandMaxValue()
    {
        return mServices.eqSettings().getPreampBandMaxValue();
    }

    private int getPreampBandMinValue()
    {
        return mServices.eqSettings().getPreampBandMinValue();
    }

    /**
     * Slider progress starts at 0, so the band's minimum is subtracted; the gain slider uses the
     * preamp range and every other band uses the shared band range. For example a value of 0 with
     * a band minimum of -12 gives progress 12.
     */
    private int eqBandValue2Progress(final EqBand EqBand, final int value)
    {
        return value - (EqBand.equals(EqSettings.EqBand.EqBandGain)?getPreampBandMinValue():getEqBandMinValue());
    }

    /**
     * Inverse of eqBandValue2Progress: adds the minimum of the same range back, so the two
     * round-trip exactly.
     */
    private int eqBandProgress2Value(final EqBand EqBand,final int progress)
    {
        return progress + (EqBand.equals(EqSettings.EqBand.EqBandGain)?getPreampBandMinValue():getEqBandMinValue());
    }

    /**
     * One listener serves all eleven sliders and tells them apart by view id.
     */
    private OnThumbSeekBarChangeListener mSliderListener = new OnThumbSeekBarChangeListener()
    {
        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
            super.onStartTrackingTouch(seekBar);
        }

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
        {
            ThumbSeekBar thumbSeekBar = (ThumbSeekBar)seekBar;
            // A user drag is sent to the device only while the process flag is set, and then the
            // new position is stored in currentProgress; without the flag the slider jumps back to
            // the stored position. Changes made from code, such as _updateEqBand, only record the
            // new position.
            if(fromUser && process) {
                switch (seekBar.getId())
                {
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
                }

                thumbSeekBar.currentProgress = seekBar.getProgress();

            }else
            if(fromUser && !process)
            {
                seekBar.setProgress(thumbSeekBar.currentProgress);
            }else
            {
                thumbSeekBar.currentProgress = seekBar.getProgress();
            }
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            // Redraws the slider once the drag ends.
            seekBar.refreshDrawableState();
        }
    };

    private CompoundButton.OnCheckedChangeListener mEnableListener = new CompoundButton.OnCheckedChangeListener() {
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            // Sends the new enable state to the device and updates the controls at once, without
            // waiting for the device's reply.
            mServices.eqSettings().setEqEnable(isChecked);
            setControls(isChecked);
        }
    };


    private AdapterView.OnItemSelectedListener mPresetSpinnerItemSelectedListener = new AdapterView.OnItemSelectedListener() {

        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            CtUtilityLogger.i(TAG, "onItemSelected:" + position);
            // The spinner calls onItemSelected once when it is first laid out with its adapter;
            // skipping that call keeps the existing device preset from being sent back to it.
            if(misEqPresetSpinnerInit == false)
            {
                misEqPresetSpinnerInit = true;

            }else
            {
                int currentIdx = mServices.eqSettings().getEqPresetIndex();
                CtUtilityLogger.i(TAG, "currentIdx:" + mServices.eqSettings().getEqPresetIndex());
                // A selection is sent only when it differs from the service's current index, so
                // the setSelection calls in setPresetControls do not send the preset again; items
                // with a negative id are never applied.
                if(currentIdx != position)
                {
                    EqPresetItem eqPresetItem = mPresetsAdapter.getItem(position);
                    if(eqPresetItem.m_id >= 0)
                    {
                        CtUtilityLogger.i(TAG, "setEqPreset:" + position);
                        mServices.eqSettings().setEqPreset(position);
                    }
                }
            }
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {

        }

    };

    /**
     * A new listener is made on each call so that the index captured in onConfirmed matches this
     * dialog.
     */
    public void showConfirmOverwriteDialog(final int preset_index)
    {
        mDialogOverwriteConfirmationListener = new DialogFragmentConfirmation.Listener()
        {
            public void onConfirmed()
            {
                updateUserPreset(preset_index);
            }

            @Override
            public void onDialogDismissed()
            {
                if (mDialogOverwriteConfirmation != null)
                    mDialogOverwriteConfirmation.setListener(null);
                mDialogOverwriteConfirmation = null;
                // After the overwrite dialog closes the name dialog opens again, so the user
                // returns to naming.
                showPresetNameDialog();
            }
        };

        mDialogOverwriteConfirmation = DialogFragmentConfirmation.newInstance(R.string.confirm,R.string.msg_eqpreset_confirm_overwrite);
        mDialogOverwriteConfirmation.setListener(mDialogOverwriteConfirmationListener);
        mDialogOverwriteConfirmation.show(mFragmentActivity.getSupportFragmentManager(), "DialogFragmentConfirmation");
    }

    /**
     * The captured index is the spinner position passed in when the delete button was pressed, not
     * the position at the time of confirming.
     */
    public void showConfirmDeleteDialog(final int preset_index)
    {
        mDialogDeleteConfirmationListener = new DialogFragmentConfirmation.Listener()
        {
            public void onConfirmed()
            {
                deleteUserPreset(preset_index);
            }

            @Override
            public void onDialogDismissed()
            {
                if (mDialogDeleteConfirmation != null)
                    mDialogDeleteConfirmation.setListener(null);
                mDialogDeleteConfirmation = null;
            }
        };

        mDialogDeleteConfirmation = DialogFragmentConfirmation.newInstance(R.string.confirm,R.string.deleteconfirmation);
        mDialogDeleteConfirmation.setListener(mDialogDeleteConfirmationListener);
        mDialogDeleteConfirmation.show(mFragmentActivity.getSupportFragmentManager(), "DialogFragmentConfirmation");
    }




    /**
     * Stores the current band settings as a user preset under the given name and redraws the
     * spinner list.
     */
    public void addCurrentUserPreset(String name)
    {
        mServices.eqSettings().addCurrentPreset(name);
        mPresetsAdapter.notifyDataSetChanged();
    }

    private void updateUserPreset(int preset_index)
    {
        mServices.eqSettings().updateUserPreset(preset_index);
        mPresetsAdapter.notifyDataSetChanged();
    }

    private void deleteUserPreset(int preset_index)
    {
        mServices.eqSettings().removeUserPreset(preset_index);
        mPresetsAdapter.notifyDataSetChanged();
    }

    /**
     * Listener callbacks may arrive off the UI thread, so each one only posts a message; the
     * handler, created without a looper argument, runs it on the thread that built this
     * controller.
     */
    @Override
    public void updateEqCheckbox(final boolean enable) {
        Message msg = mStaticUpdateEQEventHandler.obtainMessage();
        msg.obj = Boolean.valueOf(enable);
        mStaticUpdateEQEventHandler.sendMessage(msg);
    }

    @Override
    public void updateEqPresetList() {
        CtUtilityLogger.i(TAG,"updateEqPresetList()");
        Message msg = mStaticUpdateEQEventHandler.obtainMessage();
        msg.obj = UPDATE_PRESET.EQ_PRESETLIST;
        mStaticUpdatePresetHandler.sendMessage(msg);
    }

    @Override
    public void updateEqPresetSelection(int index) {
        CtUtilityLogger.i(TAG,"updateEqPresetSelection() - index : " + index);
        Message msg = mStaticUpdateEQEventHandler.obtainMessage();
        msg.obj = UPDATE_PRESET.EQ_PRESETSELECTION;
        mStaticUpdatePresetHandler.sendMessage(msg);
    }


    /**
     * Tells StaticUpdatePresetHandler whether to redraw the preset list or to update the selection
     * and buttons.
     */
    public enum UPDATE_PRESET
    {
        EQ_PRESETLIST,
        EQ_PRESETSELECTION,
    }

    /**
     * Holds the controller weakly so that queued messages do not keep a discarded panel in memory;
     * messages that arrive after the controller has been collected are dropped.
     */
    static class StaticUpdatePresetHandler extends Handler
    {
        private WeakReference<GraphicEQSettingsFragmentController> mTarget = null;

        StaticUpdatePresetHandler(GraphicEQSettingsFragmentController target)
        {
            mTarget = new WeakReference<>(target);
        }

        @Override
        public void handleMessage(Message msg){
            GraphicEQSettingsFragmentController target = mTarget.get();

            if (target != null)
            {
                // msg.obj must be an UPDATE_PRESET value; any other object would fail this cast.
                UPDATE_PRESET val = (UPDATE_PRESET)msg.obj;

                switch(val)
                {
                    case EQ_PRESETLIST:
                        target.mPresetsAdapter.notifyDataSetChanged();
                        break;

                    case EQ_PRESETSELECTION:
                        target.setPresetControls();
                        break;
                }
            }
        }
    }

    /**
     * Instance initializer with an escaping this; it runs before the constructor body, and the
     * handler only stores the reference.
     */
    private StaticUpdatePresetHandler mStaticUpdatePresetHandler= new StaticUpdatePresetHandler(this);

    // Android message handler for EQ enable state updates
    static class StaticUpdateEQEventHandler extends Handler
    {
        private WeakReference<GraphicEQSettingsFragmentController> mTarget = null;

        StaticUpdateEQEventHandler(GraphicEQSettingsFragmentController target)
        {
            mTarget = new WeakReference<>(target);
        }

        @Override
        public void handleMessage(Message msg){
            GraphicEQSettingsFragmentController target = mTarget.get();

            // Removes the checkbox listener while setting the state from the device, so the change
            // is not echoed back through setEqEnable, and then restores it before updating the
            // controls.
            if (target != null)
            {
                Boolean val = (Boolean)msg.obj;

                target.mEqEnable.setOnCheckedChangeListener(null);
                target.mEqEnable.setChecked(val);
                target.mEqEnable.setOnCheckedChangeListener(target.mEnableListener);
                target.setControls(val);
            }
        }
    }

    private StaticUpdateEQEventHandler mStaticUpdateEQEventHandler= new StaticUpdateEQEventHandler(this);

    /**
     * Carries a band and its value together in one Message.obj for StaticUpdateEqBandHandler.
     */
    class EqBandAndValueObj
    {
        EqBand m_band;
        int m_value;

        public EqBand getBand()
        {
            return m_band;
        }

        public int getValue()
        {
            return m_value;
        }

        //Constructor
        public  EqBandAndValueObj(EqBand band,int value)
        {
            m_band = band;
            m_value = value;
        }
    }


    /**
     * Maps each band to its slider; null is returned for any band constant without a case here,
     * and callers skip it.
     */
    private SeekBar getSlider(EqBand band)
    {
        switch(band)
        {
            case EqBand1:
                return mEqBand1;
            case EqBand2:
                return mEqBand2;
            case EqBand3:
                return mEqBand3;
            case EqBand4:
                return mEqBand4;
            case EqBand5:
                return mEqBand5;
            case EqBand6:
                return mEqBand6;
            case EqBand7:
                return mEqBand7;
            case EqBand8:
                return mEqBand8;
            case EqBand9:
                return mEqBand9;
            case EqBand10:
                return mEqBand10;
            case EqBandGain:
                return mEqBandGain;
            default:
                return null;
        }
    }

    /**
     * Maps each band to the label that shows its current value; returns null, which callers skip,
     * exactly where getSlider does.
     */
    private TextView getValueField(EqBand band)
    {
        switch(band)
        {
            case EqBand1:
                return mEqBand1Value;
            case EqBand2:
                return mEqBand2Value;
            case EqBand3:
                return mEqBand3Value;
            case EqBand4:
                return mEqBand4Value;
            case EqBand5:
                return mEqBand5Value;
            case EqBand6:
                return mEqBand6Value;
            case EqBand7:
                return mEqBand7Value;
            case EqBand8:
                return mEqBand8Value;
            case EqBand9:
                return mEqBand9Value;
            case EqBand10:
                return mEqBand10Value;
            case EqBandGain:
                return mEqBandGainValue;
            default:
                return null;
        }
    }

    /**
     * Packs the band and value into one object so the handler can tell a single-band update from a
     * full preset by the type of msg.obj.
     */
    @Override
    public void updateEqBand(EqBand eqBand, int value) {
        Message msg = mStaticUpdateEqBandHandler.obtainMessage();
        msg.obj = new EqBandAndValueObj(eqBand,value);
        mStaticUpdateEqBandHandler.sendMessage(msg);
    }

    @Override
    public void updateEqBands(EqPresetBands eqBands) {
        Message msg = mStaticUpdateEqBandHandler.obtainMessage();
        msg.obj = eqBands;
        mStaticUpdateEqBandHandler.sendMessage(msg);
    }

    /**
     * Weakly referenced like the other two handlers, and it handles two message types: a single
     * band or a whole EqPresetBands.
     */
    static class StaticUpdateEqBandHandler extends Handler
    {
        private WeakReference<GraphicEQSettingsFragmentController> mTarget = null;

        StaticUpdateEqBandHandler(GraphicEQSettingsFragmentController target)
        {
            mTarget = new WeakReference<>(target);
        }

        @Override
        public void handleMessage(Message msg){
            GraphicEQSettingsFragmentController target = mTarget.get();

            if (target != null)
            {
                if(msg.obj instanceof EqBandAndValueObj)
                {
                   EqBandAndValueObj obj = (EqBandAndValueObj)msg.obj;
                   target._updateEqBand(obj.getBand(),obj.getValue());
                } else if(msg.obj instanceof EqPresetBands)
                {
                    target._updateEqBands((EqPresetBands) msg.obj);
                }

            }
        }
    }

    /**
     * Runs on the handler's thread. It converts the value to slider progress, and setProgress then
     * reaches onProgressChanged with fromUser false, which stores the position without sending it
     * back. The label shows the value itself, for example -3 becomes "-3dB".
     */
    public void _updateEqBand(final EqSettings.EqBand band, final int value)
    {
        int newValue = eqBandValue2Progress(band,value);
        SeekBar slider = getSlider(band);
        if(slider != null)
        {
            slider.setProgress(newValue);
        }
        TextView textView = getValueField(band);
        if(textView != null)
        {
            textView.setText(value + "dB");
        }
    }

    /**
     * Each of the eleven values is posted again through updateEqBand as its own message instead of
     * being applied here. The preset's m_band0 to m_band9 fields fill sliders EqBand1 to EqBand10,
     * one position higher.
     */
    public void _updateEqBands(EqPresetBands presetBands)
    {
        updateEqBand(EqSettings.EqBand.EqBandGain,presetBands.m_preamp);
        updateEqBand(EqSettings.EqBand.EqBand1,presetBands.m_band0);
        updateEqBand(EqSettings.EqBand.EqBand2,presetBands.m_band1);
        updateEqBand(EqSettings.EqBand.EqBand3,presetBands.m_band2);
        updateEqBand(EqSettings.EqBand.EqBand4,presetBands.m_band3);
        updateEqBand(EqSettings.EqBand.EqBand5,presetBands.m_band4);
        updateEqBand(EqSettings.EqBand.EqBand6,presetBands.m_band5);
        updateEqBand(EqSettings.EqBand.EqBand7,presetBands.m_band6);
        updateEqBand(EqSettings.EqBand.EqBand8,presetBands.m_band7);
        updateEqBand(EqSettings.EqBand.EqBand9,presetBands.m_band8);
        updateEqBand(EqSettings.EqBand.EqBand10,presetBands.m_band9);
    }

    private StaticUpdateEqBandHandler mStaticUpdateEqBandHandler= new StaticUpdateEqBandHandler(this);

}
