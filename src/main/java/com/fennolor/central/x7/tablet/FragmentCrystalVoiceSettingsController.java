/*
 * Binds a panel of voice-processing controls to the device services and keeps the panel and the
 * device in step. The controls are mic EQ and voice effect presets, smart volume, noise reduction,
 * echo cancellation, voice focus, far-end noise reduction, ANC, a VIP switch and a mic test
 * toggle. The constructor looks up every view, shows rows only for the features the device
 * reports, and moves some features into a read-only branding list instead of rows. User actions go
 * from the checkbox, spinner, slider and click listeners to setters that write to the crystal
 * voice or hardware service. Device reports come in through the update callbacks, are posted as
 * UpdateDetails messages to a handler, and are applied by the matching underscore methods with
 * listeners detached so nothing is written back; show() registers for these reports and hide()
 * unregisters.
 */
package com.fennolor.central.x7.tablet;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.TextAppearanceSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.fennolor.central.widget.OnThumbSeekBarChangeListener;
import com.fennolor.central.widget.ThumbSeekBar;
import com.fennolor.central.x7.AppServices;
import com.fennolor.central.x7.BrandingListAdapter;
import com.fennolor.central.x7.FxPresetsArrayAdapter;
import com.fennolor.central.x7.MicEQPresetsArrayAdapter;
import com.fennolor.central.x7.R;
import com.fennolor.central.x7.device.BrandingFeatures;
import com.fennolor.central.x7.device.CrystalVoice;
import com.fennolor.central.x7.device.DeviceServices;
import com.fennolor.central.x7.device.FxPresetItem;
import com.fennolor.central.x7.device.MicEQPresetItem;
import com.fennolor.central.x7.device.ProfileSettings;
import com.fennolor.lib.soundcoreMgr.stAudioControl;
import com.fennolor.lib.utility.CtUtilityLogger;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

/**
 * Registered with the crystal voice and profile settings services from show() until hide(). Each
 * update callback only posts a message, so view changes happen on the handler's thread.
 */
public class FragmentCrystalVoiceSettingsController implements CrystalVoice.Listener, ProfileSettings.MicListener
{
	private static final String TAG = "FragmentCrystalVoiceSettingsController";
			
	private View mPanel;

	/**
	 * Receives requests to show help for a setting, where the int is a key from
	 * CrystalVoice.Setting.lookupKey. Both the info buttons and the branding list rows send these
	 * requests.
	 */
	interface Listener
	{
		void showCrystalVoiceSettingInfo(int setting);
	}

	private TableRow mMicEQEnableRow;
	private TableRow mMicEQSeparatorRow;
	private CheckBox mMicEQEnable;
	private TextView mMicEQPresetText;
	private Spinner mMicEQPresetSpinner;
	private ImageButton mMicEQInfo;

	private CheckBox mVIPOnOffCheckbox;
	/**
	 * Created only when the hardware supports the VIP switch, and it stays null otherwise.
	 */
	private CompoundButton.OnCheckedChangeListener mVIPOnOffCheckboxOnCheckedChangeListener;
	
	private TableRow mFxEnableRow;
	private CheckBox mFxEnable;
	private TextView mFxPresetText;
	private Spinner mFxPresetSpinner;
	private ImageButton mFxInfo;

	private TableRow mSmartVolEnableRow;
	private CheckBox mSmartVolEnable;
	private ThumbSeekBar mSmartVolLevel;
	private TextView mSmartVolLevelValue;
	private ImageButton mSmartVolumeInfo;

	private TableRow mNoiseReductionEnableRow;
	private CheckBox mNoiseReductionEnable;
	private ImageButton mNoiseReductionInfo;

	private TableRow mAecEnableRow;
	private CheckBox mAecEnable;
	private ImageButton mAecInfo;

	private TableRow mVoiceFocusEnableRow;
	private CheckBox mVoiceFocusEnable;
	private TextView mVoiceFocusAngleValue;
	private ThumbSeekBar mVoiceFocusAngle;
	private ImageButton mVoiceFocusInfo;

	private TableRow mBTFarEndNoiseReductionEnableRow;
	private CheckBox mBTFarEndNoiseReductionEnable;
	private ImageButton mBTFarEndNoiseReductionInfo;

	private TableRow mAncEnableRow;
	private CheckBox mAncEnable;
	private ImageButton mAncInfo;
	
	private TableRow mAncLabelRow;
	private TextView mAncLabel;
	private ImageButton mAncLabelInfo;
	
	private TableRow mBrandingRow;
	private ListView mBrandingListView;
	private BrandingListAdapter mBrandingListAdapter;
	private BrandingFeatures mBrandFeatureAEC;
	private BrandingFeatures mBrandFeatureBTFarEndNoiseReduction;
    private BrandingFeatures mBrandFeatureDualMicEndFiring;
	
	/**
	 * Filled only by features that take a branding-only path in the constructor; when it is empty
	 * the branding row is hidden.
	 */
	private ArrayList<BrandingFeatures> mBrandingFeaturesList;
	/**
	 * Index into the hardware audio control list of the control the test toggle mutes. It stays -1
	 * when no entry matches, and then every mute read and write is skipped.
	 */
	int mMicAudioControlIndex = -1;
	/**
	 * True once a mute report has arrived since the last show(); hide() restores the mute state
	 * only while this is true.
	 */
	private boolean mIsAudioMuteStateInit = false;
	/**
	 * Mute state from the latest device report, which hide() writes back if the test toggle
	 * changed it.
	 */
	private boolean mOriginAudioMuteState = false;
	
	private TableRow mCrystalVoiceTestingLayout;
	private ToggleButton mCrystalVoiceTestButton;
	
	private Context mContext;
	
	/**
	 * Shared by every feature checkbox, it routes by view id to the setter that writes the new
	 * state to the device. An id with no case is ignored.
	 */
	private CompoundButton.OnCheckedChangeListener mCheckBoxListener = new CompoundButton.OnCheckedChangeListener()
	{
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
		{
			switch (buttonView.getId())
			{
				case R.id.BTFarEndNoiseReductionEnable:
					setBTFarEndNoiseReductionEnable(isChecked);
					break;
					
				case R.id.aecEnable:
					setAecEnable(isChecked);
					break;

				case R.id.ancEnable:
					setAncEnable(isChecked);
					break;
					
				case R.id.fxEnable:
					setFxEnable(isChecked);
					break;

				case R.id.miceqEnable:
					setMicEQEnable(isChecked);
					break;

				case R.id.noiseReductionEnable:
					setNoiseReductionEnable(isChecked);
					break;

				case R.id.smartVolEnable:
					setSmartVolEnable(isChecked);
					break;

				case R.id.voiceFocusEnable:
					setVoiceFocusEnable(isChecked);
					break;
			}
		}

	};

