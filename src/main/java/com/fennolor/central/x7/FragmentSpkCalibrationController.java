package com.fennolor.central.x7;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import org.jraf.android.backport.switchwidget.Switch;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.fennolor.central.x7.device.DeviceServices;
import com.fennolor.central.x7.device.SpkConfigurationSettings;
import com.fennolor.central.x7.device.SpkConfigurationSettings.SPEAKER_CONFIGURATION;
import com.fennolor.central.x7.device.SpkSetupSettings;
import com.fennolor.central.x7.device.SpkSetupSettings.CENTER_SPEAKER_POSITION;
import com.fennolor.central.x7.device.SpkSetupSettings.SPEAKER_DISTANCE_UNIT;
import com.fennolor.central.x7.device.SpkSetupSettings.SPEAKER_TYPE;
import com.fennolor.lib.utility.CtUtilityLogger;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

/**
 * Implementation of controller for FragmentSpkCalibration Fragment.
 */
public class FragmentSpkCalibrationController implements SpkSetupSettings.SpkPositionListener, SpkSetupSettings.SpkLevelListener, SpkSetupSettings.SpkTestListener,
                                                                SpkConfigurationSettings.Listener
{
	private static final String TAG = "FragmentSpkCalibrationController";
	
	/**
	 * Message codes for StaticAppHandler; they only need to be distinct from each other, because
	 * the callback codes below go to a different handler.
	 */
	private static final int MSG_SHOW_BUSY_PROGRESS_BAR = 0;
	private static final int MSG_HIDE_BUSY_PROGRESS_BAR = 1;

	/**
	 * Message "what" codes for StaticCallbackHandler, one per device event. Each listener method
	 * below posts its matching code, and handleMessage compares against these values, so every
	 * code must stay unique within this group.
	 */
	private static final int SPEAKER_CONFIGURATION_CALLBACK 			= 1;
	private static final int CENTER_SPEAKER_POSITION_CALLBACK			= 19;
	private static final int FRONT_LEFT_SPEAKER_DISTANCE_CALLBACK		= 11;
	private static final int FRONT_RIGHT_SPEAKER_DISTANCE_CALLBACK		= 12;
	private static final int CENTER_SPEAKER_DISTANCE_CALLBACK			= 13;
	private static final int SUBWOOFER_SPEAKER_DISTANCE_CALLBACK		= 14;
	private static final int REAR_LEFT_SPEAKER_DISTANCE_CALLBACK		= 15;	
	private static final int REAR_RIGHT_SPEAKER_DISTANCE_CALLBACK		= 16;	
	private static final int SIDE_LEFT_SPEAKER_DISTANCE_CALLBACK		= 17;
	private static final int SIDE_RIGHT_SPEAKER_DISTANCE_CALLBACK		= 18;
	private static final int FRONT_LEFT_SPEAKER_LEVEL_CALLBACK			= 21;
	private static final int FRONT_RIGHT_SPEAKER_LEVEL_CALLBACK			= 22;
	private static final int CENTER_SPEAKER_LEVEL_CALLBACK				= 23;
	private static final int SUBWOOFER_SPEAKER_LEVEL_CALLBACK			= 24;
	private static final int REAR_LEFT_SPEAKER_LEVEL_CALLBACK			= 25;	
	private static final int REAR_RIGHT_SPEAKER_LEVEL_CALLBACK			= 26;	
	private static final int SIDE_LEFT_SPEAKER_LEVEL_CALLBACK			= 27;
	private static final int SIDE_RIGHT_SPEAKER_LEVEL_CALLBACK			= 28;
	private static final int SPEAKER_TEST_STARTED_CALLBACK				= 31;
	private static final int SPEAKER_TEST_STOPPED_CALLBACK				= 32;	
	
	/**
	 * Picker tables: levels run from -20 in steps of 1 for 41 entries, ending at +20; distances
	 * run from 50 in steps of 10 for 46 entries, ending at 50 + 45*10 = 500. The timeout is in
	 * milliseconds, as sendEmptyMessageDelayed takes it.
	 */
	private static final int LEVEL_START 	= -20;
	private static final int DISTANCE_START = 50;
	private static final int DISTANCE_COUNT = 46;
	private static final int LEVEL_COUNT = 41;	
	private static final int BUSY_PROGRESS_BAR_TIMEOUT = 3000;

	/**
	 * Parallel tables filled once by initSpkDistanceValues and initSpkLevelValues: index i of a
	 * value array matches index i of its displayed-string arrays, and the picker dialog's selected
	 * index is read back through that shared index.
	 */
	private float mSpkDistanceValues[];
	private float mSpkLevelValues[];			
	private String mSpkDistanceMetricDisplayedValues[],
					mSpkDistanceEnglishDisplayedValues[],
						mSpkLevelDisplayedValues[];
	
	/**
	 * Set after the spinner's first onItemSelected call, so the selection fired by the initial
	 * setSelection is not sent to the device as a user change.
	 */
	private boolean mIsSpkDistanceUnitSpinnerInit 	= false;
	/**
	 * Tracks whether a speaker test is believed to be running, so hide() and a configuration
	 * change can stop it; it is set by the test toggle and by the test-started and test-stopped
	 * callbacks.
	 */
	private boolean mIsTestingSpeaker 				= false;	
	/**
	 * Guards the one-time request of distance, level and centre-position settings in
	 * updateSpeakerConfigurationUI; show() clears it so each showing fetches fresh values once.
	 */
	private boolean mIsInit 						= false;
	
	/**
	 * Speaker whose distance or level is being edited; set just before a picker dialog opens and
	 * read by the dialog listener when a value is chosen.
	 */
	private SPEAKER_TYPE mUpdateSpkType;	

    private Context mContext;
    private ProgressBar mProgressBar;
    private RelativeLayout mBlockScreenLayout;
    private TextView mSpkSetupInfo;
    private TextView mSpkSetupSpeaker;
    private TextView mSpkSetupRoom;
    private TableRow mSpkSetupHeader;
    private TableRow mSpkSetupUnit;
    private TextView mSpkDistanceUnit;
    private Spinner mSpkDistanceUnitSpinner;
    private TableRow mSpkFrontLeftRow;
    private EditText mSpkDistanceFrontLeftValue;
    private EditText mSpkLevelFrontLeftValue;
    private TableRow mSpkFrontCenterRow;
    private EditText mSpkDistanceFrontCenterValue;
    private EditText mSpkLevelFrontCenterValue;
    private TableRow mSpkFrontRightRow;
    private EditText mSpkDistanceFrontRightValue;
    private EditText mSpkLevelFrontRightValue;
    private TableRow mSpkRearLeftRow;
    private EditText mSpkDistanceRearLeftValue;
    private EditText mSpkLevelRearLeftValue;
    private TableRow mSpkRearRightRow;
    private EditText mSpkDistanceRearRightValue;
    private EditText mSpkLevelRearRightValue;
    private TableRow mSpkSubwooferRow;
    private EditText mSpkDistanceSubwooferValue;
    private EditText mSpkLevelSubwooferValue;
    private LinearLayout mSpkImageLayout;
    private ImageView mSpkImageBackground;
    private ImageView mSpkImageFrontLeft;
    private ImageView mSpkImageFrontCenter;
    private ImageView mSpkImageFrontRight;
    private ImageView mSpkImageRearLeft;
    private ImageView mSpkImageRearRight;
    private ImageView mSpkImageSubwoofer;
    private ToggleButton mSpkTestButton;
    private LinearLayout mSpkPositionFrontCenterLayout;
    private RadioGroup mSpkPositionFrontCenter_RadioGroup;
    private RadioButton mSpkPositionFrontCenter_AboveScreen;
    private RadioButton mSpkPositionFrontCenter_BelowScreen;
	private Switch mSpkHpSwitch 									= null;
	private ImageView mSpkHpSwitchSpk 								= null;	
	private ImageView mSpkHpSwitchHp								= null;	
	private LinearLayout mSpkSetupButtonsLayout;	
	
	/**
	 * Static, so each new controller replaces the previous handlers; each holds only a weak
	 * reference to its controller and drops messages once that controller has been collected.
	 */
	private static StaticAppHandler sStaticAppHandler = null;
	private static StaticCallbackHandler sStaticCallbackHandler = null;
	
	private DeviceServices mServices;
	FragmentActivity mFragmentActivity;
	/**
	 * Currently open picker dialog, kept so its listener can be detached and the reference cleared
	 * once a value is set.
	 */
	private DialogFragmentNumberPicker mDialogNumberPicker 			= null;
	
	/**
	 * Configuration events this screen does not show are accepted and ignored; only the speaker
	 * configuration, centre position, distance, level and test events are forwarded to the UI.
	 */
	@Override
	public void updateBassManagementCrossoverFreq(int freq) {
	}
	@Override
	public void updateBassManagementEnable(boolean enable) {
	}
	@Override
	public void updateBassManagementSubwooferBoostEnable(boolean enable) {
	}
	@Override
	public void updateCenterSpeakerPosition(CENTER_SPEAKER_POSITION position) {
		// Listener callbacks never touch views directly; they queue a Message so the work runs on
		// the looper the handler was created on, in the order the events arrived.
		Message msg = Message.obtain(sStaticCallbackHandler, CENTER_SPEAKER_POSITION_CALLBACK, position);
		sStaticCallbackHandler.sendMessage(msg);
	}
	@Override
	public void updateDirectModeEnable(boolean enable) {
	}
	@Override
	public void updateFrontLeftSpeakerDistance(float distance) {
		// The float is autoboxed to a Float for Message.obj, and the handler unboxes it with a
		// (Float) cast, so the obj type must stay Float for every distance and level code.
		Message msg = Message.obtain(sStaticCallbackHandler, FRONT_LEFT_SPEAKER_DISTANCE_CALLBACK, distance);
		sStaticCallbackHandler.sendMessage(msg);
	}
	@Override
	public void updateFrontRightSpeakerDistance(float distance) {
		Message msg = Message.obtain(sStaticCallbackHandler, FRONT_RIGHT_SPEAKER_DISTANCE_CALLBACK, distance);
		sStaticCallbackHandler.sendMessage(msg);
	}
	@Override
	public void updateCenterSpeakerDistance(float distance) {
		Message msg = Message.obtain(sStaticCallbackHandler, CENTER_SPEAKER_DISTANCE_CALLBACK, distance);
		sStaticCallbackHandler.sendMessage(msg);
	}
	@Override
	public void updateSubwooferSpeakerDistance(float distance) {
		Message msg = Message.obtain(sStaticCallbackHandler, SUBWOOFER_SPEAKER_DISTANCE_CALLBACK, distance);
		sStaticCallbackHandler.sendMessage(msg);
	}
	@Override
	public void updateRearLeftSpeakerDistance(float distance) {
		Message msg = Message.obtain(sStaticCallbackHandler, REAR_LEFT_SPEAKER_DISTANCE_CALLBACK, distance);
		sStaticCallbackHandler.sendMessage(msg);
	}
	@Override
	public void updateRearRightSpeakerDistance(float distance) {
		Message msg = Message.obtain(sStaticCallbackHandler, REAR_RIGHT_SPEAKER_DISTANCE_CALLBACK, distance);
		sStaticCallbackHandler.sendMessage(msg);
	}
	@Override
	public void updateSideLeftSpeakerDistance(float distance) {
		// Side speaker events are queued like the others, but the handler only logs them because
		// the screen has no side speaker rows.
		Message msg = Message.obtain(sStaticCallbackHandler, SIDE_LEFT_SPEAKER_DISTANCE_CALLBACK, distance);
		sStaticCallbackHandler.sendMessage(msg);
	}
	@Override
	public void updateSideRightSpeakerDistance(float distance) {
		Message msg = Message.obtain(sStaticCallbackHandler, SIDE_RIGHT_SPEAKER_DISTANCE_CALLBACK, distance);
		sStaticCallbackHandler.sendMessage(msg);
	}
	@Override
	public void updateFrontLeftSpeakerLevel(float level) {
		Message msg = Message.obtain(sStaticCallbackHandler, FRONT_LEFT_SPEAKER_LEVEL_CALLBACK, level);
		sStaticCallbackHandler.sendMessage(msg);
	}
	@Override
	public void updateFrontRightSpeakerLevel(float level) {
		Message msg = Message.obtain(sStaticCallbackHandler, FRONT_RIGHT_SPEAKER_LEVEL_CALLBACK, level);
		sStaticCallbackHandler.sendMessage(msg);
	}
	@Override
	public void updateCenterSpeakerLevel(float level) {
		Message msg = Message.obtain(sStaticCallbackHandler, CENTER_SPEAKER_LEVEL_CALLBACK, level);
		sStaticCallbackHandler.sendMessage(msg);
	}
	@Override
	public void updateSubwooferSpeakerLevel(float level) {
		Message msg = Message.obtain(sStaticCallbackHandler, SUBWOOFER_SPEAKER_LEVEL_CALLBACK, level);
		sStaticCallbackHandler.sendMessage(msg);
	}
	@Override
	public void updateRearLeftSpeakerLevel(float level) {
		Message msg = Message.obtain(sStaticCallbackHandler, REAR_LEFT_SPEAKER_LEVEL_CALLBACK, level);
		sStaticCallbackHandler.sendMessage(msg);
	}
	@Override
	public void updateRearRightSpeakerLevel(float level) {
		Message msg = Message.obtain(sStaticCallbackHandler, REAR_RIGHT_SPEAKER_LEVEL_CALLBACK, level);
		sStaticCallbackHandler.sendMessage(msg);
	}
	@Override
	public void updateSideLeftSpeakerLevel(float level) {
		Message msg = Message.obtain(sStaticCallbackHandler, SIDE_LEFT_SPEAKER_LEVEL_CALLBACK, level);
		sStaticCallbackHandler.sendMessage(msg);
	}
	@Override
	public void updateSideRightSpeakerLevel(float level) {
		Message msg = Message.obtain(sStaticCallbackHandler, SIDE_RIGHT_SPEAKER_LEVEL_CALLBACK, level);
		sStaticCallbackHandler.sendMessage(msg);
	}
	@Override
	public void updateFullRangeFrontLeftRightEnable(boolean enable) {
	}
	@Override
	public void updateFullRangeRearLeftRightEnable(boolean enable) {
	}
	@Override
	public void updateHeadphoneHighGainEnable(boolean enable) {
	}
	@Override
	public void updateSPDIFInDirectEnable(boolean enable) {
	}
	@Override
	public void updateSpeakerConfiguration(SPEAKER_CONFIGURATION speakerConfiguration) {
		// The handler calls updateSpeakerConfigurationUI with init set to true for this message,
		// which is what triggers the one-time fetch of distances, levels and centre position.
		Message msg = Message.obtain(sStaticCallbackHandler, SPEAKER_CONFIGURATION_CALLBACK, speakerConfiguration);
		sStaticCallbackHandler.sendMessage(msg);
	}
	
	@Override
	public void updateMultiSpeakerTestStarted(
			ArrayList<SPEAKER_TYPE> speakerTypeList) {
		// not using.	
	}
	
	@Override
	public void updateSpeakerConfigurationChanged() {
		// not using.		
	}

	@Override
	public void updateSpeakerModel(short model) {
		// not using.		
	}

	@Override
	public void updatePowerAdapterHighWattageEnable(boolean enable) {
		// not using.		
	}	
	
	@Override
	public void updatePowerAdapterHighWattageAvailable(boolean enable) {
		// not using.		
	}	
	
	@Override
	public void updateSpeakerTestStarted(SPEAKER_TYPE speakerType) {
		// The SPEAKER_TYPE rides in obj; the handler selects the matching speaker image and marks
		// the test toggle as on.
		Message msg = Message.obtain(sStaticCallbackHandler, SPEAKER_TEST_STARTED_CALLBACK, speakerType);
		sStaticCallbackHandler.sendMessage(msg);
	}
	
	@Override
	public void updateSpeakerTestStopped() {
		// No payload is needed; the handler clears every speaker image selection and unchecks the
		// test toggle.
		Message msg = Message.obtain(sStaticCallbackHandler, SPEAKER_TEST_STOPPED_CALLBACK);
		sStaticCallbackHandler.sendMessage(msg);		
	}
	
	@Override
	public void updateSpeakerPreset(short preset) {
		// not using.		
	}
	
	@Override
	public void updateSpeakerPresetSupportChanged() {
		// not using.		
	}	
	
	//==============================================================================
	// Constructor of FragmentSpkCalibration class. It will retrieve and save all the
	// controls defined in the layout file. The latest settings are also be published
	// on the controls.
	//==============================================================================
	public FragmentSpkCalibrationController(View root, FragmentActivity activity) 
	{
        // The context comes from the root view and is used for string resources and the spinner
        // adapter; the activity is kept only for its support fragment manager when showing picker
        // dialogs.
        mContext = root.getContext();
        mFragmentActivity = activity;
        // Each Handler binds to the looper of the thread running this constructor, which also
        // touches views, so queued callbacks come back on the thread that owns the UI.
        sStaticAppHandler = new StaticAppHandler(this);
        sStaticCallbackHandler = new StaticCallbackHandler(this);
        
        // Obtained once and reused; every read and write of speaker settings in this controller
        // goes through it.
        mServices = AppServices.instance().deviceServices();
        
        mProgressBar		= (ProgressBar)root.findViewById(R.id.progressBar);
        mBlockScreenLayout	= (RelativeLayout)root.findViewById(R.id.layout_BlockScreen);
        // The block-screen overlay is made clickable so, once visible, it takes touches instead of
        // letting them reach the controls beneath; it starts hidden until a configuration update
        // decides otherwise.
        mBlockScreenLayout.setClickable(true);
        mBlockScreenLayout.setVisibility(View.GONE);
        
        mSpkSetupButtonsLayout = (LinearLayout)root.findViewById(R.id.speakersButtons);
        
        mSpkSetupSpeaker = (TextView)root.findViewById(R.id.spkSetupSpeaker);
        mSpkSetupRoom = (TextView)root.findViewById(R.id.spkSetupRoom);
        
        mSpkSetupInfo 				= (TextView)root.findViewById(R.id.spkSetupInfo);
        mSpkSetupHeader				= (TableRow)root.findViewById(R.id.tableRowSpeakerHeader);
        mSpkSetupUnit 				= (TableRow)root.findViewById(R.id.tableRowSpeakerUnit);
        
        mSpkDistanceUnit			= (TextView)root.findViewById(R.id.speakerDistanceUnit);
        mSpkDistanceUnitSpinner 	= (Spinner)root.findViewById(R.id.speakerDistanceUnitSpinner);
        
        mSpkFrontLeftRow			= (TableRow)root.findViewById(R.id.tableRowSpeakerFrontLeft);
        mSpkDistanceFrontLeftValue	= (EditText)root.findViewById(R.id.speakerDistanceFrontLeftValue);
        mSpkLevelFrontLeftValue		= (EditText)root.findViewById(R.id.speakerLevelFrontLeftValue);
        
        mSpkFrontCenterRow			= (TableRow)root.findViewById(R.id.tableRowSpeakerFrontCenter);       
        mSpkDistanceFrontCenterValue= (EditText)root.findViewById(R.id.speakerDistanceFrontCenterValue);
        mSpkLevelFrontCenterValue	= (EditText)root.findViewById(R.id.speakerLevelFrontCenterValue);
        
        mSpkFrontRightRow			= (TableRow)root.findViewById(R.id.tableRowSpeakerFrontRight);    
        mSpkDistanceFrontRightValue	= (EditText)root.findViewById(R.id.speakerDistanceFrontRightValue);
        mSpkLevelFrontRightValue	= (EditText)root.findViewById(R.id.speakerLevelFrontRightValue);
        
        mSpkRearLeftRow				= (TableRow)root.findViewById(R.id.tableRowSpeakerRearLeft);         
        mSpkDistanceRearLeftValue	= (EditText)root.findViewById(R.id.speakerDistanceRearLeftValue);
        mSpkLevelRearLeftValue		= (EditText)root.findViewById(R.id.speakerLevelRearLeftValue);
        
        mSpkRearRightRow			= (TableRow)root.findViewById(R.id.tableRowSpeakerRearRight);  
        mSpkDistanceRearRightValue	= (EditText)root.findViewById(R.id.speakerDistanceRearRightValue);
        mSpkLevelRearRightValue		= (EditText)root.findViewById(R.id.speakerLevelRearRightValue);
        
        mSpkSubwooferRow			= (TableRow)root.findViewById(R.id.tableRowSpeakerSubwoofer);    
        mSpkDistanceSubwooferValue	= (EditText)root.findViewById(R.id.speakerDistanceSubwooferValue);
        mSpkLevelSubwooferValue		= (EditText)root.findViewById(R.id.speakerLevelSubwooferValue);
    
        mSpkImageLayout 			= (LinearLayout)root.findViewById(R.id.layout_SpeakerImage);
        mSpkImageBackground			= (ImageView)root.findViewById(R.id.imageViewSpeaker);
        mSpkImageFrontLeft 			= (ImageView)root.findViewById(R.id.imageViewSpeakerFrontLeft);        
        mSpkImageFrontCenter		= (ImageView)root.findViewById(R.id.imageViewSpeakerFrontCenter);   
        mSpkImageFrontRight			= (ImageView)root.findViewById(R.id.imageViewSpeakerFrontRight);   
        mSpkImageRearLeft			= (ImageView)root.findViewById(R.id.imageViewSpeakerRearLeft);   
        mSpkImageRearRight			= (ImageView)root.findViewById(R.id.imageViewSpeakerRearRight);         
        mSpkImageSubwoofer			= (ImageView)root.findViewById(R.id.imageViewSpeakerSubwoofer); 
        mSpkTestButton 				= (ToggleButton)root.findViewById(R.id.toggleButtonTest);
        
        mSpkPositionFrontCenterLayout = (LinearLayout)root.findViewById(R.id.layout_SpeakerPositionFrontCenter);
        mSpkPositionFrontCenter_RadioGroup = (RadioGroup)root.findViewById(R.id.radioGroup_SpeakerPositionFrontCenter);
        mSpkPositionFrontCenter_AboveScreen = (RadioButton)root.findViewById(R.id.radio_SpeakerPositionFrontCenter_AboveScreen);
        mSpkPositionFrontCenter_BelowScreen = (RadioButton)root.findViewById(R.id.radio_SpeakerPositionFrontCenter_BelowScreen);
        
		mSpkHpSwitch		= (Switch)root.findViewById(R.id.spk_hp_switch);
		mSpkHpSwitchSpk		= (ImageView)root.findViewById(R.id.spk_hp_switch_spk);
		mSpkHpSwitchHp		= (ImageView)root.findViewById(R.id.spk_hp_switch_hp);
		
	    // The busy bar starts hidden; show() and the first configuration fetch display it with a
	    // timeout.
	    mProgressBar.setVisibility(View.GONE);
	    
	    // The speaker/room buttons bar is optional in the layout; it is shown only when it exists
	    // and the device reports room-calibration support, with the speaker button marked
	    // selected.
	    if (mSpkSetupButtonsLayout != null) {
	        mSpkSetupButtonsLayout.setVisibility(View.GONE);
	        if (mServices.supportRoomCalibration()) {
	            mSpkSetupSpeaker.setSelected(true);
	            mSpkSetupRoom.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                    }
	            });
	            mSpkSetupButtonsLayout.setVisibility(View.VISIBLE);
	        }
	    }
        
		// Prepare Spk Distance Unit Spinner
		ArrayAdapter<String> distanceUnitSpinnerAdapter =
				new ArrayAdapter<String>(this.mContext,	android.R.layout.simple_spinner_item);
		
		// Adapter rows are added in SPEAKER_DISTANCE_UNIT.values() order, so spinner position i
		// corresponds to enum ordinal i; the selection listener and setSelection both rely on
		// that.
		for(SPEAKER_DISTANCE_UNIT speakerDistanceUnit: SPEAKER_DISTANCE_UNIT.values()) {
			
			switch(speakerDistanceUnit) {
				case ENGLISH:
					distanceUnitSpinnerAdapter.add(this.mContext.getResources().getString(R.string.spk_distance_unit_selection_english));					
					break;
					
				case METRIC:
					distanceUnitSpinnerAdapter.add(this.mContext.getResources().getString(R.string.spk_distance_unit_selection_metric));						
					break;
					
				default:
					break;
			}
		}

		distanceUnitSpinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		mSpkDistanceUnitSpinner.setAdapter(distanceUnitSpinnerAdapter);
		// The current unit is selected before the listener is attached, and the listener still
		// ignores its first call through mIsSpkDistanceUnitSpinnerInit.
		mSpkDistanceUnitSpinner.setSelection(this.mServices.spkSetupSettings().getSpeakerDistanceUnit().ordinal());
		mSpkDistanceUnitSpinner.setOnItemSelectedListener(this.mSpkDistanceUnitSpinner_OnItemSelectedListener);
		
		// Tapping the unit label opens the spinner, so the label acts as the visible control for
		// the unit choice.
		mSpkDistanceUnit.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
			    CtUtilityLogger.i(TAG, "onClick()");
				mSpkDistanceUnitSpinner.performClick();
			}
		});
		
		mSpkDistanceUnit.setEnabled(true);
		mSpkDistanceFrontLeftValue.setEnabled(true);
		// Each distance field is enabled and clickable but not focusable, so a tap reaches the
		// click listener and opens the picker instead of giving the field focus for typing.
		mSpkDistanceFrontLeftValue.setFocusable(false);
		mSpkDistanceFrontLeftValue.setClickable(true);
		mSpkDistanceFrontCenterValue.setEnabled(true);
		mSpkDistanceFrontCenterValue.setFocusable(false);
		mSpkDistanceFrontCenterValue.setClickable(true);		
		mSpkDistanceFrontRightValue.setEnabled(true);
		mSpkDistanceFrontRightValue.setFocusable(false);
		mSpkDistanceFrontRightValue.setClickable(true);
		mSpkDistanceRearLeftValue.setEnabled(true);
		mSpkDistanceRearLeftValue.setFocusable(false);
		mSpkDistanceRearLeftValue.setClickable(true);
		mSpkDistanceRearRightValue.setEnabled(true);
		mSpkDistanceRearRightValue.setFocusable(false);
		mSpkDistanceRearRightValue.setClickable(true);
		mSpkDistanceSubwooferValue.setEnabled(true);
		mSpkDistanceSubwooferValue.setFocusable(false);
		mSpkDistanceSubwooferValue.setClickable(true);

		// All six distance fields share one listener, which tells them apart by view id.
		mSpkDistanceFrontLeftValue.setOnClickListener(mSpkDistanceValue_OnClickListener);
		mSpkDistanceFrontCenterValue.setOnClickListener(mSpkDistanceValue_OnClickListener);
		mSpkDistanceFrontRightValue.setOnClickListener(mSpkDistanceValue_OnClickListener);
		mSpkDistanceRearLeftValue.setOnClickListener(mSpkDistanceValue_OnClickListener);
		mSpkDistanceRearRightValue.setOnClickListener(mSpkDistanceValue_OnClickListener);
		mSpkDistanceSubwooferValue.setOnClickListener(mSpkDistanceValue_OnClickListener);
		
		mSpkLevelFrontLeftValue.setEnabled(true);
		mSpkLevelFrontLeftValue.setFocusable(false);
		// Level fields follow the same pattern as the distance fields: non-focusable, clickable,
		// and routed to one shared picker listener.
		mSpkLevelFrontLeftValue.setClickable(true);		
		mSpkLevelFrontCenterValue.setEnabled(true);
		mSpkLevelFrontCenterValue.setFocusable(false);
		mSpkLevelFrontCenterValue.setClickable(true);		 		
		mSpkLevelFrontRightValue.setEnabled(true);
		mSpkLevelFrontRightValue.setFocusable(false);
		mSpkLevelFrontRightValue.setClickable(true);	
		mSpkLevelRearLeftValue.setEnabled(true);
		mSpkLevelRearLeftValue.setFocusable(false);
		mSpkLevelRearLeftValue.setClickable(true);	
		mSpkLevelRearRightValue.setEnabled(true);
		mSpkLevelRearRightValue.setFocusable(false);
		mSpkLevelRearRightValue.setClickable(true);	
		mSpkLevelSubwooferValue.setEnabled(true);
		mSpkLevelSubwooferValue.setFocusable(false);
		mSpkLevelSubwooferValue.setClickable(true);	

		mSpkLevelFrontLeftValue.setOnClickListener(mSpkLevelValue_OnClickListener);
		mSpkLevelFrontCenterValue.setOnClickListener(mSpkLevelValue_OnClickListener);
		mSpkLevelFrontRightValue.setOnClickListener(mSpkLevelValue_OnClickListener);
		mSpkLevelRearLeftValue.setOnClickListener(mSpkLevelValue_OnClickListener);
		mSpkLevelRearRightValue.setOnClickListener(mSpkLevelValue_OnClickListener);
		mSpkLevelSubwooferValue.setOnClickListener(mSpkLevelValue_OnClickListener);
		
		mSpkPositionFrontCenter_AboveScreen.setEnabled(true);
		mSpkPositionFrontCenter_BelowScreen.setEnabled(true);
		// The radio group listener sends the chosen centre position to the device;
		// updateCenterSpeakerPositionUI detaches it while it checks a button from device data.
		mSpkPositionFrontCenter_RadioGroup.setOnCheckedChangeListener(this.mSpkPositionFrontCenter_OnCheckedChangeListener);

		// Speaker images and the test toggle become interactive only when the device supports
		// white-noise control; otherwise the toggle is hidden and images get no click listener.
		if(this.mServices.spkSetupSettings().supportWhiteNoiseControl()	) {
			
			this.mSpkImageFrontLeft.setOnClickListener(this.mSpkImage_OnClickListener);
			this.mSpkImageFrontCenter.setOnClickListener(this.mSpkImage_OnClickListener);
			this.mSpkImageFrontRight.setOnClickListener(this.mSpkImage_OnClickListener);
			this.mSpkImageRearLeft.setOnClickListener(this.mSpkImage_OnClickListener);
			this.mSpkImageRearRight.setOnClickListener(this.mSpkImage_OnClickListener);
			this.mSpkImageSubwoofer.setOnClickListener(this.mSpkImage_OnClickListener);
			this.mSpkTestButton.setVisibility(View.VISIBLE);
			this.mSpkTestButton.setOnCheckedChangeListener(this.mSpkTestButton_OnCheckedChangeListener);
		}
		else {
			this.mSpkTestButton.setVisibility(View.GONE);	
		}

		// The picker tables are built once here, before any distance or level field can be tapped,
		// after which the current configuration is applied with init set.
		initSpkDistanceValues();
		initSpkLevelValues();

		// Get latest speaker configuration
		updateSpeakerConfigurationUI(this.mServices.spkConfigurationSettings().currentSpeakerConfiguration(), true);
    }
	
    /**
     * Builds the distance table and both display tables in one pass: entry i holds 50 + 10*i, with
     * metric and English strings derived from the same value.
     */
    private void initSpkDistanceValues() {

		this.mSpkDistanceValues = new float[FragmentSpkCalibrationController.DISTANCE_COUNT];
		this.mSpkDistanceMetricDisplayedValues = new String[FragmentSpkCalibrationController.DISTANCE_COUNT];
		this.mSpkDistanceEnglishDisplayedValues = new String[FragmentSpkCalibrationController.DISTANCE_COUNT];
		float value = FragmentSpkCalibrationController.DISTANCE_START;
		
		for (int i = 0; i < this.mSpkDistanceValues.length; ++i) {
			this.mSpkDistanceValues[i] =  value;
			this.mSpkDistanceMetricDisplayedValues[i] =  formatSpeakerDistance(SPEAKER_DISTANCE_UNIT.METRIC, value);
			this.mSpkDistanceEnglishDisplayedValues[i] =  formatSpeakerDistance(SPEAKER_DISTANCE_UNIT.ENGLISH, value);
			// For example i = 7 gives 50 + 70 = 120, shown as "1.2" in metric and, through
			// formatSpeakerDistance, 47 inches, that is 3 feet 11 inches, in English.
			value += 10;		
		}
	}
	
	/**
	 * Builds the level table: entry i holds -20 + i, so index 20 is 0 and index 40 is 20, each
	 * with its whole-number display string.
	 */
	private void initSpkLevelValues() {

		this.mSpkLevelValues = new float[FragmentSpkCalibrationController.LEVEL_COUNT];
		this.mSpkLevelDisplayedValues = new String[FragmentSpkCalibrationController.LEVEL_COUNT];
		float value = FragmentSpkCalibrationController.LEVEL_START;
		
		for (int i = 0; i < this.mSpkLevelValues.length; ++i) {
			this.mSpkLevelValues[i] =  value;
			this.mSpkLevelDisplayedValues[i] =  formatSpeakerLevel(value);
			value += 1;		
		}
	}

	/**
	 * Must be paired with hide(): it registers this controller as a listener on both settings
	 * objects, so each show needs a matching hide before the next.
	 */
	public void show() {

		// Cleared so the next configuration callback with init set fetches distances, levels and
		// centre position again.
		this.mIsInit = false;
		updateSpeakerDistanceUnitUI();
		this.mServices.spkSetupSettings().addSpkPositionListener(this);
		this.mServices.spkSetupSettings().addSpkLevelListener(this);
		this.mServices.spkSetupSettings().addSpkTestListener(this);		
		this.mServices.spkConfigurationSettings().addListener(this);
		// The bar stays up until the front-left level arrives or the timeout fires.
		showBusyProgressBar(FragmentSpkCalibrationController.BUSY_PROGRESS_BAR_TIMEOUT);
    	// Applies the cached configuration right away with init false, so layout visibility is
    	// right before the device answers without starting the settings fetch yet.
    	updateSpeakerConfigurationUI(this.mServices.spkConfigurationSettings().currentSpeakerConfiguration(), false);
		// Requests the configuration from the device; its answer comes back through
		// updateSpeakerConfiguration and then updateSpeakerConfigurationUI with init true.
		this.mServices.spkConfigurationSettings().getSpeakerConfiguration();
	}
	
	/**
	 * Undoes show(): after the listeners are removed no new messages arrive, and clearing both
	 * queues drops any already posted so no view is updated while the screen is hidden.
	 */
	public void hide() {

		this.mServices.spkSetupSettings().removeSpkPositionListener(this);
		this.mServices.spkSetupSettings().removeSpkLevelListener(this);
		this.mServices.spkSetupSettings().removeSpkTestListener(this);		
		this.mServices.spkConfigurationSettings().removeListener(this);
		sStaticAppHandler.removeCallbacksAndMessages(null);
		sStaticCallbackHandler.removeCallbacksAndMessages(null);
		
		// A test started from this screen is stopped on leaving so the device does not keep
		// playing a test signal.
		if(this.mIsTestingSpeaker) {
			this.mServices.spkSetupSettings().stopSpeakerTest();
			this.mIsTestingSpeaker = false;
		}
	}	

    //==============================================================================
    // Show busy progress bar with timeout, if the timeout happens and no event is
    // cancel it, the busy progress bar will be closed.
    //==============================================================================
    private void showBusyProgressBar(long timeout) {
      	
    	// Any pending hide is cancelled before a new one is posted, so each call restarts the
    	// timeout rather than adding a second deadline.
    	sStaticAppHandler.removeMessages(FragmentSpkCalibrationController.MSG_HIDE_BUSY_PROGRESS_BAR);
    	this.mProgressBar.setVisibility(View.VISIBLE);
    	sStaticAppHandler.sendEmptyMessageDelayed(FragmentSpkCalibrationController.MSG_HIDE_BUSY_PROGRESS_BAR, timeout);
    }

    //==============================================================================
    // Hide busy progress bar.
    //==============================================================================
    private void hideBusyProgressBar() {

    	// Cancels the pending timeout as well as hiding, so a later timeout does not act on a bar
    	// shown again in the meantime.
    	sStaticAppHandler.removeMessages(FragmentSpkCalibrationController.MSG_HIDE_BUSY_PROGRESS_BAR);
    	this.mProgressBar.setVisibility(View.GONE);
    }    

	/**
	 * Records the speaker being edited, then opens the shared picker with the given display table
	 * and preselected index; the distance listener maps the chosen index back through
	 * mSpkDistanceValues.
	 */
	private void showSpkDistanceNumberPickerDialog(SPEAKER_TYPE spkType, String dialogTitle, String[] displayedValues, int selectedIndex)
	{
		this.mUpdateSpkType = spkType;
		mDialogNumberPicker = DialogFragmentNumberPicker.newInstance(dialogTitle, displayedValues, selectedIndex);
	    mDialogNumberPicker.setListener(mSpkDistanceDialogNumberPickerListener);
		mDialogNumberPicker.show(mFragmentActivity.getSupportFragmentManager(), "DialogFragmentNumberPicker");		
	}
	
	/**
	 * Same as the distance dialog but wired to the level listener, which maps the chosen index
	 * through mSpkLevelValues.
	 */
	private void showSpkLevelNumberPickerDialog(SPEAKER_TYPE spkType, String dialogTitle, String[] displayedValues, int selectedIndex)
	{
		this.mUpdateSpkType = spkType;
		mDialogNumberPicker = DialogFragmentNumberPicker.newInstance(dialogTitle, displayedValues, selectedIndex);
	    mDialogNumberPicker.setListener(mSpkLevelDialogNumberPickerListener);
		mDialogNumberPicker.show(mFragmentActivity.getSupportFragmentManager(), "DialogFragmentNumberPicker");		
	}	
	
	/**
	 * Sends the new distance to the device; the screen is updated only when the device reports the
	 * value back through the distance callback.
	 */
	private void setSpeakerDistance(SPEAKER_TYPE speaker, float value) {

		this.mServices.spkSetupSettings().setSpeakerDistance(speaker, value);
	}	
	
	/**
	 * Formats a distance in centimetres for display: English rounds to whole inches and splits
	 * into feet and remaining inches through the feet and inch string masks, metric divides by 100
	 * and shows one decimal.
	 */
	private String formatSpeakerDistance(SPEAKER_DISTANCE_UNIT distanceUnit, float value) {
		
		if(distanceUnit.equals(SPEAKER_DISTANCE_UNIT.ENGLISH)) {

			// For example 50 gives 50 / 2.54 = 19.69, rounded to 20 inches, so feet = 1 and
			// remaining_inch = 8; 500 gives 196.85, rounded to 197, so 16 feet 5 inches.
			int inch = (int)Math.round((double)value / 2.54);
			int feet = inch / 12;
			int remaining_inch = inch % 12;
			return String.format(this.mContext.getResources().getString(R.string.feet_mask), feet)
					+ String.format(this.mContext.getResources().getString(R.string.inch_mask), remaining_inch);
		}
		else {
			// For example 50 gives 0.5 and 500 gives 5.0, both formatted with one decimal place
			// using the default locale.
			return String.format("%.1f", value / 100);
		}
	}	

	/**
	 * Sends the new level to the device; the field text changes only when the level callback
	 * reports it back.
	 */
	private void setSpeakerLevel(SPEAKER_TYPE speaker, float value) {

		this.mServices.spkSetupSettings().setSpeakerLevel(speaker, value);
	}	
	
	/**
	 * Levels are whole numbers in the table, so no decimals are shown; for example -20.0 becomes
	 * "-20".
	 */
	private String formatSpeakerLevel(float value) {
		
		return String.format("%.0f", value);
	}	

    /**
     * Only the unit label changes here; distance fields already on screen keep their text until
     * the next distance callback formats them in the new unit.
     */
    private void updateSpeakerDistanceUnitUI() {

    	//update spk distance unit ui
    	if(this.mServices.spkSetupSettings().getSpeakerDistanceUnit().equals(SPEAKER_DISTANCE_UNIT.ENGLISH)) {

    		this.mSpkDistanceUnit.setText(R.string.spk_distance_unit_englich);
    	}
    	else {
    		this.mSpkDistanceUnit.setText(R.string.spk_distance_unit_metric);
    	}
    }
    
    /**
     * Applies a speaker configuration to the screen: chooses which rows, images and
     * centre-position controls are visible, sets speaker-image and test availability from speakers
     * mode, and handles the speaker/headphone overlay. With init true and a known configuration it
     * also starts the one-time settings fetch.
     */
    private void updateSpeakerConfigurationUI(SPEAKER_CONFIGURATION speakerConfiguration, boolean init) {

    	CtUtilityLogger.d(TAG, "updateSpeakerConfigurationUI() - speakerConfiguration: " + speakerConfiguration.name());
    	//update spk configuration ui.
    	boolean availableSpkConfiguration = true;

    	// Each known layout shows the rows and images for its speakers, using GONE so hidden rows
    	// take no space; the centre-position choice appears only in layouts that have a centre
    	// speaker.
    	switch(speakerConfiguration) {
	    	
	    	case STEREO_2_0: {
	    		
	    		this.mSpkSetupInfo.setVisibility(View.VISIBLE);
	    		this.mSpkSetupHeader.setVisibility(View.VISIBLE);
	    		this.mSpkSetupUnit.setVisibility(View.VISIBLE);
	    		
	    		this.mSpkFrontLeftRow.setVisibility(View.VISIBLE);
	    		this.mSpkFrontCenterRow.setVisibility(View.GONE);
	    		this.mSpkFrontRightRow.setVisibility(View.VISIBLE);
	    		
	    		this.mSpkRearLeftRow.setVisibility(View.GONE);
	    		this.mSpkRearRightRow.setVisibility(View.GONE);
	    		
	    		this.mSpkSubwooferRow.setVisibility(View.GONE);
	    		this.mSpkPositionFrontCenterLayout.setVisibility(View.GONE);
				
				this.mSpkImageLayout.setVisibility(View.VISIBLE);
				this.mSpkImageFrontLeft.setVisibility(View.VISIBLE);
				this.mSpkImageFrontCenter.setVisibility(View.GONE);
				this.mSpkImageFrontRight.setVisibility(View.VISIBLE);
				this.mSpkImageRearLeft.setVisibility(View.GONE);
				this.mSpkImageRearRight.setVisibility(View.GONE);
				this.mSpkImageSubwoofer.setVisibility(View.GONE);
	    		break;
	    	}
	    	
	    	case MULTI_CHANNEL_2_1: {

	    		this.mSpkSetupInfo.setVisibility(View.VISIBLE);
	    		this.mSpkSetupHeader.setVisibility(View.VISIBLE);
	    		this.mSpkSetupUnit.setVisibility(View.VISIBLE);
	    		
	    		this.mSpkFrontLeftRow.setVisibility(View.VISIBLE);
	    		this.mSpkFrontCenterRow.setVisibility(View.GONE);
	    		this.mSpkFrontRightRow.setVisibility(View.VISIBLE);
	    		
	    		this.mSpkRearLeftRow.setVisibility(View.GONE);
	    		this.mSpkRearRightRow.setVisibility(View.GONE);
	    		
	    		this.mSpkSubwooferRow.setVisibility(View.VISIBLE);
	    		this.mSpkPositionFrontCenterLayout.setVisibility(View.GONE);
				
				this.mSpkImageLayout.setVisibility(View.VISIBLE);
				this.mSpkImageFrontLeft.setVisibility(View.VISIBLE);
				this.mSpkImageFrontCenter.setVisibility(View.GONE);
				this.mSpkImageFrontRight.setVisibility(View.VISIBLE);
				this.mSpkImageRearLeft.setVisibility(View.GONE);
				this.mSpkImageRearRight.setVisibility(View.GONE);
				this.mSpkImageSubwoofer.setVisibility(View.VISIBLE);
	    		break;
	    	}
	    	
	    	case MULTI_CHANNEL_3_0: {
	    	
	    		this.mSpkSetupInfo.setVisibility(View.VISIBLE);
	    		this.mSpkSetupHeader.setVisibility(View.VISIBLE);
	    		this.mSpkSetupUnit.setVisibility(View.VISIBLE);

	    		this.mSpkFrontLeftRow.setVisibility(View.VISIBLE);
	    		this.mSpkFrontCenterRow.setVisibility(View.VISIBLE);
	    		this.mSpkFrontRightRow.setVisibility(View.VISIBLE);
	    		
	    		this.mSpkRearLeftRow.setVisibility(View.GONE);
	    		this.mSpkRearRightRow.setVisibility(View.GONE);
	    		
	    		this.mSpkSubwooferRow.setVisibility(View.GONE);	    		
	    		this.mSpkPositionFrontCenterLayout.setVisibility(View.VISIBLE);
	    		
				this.mSpkImageLayout.setVisibility(View.VISIBLE);
				this.mSpkImageFrontLeft.setVisibility(View.VISIBLE);
				this.mSpkImageFrontCenter.setVisibility(View.VISIBLE);
				this.mSpkImageFrontRight.setVisibility(View.VISIBLE);
				this.mSpkImageRearLeft.setVisibility(View.GONE);
				this.mSpkImageRearRight.setVisibility(View.GONE);
				this.mSpkImageSubwoofer.setVisibility(View.GONE);					
	    		break;
	    	}
	    	
	    	case MULTI_CHANNEL_3_1: {

	    		this.mSpkSetupInfo.setVisibility(View.VISIBLE);
	    		this.mSpkSetupHeader.setVisibility(View.VISIBLE);
	    		this.mSpkSetupUnit.setVisibility(View.VISIBLE);
	    		
	    		this.mSpkFrontLeftRow.setVisibility(View.VISIBLE);
	    		this.mSpkFrontCenterRow.setVisibility(View.VISIBLE);
	    		this.mSpkFrontRightRow.setVisibility(View.VISIBLE);
	    		
	    		this.mSpkRearLeftRow.setVisibility(View.GONE);
	    		this.mSpkRearRightRow.setVisibility(View.GONE);
	    		
	    		this.mSpkSubwooferRow.setVisibility(View.VISIBLE);	    		
	    		this.mSpkPositionFrontCenterLayout.setVisibility(View.VISIBLE);
	    		
				this.mSpkImageLayout.setVisibility(View.VISIBLE);
				this.mSpkImageFrontLeft.setVisibility(View.VISIBLE);
				this.mSpkImageFrontCenter.setVisibility(View.VISIBLE);
				this.mSpkImageFrontRight.setVisibility(View.VISIBLE);
				this.mSpkImageRearLeft.setVisibility(View.GONE);
				this.mSpkImageRearRight.setVisibility(View.GONE);
				this.mSpkImageSubwoofer.setVisibility(View.VISIBLE);	    			    		
	    		break;
	    	}

	    	case MULTI_CHANNEL_4_0: {
	    		
	    		this.mSpkSetupInfo.setVisibility(View.VISIBLE);
	    		this.mSpkSetupHeader.setVisibility(View.VISIBLE);
	    		this.mSpkSetupUnit.setVisibility(View.VISIBLE);
	    		
	    		this.mSpkFrontLeftRow.setVisibility(View.VISIBLE);
	    		this.mSpkFrontCenterRow.setVisibility(View.GONE);
	    		this.mSpkFrontRightRow.setVisibility(View.VISIBLE);
	    		
	    		this.mSpkRearLeftRow.setVisibility(View.VISIBLE);
	    		this.mSpkRearRightRow.setVisibility(View.VISIBLE);
	    		
	    		this.mSpkSubwooferRow.setVisibility(View.GONE);
	    		this.mSpkPositionFrontCenterLayout.setVisibility(View.GONE);
				
				this.mSpkImageLayout.setVisibility(View.VISIBLE);
				this.mSpkImageFrontLeft.setVisibility(View.VISIBLE);
				this.mSpkImageFrontCenter.setVisibility(View.GONE);
				this.mSpkImageFrontRight.setVisibility(View.VISIBLE);
				this.mSpkImageRearLeft.setVisibility(View.VISIBLE);
				this.mSpkImageRearRight.setVisibility(View.VISIBLE);
				this.mSpkImageSubwoofer.setVisibility(View.GONE);
	    		break;
	    	}

	    	case MULTI_CHANNEL_4_1: {

	    		this.mSpkSetupInfo.setVisibility(View.VISIBLE);
	    		this.mSpkSetupHeader.setVisibility(View.VISIBLE);
	    		this.mSpkSetupUnit.setVisibility(View.VISIBLE);
	    		
	    		this.mSpkFrontLeftRow.setVisibility(View.VISIBLE);
	    		this.mSpkFrontCenterRow.setVisibility(View.GONE);
	    		this.mSpkFrontRightRow.setVisibility(View.VISIBLE);
	    		
	    		this.mSpkRearLeftRow.setVisibility(View.VISIBLE);
	    		this.mSpkRearRightRow.setVisibility(View.VISIBLE);
	    		
	    		this.mSpkSubwooferRow.setVisibility(View.VISIBLE);
	    		this.mSpkPositionFrontCenterLayout.setVisibility(View.GONE);
				
				this.mSpkImageLayout.setVisibility(View.VISIBLE);
				this.mSpkImageFrontLeft.setVisibility(View.VISIBLE);
				this.mSpkImageFrontCenter.setVisibility(View.GONE);
				this.mSpkImageFrontRight.setVisibility(View.VISIBLE);
				this.mSpkImageRearLeft.setVisibility(View.VISIBLE);
				this.mSpkImageRearRight.setVisibility(View.VISIBLE);
				this.mSpkImageSubwoofer.setVisibility(View.VISIBLE);
	    		break;
	    	}
		
	    	case MULTI_CHANNEL_5_0: {
	    	
	    		this.mSpkSetupInfo.setVisibility(View.VISIBLE);
	    		this.mSpkSetupHeader.setVisibility(View.VISIBLE);
	    		this.mSpkSetupUnit.setVisibility(View.VISIBLE);
	    		
	    		this.mSpkFrontLeftRow.setVisibility(View.VISIBLE);
	    		this.mSpkFrontCenterRow.setVisibility(View.VISIBLE);
	    		this.mSpkFrontRightRow.setVisibility(View.VISIBLE);

	    		this.mSpkRearLeftRow.setVisibility(View.VISIBLE);
	    		this.mSpkRearRightRow.setVisibility(View.VISIBLE);
	    		
	    		this.mSpkSubwooferRow.setVisibility(View.GONE);
	    		this.mSpkPositionFrontCenterLayout.setVisibility(View.VISIBLE);
				
				this.mSpkImageLayout.setVisibility(View.VISIBLE);
				this.mSpkImageFrontLeft.setVisibility(View.VISIBLE);
				this.mSpkImageFrontCenter.setVisibility(View.VISIBLE);
				this.mSpkImageFrontRight.setVisibility(View.VISIBLE);
				this.mSpkImageRearLeft.setVisibility(View.VISIBLE);
				this.mSpkImageRearRight.setVisibility(View.VISIBLE);
				this.mSpkImageSubwoofer.setVisibility(View.GONE);					
	    		break;    		
	    	}
	
	    	case MULTI_CHANNEL_5_1: {
	
	    		this.mSpkSetupInfo.setVisibility(View.VISIBLE);
	    		this.mSpkSetupHeader.setVisibility(View.VISIBLE);
	    		this.mSpkSetupUnit.setVisibility(View.VISIBLE);
	    		
	    		this.mSpkFrontLeftRow.setVisibility(View.VISIBLE);
	    		this.mSpkFrontCenterRow.setVisibility(View.VISIBLE);
	    		this.mSpkFrontRightRow.setVisibility(View.VISIBLE);

	    		this.mSpkRearLeftRow.setVisibility(View.VISIBLE);
	    		this.mSpkRearRightRow.setVisibility(View.VISIBLE);
	    		
	    		this.mSpkSubwooferRow.setVisibility(View.VISIBLE);
	    		this.mSpkPositionFrontCenterLayout.setVisibility(View.VISIBLE);
				
				this.mSpkImageLayout.setVisibility(View.VISIBLE);
				this.mSpkImageFrontLeft.setVisibility(View.VISIBLE);
				this.mSpkImageFrontCenter.setVisibility(View.VISIBLE);
				this.mSpkImageFrontRight.setVisibility(View.VISIBLE);
				this.mSpkImageRearLeft.setVisibility(View.VISIBLE);
				this.mSpkImageRearRight.setVisibility(View.VISIBLE);
				this.mSpkImageSubwoofer.setVisibility(View.VISIBLE);					
	    		break;
	    	
	    	}
	    	
	    	// An unknown configuration hides everything with INVISIBLE, keeping the layout's
	    	// space, and marks the configuration unavailable so no settings fetch is started.
	    	default: {
	    		
	    		this.mSpkSetupInfo.setVisibility(View.INVISIBLE);
	    		this.mSpkSetupHeader.setVisibility(View.INVISIBLE);
	    		this.mSpkSetupUnit.setVisibility(View.INVISIBLE);
	    		
	    		this.mSpkFrontLeftRow.setVisibility(View.INVISIBLE);
	    		this.mSpkFrontCenterRow.setVisibility(View.INVISIBLE);
	    		this.mSpkFrontRightRow.setVisibility(View.INVISIBLE);
	    		
	    		this.mSpkRearLeftRow.setVisibility(View.INVISIBLE);
	    		this.mSpkRearRightRow.setVisibility(View.INVISIBLE);
	    		
	    		this.mSpkSubwooferRow.setVisibility(View.INVISIBLE);
	    		this.mSpkImageLayout.setVisibility(View.INVISIBLE);
	    		this.mSpkPositionFrontCenterLayout.setVisibility(View.INVISIBLE);
	    		
	    		availableSpkConfiguration = false;
	    		break;
	    	}
    	}	 
    	
		//update spk image when speaker configuration is ready.
    	CtUtilityLogger.d(TAG, "[updateSpeakerConfigurationUI] isSpeakersMode: " + this.mServices.spkConfigurationSettings().isSpeakersMode());	 
		// Speaker images and the test toggle are usable only in speakers mode; in any other mode
		// they are made unclickable and disabled.
		if(this.mServices.spkConfigurationSettings().isSpeakersMode()) {

			this.mSpkImageFrontLeft.setClickable(true);
			this.mSpkImageFrontCenter.setClickable(true);
			this.mSpkImageFrontRight.setClickable(true);
			this.mSpkImageRearLeft.setClickable(true);
			this.mSpkImageRearRight.setClickable(true);
			this.mSpkImageSubwoofer.setClickable(true);			
			this.mSpkTestButton.setEnabled(true);			
		}
		else {

			this.mSpkImageFrontLeft.setClickable(false);
			this.mSpkImageFrontCenter.setClickable(false);
			this.mSpkImageFrontRight.setClickable(false);
			this.mSpkImageRearLeft.setClickable(false);
			this.mSpkImageRearRight.setClickable(false);
			this.mSpkImageSubwoofer.setClickable(false);
			this.mSpkTestButton.setEnabled(false);			
		}
		
		//update spk/hp switch after speaker configuration is ready.
		if(!this.mServices.spkConfigurationSettings().supportSpeakerModelSelectionControl()) {
			// When the device has no speaker-model selection, leaving speakers mode shows the
			// blocking overlay with the speaker/headphone switch instead of the calibration
			// controls.
			if(this.mServices.spkConfigurationSettings().isSpeakersMode()) {
				this.mBlockScreenLayout.setVisibility(View.GONE);
			} else {
				// The switch is checked for headphones mode; enabled reflects whether the device
				// lets the user change between the two modes.
				boolean checked = this.mServices.spkConfigurationSettings().isHeadphonesMode();
				boolean enabled = this.mServices.spkConfigurationSettings().isSpeakersHeadphoneModeEnabled();
				CtUtilityLogger.d(TAG, "spkHpSwitchUpdate() - checked: " + checked + ", enabled: " + enabled);
				// The listener is detached while the switch is set from device state, otherwise
				// setChecked would call it and send the same mode back to the device.
				this.mSpkHpSwitch.setOnCheckedChangeListener(null);		
				this.mSpkHpSwitch.setChecked(checked);
				this.mSpkHpSwitch.setEnabled(enabled);
				this.mSpkHpSwitch.setOnCheckedChangeListener(this.mSpkHpSwitchOnCheckChangedListener);	
				this.mSpkHpSwitchSpk.setEnabled(enabled);
				this.mSpkHpSwitchHp.setEnabled(enabled);
				// The speaker and headphone icons mark the current mode only when switching is
				// enabled; when it is disabled their selection is left as it was.
				if(enabled) {
					this.mSpkHpSwitchSpk.setSelected(!checked);
					this.mSpkHpSwitchHp.setSelected(checked);
				}
				this.mBlockScreenLayout.setVisibility(View.VISIBLE);
			}
		}
		
		// Any running test is stopped on every configuration update; mIsTestingSpeaker is left to
		// the test-stopped callback to clear.
		if(this.mIsTestingSpeaker) {
			this.mServices.spkSetupSettings().stopSpeakerTest();
		}
		
		// The fetch runs once per showing: it needs a known configuration and a callback with init
		// set, and mIsInit blocks repeats until show() clears it again.
		if(!this.mIsInit && availableSpkConfiguration && init) {
			
			this.mIsInit = true;
			// The busy bar covers the fetch; the front-left level callback or the timeout hides
			// it.
			showBusyProgressBar(FragmentSpkCalibrationController.BUSY_PROGRESS_BAR_TIMEOUT);
			// Get latest speaker setup settings from service
			this.mServices.spkSetupSettings().getSpeakerDistanceSettings();
			// The three requests are answered through the distance, level and centre-position
			// listener callbacks, which fill the fields one by one.
			this.mServices.spkSetupSettings().getSpeakerLevelSettings();
			this.mServices.spkSetupSettings().getCenterSpeakerPosition();
		}
    }

    /**
     * Checks the radio button for the device's centre position; a position other than above or
     * below screen leaves the group unchanged.
     */
    private void updateCenterSpeakerPositionUI(CENTER_SPEAKER_POSITION position) {

    	CtUtilityLogger.i(TAG, "updateCenterSpeakerPositionUI: " + position);
    	// Detached so the programmatic check is not reported back to the device as a user choice.
    	this.mSpkPositionFrontCenter_RadioGroup.setOnCheckedChangeListener(null);
    	
    	switch(position) {

    		case ABOVE_SCREEN: {
    			
    			this.mSpkPositionFrontCenter_AboveScreen.setChecked(true);
    			break;
    		}
    		
    		case BELOW_SCREEN: {
    	
    			this.mSpkPositionFrontCenter_BelowScreen.setChecked(true);
    			break;
    		}
    		
    		default: break;
    	} 	
    	
    	this.mSpkPositionFrontCenter_RadioGroup.setOnCheckedChangeListener(this.mSpkPositionFrontCenter_OnCheckedChangeListener);
    }

    /**
     * Each distance field is formatted in the unit currently stored in the settings, so a unit
     * change shows up when the next distance value arrives.
     */
    private void updateFrontLeftSpeakerDistanceUI(float distance) {
 	
    	SPEAKER_DISTANCE_UNIT distanceUnit = this.mServices.spkSetupSettings().getSpeakerDistanceUnit();
		this.mSpkDistanceFrontLeftValue.setText(formatSpeakerDistance(distanceUnit, distance));
    }

    private void updateFrontRightSpeakerDistanceUI(float distance) {
 	
    	SPEAKER_DISTANCE_UNIT distanceUnit = this.mServices.spkSetupSettings().getSpeakerDistanceUnit();
		this.mSpkDistanceFrontRightValue.setText(formatSpeakerDistance(distanceUnit, distance));
    }

    private void updateCenterSpeakerDistanceUI(float distance) {
 	
    	SPEAKER_DISTANCE_UNIT distanceUnit = this.mServices.spkSetupSettings().getSpeakerDistanceUnit();
		this.mSpkDistanceFrontCenterValue.setText(formatSpeakerDistance(distanceUnit, distance));
    }

    private void updateSubwooferSpeakerDistanceUI(float distance) {

    	SPEAKER_DISTANCE_UNIT distanceUnit = this.mServices.spkSetupSettings().getSpeakerDistanceUnit();
		this.mSpkDistanceSubwooferValue.setText(formatSpeakerDistance(distanceUnit, distance));
    }

    private void updateRearLeftSpeakerDistanceUI(float distance) {
 	
    	SPEAKER_DISTANCE_UNIT distanceUnit = this.mServices.spkSetupSettings().getSpeakerDistanceUnit();
		this.mSpkDistanceRearLeftValue.setText(formatSpeakerDistance(distanceUnit, distance));
    }

    private void updateRearRightSpeakerDistanceUI(float distance) {
    	
    	SPEAKER_DISTANCE_UNIT distanceUnit = this.mServices.spkSetupSettings().getSpeakerDistanceUnit();
		this.mSpkDistanceRearRightValue.setText(formatSpeakerDistance(distanceUnit, distance));
    }

    /**
     * Level fields are filled from the callback value as is; only the display string comes from
     * formatSpeakerLevel.
     */
    private void updateFrontLeftSpeakerLevelUI(float level) {

		this.mSpkLevelFrontLeftValue.setText(formatSpeakerLevel(level));
    }

    private void updateFrontRightSpeakerLevelUI(float level) {

		this.mSpkLevelFrontRightValue.setText(formatSpeakerLevel(level));
    }

    private void updateCenterSpeakerLevelUI(float level) {

		this.mSpkLevelFrontCenterValue.setText(formatSpeakerLevel(level));
    }

    private void updateRearLeftSpeakerLevelUI(float level) {

		this.mSpkLevelRearLeftValue.setText(formatSpeakerLevel(level));
    }

    private void updateRearRightSpeakerLevelUI(float level) {

		this.mSpkLevelRearRightValue.setText(formatSpeakerLevel(level));
    }

    private void updateSubwooferSpeakerLevelUI(float level) {

		this.mSpkLevelSubwooferValue.setText(formatSpeakerLevel(level));
    }

    /**
     * Marks the image of the speaker under test and shows the toggle as on; for a speaker type
     * with no image on this screen it returns after clearing all images, leaving the toggle and
     * flag unchanged.
     */
    private void updateSpeakerTestStartedUI(SPEAKER_TYPE speakerType) {

    	// All images are cleared first so at most one speaker appears selected as the test moves
    	// from speaker to speaker.
    	this.mSpkImageFrontLeft.setSelected(false);
    	this.mSpkImageFrontCenter.setSelected(false);
    	this.mSpkImageFrontRight.setSelected(false);
    	this.mSpkImageRearLeft.setSelected(false);
    	this.mSpkImageRearRight.setSelected(false);
    	this.mSpkImageSubwoofer.setSelected(false);
   
    	switch(speakerType) {

    		case FRONT_LEFT: {
    			
    			this.mSpkImageFrontLeft.setSelected(true);
    			break;
    		}

    		case CENTER: {
    	
    			this.mSpkImageFrontCenter.setSelected(true);
    			break;
    		}

    		case FRONT_RIGHT: {
    	
    			this.mSpkImageFrontRight.setSelected(true);
    			break;
    		}
    		
    		case REAR_LEFT: {
    	
    			this.mSpkImageRearLeft.setSelected(true);
    			break;
    		}
    		
    		case REAR_RIGHT: {
    	
    			this.mSpkImageRearRight.setSelected(true);
    			break;
    		}
    		
    		case SUBWOOFER: {
    	
    			this.mSpkImageSubwoofer.setSelected(true);
    			break;
    		}
    		
    		default: return;
    	}       	
    	
    	// The toggle listener is detached so marking it checked does not call startSpeakerTest
    	// again.
    	this.mSpkTestButton.setOnCheckedChangeListener(null);
    	this.mSpkTestButton.setChecked(true);
    	this.mSpkTestButton.setOnCheckedChangeListener(this.mSpkTestButton_OnCheckedChangeListener);
    	// Recorded so hide() and configuration changes know a test is running.
    	this.mIsTestingSpeaker = true;
    }

    /**
     * Clears all speaker images and unchecks the toggle without triggering its listener, so no
     * stopSpeakerTest is sent back for a stop the device already reported.
     */
    private void updateSpeakerTestStoppedUI() {

    	this.mSpkImageFrontLeft.setSelected(false);
    	this.mSpkImageFrontCenter.setSelected(false);
    	this.mSpkImageFrontRight.setSelected(false);
    	this.mSpkImageRearLeft.setSelected(false);
    	this.mSpkImageRearRight.setSelected(false);
    	this.mSpkImageSubwoofer.setSelected(false);
 
    	this.mSpkTestButton.setOnCheckedChangeListener(null);
    	this.mSpkTestButton.setChecked(false);
    	this.mSpkTestButton.setOnCheckedChangeListener(this.mSpkTestButton_OnCheckedChangeListener);
    	this.mIsTestingSpeaker = false;
    }
    
	/**
	 * Static nested class holding its controller through a WeakReference, so queued messages do
	 * not keep a discarded controller alive.
	 */
	static class StaticCallbackHandler extends Handler {

		private WeakReference<FragmentSpkCalibrationController> mTarget = null;

		StaticCallbackHandler(FragmentSpkCalibrationController target) {

			this.mTarget = new WeakReference<FragmentSpkCalibrationController>(target);
		}

		@Override
		public void handleMessage(Message msg) {
			
			// A collected controller yields null and the message is dropped without effect.
			FragmentSpkCalibrationController target = this.mTarget.get();

			if (target != null) {
				

				// Dispatches on msg.what; obj is cast to the type its listener method put in it,
				// so each code's cast must match what its sender sends.
				if(msg.what == FragmentSpkCalibrationController.SPEAKER_CONFIGURATION_CALLBACK) {
					
					CtUtilityLogger.i(TAG, "handleMessage, SPEAKER_CONFIGURATION_CALLBACK");
					target.updateSpeakerConfigurationUI((SPEAKER_CONFIGURATION)msg.obj, true);
				}
				else if(msg.what == FragmentSpkCalibrationController.CENTER_SPEAKER_POSITION_CALLBACK) {
					
					CtUtilityLogger.i(TAG, "handleMessage, CENTER_SPEAKER_POSITION_CALLBACK");	
					target.updateCenterSpeakerPositionUI((CENTER_SPEAKER_POSITION)msg.obj);
				}
				else if(msg.what == FragmentSpkCalibrationController.FRONT_LEFT_SPEAKER_DISTANCE_CALLBACK) {
					
					CtUtilityLogger.i(TAG, "handleMessage, FRONT_LEFT_SPEAKER_DISTANCE_CALLBACK");	
					target.updateFrontLeftSpeakerDistanceUI((Float)msg.obj);
				}
				else if(msg.what == FragmentSpkCalibrationController.FRONT_RIGHT_SPEAKER_DISTANCE_CALLBACK) {
					
					CtUtilityLogger.i(TAG, "handleMessage, FRONT_RIGHT_SPEAKER_DISTANCE_CALLBACK");	
					target.updateFrontRightSpeakerDistanceUI((Float)msg.obj);
				}
				else if(msg.what == FragmentSpkCalibrationController.CENTER_SPEAKER_DISTANCE_CALLBACK) {
					
					CtUtilityLogger.i(TAG, "handleMessage, CENTER_SPEAKER_DISTANCE_CALLBACK");	
					target.updateCenterSpeakerDistanceUI((Float)msg.obj);
				}
				else if(msg.what == FragmentSpkCalibrationController.SUBWOOFER_SPEAKER_DISTANCE_CALLBACK) {
					
					CtUtilityLogger.i(TAG, "handleMessage, SUBWOOFER_SPEAKER_DISTANCE_CALLBACK");	
					target.updateSubwooferSpeakerDistanceUI((Float)msg.obj);
				}
				else if(msg.what == FragmentSpkCalibrationController.REAR_LEFT_SPEAKER_DISTANCE_CALLBACK) {
					
					CtUtilityLogger.i(TAG, "handleMessage, REAR_LEFT_SPEAKER_DISTANCE_CALLBACK");	
					target.updateRearLeftSpeakerDistanceUI((Float)msg.obj);
				}
				else if(msg.what == FragmentSpkCalibrationController.REAR_RIGHT_SPEAKER_DISTANCE_CALLBACK) {
					
					CtUtilityLogger.i(TAG, "handleMessage, REAR_RIGHT_SPEAKER_DISTANCE_CALLBACK");	
					target.updateRearRightSpeakerDistanceUI((Float)msg.obj);
				}
				else if(msg.what == FragmentSpkCalibrationController.SIDE_LEFT_SPEAKER_DISTANCE_CALLBACK) {
					
					// Side speaker messages are logged only; there are no side speaker fields to
					// update.
					CtUtilityLogger.i(TAG, "handleMessage, SIDE_LEFT_SPEAKER_DISTANCE_CALLBACK");	
				}
				else if(msg.what == FragmentSpkCalibrationController.SIDE_RIGHT_SPEAKER_DISTANCE_CALLBACK) {
					
					CtUtilityLogger.i(TAG, "handleMessage, SIDE_RIGHT_SPEAKER_DISTANCE_CALLBACK");	
				}								
				else if(msg.what == FragmentSpkCalibrationController.FRONT_LEFT_SPEAKER_LEVEL_CALLBACK) {
					
					CtUtilityLogger.i(TAG, "handleMessage, FRONT_LEFT_SPEAKER_LEVEL_CALLBACK");	
					target.updateFrontLeftSpeakerLevelUI((Float)msg.obj);
					// The front-left level is the only callback that hides the busy bar early; all
					// other values rely on the timeout if they come later.
					target.hideBusyProgressBar();
				}
				else if(msg.what == FragmentSpkCalibrationController.FRONT_RIGHT_SPEAKER_LEVEL_CALLBACK) {
					
					CtUtilityLogger.i(TAG, "handleMessage, FRONT_RIGHT_SPEAKER_LEVEL_CALLBACK");	
					target.updateFrontRightSpeakerLevelUI((Float)msg.obj);
				}
				else if(msg.what == FragmentSpkCalibrationController.CENTER_SPEAKER_LEVEL_CALLBACK) {
					
					CtUtilityLogger.i(TAG, "handleMessage, CENTER_SPEAKER_LEVEL_CALLBACK");	
					target.updateCenterSpeakerLevelUI((Float)msg.obj);
				}
				else if(msg.what == FragmentSpkCalibrationController.SUBWOOFER_SPEAKER_LEVEL_CALLBACK) {
					
					CtUtilityLogger.i(TAG, "handleMessage, SUBWOOFER_SPEAKER_LEVEL_CALLBACK");	
					target.updateSubwooferSpeakerLevelUI((Float)msg.obj);
				}				
				else if(msg.what == FragmentSpkCalibrationController.REAR_LEFT_SPEAKER_LEVEL_CALLBACK) {
					
					CtUtilityLogger.i(TAG, "handleMessage, REAR_LEFT_SPEAKER_LEVEL_CALLBACK");	
					target.updateRearLeftSpeakerLevelUI((Float)msg.obj);
				}	
				else if(msg.what == FragmentSpkCalibrationController.REAR_RIGHT_SPEAKER_LEVEL_CALLBACK) {
					
					CtUtilityLogger.i(TAG, "handleMessage, REAR_RIGHT_SPEAKER_LEVEL_CALLBACK");	
					target.updateRearRightSpeakerLevelUI((Float)msg.obj);
				}	
				else if(msg.what == FragmentSpkCalibrationController.SIDE_LEFT_SPEAKER_LEVEL_CALLBACK) {
					
					CtUtilityLogger.i(TAG, "handleMessage, SIDE_LEFT_SPEAKER_LEVEL_CALLBACK");	
				}	
				else if(msg.what == FragmentSpkCalibrationController.SIDE_RIGHT_SPEAKER_LEVEL_CALLBACK) {
					
					CtUtilityLogger.i(TAG, "handleMessage, SIDE_RIGHT_SPEAKER_LEVEL_CALLBACK");	
				}																
				else if(msg.what == FragmentSpkCalibrationController.SPEAKER_TEST_STARTED_CALLBACK) {
					
					CtUtilityLogger.i(TAG, "handleMessage, SPEAKER_TEST_STARTED_CALLBACK");	
					target.updateSpeakerTestStartedUI((SPEAKER_TYPE)msg.obj);
				}				
				else if(msg.what == FragmentSpkCalibrationController.SPEAKER_TEST_STOPPED_CALLBACK) {
					
					CtUtilityLogger.i(TAG, "handleMessage, SPEAKER_TEST_STOPPED_CALLBACK");	
					target.updateSpeakerTestStoppedUI();
				}				
			}
		}
	}
	
	/**
	 * Handles the busy-bar messages with the same weak-reference pattern as the callback handler.
	 */
	static class StaticAppHandler extends Handler {

		WeakReference<FragmentSpkCalibrationController> mTarget = null;

		StaticAppHandler(FragmentSpkCalibrationController target) {

			this.mTarget = new WeakReference<FragmentSpkCalibrationController>(target);
		}

		@Override
		public void handleMessage(Message msg) {
			
			FragmentSpkCalibrationController target = this.mTarget.get();

			if (target != null) {

				switch (msg.what) {
	
				    case MSG_SHOW_BUSY_PROGRESS_BAR: {
				    	
				    	// Restarts the bar with the standard timeout.
				    	target.showBusyProgressBar(FragmentSpkCalibrationController.BUSY_PROGRESS_BAR_TIMEOUT);
				    	break;
				    }
				    	 
				    case MSG_HIDE_BUSY_PROGRESS_BAR: {
				    	
				    	// The message being handled has already left the queue, so hasMessages is
				    	// true only when a later hide was scheduled; in that case the bar is left
				    	// for that later deadline.
				    	if(!this.hasMessages(FragmentSpkCalibrationController.MSG_HIDE_BUSY_PROGRESS_BAR)) {
				    		target.hideBusyProgressBar();
				    	}
				    	break;
				    }
				    
				    default : break;
				}
			}
		}
	}
	
	 /**
	  * Sends the user's choice to the device: checked selects headphones mode and unchecked
	  * selects speakers mode; the screen is refreshed through the configuration callback.
	  */
	 private CompoundButton.OnCheckedChangeListener mSpkHpSwitchOnCheckChangedListener = new CompoundButton.OnCheckedChangeListener() {
	
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			
    		if(isChecked) {
    			mServices.spkConfigurationSettings().setHeadphonesMode();
    		}
    		else {
    			mServices.spkConfigurationSettings().setSpeakersMode();
    		}
		}
    };

	/**
	 * Maps the tapped distance field to its speaker type and dialog title, finds the current
	 * distance in the table and opens the picker in the active unit.
	 */
	private View.OnClickListener mSpkDistanceValue_OnClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {

			SPEAKER_TYPE spkType = null;
			String dialogTitle = null;		
			switch(v.getId()) {
			
			case R.id.speakerDistanceFrontLeftValue: {
				spkType = SPEAKER_TYPE.FRONT_LEFT;
				dialogTitle = mContext.getResources().getString(R.string.spk_front_left);
				break;
			}

			case R.id.speakerDistanceFrontCenterValue: {
				spkType = SPEAKER_TYPE.CENTER;
				dialogTitle = mContext.getResources().getString(R.string.spk_center);
				break;
			}

			case R.id.speakerDistanceFrontRightValue: {
				spkType = SPEAKER_TYPE.FRONT_RIGHT;
				dialogTitle = mContext.getResources().getString(R.string.spk_front_right);			
				break;
			}

			case R.id.speakerDistanceRearLeftValue: {
				spkType = SPEAKER_TYPE.REAR_LEFT;
				dialogTitle = mContext.getResources().getString(R.string.spk_rear_left);			
				break;
			}
		
			case R.id.speakerDistanceRearRightValue: {
				spkType = SPEAKER_TYPE.REAR_RIGHT;
				dialogTitle = mContext.getResources().getString(R.string.spk_rear_right);			
				break;
			}	
		
			case R.id.speakerDistanceSubwooferValue: {
				spkType = SPEAKER_TYPE.SUBWOOFER;
				dialogTitle = mContext.getResources().getString(R.string.spk_subwoofer);			
				break;
			}
			
			// A view not in the list leaves no speaker type, so the click is ignored before any
			// lookup.
			default:
				return;
			}
			
			int i = 0;
			for ( ; i < mSpkDistanceValues.length; ++i) {
				// The lookup is an exact float match against the table; for example a current
				// distance of 120 stops at i = 7, since 50 + 10*7 = 120.
				if (mSpkDistanceValues[i] == mServices.spkSetupSettings().currentSpeakerDistance(spkType))
					break;			
			}
			
			// A value not in the table leaves i equal to the length, so the picker opens at index
			// 0, which is 50.
			int position = i < mSpkDistanceValues.length ? i : 0;
			
			// Both display tables share the same indexes, so only the strings differ between units
			// while the chosen index maps to the same value.
			if(mServices.spkSetupSettings().getSpeakerDistanceUnit().equals(SPEAKER_DISTANCE_UNIT.ENGLISH)) {
				showSpkDistanceNumberPickerDialog(spkType, dialogTitle, mSpkDistanceEnglishDisplayedValues, position);
			}
			else {
				showSpkDistanceNumberPickerDialog(spkType, dialogTitle, mSpkDistanceMetricDisplayedValues, position);			
			}
		}		
	};		
	
	/**
	 * Same flow as the distance fields, using the level table; a current level of 0 is found at
	 * index 20 and an unmatched level opens the picker at index 0, which is -20.
	 */
	private View.OnClickListener mSpkLevelValue_OnClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {

			SPEAKER_TYPE spkType = null;
			String dialogTitle = null;		
			switch(v.getId()) {
			
			case R.id.speakerLevelFrontLeftValue: {
				spkType = SPEAKER_TYPE.FRONT_LEFT;
				dialogTitle = mContext.getResources().getString(R.string.spk_front_left);
				break;
			}

			case R.id.speakerLevelFrontCenterValue: {
				spkType = SPEAKER_TYPE.CENTER;
				dialogTitle = mContext.getResources().getString(R.string.spk_center);
				break;
			}

			case R.id.speakerLevelFrontRightValue: {
				spkType = SPEAKER_TYPE.FRONT_RIGHT;
				dialogTitle = mContext.getResources().getString(R.string.spk_front_right);			
				break;
			}

			case R.id.speakerLevelRearLeftValue: {
				spkType = SPEAKER_TYPE.REAR_LEFT;
				dialogTitle = mContext.getResources().getString(R.string.spk_rear_left);			
				break;
			}
		
			case R.id.speakerLevelRearRightValue: {
				spkType = SPEAKER_TYPE.REAR_RIGHT;
				dialogTitle = mContext.getResources().getString(R.string.spk_rear_right);			
				break;
			}	
		
			case R.id.speakerLevelSubwooferValue: {
				spkType = SPEAKER_TYPE.SUBWOOFER;
				dialogTitle = mContext.getResources().getString(R.string.spk_subwoofer);			
				break;
			}
			
			default:
				return;
			}
			
			int i = 0;
			for ( ; i < mSpkLevelValues.length; ++i) {
				if (mSpkLevelValues[i] == mServices.spkSetupSettings().currentSpeakerLevel(spkType))
					break;			
			}
			
			int position = i < mSpkLevelValues.length ? i : 0;
			
			// Levels have one display table with no unit choice.
			showSpkLevelNumberPickerDialog(spkType, dialogTitle, mSpkLevelDisplayedValues, position);
			
		}		
	};
	
	/**
	 * Receives the picker's selected index, which indexes the same table the dialog showed;
	 * mUpdateSpkType must still hold the speaker set when the dialog opened.
	 */
	private DialogFragmentNumberPicker.Listener mSpkDistanceDialogNumberPickerListener = new DialogFragmentNumberPicker.Listener() {

		@Override
		public void onSetValue(int value) {

			CtUtilityLogger.i(TAG, "onSetValue() - spkType: " + String.valueOf(mUpdateSpkType) + " selectedIndex: " + value);
			// For example index 7 sets the distance to 120 for the speaker being edited.
			setSpeakerDistance(mUpdateSpkType, mSpkDistanceValues[value]);
			// The listener is detached and the reference dropped so the finished dialog cannot
			// call back again.
			mDialogNumberPicker.setListener(null);
			mDialogNumberPicker = null;
		}
	};
	
	/**
	 * For example index 25 sets the level to -20 + 25 = 5 for the speaker being edited.
	 */
	private DialogFragmentNumberPicker.Listener mSpkLevelDialogNumberPickerListener = new DialogFragmentNumberPicker.Listener() {

		@Override
		public void onSetValue(int value) {

			CtUtilityLogger.i(TAG, "onSetValue() - spkType: " + String.valueOf(mUpdateSpkType) + " selectedIndex: " + value);
			setSpeakerLevel(mUpdateSpkType, mSpkLevelValues[value]);
			mDialogNumberPicker.setListener(null);
			mDialogNumberPicker = null;
		}
	};	

	/**
	 * Starts a calibration test on the tapped speaker; registered only with white-noise support
	 * and active only while images are clickable in speakers mode.
	 */
	private View.OnClickListener mSpkImage_OnClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {

			SPEAKER_TYPE speakerType = null;
			
			switch(v.getId()) {
			
			    case R.id.imageViewSpeakerFrontLeft: {
			    	
			    	speakerType = SPEAKER_TYPE.FRONT_LEFT;
			    	break;
			    }

			    case R.id.imageViewSpeakerFrontCenter: {
			    	
			    	speakerType = SPEAKER_TYPE.CENTER;
			    	break;
			    }

			    case R.id.imageViewSpeakerFrontRight: {
			    	
			    	speakerType = SPEAKER_TYPE.FRONT_RIGHT;
			    	break;
			    }
			    
			    case R.id.imageViewSpeakerRearLeft: {
			    	
			    	speakerType = SPEAKER_TYPE.REAR_LEFT;
			    	break;
			    }
			    
			    case R.id.imageViewSpeakerRearRight: {
			    	
			    	speakerType = SPEAKER_TYPE.REAR_RIGHT;
			    	break;
			    }
			    
			    case R.id.imageViewSpeakerSubwoofer: {
			    	
			    	speakerType = SPEAKER_TYPE.SUBWOOFER;
			    	break;
			    }
				// A view id not in the list starts no test.
				default: return;
			}

			// The images are updated by the test-started callback, not here.
			mServices.spkSetupSettings().startSpeakerCalibrationTest(speakerType);
		}
	};	
	
	/**
	 * Starts or stops the test from the toggle; programmatic changes to the toggle detach this
	 * listener so only user taps reach the device.
	 */
	private CompoundButton.OnCheckedChangeListener mSpkTestButton_OnCheckedChangeListener = new CompoundButton.OnCheckedChangeListener() {

		@Override
		public void onCheckedChanged(CompoundButton viewONOFF, boolean isChecked) {
			
			if(isChecked) {

				// Set before the request so hide() stops the test even if the device has not yet
				// confirmed it.
				mIsTestingSpeaker = true;
				mServices.spkSetupSettings().startSpeakerTest();
			}
			else {

				mIsTestingSpeaker = false;
				mServices.spkSetupSettings().stopSpeakerTest();	
			}
		}
	};	
	
	/**
	 * Sends the chosen centre position to the device.
	 */
	private RadioGroup.OnCheckedChangeListener mSpkPositionFrontCenter_OnCheckedChangeListener = new RadioGroup.OnCheckedChangeListener() {

		@Override
		public void onCheckedChanged(RadioGroup group, int checkedId) {
			
			CENTER_SPEAKER_POSITION spkPosition = null;
			switch(checkedId) {
			
				case R.id.radio_SpeakerPositionFrontCenter_BelowScreen: {
					
					spkPosition = CENTER_SPEAKER_POSITION.BELOW_SCREEN;
					break;
				}
				
				// Any id other than the below-screen button, including the above-screen button,
				// maps to above screen.
				default: {
					
					spkPosition = CENTER_SPEAKER_POSITION.ABOVE_SCREEN;
					break;
				}
			}
			
			if(spkPosition != null) {
				mServices.spkSetupSettings().setCenterSpeakerPosition(spkPosition);
			}
		}
	};		
	
	/**
	 * Changes the distance unit when the user picks a spinner entry; the new unit is stored
	 * through the settings and the unit label is refreshed.
	 */
	private AdapterView.OnItemSelectedListener mSpkDistanceUnitSpinner_OnItemSelectedListener = new AdapterView.OnItemSelectedListener() {
		
		@Override
		public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
			
			CtUtilityLogger.i(TAG, "onItemSelected:" + position);
			
			// The first selection comes from the initial setSelection() and is ignored
			if(mIsSpkDistanceUnitSpinnerInit) {

				if(position <= SPEAKER_DISTANCE_UNIT.values().length)  {
					// The position indexes SPEAKER_DISTANCE_UNIT.values() directly, which matches
					// because the adapter rows were added in enum order.
					mServices.spkSetupSettings().setSpeakerDistanceUnit(SPEAKER_DISTANCE_UNIT.values()[position]);
					updateSpeakerDistanceUnitUI();
				}
			}
			else {
				// Only the first call is swallowed; later selections are treated as user choices.
				mIsSpkDistanceUnitSpinnerInit 	= true;				
			}
		}

		@Override
		public void onNothingSelected(AdapterView<?> arg0) {
		}
	};
}
