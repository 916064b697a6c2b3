/*
 * Binds a settings screen's views to the device's voice-processing features and keeps the two in
 * step in both directions. The constructor finds each view, shows or hides each feature row by
 * what the device supports, moves branding-only features into a list, and picks a microphone audio
 * control for the test toggle. User changes flow from the checkbox, spinner, slider and click
 * listeners into setters that write through DeviceServices. Device reports arrive through the
 * CrystalVoice and ProfileSettings listener methods, which post an UpdateDetails message to a
 * handler; the handler then runs the matching underscore method, which updates views with their
 * listeners detached. show() registers the listeners and requests current state; hide()
 * unregisters them and may restore the mic mute state.
 */
package com.fennolor.central.x7.mobile;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.TextAppearanceSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TextView.BufferType;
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
import com.fennolor.central.x7.device.CrystalVoice.Setting;
import com.fennolor.central.x7.device.DeviceServices;
import com.fennolor.central.x7.device.FxPresetItem;
import com.fennolor.central.x7.device.MicEQPresetItem;
import com.fennolor.central.x7.device.ProfileSettings;
import com.fennolor.lib.soundcoreMgr.stAudioControl;
import com.fennolor.lib.utility.CtUtilityLogger;
import com.fennolor.logic.device.DeviceControl;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

/**
 * Must be constructed on a thread with a Looper, since the handler created in the constructor
 * binds to that thread's Looper and every device report is delivered on that thread.
 */