	/**
	 * Last preset index that was written or reported. The spinner callback compares against it, so
	 * a selection made by _updateFxSelection is not written back.
	 */
	private int mCurrentFxPresetIndex = -1;
	/**
	 * False until the spinner's first selection callback, which Spinner fires by itself after an
	 * adapter is attached. That first call is swallowed so that building the panel does not write
	 * a preset.
	 */
	private boolean mIsFxPresetSpinnerInit = false;
	
	private AdapterView.OnItemSelectedListener mFxPresetSpinnerItemSelectedListener = new AdapterView.OnItemSelectedListener()
	{
		@Override
		public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) 
		{
			CtUtilityLogger.i(TAG,"onItemSelected:" + i);			
			if ( !mIsFxPresetSpinnerInit )
			{
				mIsFxPresetSpinnerInit = true;
			}
			else if ( mCurrentFxPresetIndex != i )
			{
				CtUtilityLogger.i(TAG,"setFxPreset:" + i);
				setFxPreset(i);
			}
		}

		@Override
		public void onNothingSelected(AdapterView<?> adapterView) 
		{
			
		}
	};
	
	/**
	 * Built once in the constructor over the crystal voice service's voice FX preset list.
	 */
	private final FxPresetsArrayAdapter mFxPresetsAdapter;
	
	/**
	 * Same role as mCurrentFxPresetIndex and mIsFxPresetSpinnerInit, for the mic EQ spinner.
	 */
	private int mCurrentMicEQPresetIndex = -1;
	private boolean mIsMicEQPresetSpinnerInit = false;
	
	private AdapterView.OnItemSelectedListener mMicEQPresetSpinnerItemSelectedListener = new AdapterView.OnItemSelectedListener()
	{
		@Override
		public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) 
		{
			CtUtilityLogger.i(TAG,"onItemSelected: " + i);
			if ( !mIsMicEQPresetSpinnerInit )
			{
				mIsMicEQPresetSpinnerInit = true;
			}
			else if ( mCurrentMicEQPresetIndex  != i )
			{
				CtUtilityLogger.i(TAG,"setMicEQPreset: " + i);
				setMicEQPreset(i);
			}
		}

		@Override
		public void onNothingSelected(AdapterView<?> adapterView) 
		{
			
		}
	};
	
	private final MicEQPresetsArrayAdapter mMicEQPresetsAdapter;
	
	/**
	 * Drives both sliders. When the user drags while process is true, the value is written and the
	 * label is refreshed. When the user drags while process is false, the drag is undone, and a
	 * programmatic change only updates currentProgress and the label.
	 */
	private OnThumbSeekBarChangeListener mSliderListener = new OnThumbSeekBarChangeListener()
	{
		@Override
		public void onProgressChanged(SeekBar seekBar, int progress,boolean fromUser)
		{
			ThumbSeekBar thumbTempSlider = (ThumbSeekBar) seekBar;	

			if (fromUser && process)
			{
				switch (seekBar.getId())
				{
					case R.id.smartVolLevel:
						setSmartVolLevel(progress);
						break;
					case R.id.voiceFocusAngle:
						setVoiceFocusAngle(progress);
						break;
				}
				
				// Remembered so that a later drag blocked by process can snap back to this value.
				thumbTempSlider.currentProgress = seekBar.getProgress();

				updateTextOnChange(seekBar,progress);
			}
			else if (fromUser && !process)
			{
				// Returns the thumb to the last accepted value, so nothing reaches the device.
				seekBar.setProgress(thumbTempSlider.currentProgress);
			}
			else
			{
				thumbTempSlider.currentProgress = seekBar.getProgress();

				updateTextOnChange(seekBar,progress);
			}
		}

		@Override
		public void onStartTrackingTouch(SeekBar seekBar)
		{
			super.onStartTrackingTouch(seekBar);
		}

		@Override
		public void onStopTrackingTouch(SeekBar seekBar)
		{
			seekBar.refreshDrawableState();
		}
	};
	
	/**
	 * Maps an info button to its setting key. Both ANC info buttons share one key, and an
	 * unmatched id leaves setting at -1 so nothing is shown.
	 */
	private View.OnClickListener mOnClickListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View view)
		{
			int setting = -1;

			switch (view.getId())
			{
				case R.id.BTFarEndNoiseReductionInfo:
					setting = CrystalVoice.Setting.lookupKey(CrystalVoice.Setting.MALCOLM_SUBFEATURE_BT_FAREND_NOISE_REDUCTION);
					break;
				case R.id.aecInfo:
					setting = CrystalVoice.Setting.lookupKey(CrystalVoice.Setting.MALCOLM_SUBFEATURE_AEC);
					break;

				case R.id.ancInfo:
				case R.id.ancLabelInfo:
					setting = CrystalVoice.Setting.lookupKey(CrystalVoice.Setting.FEATURE_CONTROL_MASK_ANC);
					break;
					
				case R.id.fxInfo:
					setting = CrystalVoice.Setting.lookupKey(CrystalVoice.Setting.MALCOLM_SUBFEATURE_VOICE_FX);
					break;

				case R.id.noiseReductionInfo:
					setting = CrystalVoice.Setting.lookupKey(CrystalVoice.Setting.MALCOLM_SUBFEATURE_NOISE_CANCELLATION);
					break;

				case R.id.smartVolumeInfo:
					setting = CrystalVoice.Setting.lookupKey(CrystalVoice.Setting.MALCOLM_SUBFEATURE_MIC_SVM);
					break;

				case R.id.voiceFocusInfo:
					setting = CrystalVoice.Setting.lookupKey(CrystalVoice.Setting.MALCOLM_SUBFEATURE_VOICE_FOCUS);
					break;
			}

			if (mListener != null && setting != -1)
				mListener.showCrystalVoiceSettingInfo(setting);
		}
	};
	/**
	 * Checked means unmuted, because the mute flag sent is the inverse of the toggle. Nothing is
	 * sent when no audio control matched.
	 */
	final CompoundButton.OnCheckedChangeListener mCrystalVoiceTestButtonOnCheckedChangeListener =
			new CompoundButton.OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			if ( mMicAudioControlIndex >= 0 )
			{
				mServices.hardwareControl().setAudioMute((byte)mMicAudioControlIndex, !isChecked);				
			}
		}
	};

	/**
	 * Null until setListener; the info buttons and branding rows read it at tap time, so a
	 * listener set later still applies.
	 */
	private Listener mListener = null;
	/**
	 * Fetched through the app singleton when the object is built; every read and write in this
	 * class goes through it.
	 */
	private DeviceServices mServices = AppServices.instance().deviceServices(); 
	
	/**
	 * Created during construction. The no-argument Handler binds to the constructing thread's
	 * Looper, so every underscore update method runs on that thread.
	 */
	private StaticUpdateEQEventHandler mStaticUpdateEQEventHandler = new StaticUpdateEQEventHandler(this);
	
	/**
	 * Static, holding only a weak reference, so queued messages do not keep the controller alive.
	 * A message that arrives after the controller is collected is dropped.
	 */
	static class StaticUpdateEQEventHandler extends Handler {

		private WeakReference<FragmentCrystalVoiceSettingsController> mTarget = null;
		StaticUpdateEQEventHandler(FragmentCrystalVoiceSettingsController target) {
			mTarget = new WeakReference<FragmentCrystalVoiceSettingsController>(target);
		}
		
		@Override
		public void handleMessage(Message msg) {
			FragmentCrystalVoiceSettingsController target = mTarget.get();
			if ( target != null )
			{
				// The boxed type of the value follows the event: Boolean for enable, VIP and mute
				// events, and Integer for selections, levels, the angle and the profile category.
				// FX_PRESET_LIST carries null, and its value is never read.
				UpdateDetails updateDetail = (UpdateDetails) msg.obj;
				switch(updateDetail.getEvent()) {
				case FX_ENABLE:
					target._updateFxEnable((Boolean)updateDetail.getValue());
					break;
				case FX_SELECTION:
					target._updateFxSelection((Integer)updateDetail.getValue());
					break;
				case SMART_VOL_ENABLE:
					target._updateSmartVolEnable((Boolean)updateDetail.getValue());
					break;
				case SMART_VOL_LEVEL:
					target._updateSmartVolLevel((Integer)updateDetail.getValue());
					break;
				case AEC_ENABLE:
					target._updateAecEnable((Boolean)updateDetail.getValue());
					break;
				case VOICE_FOCUS_ENABLE:
					target._updateVoiceFocusEnable((Boolean)updateDetail.getValue());
					break;
				case VOICE_FOCUS_ANGLE:
					target._updateVoiceFocusAngle((Integer)updateDetail.getValue());
					break;
				case NOISE_REDUCTION_ENABLE:
					target._updateNoiseReductionEnable((Boolean)updateDetail.getValue());
					break;
				case BT_FAR_END_NOISE_REDUC_ENABLE:
					target._updateBTFarEndNoiseReductionEnable((Boolean)updateDetail.getValue());
					break;
				case ANC_ENABLE:
					target._updateAncEnable((Boolean)updateDetail.getValue());
					break;
				case FX_PRESET_LIST:
					target._updateFxPresetList();
					break;
				case MIC_EQ_ENABLE:
					target._updateMicEQEnable((Boolean)updateDetail.getValue());
					break;
				case MIC_EQ_SELECTION:
					target._updateMicEQSelection((Integer)updateDetail.getValue());
					break;
				case MIC_PROFILE:
					target._updateMicProfile((Integer)updateDetail.getValue());
					break;
				case VIP_MASTER_ENABLE:
					target._updateVIPMasterEnable((Boolean)updateDetail.getValue());
					break;
				case MIC_AUDIO_CONTROL_MUTE:
					target._updateMicAudioControlMute((Boolean)updateDetail.getValue());
					break;
				}
			}
		}	
	}
	
	/**
	 * Expects the panel to contain every id looked up below. Factory presets must be pushed into
	 * the service before the two adapters are built on its lists, and the feature checks must fill
	 * the branding list before its adapter and height are set.
	 */
	public FragmentCrystalVoiceSettingsController(View panel,Context context)
	{
		mPanel = panel;
		mContext = context;
		mMicEQEnableRow = (TableRow)mPanel.findViewById(R.id.miceqEnableRow);
		mMicEQSeparatorRow = (TableRow)mPanel.findViewById(R.id.miceqSeparatorRow);
		mMicEQEnable = (CheckBox)mPanel.findViewById(R.id.miceqEnable);
		mMicEQPresetText = (TextView)mPanel.findViewById(R.id.miceqText);
		mMicEQPresetSpinner = (Spinner)mPanel.findViewById(R.id.miceqSpinner);
		mMicEQInfo = (ImageButton)mPanel.findViewById(R.id.miceqInfo);

		mVIPOnOffCheckbox = (CheckBox)mPanel.findViewById(R.id.vip_profile_checkbox);
		
		mFxEnableRow = (TableRow)mPanel.findViewById(R.id.fxEnableRow);
		mFxEnable = (CheckBox)mPanel.findViewById(R.id.fxEnable);
		mFxPresetText = (TextView)mPanel.findViewById(R.id.fxText);
		mFxPresetSpinner = (Spinner)mPanel.findViewById(R.id.fxSpinner);
		mFxInfo = (ImageButton)mPanel.findViewById(R.id.fxInfo);

		mSmartVolEnableRow = (TableRow)mPanel.findViewById(R.id.smartVolEnableRow);
		mSmartVolEnable = (CheckBox)mPanel.findViewById(R.id.smartVolEnable);
		mSmartVolLevel = (ThumbSeekBar)mPanel.findViewById(R.id.smartVolLevel);
		mSmartVolLevelValue = (TextView)mPanel.findViewById(R.id.smartVolLevelValue);
		mSmartVolumeInfo = (ImageButton)mPanel.findViewById(R.id.smartVolumeInfo);

		mNoiseReductionEnableRow = (TableRow)mPanel.findViewById(R.id.noiseReductionEnableRow);
		mNoiseReductionEnable = (CheckBox)mPanel.findViewById(R.id.noiseReductionEnable);
		mNoiseReductionInfo = (ImageButton)mPanel.findViewById(R.id.noiseReductionInfo);

		mAecEnableRow = (TableRow)mPanel.findViewById(R.id.aecEnableRow);
		mAecEnable = (CheckBox)mPanel.findViewById(R.id.aecEnable);
		mAecInfo = (ImageButton)mPanel.findViewById(R.id.aecInfo);

		mVoiceFocusEnableRow = (TableRow)mPanel.findViewById(R.id.voiceFocusEnableRow);
		mVoiceFocusEnable = (CheckBox)mPanel.findViewById(R.id.voiceFocusEnable);
		mVoiceFocusAngleValue = (TextView)mPanel.findViewById(R.id.voiceFocusAngleValue);
		mVoiceFocusAngle = (ThumbSeekBar)mPanel.findViewById(R.id.voiceFocusAngle);
		mVoiceFocusInfo = (ImageButton)mPanel.findViewById(R.id.voiceFocusInfo);

		mBTFarEndNoiseReductionEnableRow = (TableRow)mPanel.findViewById(R.id.BTFarEndNoiseReductionEnableRow);
		mBTFarEndNoiseReductionEnable = (CheckBox)mPanel.findViewById(R.id.BTFarEndNoiseReductionEnable);
		mBTFarEndNoiseReductionInfo = (ImageButton)mPanel.findViewById(R.id.BTFarEndNoiseReductionInfo);
		
		mAncEnableRow = (TableRow)mPanel.findViewById(R.id.ancEnableRow);
		mAncEnable = (CheckBox)mPanel.findViewById(R.id.ancEnable);
		mAncInfo = (ImageButton)mPanel.findViewById(R.id.ancInfo);
		
		mAncLabelRow = (TableRow)mPanel.findViewById(R.id.ancLabelRow);
		mAncLabel = (TextView)mPanel.findViewById(R.id.ancLabel);
		mAncLabelInfo = (ImageButton)mPanel.findViewById(R.id.ancLabelInfo);
		
		mBrandingRow = (TableRow)mPanel.findViewById(R.id.brandingRow);
		mBrandingListView = (ListView)mPanel.findViewById(R.id.brandingList);
		
		mCrystalVoiceTestingLayout = (TableRow)mPanel.findViewById(R.id.crystalVoiceTestingLabelRow);
		mCrystalVoiceTestButton = (ToggleButton)mPanel.findViewById(R.id.crystalVoiceTestButton);

		mBrandingFeaturesList = new ArrayList<BrandingFeatures>();
		
		// Factory presets are counted and added to the service's preset list before the adapter is
		// built over that list.
		ArrayList<FxPresetItem> factory_presets = mServices.crystalVoice().getFactoryPresetsList();
		mServices.crystalVoice().SetNumberOfFxFactoryPreset(factory_presets.size());
		mServices.crystalVoice().AddFxFactoryPresetList(factory_presets);
		mFxPresetsAdapter = new FxPresetsArrayAdapter(mPanel.getContext(),mServices.crystalVoice().getFxPresetsList());

		ArrayList<MicEQPresetItem> mic_eq_factory_presets = mServices.crystalVoice().getMicEQFactoryPresetsList();
		mServices.crystalVoice().setNumOfMicEQNames(mic_eq_factory_presets.size ());
		mServices.crystalVoice().AddMicEqFactoryPresetList (mic_eq_factory_presets);
		mMicEQPresetsAdapter = new MicEQPresetsArrayAdapter(mPanel.getContext(),mServices.crystalVoice().getMicEqPresetsList());
		
		if (mServices.hardwareControl().supportVIPEnable())
		{
			mVIPOnOffCheckbox.setVisibility(View.VISIBLE);
			
			mVIPOnOffCheckboxOnCheckedChangeListener = new CompoundButton.OnCheckedChangeListener()
			{
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) 
				{
					setVIPOnOffState(isChecked);
				}
			};
			mVIPOnOffCheckbox.setOnCheckedChangeListener(mVIPOnOffCheckboxOnCheckedChangeListener);
		}
		else
		{
			mVIPOnOffCheckbox.setVisibility(View.GONE);
		}
		
		if (mServices.crystalVoice().supportMicEQ())
		{
			mMicEQEnableRow.setVisibility(View.VISIBLE);
			mMicEQSeparatorRow.setVisibility(View.VISIBLE);
			mMicEQEnable.setOnCheckedChangeListener(mCheckBoxListener);
			mMicEQPresetSpinner.setAdapter(mMicEQPresetsAdapter);
			mMicEQPresetSpinner.setOnItemSelectedListener(mMicEQPresetSpinnerItemSelectedListener);
			
			// The preset text starts disabled and is enabled by the mic EQ enable setter or by a
			// device report.
			mMicEQPresetText.setEnabled (false);
			
			// Tapping the text opens the spinner's dropdown, so the text works as the spinner's
			// trigger.
			mMicEQPresetText.setOnClickListener(new View.OnClickListener() 
			{
				@Override
				public void onClick(View v) 
				{
					mMicEQPresetSpinner.performClick();
				}
			});
			
			// The mic EQ info button is hidden and gets no click handler, and mOnClickListener has
			// no case for it.
			mMicEQInfo.setVisibility(View.INVISIBLE);
        }
        else
        {
        	mMicEQEnableRow.setVisibility(View.GONE);
        	mMicEQSeparatorRow.setVisibility(View.GONE);
        }
		
		if (mServices.crystalVoice().supportVoiceFX())
		{
			mFxEnableRow.setVisibility(View.VISIBLE);
			mFxEnable.setOnCheckedChangeListener(mCheckBoxListener);
			mFxPresetSpinner.setAdapter(mFxPresetsAdapter);
			mFxPresetSpinner.setOnItemSelectedListener(mFxPresetSpinnerItemSelectedListener);
			
			mFxPresetText.setEnabled (false);
			
			mFxPresetText.setOnClickListener(new View.OnClickListener() 
			{
				@Override
				public void onClick(View v) 
				{
					mFxPresetSpinner.performClick();
				}
			});

			mFxInfo.setOnClickListener(mOnClickListener);
		}
		else
		{
			mFxEnableRow.setVisibility(View.GONE);
        }
		if (mServices.crystalVoice().supportMicSVM())
		{
			mSmartVolEnableRow.setVisibility(View.VISIBLE);
			mSmartVolEnable.setOnCheckedChangeListener(mCheckBoxListener);
			// The slider stays disabled until smart volume is reported or set as enabled.
			mSmartVolLevel.setEnabled (false);
			mSmartVolLevel.setOnSeekBarChangeListener(mSliderListener);
			mSmartVolumeInfo.setOnClickListener(mOnClickListener);
		}
		else
		{
			mSmartVolEnableRow.setVisibility(View.GONE);
		}
		if (mServices.crystalVoice().supportNoiseReduction())
		{
			mNoiseReductionEnableRow.setVisibility(View.VISIBLE);
			mNoiseReductionEnable.setOnCheckedChangeListener(mCheckBoxListener);
			mNoiseReductionInfo.setOnClickListener(mOnClickListener);
		}
		else
		{
			mNoiseReductionEnableRow.setVisibility(View.GONE);
		}
		if (mServices.crystalVoice().supportAEC())
		{
			// Branding-only AEC appears as an entry in the branding list instead of a checkbox
			// row.
			if (mServices.crystalVoice().isAECEnableBrandingOnly())
			{
				mAecEnableRow.setVisibility(View.GONE);
				
				mBrandFeatureAEC = new BrandingFeatures();
				mBrandFeatureAEC.m_brandingFeatureName = R.string.aec;
				mBrandFeatureAEC.m_brandingFeature = CrystalVoice.Setting.lookupKey(CrystalVoice.Setting.MALCOLM_SUBFEATURE_AEC);
				mBrandFeatureAEC.m_brandingFeatureType = BrandingFeatures.BrandingFeatureType.micBrandingFeatureType;
				mBrandingFeaturesList.add(mBrandFeatureAEC);
			}
			else
			{
				mAecEnableRow.setVisibility(View.VISIBLE);
				// A read-only checkbox shows the state but never gets the listener, so it never
				// writes to the device.
				if (mServices.crystalVoice().isAECEnableReadOnly())
				{
					mAecEnable.setEnabled(false);
				}
				else
				{
					mAecEnable.setEnabled(true);
					mAecEnable.setOnCheckedChangeListener(mCheckBoxListener);
				}
				mAecInfo.setOnClickListener(mOnClickListener);
			}
		}
		else
		{
			mAecEnableRow.setVisibility(View.GONE);
		}
		if (mServices.crystalVoice().supportVoiceFocus())
		{
			mVoiceFocusEnableRow.setVisibility(View.VISIBLE);
			mVoiceFocusEnable.setOnCheckedChangeListener(mCheckBoxListener);
			// A max of 160 plus the 20 added to the label gives a shown range of 20 to 180. The
			// device receives the raw progress.
			mVoiceFocusAngle.setMax(160);
			mVoiceFocusAngle.setEnabled(false);
			mVoiceFocusAngle.setOnSeekBarChangeListener(mSliderListener);
			mVoiceFocusInfo.setOnClickListener(mOnClickListener);
		}
		else
		{
			mVoiceFocusEnableRow.setVisibility(View.GONE);
		}
		if (mServices.crystalVoice().supportBTFarEndNoiseReduction())
		{
			if (mServices.crystalVoice().isBTFarEndNoiseReductionEnableBrandingOnly())
			{
				mBTFarEndNoiseReductionEnableRow.setVisibility(View.GONE);
				
				mBrandFeatureBTFarEndNoiseReduction = new BrandingFeatures();
				mBrandFeatureBTFarEndNoiseReduction.m_brandingFeatureName = R.string.bt_farend_noise_reduction;
				mBrandFeatureBTFarEndNoiseReduction.m_brandingFeature = CrystalVoice.Setting.lookupKey(CrystalVoice.Setting.MALCOLM_SUBFEATURE_BT_FAREND_NOISE_REDUCTION);
				mBrandFeatureBTFarEndNoiseReduction.m_brandingFeatureType = BrandingFeatures.BrandingFeatureType.micBrandingFeatureType;
				mBrandingFeaturesList.add(mBrandFeatureBTFarEndNoiseReduction);
			}
			else
			{
				mBTFarEndNoiseReductionEnableRow.setVisibility(View.VISIBLE);
				if (mServices.crystalVoice().isBTFarEndNoiseReductionEnableReadOnly())
				{
					mBTFarEndNoiseReductionEnable.setEnabled(false);
				}
				else
				{
					mBTFarEndNoiseReductionEnable.setEnabled(true);
					mBTFarEndNoiseReductionEnable.setOnCheckedChangeListener(mCheckBoxListener);
				}
				mBTFarEndNoiseReductionInfo.setOnClickListener(mOnClickListener); 
			}
		}
		else
		{
			mBTFarEndNoiseReductionEnableRow.setVisibility(View.GONE);
		}
		// Dual-mic end firing goes into the branding list only when voice focus is not supported.
		if ( !mServices.crystalVoice().supportVoiceFocus() && mServices.crystalVoice().supportDualMicEndFiring() )
		{
	        mBrandFeatureDualMicEndFiring = new BrandingFeatures();
	        mBrandFeatureDualMicEndFiring.m_brandingFeatureName = R.string.dual_mic_end_firing;
	        mBrandFeatureDualMicEndFiring.m_brandingFeature = CrystalVoice.Setting.lookupKey(CrystalVoice.Setting.MALCOLM_SUBFEATURE_DUALMIC_END_FIRING);
	        mBrandFeatureDualMicEndFiring.m_brandingFeatureType = BrandingFeatures.BrandingFeatureType.micBrandingFeatureType;
	        mBrandingFeaturesList.add(mBrandFeatureDualMicEndFiring);
		}
		
		if (mServices.crystalVoice().supportANC())
		{
			// Read-only ANC shows a styled sentence instead of a checkbox. It starts with the off
			// wording until a report arrives.
			if (mServices.crystalVoice().isANCEnableReadOnly())
			{
				mAncEnableRow.setVisibility(View.GONE);
				mAncLabelRow.setVisibility(View.VISIBLE);
				
				String strDeviceName = mServices.getActiveDevice().displayName();
				String strLabel = mContext.getResources().getString (R.string.anc_label). replace ("{DEVICE_NAME}", strDeviceName);
				// The index is taken after the device name is substituted but before the state
				// word is, so it marks where the state word will start. For example, in "Name:
				// {ANC_STATE}" the index is 6, and a three-letter state word is styled from 6 to
				// 9. The anc_label text must contain the placeholder, because setSpan rejects a
				// start of -1.
				int ancStateIdx = strLabel.indexOf ("{ANC_STATE}");
				String strRep = mContext.getResources().getString (R.string.anc_state_off);
				strLabel = strLabel.replace ("{ANC_STATE}", strRep);
				
				SpannableString spannableString = new SpannableString (strLabel);
				spannableString.setSpan (new TextAppearanceSpan (mContext, R.style.profile_settings_anc_state_style),
				ancStateIdx, ancStateIdx + strRep.length (), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				mAncLabel.setText (spannableString, TextView.BufferType.SPANNABLE);
				
				mAncLabelInfo.setOnClickListener(mOnClickListener);
			}
			else
			{
				mAncLabelRow.setVisibility(View.GONE);
				
				mAncEnableRow.setVisibility(View.VISIBLE);
				mAncEnable.setEnabled(true);
				mAncEnable.setOnCheckedChangeListener(mCheckBoxListener);
				mAncInfo.setOnClickListener(mOnClickListener);
			}
		}
		else
		{
			mAncEnableRow.setVisibility(View.GONE);
            mAncLabelRow.setVisibility(View.GONE);
		}
		
		// The branding entries are only the features that took a branding-only path above.
		if (mBrandingFeaturesList.size() > 0)
		{
			mBrandingRow.setVisibility(View.VISIBLE);
			
			mBrandingListAdapter = new BrandingListAdapter(mBrandingFeaturesList, true);
			mBrandingListView.setAdapter(mBrandingListAdapter);
			mBrandingListView.setClickable(false);
			mBrandingListView.setScrollContainer(false);
			mBrandingListView.setSelector(android.R.color.transparent);
			mBrandingListView.setCacheColorHint(0);
			
			// Forwards branding help requests to the same listener used by the info buttons.
			mBrandingListAdapter.setListener(new BrandingListAdapter.Listener()
			{
				@Override
				public void showCrystalVoiceSettingInfo(int setting)
				{
					if (mListener != null)
						mListener.showCrystalVoiceSettingInfo(setting);
				}
			});
			
			// Measures each row with an unspecified size so the list can be given its full height
			// and show every entry without scrolling itself. For example, three rows of 48 px with
			// 2 px dividers give 144 + 2*2 + 1 = 149 px.
			int totalHeight = 0;
			for (int i = 0; i < mBrandingListAdapter.getCount(); i++)
			{
				View childView = mBrandingListAdapter.getView(i, null, mBrandingListView);
				childView.measure(0, 0);
			    totalHeight += childView.getMeasuredHeight();
			}

			int divHeight = mBrandingListView.getDividerHeight();
			ViewGroup.LayoutParams layoutParams = mBrandingListView.getLayoutParams();
			layoutParams.height = totalHeight + (divHeight * (mBrandingListAdapter.getCount() - 1)) + 1; 
			mBrandingListView.setLayoutParams(layoutParams);
			mBrandingListView.requestLayout();
			
			// Posted so it runs after the layout pass that the height change triggers, and returns
			// the panel to its top.
			mPanel.post(new Runnable()
			{
				public void run()
				{
					mPanel.scrollTo(0, 0);
				}
			});

		}
		else
		{
			mBrandingRow.setVisibility(View.GONE);
		}
		
		// Hidden unless the scan below finds a matching audio control.
		mCrystalVoiceTestingLayout.setVisibility(View.GONE);
		ArrayList<stAudioControl> audioControlList = mServices.hardwareControl().getAudioControl();
		if ( audioControlList != null )
		{
			CtUtilityLogger.w(TAG,"audioControlList - " + audioControlList.size());
			for ( int i = 0 ; i < audioControlList.size(); i++ )
			{
				stAudioControl audioControl = audioControlList.get(i);
				// Only entries of type 3 that are not recording qualify. The loop does not stop at
				// the first match, so when several entries match, the last one wins.
				if ( audioControl.getType() == 3 )
				{
					if ( !audioControl.isRecording() )
					{
						mMicAudioControlIndex = i;
						mCrystalVoiceTestingLayout.setVisibility(View.VISIBLE);
						mCrystalVoiceTestButton.setOnCheckedChangeListener(mCrystalVoiceTestButtonOnCheckedChangeListener);
					}
				}
			}
		}
	}

	/**
	 * Smart volume shows the raw progress through the percent mask. Voice focus shows progress
	 * plus 20 through the angle mask, so a progress of 70 reads as 90.
	 */
	private void updateTextOnChange(SeekBar seekBar,int progress)
	{
		int setting = seekBar.getId();
		
		switch (setting)
		{
			case R.id.smartVolLevel:
				mSmartVolLevelValue.setText(String.format(
						mSmartVolLevelValue.getResources().getString(R.string.percent_mask),
						progress));
				break;
			case R.id.voiceFocusAngle:
				mVoiceFocusAngleValue.setText(String.format(
						mVoiceFocusAngleValue.getResources().getString(R.string.angle_mask),
						progress + 20));
				break;
		}
	}
	
	public void setListener(Listener listener)
	{
		mListener = listener;
	}
	
	public void removeListener()
	{
		if ( mListener != null ) mListener = null;
	}
	
	/**
	 * Registers both listeners and asks for the current crystal voice, mic EQ, voice FX and
	 * feature control settings and the button state, and the answers come back through the update
	 * callbacks. The init flag is cleared before the mute state is read again, so hide() restores
	 * only a value reported during this showing.
	 */
	public void show()
	{
		mPanel.setVisibility(View.VISIBLE);
		mServices.crystalVoice().addListener(this);
		mServices.crystalVoice().getCrystalVoiceSettings();
		mServices.crystalVoice().getMicEQSettings();
		mServices.crystalVoice().getVoiceFxSettings();
		mServices.crystalVoice().getFeatureControlSettings();
		mServices.profileSettings().addMicListener(this);
		mServices.hardwareControl().getButtonState();
		
		if ( mMicAudioControlIndex >= 0 )
		{
			mIsAudioMuteStateInit = false;
			mServices.hardwareControl().getAudioMute((byte)mMicAudioControlIndex);
		}
	}
	
	public void hide()
	{
		if ( mMicAudioControlIndex >= 0 )
		{
			// The toggle is set to the inverse of the reported mute, so it equals the reported
			// mute only after the user has flipped it. For example, a report of muted true sets
			// the toggle off; if the user turns it on to unmute, the toggle then equals true on
			// hide and mute true is written back.
			if ( mIsAudioMuteStateInit && mOriginAudioMuteState == mCrystalVoiceTestButton.isChecked() )
			{
				//restore state
				mServices.hardwareControl().setAudioMute((byte)mMicAudioControlIndex, mOriginAudioMuteState);
			}
		}
		// Unregistered before the panel hides so that no further reports are queued for it.
		mServices.crystalVoice().removeListener(this);
		mServices.profileSettings().removeMicListener(this);
		mPanel.setVisibility(View.INVISIBLE);
	}
	
	/**
	 * Writes button 17 and then requests the button state again right away.
	 */
	void setVIPOnOffState(boolean isChecked)
	{
		mServices.hardwareControl().setButton(
				17,
				isChecked);
		mServices.hardwareControl().getButtonState();
	}
	
	/**
	 * Besides writing, enables the preset text so the spinner can be opened only while voice FX is
	 * on.
	 */
	void setFxEnable(boolean isChecked)
	{
		mServices.crystalVoice().setFxEnable(isChecked);
		mFxPresetText.setEnabled (isChecked);
	}

	/**
	 * Recorded before the write so the spinner callback treats this index as current.
	 */
	void setFxPreset(int presetId)
	{
		mCurrentFxPresetIndex = presetId;
		mServices.crystalVoice().setFxPreset(presetId);
	}

	void setSmartVolEnable(boolean isChecked)
	{
		mServices.crystalVoice().setSmartVolEnable(isChecked);
		mSmartVolLevel.setEnabled(isChecked);
	}

	void setSmartVolLevel(int progress)
	{
		mServices.crystalVoice().setSmartVolLevel(progress);
	}
	
	void setAecEnable(boolean isChecked)
	{
		mServices.crystalVoice().setAecEnable(isChecked);
	}

	void setVoiceFocusEnable(boolean isChecked)
	{
		mServices.crystalVoice().setVoiceFocusEnable(isChecked);
		mVoiceFocusAngle.setEnabled(isChecked);
	}

	/**
	 * Sends the raw progress from 0 to 160, not the displayed angle.
	 */
	void setVoiceFocusAngle(int angle)
	{
		mServices.crystalVoice().setVoiceFocusAngle(angle);
	}

	void setNoiseReductionEnable(boolean isChecked)
	{
		mServices.crystalVoice().setNoiseReductionEnable(isChecked);
	}

	void setBTFarEndNoiseReductionEnable(boolean isChecked)
	{
		mServices.crystalVoice().setBTFarEndNoiseReductionEnable(isChecked);
	}
	
	void setAncEnable(boolean isChecked)
	{
		mServices.crystalVoice().setAncEnable(isChecked);
	}

	/**
	 * May be called off the handler's thread. It only packs the value and posts it, and
	 * _updateFxEnable applies it later; the other update callbacks below follow the same pattern.
	 */
	@Override
	public void updateFxEnable(boolean isChecked) {
		Message msg = mStaticUpdateEQEventHandler.obtainMessage();
		msg.obj = new UpdateDetails(UPDATE_EVENT.FX_ENABLE, isChecked);
		mStaticUpdateEQEventHandler.sendMessage(msg);
	}

	@Override
	public void updateFxSelection(int index) {
		Message msg = mStaticUpdateEQEventHandler.obtainMessage();
		msg.obj = new UpdateDetails(UPDATE_EVENT.FX_SELECTION, index);
		mStaticUpdateEQEventHandler.sendMessage(msg);		
	}

	@Override
	public void updateSmartVolEnable(boolean isChecked) {
		Message msg = mStaticUpdateEQEventHandler.obtainMessage();
		msg.obj = new UpdateDetails(UPDATE_EVENT.SMART_VOL_ENABLE, isChecked);
		mStaticUpdateEQEventHandler.sendMessage(msg);			
	}

	@Override
	public void updateSmartVolLevel(int progress) {
		Message msg = mStaticUpdateEQEventHandler.obtainMessage();
		msg.obj = new UpdateDetails(UPDATE_EVENT.SMART_VOL_LEVEL, progress);
		mStaticUpdateEQEventHandler.sendMessage(msg);		
	}

	@Override
	public void updateAecEnable(boolean isChecked) {
		Message msg = mStaticUpdateEQEventHandler.obtainMessage();
		msg.obj = new UpdateDetails(UPDATE_EVENT.AEC_ENABLE, isChecked);
		mStaticUpdateEQEventHandler.sendMessage(msg);			
	}

	@Override
	public void updateVoiceFocusEnable(boolean isChecked) {
		Message msg = mStaticUpdateEQEventHandler.obtainMessage();
		msg.obj = new UpdateDetails(UPDATE_EVENT.VOICE_FOCUS_ENABLE, isChecked);
		mStaticUpdateEQEventHandler.sendMessage(msg);		
	}

	@Override
	public void updateVoiceFocusAngle(int angle) {
		Message msg = mStaticUpdateEQEventHandler.obtainMessage();
		msg.obj = new UpdateDetails(UPDATE_EVENT.VOICE_FOCUS_ANGLE, angle);
		mStaticUpdateEQEventHandler.sendMessage(msg);			
	}

	@Override
	public void updateNoiseReductionEnable(boolean isChecked) {
		Message msg = mStaticUpdateEQEventHandler.obtainMessage();
		msg.obj = new UpdateDetails(UPDATE_EVENT.NOISE_REDUCTION_ENABLE, isChecked);
		mStaticUpdateEQEventHandler.sendMessage(msg);		
	}
	
	@Override
	public void updateBTFarEndNoiseReductionEnable(boolean isChecked) {
		Message msg = mStaticUpdateEQEventHandler.obtainMessage();
		msg.obj = new UpdateDetails(UPDATE_EVENT.BT_FAR_END_NOISE_REDUC_ENABLE, isChecked);
		mStaticUpdateEQEventHandler.sendMessage(msg);		
	}
	
	@Override
	public void updateAncEnable(boolean isChecked)
	{
		Message msg = mStaticUpdateEQEventHandler.obtainMessage();
		msg.obj = new UpdateDetails(UPDATE_EVENT.ANC_ENABLE, isChecked);
		mStaticUpdateEQEventHandler.sendMessage(msg);
	}
	
	@Override
	public void updateFxPresetList() {
		CtUtilityLogger.i(TAG, "updateFxPresetList()");
		Message msg = mStaticUpdateEQEventHandler.obtainMessage();
		msg.obj = new UpdateDetails(UPDATE_EVENT.FX_PRESET_LIST, null);
		mStaticUpdateEQEventHandler.sendMessage(msg);
	}

	@Override
	public void updateMicEQEnable(boolean isChecked) {
		CtUtilityLogger.i(TAG, "updateMicEQEnable()");
		Message msg = mStaticUpdateEQEventHandler.obtainMessage();
		msg.obj = new UpdateDetails(UPDATE_EVENT.MIC_EQ_ENABLE, isChecked);
		mStaticUpdateEQEventHandler.sendMessage(msg);		
	}

	@Override
	public void updateMicEQSelection(int index) {
		CtUtilityLogger.i(TAG, "updateMicEQSelection()");
		Message msg = mStaticUpdateEQEventHandler.obtainMessage();
		msg.obj = new UpdateDetails(UPDATE_EVENT.MIC_EQ_SELECTION, index);
		mStaticUpdateEQEventHandler.sendMessage(msg);
	}
	
	
	
	/**
	 * The listener is removed while the box is set, so the reported state is not written back to
	 * the device.
	 */
	private void _updateFxEnable(boolean isChecked)
	{
		mFxEnable.setOnCheckedChangeListener(null);
		mFxEnable.setChecked(isChecked);
		mFxEnable.setOnCheckedChangeListener(mCheckBoxListener);
		mFxPresetText.setEnabled (isChecked);
	}
	
	private void _updateFxSelection(int index)
	{
		// Set before setSelection so the spinner's resulting callback sees the same index and
		// writes nothing.
		mCurrentFxPresetIndex = index;
		// An index outside the adapter gives no item; in that case the spinner and text are left
		// unchanged, but the stored index still takes the new value.
		FxPresetItem fxPresetItem = (index < mFxPresetSpinner.getCount()) ? (FxPresetItem)mFxPresetSpinner.getItemAtPosition(index) : null;
		
		if (fxPresetItem != null)
		{
			mFxPresetSpinner.setSelection(index);
			mFxPresetText.setText(fxPresetItem.m_name);
		}
	}
	
	private void _updateSmartVolEnable(boolean isChecked)
	{
		mSmartVolEnable.setOnCheckedChangeListener(null);
		mSmartVolEnable.setChecked(isChecked);
		mSmartVolEnable.setOnCheckedChangeListener(mCheckBoxListener);
		mSmartVolLevel.setEnabled(isChecked);
	}

	private void _updateSmartVolLevel(int progress)
	{
		// setProgress reaches the slider listener with fromUser false, which updates
		// currentProgress and the label without writing.
		mSmartVolLevel.setProgress(progress);
	}

	private void _updateAecEnable(boolean isEnabled)
	{
		mAecEnable.setOnCheckedChangeListener(null);
		mAecEnable.setChecked(isEnabled);
		mAecEnable.setOnCheckedChangeListener(mCheckBoxListener);
	}

	private void _updateVoiceFocusEnable(boolean isChecked)
	{
		mVoiceFocusEnable.setOnCheckedChangeListener(null);
		mVoiceFocusEnable.setChecked(isChecked);
		mVoiceFocusEnable.setOnCheckedChangeListener(mCheckBoxListener);
		mVoiceFocusAngle.setEnabled(isChecked);
	}

	private void _updateVoiceFocusAngle(int angle)
	{
		// Follows the same path as the smart volume level, and the label shows progress plus 20.
		mVoiceFocusAngle.setProgress(angle);
	}

	private void _updateNoiseReductionEnable(boolean isChecked)
	{
		mNoiseReductionEnable.setOnCheckedChangeListener(null);
		mNoiseReductionEnable.setChecked(isChecked);
		mNoiseReductionEnable.setOnCheckedChangeListener(mCheckBoxListener);
	}

	private void _updateBTFarEndNoiseReductionEnable(boolean isChecked)
	{
		mBTFarEndNoiseReductionEnable.setOnCheckedChangeListener(null);
		mBTFarEndNoiseReductionEnable.setChecked(isChecked);
		mBTFarEndNoiseReductionEnable.setOnCheckedChangeListener(mCheckBoxListener);
	}
	
	private void _updateAncEnable (boolean isChecked)
	{
		// In the read-only case the sentence is rebuilt with the on or off wording, using the same
		// placeholder rule as the constructor. Otherwise only the checkbox changes.
		if (mServices.crystalVoice().isANCEnableReadOnly())
		{
			String strDeviceName = mServices.getActiveDevice().displayName();
			String strLabel = mContext.getResources().getString (R.string.anc_label).replace ("{DEVICE_NAME}", strDeviceName);
			int ancStateIdx = strLabel.indexOf ("{ANC_STATE}");
			String strRep = isChecked? mContext.getResources().getString (R.string.anc_state_on) : mContext.getResources().getString(R.string.anc_state_off);
			strLabel = strLabel.replace ("{ANC_STATE}", strRep);
			
			SpannableString spannableString = new SpannableString (strLabel);
			spannableString.setSpan (new TextAppearanceSpan (mContext, R.style.profile_settings_anc_state_style),
			ancStateIdx, ancStateIdx + strRep.length (), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			mAncLabel.setText (spannableString, TextView.BufferType.SPANNABLE);
		}
		else
		{
			mAncEnable.setOnCheckedChangeListener(null);
			mAncEnable.setChecked(isChecked);
			mAncEnable.setOnCheckedChangeListener(mCheckBoxListener);
		}
	}
	
	private void _updateFxPresetList() {
		CtUtilityLogger.i(TAG,"updateFxPresetList()");		
		// Redraws the preset spinner from the adapter's data.
		mFxPresetsAdapter.notifyDataSetChanged();
	}
	
	/**
	 * Works like _updateFxSelection: the stored index is set first, and the spinner and text
	 * change only for an index inside the adapter.
	 */
	private void _updateMicEQSelection(int index) {
		mCurrentMicEQPresetIndex = index;
		MicEQPresetItem micEQPresetItem = (index < mMicEQPresetSpinner.getCount()) ? (MicEQPresetItem)mMicEQPresetSpinner.getItemAtPosition(index) : null;
		
		if (micEQPresetItem != null)
		{
			mMicEQPresetSpinner.setSelection(index);
			mMicEQPresetText.setText(micEQPresetItem.m_name);
		}
	}
	
	private void _updateMicEQEnable(boolean isChecked)
	{
		mMicEQEnable.setOnCheckedChangeListener(null);
		mMicEQEnable.setChecked(isChecked);
		mMicEQEnable.setOnCheckedChangeListener(mCheckBoxListener);		
		mMicEQPresetText.setEnabled (isChecked);
	}
	
	/**
	 * Besides writing, enables the preset text so the mic EQ spinner can be opened only while mic
	 * EQ is on.
	 */
	void setMicEQEnable(boolean isChecked)
	{
		mServices.crystalVoice().setMicEQEnable(isChecked);
		mMicEQPresetText.setEnabled (isChecked);
	}
	
	void setMicEQPreset(int presetId) 
	{
		// Recorded before the write so the spinner callback treats this index as current.
		mCurrentMicEQPresetIndex = presetId;
		mServices.crystalVoice().setMicEQPreset(presetId);
	}
	
	/**
	 * Ignored, because only a category change through updateMicProfile triggers a refresh.
	 */
	@Override
	public void micProfileCategoryCountChange() {
		
	}

	@Override
	public void micProfileReady() {
		
	}

	/**
	 * Requests all four settings groups again, so every row refreshes after the mic profile
	 * changes.
	 */
	private void _updateMicProfile(int category)
	{
		mServices.crystalVoice().getCrystalVoiceSettings();
		mServices.crystalVoice().getVoiceFxSettings();
		mServices.crystalVoice().getFeatureControlSettings();
		mServices.crystalVoice().getMicEQSettings();
	}
	
	@Override
	public void updateMicProfile(int category)
	{
		Message msg = mStaticUpdateEQEventHandler.obtainMessage();
		msg.obj = new UpdateDetails(UPDATE_EVENT.MIC_PROFILE, category);
		mStaticUpdateEQEventHandler.sendMessage(msg);
	}

	@Override
	public void updateVIPMasterEnable(boolean isChecked)
	{
		Message msg = mStaticUpdateEQEventHandler.obtainMessage();
		msg.obj = new UpdateDetails(UPDATE_EVENT.VIP_MASTER_ENABLE, isChecked);
		mStaticUpdateEQEventHandler.sendMessage(msg);
	}
	
	/**
	 * Re-attaches the VIP listener, which is null when the hardware does not support VIP.
	 */
	private void _updateVIPMasterEnable(boolean isChecked)
	{
		mVIPOnOffCheckbox.setOnCheckedChangeListener(null);
		
		mVIPOnOffCheckbox.setChecked(isChecked);
		
		mVIPOnOffCheckbox.setOnCheckedChangeListener(mVIPOnOffCheckboxOnCheckedChangeListener);
	}

	@Override
	public void updateMicAudioControlMute(boolean isMuted) 
	{
		Message msg = mStaticUpdateEQEventHandler.obtainMessage();
		msg.obj = new UpdateDetails(UPDATE_EVENT.MIC_AUDIO_CONTROL_MUTE, isMuted);
		mStaticUpdateEQEventHandler.sendMessage(msg);
	}
	
	/**
	 * The parameter is the reported mute state. It is saved as the original for hide(), and the
	 * toggle is set to its inverse because checked means unmuted.
	 */
	private void _updateMicAudioControlMute(boolean isChecked)
	{
		mIsAudioMuteStateInit = true;
		mOriginAudioMuteState = isChecked;
		mCrystalVoiceTestButton.setOnCheckedChangeListener(null);
		mCrystalVoiceTestButton.setChecked(!isChecked);
		mCrystalVoiceTestButton.setOnCheckedChangeListener(mCrystalVoiceTestButtonOnCheckedChangeListener);
	}

	/**
	 * Message payload that pairs an event with its boxed value; the handler casts the value
	 * according to the event.
	 */
	class UpdateDetails
	{
		UPDATE_EVENT m_event;
		Object m_value;
		
		public UPDATE_EVENT getEvent() {return m_event;}
		
		public Object getValue() {return m_value;}
		
		public UpdateDetails(UPDATE_EVENT event, Object value)
		{
			m_event = event;
			m_value = value;
		}
	}
	
	/**
	 * One value for each posted update callback, which the handler uses to pick the underscore
	 * method to call.
	 */
	public enum UPDATE_EVENT
	{
		FX_ENABLE,
		FX_SELECTION,
		SMART_VOL_ENABLE,
		SMART_VOL_LEVEL,
		AEC_ENABLE,
		VOICE_FOCUS_ENABLE,
		VOICE_FOCUS_ANGLE,
		NOISE_REDUCTION_ENABLE,
		BT_FAR_END_NOISE_REDUC_ENABLE,
		ANC_ENABLE,
		FX_PRESET_LIST,
		MIC_EQ_ENABLE,
		MIC_EQ_SELECTION,
		MIC_PROFILE,
		VIP_MASTER_ENABLE,
		MIC_AUDIO_CONTROL_MUTE
	}
}