public class CrystalVoiceSettingsFragmentController
	implements	CrystalVoice.Listener, ProfileSettings.MicListener 
{
	/**
	 * One constant per kind of device report; each listener method tags its message with one so
	 * handleMessage can route it to the matching update method.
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
		MIC_AUDIO_CONTROL_MUTE,
	}

    /**
     * Message payload: the event plus its value, boxed as Boolean or Integer, or null for
     * FX_PRESET_LIST. handleMessage casts the value by event, so the boxed type must match what
     * the listener method stored.
     */
    class UpdateDetails
    {
    	UPDATE_EVENT	m_event;
    	Object			m_value;
	   	public UPDATE_EVENT getEvent()
	   	{
	   		return m_event;
	   	}
	   	public Object getValue()
	   	{
	   		return m_value;
	   	}
		public UpdateDetails(UPDATE_EVENT event, Object value) 
		{
			m_event = event;
			m_value = value;
		}
    }

	private		static final String	TAG = "CrystalVoiceSettingsFragmentController";
	
	private 	Context 	mContext;
	private 	DeviceServices mServices = AppServices.instance().deviceServices();
	/**
	 * Last preset index sent to or reported by the device, -1 until one is known; the spinner
	 * listener compares against it so a selection equal to it is not sent again.
	 */
	private		int mCurrentFxPresetIndex = -1;
	private		int mCurrentMicEQPresetIndex = -1;
	/**
	 * False until the spinner's first onItemSelected call, which fires after the adapter is set
	 * and is swallowed so the initial selection is not written to the device.
	 */
	private 	boolean mIsFxPresetSpinnerInit = false;
	private 	boolean mIsMicEQPresetSpinnerInit = false;
	
	/**
	 * Position in the hardware audio-control list of the mic control used by the test toggle; -1
	 * means none was found, and every mute call is skipped then.
	 */
	int 		mMicAudioControlIndex = -1;
	/**
	 * True only once a mute report has arrived since the last show(); hide() restores the mute
	 * state only when this is set.
	 */
	private		boolean	mIsAudioMuteStateInit = false;
	/**
	 * Mute state reported after show(), kept so hide() can put it back.
	 */
	private		boolean	mOriginAudioMuteState = false;
	
	/**
	 * Carries listener callbacks onto the constructing thread before any view is touched.
	 */
	private 	StaticUpdateEQEventHandler mStaticUpdateEQEventHandler;

	// Mic EQ
	private LinearLayout 	mMicEQEnableLayout;
	private CheckBox 		mMicEQEnable;
	private TextView 		mMicEQPresetText;
	private Spinner 		mMicEQPresetSpinner;
	private ImageButton 	mMicEQInfo;
	private CheckBox 		mVIPOnOffCheckbox;

	// FX
	private RelativeLayout 	mFxEnableLayout;
	private CheckBox 		mFxEnable;
	private TextView 		mFxPresetText;
	private Spinner 		mFxPresetSpinner;
	private ImageButton 	mFxInfo;

	// Smart Volume
	private RelativeLayout 	mSmartVolEnableLayout;
	private CheckBox 		mSmartVolEnable;
	private ThumbSeekBar 	mSmartVolLevel;
	private TextView 		mSmartVolLevelValue;
	private ImageButton 	mSmartVolumeInfo;

	// Noise Reduction
	private LinearLayout 	mNoiseReductionEnableLayout;
	private CheckBox 		mNoiseReductionEnable;
	private ImageButton 	mNoiseReductionInfo;
	
	// AEC
	private RelativeLayout 	mAecEnableLayout;
	private CheckBox 		mAecEnable;
	private ImageButton 	mAecInfo;

	// Voice Focus
	private RelativeLayout 	mVoiceFocusEnableLayout;
	private CheckBox 		mVoiceFocusEnable;
	private TextView 		mVoiceFocusAngleValue;
	private ThumbSeekBar 	mVoiceFocusAngle; // angle shown as progress + 20 (20..180)
	private ImageButton 	mVoiceFocusInfo;

	// Bluetooth Far end noise reduction
	private RelativeLayout 	mBTFarEndNoiseReductionEnableLayout;
	private CheckBox 		mBTFarEndNoiseReductionEnable;
	private ImageButton 	mBTFarEndNoiseReductionInfo;

	// ANC
	private RelativeLayout 	mAncEnableLayout;
	private CheckBox 		mAncEnable;
	private ImageButton 	mAncInfo;

	/**
	 * Read-only ANC shows this label row in place of the checkbox row.
	 */
	private RelativeLayout 	mAncLabelLayout;
	private TextView 		mAncLabel;
	private ImageButton 	mAncLabelInfo;

	private RelativeLayout 	mBrandingLayout;
	private ListView 		mBrandingListView;
	/**
	 * Features shown only as branding entries rather than controls; filled by the constructor, and
	 * the branding section is shown only when it is non-empty.
	 */
	private ArrayList<BrandingFeatures> mBrandingFeaturesList;
	private BrandingListAdapter mBrandingListAdapter;
	
	private BrandingFeatures mBrandFeatureAEC;
	private BrandingFeatures mBrandFeatureBTFarEndNoiseReduction;
	private BrandingFeatures mBrandFeatureDualMicEndFiring;

	// Crystal Voice test
	private RelativeLayout	mCrystalVoiceTestingLayout;
	private ToggleButton 	mCrystalVoiceTestButton;

	// FX Preset
	private final FxPresetsArrayAdapter mFxPresetsAdapter;
	
	// Mic EQ Preset
	private final MicEQPresetsArrayAdapter mMicEQPresetsAdapter;
	
	// VIP Profile Checkbox
    private CompoundButton.OnCheckedChangeListener 	mVIPOnOffCheckboxOnCheckedChangeListener;
    
	/* -------------------------- Listener ------------------------- */
	// CheckedChangeListener
	private CheckBox.OnCheckedChangeListener mCheckBoxListener = new CheckBox.OnCheckedChangeListener() 
	{
		@Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
		{
			// Routes by view id; only checkboxes the constructor wired to this listener can arrive
			// here, and each forwards its new state to its device setter.
			switch(buttonView.getId())
			{
				case R.id.miceqEnable:			setMicEQEnable(isChecked);			break;
				case R.id.fxEnable:				setFxEnable(isChecked);				break;
				case R.id.smartVolEnable:		setSmartVolEnable(isChecked);		break;
				case R.id.aecEnable:			setAecEnable(isChecked);			break;
				case R.id.voiceFocusEnable:		setVoiceFocusEnable(isChecked);		break;
				case R.id.noiseReductionEnable:		setNoiseReductionEnable(isChecked);		break;
				case R.id.BTFarEndNoiseReductionEnable:		setBTFarEndNoiseReductionEnable(isChecked);		break;
				case R.id.ancEnable:
				{
					setAncEnable(isChecked);
				}
				break;
			}
		}
    };
       
    // MicEQPresetSpinnerItemSelectedListener
    private AdapterView.OnItemSelectedListener mMicEQPresetSpinnerItemSelectedListener = new AdapterView.OnItemSelectedListener() 
    {
		@Override
		public void onItemSelected(AdapterView<?> parent, View view, int position, long id) 
		{
			CtUtilityLogger.i(TAG, "MicEQPresetSpinner - onItemSelected: " + position);

			// The first callback after setAdapter is the spinner's own initial selection, not a
			// user pick, so it only sets the flag.
			if (!mIsMicEQPresetSpinnerInit) 
			{
				mIsMicEQPresetSpinnerInit = true;
			}
			else if (mCurrentMicEQPresetIndex != position) 
			{
				// Reached only for a user pick that differs from the index the device last
				// reported.
				CtUtilityLogger.i(TAG, "setMicEQPreset: " + position);
				setMicEQPreset(position);
			}
		}

		@Override
		public void onNothingSelected(AdapterView<?> arg0) {}
    };
       
    // FxPresetSpinnerItemSelectedListener
    private AdapterView.OnItemSelectedListener mFxPresetSpinnerItemSelectedListener = new AdapterView.OnItemSelectedListener() 
    {
		@Override
		public void onItemSelected(AdapterView<?> parent, View view, int position, long id) 
		{
			CtUtilityLogger.i(TAG, "FxPresetSpinner - onItemSelected: " + position);

			if (!mIsFxPresetSpinnerInit) 
			{
				// Same first-callback rule as the Mic EQ spinner.
				mIsFxPresetSpinnerInit = true;
			}
			else if (mCurrentFxPresetIndex != position) 
			{
				CtUtilityLogger.i(TAG, "setFxPreset:" + position);
				setFxPreset(position);
			}
		}

		@Override
		public void onNothingSelected(AdapterView<?> arg0) {}
    };
       
	// SliderListener
    private OnThumbSeekBarChangeListener mSliderListener = new OnThumbSeekBarChangeListener() 
    {
	   	@Override
		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) 
	   	{	   		
	   		ThumbSeekBar splitSeekBar = ((ThumbSeekBar) seekBar);
	   		
	   		// Three cases: a user drag while process is set writes the value to the device and
	   		// relabels; a user drag while process is clear snaps the thumb back to the last
	   		// accepted currentProgress; a programmatic change, such as a device report through
	   		// setProgress, only records and labels the value without writing back.
	   		if (fromUser && process)
	   		{
	   			// Progress is sent unchanged; for voice focus, progress 40 is sent as 40 while the
	   			// label shows 60.
	   			switch (seekBar.getId()) 
	            {
	               case R.id.smartVolLevel:
	            	   setSmartVolLevel(progress);
	            	   break;
	               case R.id.voiceFocusAngle:
	            	   setVoiceFocusAngle(progress);
	            	   break;

	            }
	   			// Records the accepted value so a later rejected drag has a position to snap back
	   			// to.
	   			splitSeekBar.currentProgress = seekBar.getProgress();
	   			updateTextOnChange(seekBar,progress);

	   		}
	   		else if ( (fromUser)&& (!process)  )
	   		{
	   			// This setProgress re-enters with fromUser false and lands in the last branch,
	   			// which relabels the restored value.
	   			seekBar.setProgress(splitSeekBar.currentProgress);	
	   		}
	   		else  
	   		{
	   			splitSeekBar.currentProgress = seekBar.getProgress();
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
	   		// Only redraws the bar when a drag ends; no value is sent here, since writes happen on
	   		// each change in onProgressChanged.
	   		seekBar.refreshDrawableState();
	   	}
	};
    /**
     * Rewrites the value label for the bar that changed: smart volume shows progress through
     * percent_mask, voice focus shows progress plus 20 through angle_mask, and any other id leaves
     * every label unchanged.
     */
    private void updateTextOnChange(SeekBar seekBar,int progress)
    {
    	switch (seekBar.getId()) 
        {
    		case R.id.smartVolLevel:
    		{
    			mSmartVolLevelValue.setText(String.format(mSmartVolLevelValue.getResources().getString(R.string.percent_mask), progress));
    			break;
    		}
    		case R.id.voiceFocusAngle:
    		{
    			mVoiceFocusAngleValue.setText(String.format(mVoiceFocusAngleValue.getResources().getString(R.string.angle_mask), (progress + 20)));
    			break;
    		}
       }
    }
    // OnClickListener
    private View.OnClickListener mOnClickListener = new View.OnClickListener() 
    {
		@Override
	   	public void onClick(View v) 
		{
	   		// Stays -1 for an id with no case, and -1 is then passed on to the info screen.
	   		int crystalVoiceSettingName = -1;

			switch (v.getId()) 
			{
				// MicEQ - Android has no Info button
				case R.id.fxInfo:			crystalVoiceSettingName = Setting.lookupKey(Setting.MALCOLM_SUBFEATURE_VOICE_FX);					break;
				case R.id.smartVolumeInfo:	crystalVoiceSettingName = Setting.lookupKey(Setting.MALCOLM_SUBFEATURE_MIC_SVM);					break;
				case R.id.aecInfo:			crystalVoiceSettingName = Setting.lookupKey(Setting.MALCOLM_SUBFEATURE_AEC);						break;
				case R.id.voiceFocusInfo:	crystalVoiceSettingName = Setting.lookupKey(Setting.MALCOLM_SUBFEATURE_VOICE_FOCUS);				break;
				case R.id.noiseReductionInfo:	crystalVoiceSettingName = Setting.lookupKey(Setting.MALCOLM_SUBFEATURE_NOISE_CANCELLATION);	break;
				case R.id.BTFarEndNoiseReductionInfo:	crystalVoiceSettingName = Setting.lookupKey(Setting.MALCOLM_SUBFEATURE_BT_FAREND_NOISE_REDUCTION);	break;
				case R.id.ancInfo:
				// ANC has two info buttons, one beside the checkbox and one beside the read-only
				// label; both open the same entry.
				case R.id.ancLabelInfo:		crystalVoiceSettingName = Setting.lookupKey(Setting.FEATURE_CONTROL_MASK_ANC);						break;
				default:
					break;
			}
						
			showCrystalVoiceSettingInfo(crystalVoiceSettingName);
		}
    };
    
    final CompoundButton.OnCheckedChangeListener mCrystalVoiceTestButtonOnCheckedChangeListener = new CompoundButton.OnCheckedChangeListener()
	{  
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
		{  
			// Checked means the mic is live, so the mute flag sent is the inverse: checking the
			// toggle unmutes the control, unchecking mutes it.
			if (mMicAudioControlIndex >= 0)
			{
	    		mServices.hardwareControl().setAudioMute((byte)mMicAudioControlIndex, !isChecked);
			}
		}  
	};
	
	/*-------------------Methods-------------------*/
	private void showCrystalVoiceSettingInfo(int crystalVoiceSettingName)
	{
		// Opens the info screen with the looked-up setting key under SETTINGNAME;
		// FLAG_ACTIVITY_NEW_TASK is needed when mContext is not an Activity.
		Intent intent = new Intent(mContext, CrystalVoiceSettingsInfoActivity.class);
		Bundle bundle = new Bundle();
		bundle.putInt("SETTINGNAME", crystalVoiceSettingName);
		intent.putExtras(bundle);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		mContext.startActivity(intent);
	}
	
	/**
	 * Runs in a fixed order: view lookups, preset lists and adapters, one block per feature that
	 * either wires or hides its row, the branding list, then the mic audio control. Every id
	 * looked up must exist under view, since the results are used without null checks.
	 */
	public CrystalVoiceSettingsFragmentController(View view, Context context)
	{
		mContext = context;
		// Created before any listener is registered, since every device callback posts through it.
		mStaticUpdateEQEventHandler = new StaticUpdateEQEventHandler(this);
		
		// Mic EQ
		mMicEQEnableLayout = (LinearLayout)view.findViewById(R.id.miceqEnableLayout);
		mMicEQEnable = (CheckBox)view.findViewById(R.id.miceqEnable);
		mMicEQPresetText = (TextView)view.findViewById(R.id.miceqText);
		mMicEQPresetSpinner = (Spinner)view.findViewById(R.id.miceqSpinner);
		mMicEQInfo = (ImageButton)view.findViewById(R.id.miceqInfo);
		mVIPOnOffCheckbox = (CheckBox)view.findViewById(R.id.vip_profile_checkbox);

		// FX
		mFxEnableLayout = (RelativeLayout)view.findViewById(R.id.fxEnableLayout);
		mFxEnable = (CheckBox)view.findViewById(R.id.fxEnable);
		mFxPresetText = (TextView)view.findViewById(R.id.fxText);
		mFxPresetSpinner = (Spinner)view.findViewById(R.id.fxSpinner);
		mFxInfo = (ImageButton)view.findViewById(R.id.fxInfo);

		// Smart Volume
		mSmartVolEnableLayout = (RelativeLayout)view.findViewById(R.id.smartVolEnableLayout);
		mSmartVolEnable = (CheckBox)view.findViewById(R.id.smartVolEnable);
		mSmartVolLevel = (ThumbSeekBar)view.findViewById(R.id.smartVolLevel);
		mSmartVolLevelValue = (TextView)view.findViewById(R.id.smartVolLevelValue);
		mSmartVolumeInfo = (ImageButton)view.findViewById(R.id.smartVolumeInfo);
		// Noise Reduction
		mNoiseReductionEnableLayout = (LinearLayout)view.findViewById(R.id.noiseReductionEnableLayout);
		mNoiseReductionEnable = (CheckBox)view.findViewById(R.id.noiseReductionEnable);
		mNoiseReductionInfo = (ImageButton)view.findViewById(R.id.noiseReductionInfo);
		// AEC
		mAecEnableLayout = (RelativeLayout)view.findViewById(R.id.aecEnableLayout);
		mAecEnable = (CheckBox)view.findViewById(R.id.aecEnable);
		mAecInfo = (ImageButton)view.findViewById(R.id.aecInfo);			
		// Voice Focus
		mVoiceFocusEnableLayout = (RelativeLayout)view.findViewById(R.id.voiceFocusEnableLayout);
		mVoiceFocusEnable = (CheckBox)view.findViewById(R.id.voiceFocusEnable);
		mVoiceFocusAngleValue = (TextView)view.findViewById(R.id.voiceFocusAngleValue);			
		mVoiceFocusAngle = (ThumbSeekBar)view.findViewById(R.id.voiceFocusAngle);
		mVoiceFocusInfo = (ImageButton)view.findViewById(R.id.voiceFocusInfo);
		// BT Far end Noise Reduction
		mBTFarEndNoiseReductionEnableLayout = (RelativeLayout)view.findViewById(R.id.BTFarEndNoiseReductionEnableLayout);
		mBTFarEndNoiseReductionEnable = (CheckBox)view.findViewById(R.id.BTFarEndNoiseReductionEnable);
		mBTFarEndNoiseReductionInfo = (ImageButton)view.findViewById(R.id.BTFarEndNoiseReductionInfo);
		// ANC
		mAncEnableLayout = (RelativeLayout)view.findViewById(R.id.ancEnableLayout);
		mAncEnable = (CheckBox)view.findViewById(R.id.ancEnable);
		mAncInfo = (ImageButton)view.findViewById(R.id.ancInfo);			
		mAncLabelLayout = (RelativeLayout)view.findViewById(R.id.ancLabelLayout);
		mAncLabel = (TextView)view.findViewById(R.id.ancLabel);			
		mAncLabelInfo = (ImageButton)view.findViewById(R.id.ancLabelInfo);
		mBrandingLayout = (RelativeLayout)view.findViewById(R.id.brandingLayout);
		mBrandingListView = (ListView)view.findViewById(R.id.brandingList);
		// Crystal Voice Test Button
		mCrystalVoiceTestingLayout = (RelativeLayout)view.findViewById(R.id.crystalVoiceTestingLayout);
		mCrystalVoiceTestButton = (ToggleButton)view.findViewById(R.id.crystalVoiceTestButton);

		// mBrandingFeaturesList is a set for branding features (AEC, BT FE, Dual Mic Fire)
		mBrandingFeaturesList = new ArrayList<BrandingFeatures>();
		
		// set fx presets and factory preset numbers
	    ArrayList<FxPresetItem> FactoryPresetsList = mServices.crystalVoice().getFactoryPresetsList();
	    mServices.crystalVoice().SetNumberOfFxFactoryPreset(FactoryPresetsList.size());
	    //OK, update the list of FX name accordingly
	    mServices.crystalVoice().AddFxFactoryPresetList(FactoryPresetsList);
	    
	    //assign to FX pop up list
	    mFxPresetsAdapter = new FxPresetsArrayAdapter(view.getContext(), mServices.crystalVoice().getFxPresetsList());

		// set mic preset and factory preset numbers
	    ArrayList<MicEQPresetItem> micEQFactoryPresetsList = mServices.crystalVoice().getMicEQFactoryPresetsList();
	    
	    mServices.crystalVoice().setNumOfMicEQNames(micEQFactoryPresetsList.size());

	    mServices.crystalVoice().AddMicEqFactoryPresetList(micEQFactoryPresetsList);
	    
	    //assign to Mic EQ pop up list
	    mMicEQPresetsAdapter = new MicEQPresetsArrayAdapter(view.getContext(), mServices.crystalVoice().getMicEqPresetsList());
		
		// Mic EQ
	    if (mServices.crystalVoice().supportMicEQ())
	    {
	    	mMicEQEnableLayout.setVisibility(View.VISIBLE);
	    	mMicEQEnable.setOnCheckedChangeListener(mCheckBoxListener);
	    	mMicEQPresetSpinner.setAdapter(mMicEQPresetsAdapter);
	    	mMicEQPresetSpinner.setOnItemSelectedListener(mMicEQPresetSpinnerItemSelectedListener);
	    	// The preset label starts disabled and is enabled only once the EQ is reported or
	    	// checked on; while enabled, a tap on it opens the spinner's drop-down.
	    	mMicEQPresetText.setEnabled(false);
	    	mMicEQPresetText.setOnClickListener(new View.OnClickListener() 
	    	{
	    		@Override
				public void onClick(View v) 
	    		{
	    			mMicEQPresetSpinner.performClick();
	    		}
	    	});
	    	// INVISIBLE rather than GONE, so the button keeps its space in the row.
	    	mMicEQInfo.setVisibility(View.INVISIBLE);
	    } 
	    else
	    {
	    	mMicEQEnableLayout.setVisibility(View.GONE);
	    }
		
		// VIP
		{
			boolean supportVipMicProfile = mServices.hardwareControl().supportVIPEnable();

		    CtUtilityLogger.v(TAG, "supportVIPEnable(): " + supportVipMicProfile);

		    if (supportVipMicProfile) 
		    {
		    	// VIP Profile Checkbox
		        mVIPOnOffCheckboxOnCheckedChangeListener = new CompoundButton.OnCheckedChangeListener() 
		        {
		            @Override
		            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) 
		            {
		                CtUtilityLogger.d(TAG, "VIPOnOff - onCheckedChanged() - isChecked: " + isChecked);
		                CrystalVoiceSettingsFragmentController.this.setVIPOnOffState(isChecked);
		            }
		        };
		        
		        mVIPOnOffCheckbox.setOnCheckedChangeListener(mVIPOnOffCheckboxOnCheckedChangeListener);

		    	mVIPOnOffCheckbox.setVisibility(View.VISIBLE);
		    }
		    else 
		    {
		    	mVIPOnOffCheckbox.setVisibility(View.GONE);
		    }
		}

		// FX
	    if (mServices.crystalVoice().supportVoiceFX())
	    {
	    	mFxEnableLayout.setVisibility(View.VISIBLE);
	    	mFxEnable.setOnCheckedChangeListener(mCheckBoxListener);	    	
	    	mFxPresetSpinner.setAdapter(mFxPresetsAdapter);
	    	mFxPresetSpinner.setOnItemSelectedListener(mFxPresetSpinnerItemSelectedListener);
	    	// Same disabled-until-enabled rule as the Mic EQ preset label.
	    	mFxPresetText.setEnabled(false);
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
	    	mFxEnableLayout.setVisibility(View.GONE);
	    }

	    // Smart Volume
	    if (mServices.crystalVoice().supportMicSVM())
	    {
	    	mSmartVolEnableLayout.setVisibility(View.VISIBLE);
	    	mSmartVolEnable.setOnCheckedChangeListener(mCheckBoxListener);
	    	// The slider stays disabled until an enable report or a user check turns the feature
	    	// on.
	    	mSmartVolLevel.setEnabled(false);
	    	mSmartVolLevel.setOnSeekBarChangeListener(mSliderListener);
	    	mSmartVolumeInfo.setOnClickListener(mOnClickListener);
	    } 
	    else
	    {
	    	mSmartVolEnableLayout.setVisibility(View.GONE);
	    }
		
		// Noise Reduction
	    if (mServices.crystalVoice().supportNoiseReduction())
	    {
	    	mNoiseReductionEnableLayout.setVisibility(View.VISIBLE);
	    	mNoiseReductionEnable.setOnCheckedChangeListener(mCheckBoxListener);
	    	mNoiseReductionInfo.setOnClickListener(mOnClickListener);
	    } 
	    else
	    {
	    	mNoiseReductionEnableLayout.setVisibility(View.GONE);
	    }

	    // AEC
	    if (mServices.crystalVoice().supportAEC())
	    {
	    	// Branding-only AEC gets no control: its row is hidden and it is listed in the
	    	// branding section instead.
	    	if (mServices.crystalVoice().isAECEnableBrandingOnly())
	    	{
				mAecEnableLayout.setVisibility(View.GONE);
				mBrandFeatureAEC = new BrandingFeatures();
				mBrandFeatureAEC.m_brandingFeatureName = R.string.aec;
				mBrandFeatureAEC.m_brandingFeature = Setting.lookupKey(Setting.MALCOLM_SUBFEATURE_AEC);
				mBrandFeatureAEC.m_brandingFeatureType = BrandingFeatures.BrandingFeatureType.micBrandingFeatureType;
			    mBrandingFeaturesList.add(mBrandFeatureAEC);	    		
	    	}
	    	else
	    	{
		    	mAecEnableLayout.setVisibility(View.VISIBLE);
		    	// Read-only AEC keeps a visible but disabled checkbox and never attaches the
		    	// listener, so the box only reflects device reports.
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
	    	mAecEnableLayout.setVisibility(View.GONE);
	    }

	    // Voice Focus
	    if (mServices.crystalVoice().supportVoiceFocus())
	    {
	    	mVoiceFocusEnableLayout.setVisibility(View.VISIBLE);
	    	mVoiceFocusEnable.setOnCheckedChangeListener(mCheckBoxListener);
	    	// With max 160, a device angle report of 70 puts the thumb at 70 and the label at 90.
	    	mVoiceFocusAngle.setMax(160);
	    	mVoiceFocusAngle.setEnabled(false);
	    	mVoiceFocusAngle.setOnSeekBarChangeListener(mSliderListener);
	    	mVoiceFocusInfo.setOnClickListener(mOnClickListener);
	    } 
	    else
	    {
	    	mVoiceFocusEnableLayout.setVisibility(View.GONE);
	    }
	    
	    // BT Far end Noise Reduction
	    if (mServices.crystalVoice().supportBTFarEndNoiseReduction())
	    {
	    	// Same branding-only and read-only split as AEC above.
	    	if (mServices.crystalVoice().isBTFarEndNoiseReductionEnableBrandingOnly())
	    	{
				mBTFarEndNoiseReductionEnableLayout.setVisibility(View.GONE);
				mBrandFeatureBTFarEndNoiseReduction = new BrandingFeatures();
				mBrandFeatureBTFarEndNoiseReduction.m_brandingFeatureName = R.string.bt_farend_noise_reduction;
				mBrandFeatureBTFarEndNoiseReduction.m_brandingFeature = Setting.lookupKey(Setting.MALCOLM_SUBFEATURE_BT_FAREND_NOISE_REDUCTION);
				mBrandFeatureBTFarEndNoiseReduction.m_brandingFeatureType = BrandingFeatures.BrandingFeatureType.micBrandingFeatureType;
			    mBrandingFeaturesList.add(mBrandFeatureBTFarEndNoiseReduction);	    		
	    	}
	    	else
	    	{
		    	mBTFarEndNoiseReductionEnableLayout.setVisibility(View.VISIBLE);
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
	    	mBTFarEndNoiseReductionEnableLayout.setVisibility(View.GONE);
	    }

	    // Dual Mic Fire, no CV, display branding information if possible
	    if (!mServices.crystalVoice().supportVoiceFocus() && mServices.crystalVoice().supportDualMicEndFiring())
	    {
			mBrandFeatureDualMicEndFiring = new BrandingFeatures();
			mBrandFeatureDualMicEndFiring.m_brandingFeatureName = R.string.dual_mic_end_firing;
			mBrandFeatureDualMicEndFiring.m_brandingFeature = Setting.lookupKey(Setting.MALCOLM_SUBFEATURE_DUALMIC_END_FIRING);
			mBrandFeatureDualMicEndFiring.m_brandingFeatureType = BrandingFeatures.BrandingFeatureType.micBrandingFeatureType;
		    mBrandingFeaturesList.add(mBrandFeatureDualMicEndFiring);
	    }

	    // ANC
	    if (mServices.crystalVoice().supportANC())
	    {
			// Read-only ANC swaps the checkbox row for a text label, which shows the off state
			// until an ANC report arrives.
			if (mServices.crystalVoice().isANCEnableReadOnly())
			{
				mAncEnableLayout.setVisibility(View.GONE);
				
				mAncLabelLayout.setVisibility(View.VISIBLE);
				
				// Device Name
				String deviceName = mServices.getActiveDevice().displayName();
				
		        String label = mContext.getResources().getString(R.string.anc_label).replace("{DEVICE_NAME}", deviceName);
		
		        // The placeholder index is taken after the device name is substituted but before
		        // the state is, so it is the start of the state text in the final string; if it
		        // starts at 12 and the state text is 3 characters, the span covers 12 to 15. The
		        // resource must contain {ANC_STATE} for this index to be a valid span start.
		        int ancStatePosition = label.indexOf("{ANC_STATE}");
		
		        String ancStateLabel = mContext.getResources().getString(R.string.anc_state_off);
		
		        label = label.replace("{ANC_STATE}", ancStateLabel);
		
		        Spannable spannable = new SpannableString(label);
		        spannable.setSpan(new TextAppearanceSpan(mContext, R.style.profile_settings_anc_state_style), ancStatePosition, (ancStatePosition + ancStateLabel.length()),
		            Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		
		        mAncLabel.setText(spannable, BufferType.SPANNABLE);
				
				mAncLabelInfo.setOnClickListener(mOnClickListener);
			}
			else
			{
				mAncLabelLayout.setVisibility(View.GONE);
				
				mAncEnableLayout.setVisibility(View.VISIBLE);
				mAncEnable.setEnabled(true);
				mAncEnable.setOnCheckedChangeListener(mCheckBoxListener);
				mAncInfo.setOnClickListener(mOnClickListener);
			}
	    } 
	    else
	    {
	    	mAncEnableLayout.setVisibility(View.GONE);
	    	mAncLabelLayout.setVisibility(View.GONE);
	    }
	    
	    // Branding Features
	    if(mBrandingFeaturesList.size() > 0 )
	    {
	    	mBrandingLayout.setVisibility(View.VISIBLE);
	    	mBrandingListAdapter = new BrandingListAdapter(mBrandingFeaturesList, false);
	    	mBrandingListView.setAdapter(mBrandingListAdapter);
	    	//set list unclickable (make disabled) so we allow scrollView to be working like parent because
	    	//ListView is child of ScrollView control and we can't have both ScrollView and ListView scrollable
	    	mBrandingListView.setClickable(false);
	    	mBrandingListView.setScrollContainer(false);
	    	mBrandingListView.setSelector(android.R.color.transparent);
	    	mBrandingListView.setCacheColorHint(0);
	    	
	        // Compute the total height - MAIN LAYOUT - TO AVOID SCROLLBAR INSIDE LIST
	        int totalHeight = 0;
	        View item;
	        // Each row is built and measured unconstrained, and the list is made tall enough for
	        // all rows so it never scrolls inside the outer ScrollView; for three 40-pixel rows
	        // with a 2-pixel divider the height is 120 + 4 + 1 = 125.
	        for (int i = 0; i < mBrandingListAdapter.getCount(); i++)
	        {
	            item = mBrandingListAdapter.getView(i, null, mBrandingListView);
	            item.measure(0, 0);
	            totalHeight += item.getMeasuredHeight();
	        }

	        ViewGroup.LayoutParams params = mBrandingListView.getLayoutParams();
	        params.height = totalHeight + mBrandingListView.getDividerHeight() * (mBrandingListAdapter.getCount() - 1) + 1;
	        mBrandingListView.setLayoutParams(params);
	        mBrandingListView.requestLayout();

	        
	        // The root of view must be a ScrollView, since it is cast without a check.
	        ScrollView scrollView = (ScrollView) view.getRootView();
	        // to fix auto scroll when entering activity 
	        final ScrollView f_scrollView = scrollView; // need final in the scope of runnable
	        // Posted so the scroll runs after the layout requested above, putting the page back at
	        // the top.
	        f_scrollView.post(new Runnable(){
	      	    public void run() {
	      	    	f_scrollView.scrollTo(0, 0);
	       	    }
	       	});
	    }
	    else
	    {
	    	mBrandingLayout.setVisibility(View.GONE);
	    }

	    // Hidden by default and shown only if the loop below finds a matching mic control.
	    mCrystalVoiceTestingLayout.setVisibility(View.GONE);

	    ArrayList<stAudioControl> audioControlList = mServices.hardwareControl().getAudioControl();
	    if (audioControlList != null)
	    {
	    	CtUtilityLogger.w("CrystalVoiceSettingsFragmentController", "audioControlList - " + audioControlList.size());
	    	
	    	// The loop does not stop at a match, so if several controls qualify the index of the
	    	// last one is kept.
	    	for (int i = 0; i < audioControlList.size(); ++i)
	    	{
	    		stAudioControl audioController = audioControlList.get(i);
	    		// type 3: microphone control that is not a recording control
	    		if (audioController.getType() == 3 && !audioController.isRecording())
	    		{
	    	    	mMicAudioControlIndex = i;
	    	    	
	    	    	mCrystalVoiceTestingLayout.setVisibility(View.VISIBLE);
	    	    	mCrystalVoiceTestButton.setOnCheckedChangeListener(mCrystalVoiceTestButtonOnCheckedChangeListener);
	    		}
	     	}
	    }
	}

	/**
	 * Registering before the requests below means any report they produce already reaches this
	 * controller.
	 */
	public void show()
	{
		mServices.crystalVoice().addListener(this);
		
		mServices.crystalVoice().getCrystalVoiceSettings();
		mServices.crystalVoice().getMicEQSettings();
		mServices.crystalVoice().getVoiceFxSettings();
		mServices.crystalVoice().getFeatureControlSettings();
		mServices.profileSettings().addMicListener(this);
		
		// get Vip profile button
		mServices.hardwareControl().getButtonState();

	    if (mMicAudioControlIndex >= 0)
	    {
	    	// Cleared so hide() will not restore a mute state from an earlier visit if no new
	    	// report arrives.
	    	mIsAudioMuteStateInit = false;
	    	mServices.hardwareControl().getAudioMute((byte)mMicAudioControlIndex);
	    }
	}

	public void hide()
	{
	    // Restores only when the toggle shows a change: checked means unmuted, so equality with
	    // the original mute flag means the state was flipped. For example, original mute true
	    // leaves the toggle unchecked; if the user checks it, true equals true and mute is set
	    // back to true.
	    if (mMicAudioControlIndex >= 0 && mIsAudioMuteStateInit && mOriginAudioMuteState == mCrystalVoiceTestButton.isChecked())
	    {
	    	mServices.hardwareControl().setAudioMute((byte)mMicAudioControlIndex, mOriginAudioMuteState);
	    }
	    
		mServices.crystalVoice().removeListener(this);
		mServices.profileSettings().removeMicListener(this);
	}
    /**
     * Writes the VIP button and then asks for the button state again, so the checkbox follows what
     * the device reports.
     */
    void setVIPOnOffState(boolean isEnable) {
        mServices.hardwareControl().setButton(DeviceControl.BUTTON_VIP, isEnable);
        mServices.hardwareControl().getButtonState();
    }
	/**
	 * Sends the enable state and enables the preset label to match, so tapping it opens the
	 * spinner only while the EQ is on.
	 */
	void setMicEQEnable(boolean isEnable)
	{
		mServices.crystalVoice().setMicEQEnable(isEnable);
		mMicEQPresetText.setEnabled(isEnable);
	}
	
	void setMicEQPreset(int presetIndex)
	{
		// Recording the index first keeps the spinner listener from sending the same position
		// again.
		mCurrentMicEQPresetIndex = presetIndex;
		mServices.crystalVoice().setMicEQPreset(presetIndex);
	}

	void setFxEnable(boolean isEnable) 
	{
		mServices.crystalVoice().setFxEnable(isEnable);
		mFxPresetText.setEnabled(isEnable);
	}
	
	void setFxPreset(int presetIndex)
	{
		mCurrentFxPresetIndex = presetIndex;
		mServices.crystalVoice().setFxPreset(presetIndex);
	}
	
	void setSmartVolEnable(boolean isEnable) 
	{
		mServices.crystalVoice().setSmartVolEnable(isEnable);
		mSmartVolLevel.setEnabled(isEnable);
	}
	
	/**
	 * level is the raw slider progress; no scaling happens here.
	 */
	void setSmartVolLevel(int level)
	{
		mServices.crystalVoice().setSmartVolLevel(level);
	}
	
	void setAecEnable(boolean isEnable) 
	{
		mServices.crystalVoice().setAecEnable(isEnable);
	}
	
	void setVoiceFocusEnable(boolean isEnable)
	{
		mServices.crystalVoice().setVoiceFocusEnable(isEnable);
		mVoiceFocusAngle.setEnabled(isEnable);
	}
	
	/**
	 * angle is the raw progress 0..160, without the +20 used for the label.
	 */
	void setVoiceFocusAngle(int angle) 
	{
		mServices.crystalVoice().setVoiceFocusAngle(angle);
	}
	
	void setNoiseReductionEnable(boolean isEnable) 
	{
		mServices.crystalVoice().setNoiseReductionEnable(isEnable);
	}
	
	void setBTFarEndNoiseReductionEnable(boolean isEnable) 
	{
		mServices.crystalVoice().setBTFarEndNoiseReductionEnable(isEnable);
	}
	
	void setAncEnable(boolean isEnable) 
	{
		mServices.crystalVoice().setAncEnable(isEnable);		
	}

	/**
	 * Each device report below is wrapped in an UpdateDetails message and posted to the handler,
	 * so view changes run on the handler's thread whatever thread the report arrives on.
	 */
	@Override
	public void updateFxEnable(boolean isTurnOn) 
	{
	    Message	msg = mStaticUpdateEQEventHandler.obtainMessage();
	    UpdateDetails details = new UpdateDetails(UPDATE_EVENT.FX_ENABLE, isTurnOn);
		msg.obj = details;
	    mStaticUpdateEQEventHandler.sendMessage(msg);	
	}

	@Override
	public void updateFxSelection(int fxIndex) 
	{
	    Message	msg = mStaticUpdateEQEventHandler.obtainMessage();
	    UpdateDetails details = new UpdateDetails(UPDATE_EVENT.FX_SELECTION, fxIndex);
		msg.obj = details;
	    mStaticUpdateEQEventHandler.sendMessage(msg);	
	}

	@Override
	public void updateSmartVolEnable(boolean isTurnOn)
	{
	    Message	msg = mStaticUpdateEQEventHandler.obtainMessage();
	    UpdateDetails details = new UpdateDetails(UPDATE_EVENT.SMART_VOL_ENABLE, isTurnOn);
		msg.obj = details;
	    mStaticUpdateEQEventHandler.sendMessage(msg);	
	}

	@Override
	public void updateSmartVolLevel(int svl)
	{
	    Message	msg = mStaticUpdateEQEventHandler.obtainMessage();
	    UpdateDetails details = new UpdateDetails(UPDATE_EVENT.SMART_VOL_LEVEL, svl);
		msg.obj = details;
	    mStaticUpdateEQEventHandler.sendMessage(msg);	
	}

	@Override
	public void updateAecEnable(boolean isTurnOn)
	{
	    Message	msg = mStaticUpdateEQEventHandler.obtainMessage();
	    UpdateDetails details = new UpdateDetails(UPDATE_EVENT.AEC_ENABLE, isTurnOn);
		msg.obj = details;
	    mStaticUpdateEQEventHandler.sendMessage(msg);
	}

	@Override
	public void updateVoiceFocusEnable(boolean isTurnOn)
	{
	    Message	msg = mStaticUpdateEQEventHandler.obtainMessage();
	    UpdateDetails details = new UpdateDetails(UPDATE_EVENT.VOICE_FOCUS_ENABLE, isTurnOn);
		msg.obj = details;
	    mStaticUpdateEQEventHandler.sendMessage(msg);	
	}

	@Override
	public void updateVoiceFocusAngle(int vfa) 
	{
	    Message	msg = mStaticUpdateEQEventHandler.obtainMessage();
	    UpdateDetails details = new UpdateDetails(UPDATE_EVENT.VOICE_FOCUS_ANGLE, vfa);
		msg.obj = details;
	    mStaticUpdateEQEventHandler.sendMessage(msg);
	}

	@Override
	public void updateNoiseReductionEnable(boolean isTurnOn)
	{
	    Message	msg = mStaticUpdateEQEventHandler.obtainMessage();
	    UpdateDetails details = new UpdateDetails(UPDATE_EVENT.NOISE_REDUCTION_ENABLE, isTurnOn);
		msg.obj = details;
	    mStaticUpdateEQEventHandler.sendMessage(msg);
	}

	@Override
	public void updateBTFarEndNoiseReductionEnable(boolean isTurnOn)
	{
	    Message	msg = mStaticUpdateEQEventHandler.obtainMessage();
	    UpdateDetails details = new UpdateDetails(UPDATE_EVENT.BT_FAR_END_NOISE_REDUC_ENABLE, isTurnOn);
		msg.obj = details;
	    mStaticUpdateEQEventHandler.sendMessage(msg);
	}

	@Override
	public void updateAncEnable(boolean isTurnOn)
	{
	    Message	msg = mStaticUpdateEQEventHandler.obtainMessage();
	    UpdateDetails details = new UpdateDetails(UPDATE_EVENT.ANC_ENABLE, isTurnOn);
		msg.obj = details;
	    mStaticUpdateEQEventHandler.sendMessage(msg);
	}

	@Override
	public void updateFxPresetList()
	{
	    CtUtilityLogger.i(TAG, "updateFxPresetList()");
	    
	    Message	msg = mStaticUpdateEQEventHandler.obtainMessage();
	    // No value; handleMessage does not read one for this event.
	    UpdateDetails details = new UpdateDetails(UPDATE_EVENT.FX_PRESET_LIST, null);
		msg.obj = details;
	    mStaticUpdateEQEventHandler.sendMessage(msg);
	}

	@Override
	public void updateMicEQEnable(boolean enable)
	{
        CtUtilityLogger.i(TAG, "updateMicEQEnable() - enable: " + enable);
       
    	Message	msg = mStaticUpdateEQEventHandler.obtainMessage();
	    UpdateDetails details = new UpdateDetails(UPDATE_EVENT.MIC_EQ_ENABLE, enable);
		msg.obj = details;
	    mStaticUpdateEQEventHandler.sendMessage(msg);
	}

	@Override
	public void updateMicEQSelection(int eqIndex) 
	{
	    Message	msg = mStaticUpdateEQEventHandler.obtainMessage();
	    UpdateDetails details = new UpdateDetails(UPDATE_EVENT.MIC_EQ_SELECTION, eqIndex);
		msg.obj = details;
	    mStaticUpdateEQEventHandler.sendMessage(msg);
	}

	@Override
	public void updateMicProfile(int msgtype) 
	{
	    Message	msg = mStaticUpdateEQEventHandler.obtainMessage();
	    UpdateDetails details = new UpdateDetails(UPDATE_EVENT.MIC_PROFILE, msgtype);
		msg.obj = details;
	    mStaticUpdateEQEventHandler.sendMessage(msg);
	}
	
	@Override
	public void updateVIPMasterEnable(boolean enable)
	{
	    Message	msg = mStaticUpdateEQEventHandler.obtainMessage();
	    UpdateDetails details = new UpdateDetails(UPDATE_EVENT.VIP_MASTER_ENABLE, enable);
		msg.obj = details;
	    mStaticUpdateEQEventHandler.sendMessage(msg);
	}
	
	@Override
	public void updateMicAudioControlMute(boolean isMute)
	{
	    Message	msg = mStaticUpdateEQEventHandler.obtainMessage();
	    UpdateDetails details = new UpdateDetails(UPDATE_EVENT.MIC_AUDIO_CONTROL_MUTE, isMute);
		msg.obj = details;
	    mStaticUpdateEQEventHandler.sendMessage(msg);
	}

	/**
	 * Empty: these two profile callbacks cause no view change here.
	 */
	@Override
	public void micProfileReady() 
	{
	}

	@Override
	public void micProfileCategoryCountChange() 
	{	
	}
		
	private void _updateFxEnable(boolean isTurnOn) 
	{
		// The listener is detached while setting the box so a device report is not written back to
		// the device, then reattached; the preset label is enabled to match.
		mFxEnable.setOnCheckedChangeListener(null);
		mFxEnable.setChecked(isTurnOn);
		mFxEnable.setOnCheckedChangeListener(mCheckBoxListener);
		mFxPresetText.setEnabled(isTurnOn);
	}

	private void _updateFxSelection(int fxIndex) 
	{
		// Set before setSelection so the resulting selection callback sees the same index and does
		// not send the preset back to the device.
		mCurrentFxPresetIndex = fxIndex;
		// An index outside the adapter gives no item, and then the selection and text are left
		// unchanged.
		FxPresetItem selectedPreset = (fxIndex < mFxPresetSpinner.getCount()) ? (FxPresetItem)mFxPresetSpinner.getItemAtPosition(fxIndex) : null;
		if (selectedPreset != null)
		{
			mFxPresetSpinner.setSelection(fxIndex);
			mFxPresetText.setText(selectedPreset.m_name);
		}
	}

	private void _updateMicEQSelection(int eqIndex) 
	{
		// Same index-first and bounds rules as the FX selection.
		mCurrentMicEQPresetIndex = eqIndex;
		MicEQPresetItem selectedMicEQPreset = (eqIndex < mMicEQPresetSpinner.getCount()) ? (MicEQPresetItem)mMicEQPresetSpinner.getItemAtPosition(eqIndex) : null;
		if (selectedMicEQPreset != null)
		{
			mMicEQPresetSpinner.setSelection(eqIndex);
			mMicEQPresetText.setText(selectedMicEQPreset.m_name);
		}
	}

	private void _updateSmartVolEnable(boolean isTurnOn) 
	{
		// Same detach, set, reattach pattern; the slider's enabled state follows the reported
		// value.
		mSmartVolEnable.setOnCheckedChangeListener(null);
		mSmartVolEnable.setChecked(isTurnOn);
		mSmartVolEnable.setOnCheckedChangeListener(mCheckBoxListener);
		mSmartVolLevel.setEnabled(isTurnOn);
	}

	private void _updateSmartVolLevel(int svl)
	{
		// The label is written right after setProgress so it is correct even when the progress did
		// not change and the slider listener is not called.
		mSmartVolLevel.setProgress(svl);
		mSmartVolLevelValue.setText(svl+"%");
	}

	private void _updateAecEnable(boolean isTurnOn)
	{
		mAecEnable.setOnCheckedChangeListener(null);
		mAecEnable.setChecked(isTurnOn);
		mAecEnable.setOnCheckedChangeListener(mCheckBoxListener);
	}

	private void _updateVoiceFocusEnable(boolean isTurnOn) 
	{
		CtUtilityLogger.d(TAG, "_updateVoiceFocusEnable() - enable: " + isTurnOn);
		
		mVoiceFocusEnable.setOnCheckedChangeListener(null);
		mVoiceFocusEnable.setChecked(isTurnOn);
		mVoiceFocusEnable.setOnCheckedChangeListener(mCheckBoxListener);
		mVoiceFocusAngle.setEnabled(isTurnOn);
	}

	private void _updateVoiceFocusAngle(int VFA)
	{
		// Only moves the thumb; the slider listener's programmatic branch then records the value
		// and updates the angle label.
		mVoiceFocusAngle.setProgress(VFA);
	}

	private void _updateNoiseReductionEnable(boolean isTurnOn)
	{
		mNoiseReductionEnable.setOnCheckedChangeListener(null);
		mNoiseReductionEnable.setChecked(isTurnOn);
		mNoiseReductionEnable.setOnCheckedChangeListener(mCheckBoxListener);
	}

	private void _updateBTFarEndNoiseReductionEnable(boolean isTurnOn) 
	{
		mBTFarEndNoiseReductionEnable.setOnCheckedChangeListener(null);
		mBTFarEndNoiseReductionEnable.setChecked(isTurnOn);
		mBTFarEndNoiseReductionEnable.setOnCheckedChangeListener(mCheckBoxListener);
	}

	private void _updateAncEnable(boolean isTurnOn) 
	{
		// In read-only mode the label is rebuilt with the on or off text through the same
		// placeholder steps as the constructor; otherwise the checkbox is set with its listener
		// detached.
		if (mServices.crystalVoice().isANCEnableReadOnly())
		{
	        String deviceName = mServices.getActiveDevice().displayName();

	        String label = mContext.getResources().getString(R.string.anc_label).replace("{DEVICE_NAME}", deviceName);
	
	        int ancStatePosition = label.indexOf("{ANC_STATE}");
	
	        String ancStateLabel = isTurnOn ? mContext.getResources().getString(R.string.anc_state_on) : mContext.getResources().getString(R.string.anc_state_off);
	
	        label = label.replace("{ANC_STATE}", ancStateLabel);
	
	        Spannable spannable = new SpannableString(label);
	        spannable.setSpan(new TextAppearanceSpan(mContext, R.style.profile_settings_anc_state_style), ancStatePosition, (ancStatePosition + ancStateLabel.length()),
	            Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
	
	        mAncLabel.setText(spannable, BufferType.SPANNABLE);
		}
		else
		{
			mAncEnable.setOnCheckedChangeListener(null);
			mAncEnable.setChecked(isTurnOn);
			mAncEnable.setOnCheckedChangeListener(mCheckBoxListener);
		}	
	}

	private void _updateFxPresetList()
	{
		CtUtilityLogger.i(TAG, "updateFxPresetList()");
		
		// The adapter redraws from its list; nothing here changes which preset is selected.
		mFxPresetsAdapter.notifyDataSetChanged();
	}

	private void _updateMicEQEnable(boolean isTurnOn)
	{
		mMicEQEnable.setOnCheckedChangeListener(null);
		mMicEQEnable.setChecked(isTurnOn);
		mMicEQEnable.setOnCheckedChangeListener(mCheckBoxListener);
		mMicEQPresetText.setEnabled(isTurnOn);		
	}

	private void _updateMicProfile(int msgtype) 
	{
		// msgtype is not used; any profile change re-requests all four settings groups, whose
		// reports then refresh the views.
		mServices.crystalVoice().getCrystalVoiceSettings();
		mServices.crystalVoice().getVoiceFxSettings();
		mServices.crystalVoice().getFeatureControlSettings();
		mServices.crystalVoice().getMicEQSettings();		
	}

	private void _updateVIPMasterEnable(boolean enable)
	{
	    // Detached while setting so the reported VIP state is not sent back through
	    // setVIPOnOffState.
	    mVIPOnOffCheckbox.setOnCheckedChangeListener(null);
	    mVIPOnOffCheckbox.setChecked(enable);
	    mVIPOnOffCheckbox.setOnCheckedChangeListener(mVIPOnOffCheckboxOnCheckedChangeListener);
	}
	
	private void _updateMicAudioControlMute(boolean isMute)
	{
		// Records the reported state as the one hide() may restore, then shows the toggle as its
		// inverse: a muted control leaves the toggle unchecked.
		mIsAudioMuteStateInit = true;
		mOriginAudioMuteState = isMute;
		
		mCrystalVoiceTestButton.setOnCheckedChangeListener(null);
		mCrystalVoiceTestButton.setChecked(!isMute);
		mCrystalVoiceTestButton.setOnCheckedChangeListener(mCrystalVoiceTestButtonOnCheckedChangeListener);
	}
    
	/**
	 * Static, holding the controller weakly, so queued messages do not keep it alive; once it has
	 * been collected, arriving messages are dropped.
	 */
	static class StaticUpdateEQEventHandler extends Handler
	{
		private WeakReference<CrystalVoiceSettingsFragmentController> mTarget = null;
		
		StaticUpdateEQEventHandler(CrystalVoiceSettingsFragmentController target)
		{
			mTarget = new WeakReference<CrystalVoiceSettingsFragmentController>(target);
		}
		
		public void handleMessage(Message msg) 
		{
			CrystalVoiceSettingsFragmentController target = mTarget.get();
			
			if(target != null)
			{
			    // Casts follow the event: enable events carry a Boolean, index, level and profile
			    // events an Integer.
			    UpdateDetails details = (UpdateDetails)msg.obj;
			    switch (details.getEvent()) 
			    {
		            case FX_ENABLE:				target._updateFxEnable((Boolean)details.getValue());        		break;
		            case FX_SELECTION:			target._updateFxSelection((Integer)details.getValue());				break;
		            case SMART_VOL_ENABLE:		target._updateSmartVolEnable((Boolean)details.getValue());			break;
		            case SMART_VOL_LEVEL:		target._updateSmartVolLevel((Integer)details.getValue());			break;
		            case AEC_ENABLE:			target._updateAecEnable((Boolean)details.getValue());				break;
		            case VOICE_FOCUS_ENABLE:	target._updateVoiceFocusEnable((Boolean)details.getValue());		break;
		            case VOICE_FOCUS_ANGLE:		target._updateVoiceFocusAngle((Integer)details.getValue());			break;
		            case NOISE_REDUCTION_ENABLE:		target._updateNoiseReductionEnable((Boolean)details.getValue());			break;
		            case BT_FAR_END_NOISE_REDUC_ENABLE:		target._updateBTFarEndNoiseReductionEnable((Boolean)details.getValue());			break;
		            case ANC_ENABLE:			target._updateAncEnable((Boolean)details.getValue());				break;
		            case FX_PRESET_LIST:		target._updateFxPresetList();										break;
		            case MIC_EQ_ENABLE:			target._updateMicEQEnable((Boolean)details.getValue());				break;
		            case MIC_EQ_SELECTION:		target._updateMicEQSelection((Integer)details.getValue());			break;
		            case MIC_PROFILE:			target._updateMicProfile((Integer)details.getValue());				break;
		            case VIP_MASTER_ENABLE:		target._updateVIPMasterEnable((Boolean)details.getValue());			break;
		            case MIC_AUDIO_CONTROL_MUTE:	target._updateMicAudioControlMute((Boolean)details.getValue());			break;
			    }	
			}
	    }
	};
}
