/*
 * Drives a remote-control panel for the active audio device, made of a vertical seek bar for
 * speaker volume and six toggle buttons for device features. User input goes out through
 * HardwareControl as setAudioLevel and setButton calls. Device reports come back through
 * mHardwareControlListener and are posted to two static handlers, which redraw the bar and the
 * toggles on the thread that built the controller. Each volume change is added to mCommandQueue
 * and starts a short-lived setVolumeTask thread that polls one entry. While a change is pending,
 * mLockUpdate and mFinalVolume hold the bar at the user's level until the device reports that
 * level back. onResume and onPause must be called in pairs so that the listener is both added and
 * removed.
 */
package com.fennolor.central.x7;

import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.fennolor.central.widget.OnVerticalThumbSeekBarChangeListener;
import com.fennolor.central.widget.VerticalSeekBar;
import com.fennolor.central.widget.VerticalThumbSeekBar;
import com.fennolor.central.x7.device.DeviceServices;
import com.fennolor.central.x7.device.HardwareControl;
import com.fennolor.lib.soundcoreMgr.stAudioControl;
import com.fennolor.lib.utility.CtUtilityGraphics;
import com.fennolor.lib.utility.CtUtilityLogger;
import com.fennolor.logic.device.DeviceControl;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.LinkedList;

public class RemoteFrontPanelController {
	private static final String TAG = "RemoteFrontPanelController";
	private DeviceServices mServices = AppServices.instance().deviceServices();
	
	private VerticalThumbSeekBar mSBXSeekbarSpeakerVolume = null;
	private Button mFakeSeekBarButtonTop = null;
	private Button mFakeSeekBarButtonBottom = null;

    private ToggleButton mSpkMuteButton = null;
    private ToggleButton mMicMuteButton = null;
    private ToggleButton mCallPickupButton = null;
    private ToggleButton mVoiceFocusButton = null;
    private ToggleButton mNoiseReductionButton = null;
    private ToggleButton mSBXButton = null;  
    private LinearLayout mRemoteBackground=null;
    private View mWallpaper = null;
	private int mVolumeLevel = 0;
    /**
     * Position of the speaker control in the device's audio control list, and -1 until
     * initSpeakerVolume finds one. getSpeakerVolume skips the read while it is negative, and
     * updateAudioLevel only accepts reports for this index.
     */
    private byte mSpeakerLevelIndex = -1;

	/**
	 * Level range reported by the speaker control. Both values stay 0 when no control is found.
	 * Max minus min is the divisor in every conversion between level and progress.
	 */
	private int mSpeakerLevelMin = 0;
	private int mSpeakerLevelMax = 0;
	private int mSpeakerLevelStep = 0;
    private boolean mHardwareButtonSupported = false;
    	
	/**
	 * Static, but each constructor reassigns it, so the most recently built controller gets the
	 * messages. The weak reference inside does not keep that controller alive.
	 */
	private static StaticVolumeHandler sVolumeHandler;
	private View mParent = null;
	private static final int VOLUME_VERTICAL_AREA_EXTENDED_AMOUNT = 600;
	/**
	 * Seek bar range. Progress runs from 0 to 99 and is scaled to device levels in processLevel
	 * and updateVolumeUI.
	 */
	int mMax = 99; 
	/**
	 * Each setVolumeTask sets this flag. While it is true, updateVolumeUI draws mFinalVolume
	 * instead of the reported level. It clears once the device reports a level equal to
	 * mFinalVolume.
	 */
	boolean mLockUpdate	= false;
	/**
	 * The last level the user chose, written under the queue lock by processLevel and
	 * changeVerticalSeekBarOnTouch.
	 */
	int mFinalVolume = 0;
	private static StaticUpdateButtonHandler sUpdateButtonHandler;
	 
    /**
     * Sends the opposite of the toggle's current selected state. The toggle is only reselected
     * when the device reports its button state back through updateButtonState.
     */
    private android.view.View.OnClickListener mButtonListener = new android.view.View.OnClickListener() {
        @Override
        public void onClick(View v) { 
			switch (v.getId()) {
            case R.id.buttonVoice:
                    mServices.hardwareControl().setButton(DeviceControl.BUTTON_VOICE_FOCUS, !mVoiceFocusButton.isSelected());
                    break;
            case R.id.buttonPhone:
                    mServices.hardwareControl().setButton(DeviceControl.BUTTON_CALL_PICKUP, !mCallPickupButton.isSelected());
                    break;
            case R.id.buttonMic:
                    mServices.hardwareControl().setButton(DeviceControl.BUTTON_MIC_MUTE, !mMicMuteButton.isSelected());
                    break;
            case R.id.buttonNoise:
                    mServices.hardwareControl().setButton(DeviceControl.BUTTON_NOISE_REDUCTION, !mNoiseReductionButton.isSelected());
                    break;
            case R.id.buttonSBX:
                    mServices.hardwareControl().setButton(DeviceControl.BUTTON_SBX, !mSBXButton.isSelected());
                    break;
            case R.id.buttonSpk:
                    mServices.hardwareControl().setButton(DeviceControl.BUTTON_SPK_MUTE, !mSpkMuteButton.isSelected());
                    break;
            }
        }
    };

    /**
     * Levels waiting to be sent. Touch handlers swap in an empty list to drop anything left from
     * an earlier gesture. Adds and polls lock on whichever list object is held at that moment.
     */
    LinkedList<Integer> mCommandQueue = new LinkedList<Integer>();
    /**
     * The last level actually passed to setVolume. A queued level equal to it is not sent again.
     */
    int mLast = 0;
    int mTouchLast = 0;
    /**
     * Maps seek bar movement to device levels. User-driven changes are converted and queued.
     * Programmatic changes, such as those from updateVolumeUI, only record the progress in
     * mCurrentProgress.
     */
    final  OnVerticalThumbSeekBarChangeListener btSeekBarChangeListener = new OnVerticalThumbSeekBarChangeListener() {
		boolean mProcess = false;
		int mCurrentProgress =0;
		
        @Override
        public void onProgressChanged(VerticalSeekBar seekBar, int level, boolean userAction) {
        	mProcess = true;
			if(userAction && mProcess){
				processLevel(seekBar);
				mCurrentProgress =  seekBar.getProgress();
			}else if(userAction && !mProcess){
				seekBar.setProgress(mCurrentProgress);
			}else
				mCurrentProgress = seekBar.getProgress(); 
        }

        // Converts the progress to a level, clamps it into the min..max range before queuing, and
        // starts a setVolumeTask to send it. With min 0 and max 8 the divisor is 12, so progress
        // 99 gives 98/12+1 = 9, which is clamped to 8, and progress 0 gives floorDiv(-1,12)+1 = 0.
        // Nothing is queued while mSpeakerLevelMax is 0, which is the case when no speaker control
        // was found.
        private void processLevel(VerticalSeekBar seekBar){
		    if(mSpeakerLevelMax>0){
		    	CtUtilityLogger.i(TAG, "SeekBar Progress "+seekBar.getProgress());
		    	// The inverse of updateVolumeUI's progress = (level-1)*scale+1, scale = mMax/(max-min):
		    	// with mMax 99 and max 8, progress 49 gives level 5. A range wider than mMax has
		    	// scale 0 there; one progress unit is then one level.
		    	int differenceSeekBarlevel = Math.floorDiv(seekBar.getProgress() - 1,
		    			Math.max(1, mMax / (mSpeakerLevelMax - mSpeakerLevelMin))) + 1;
		    	synchronized(mCommandQueue){
		    	if( differenceSeekBarlevel >= mSpeakerLevelMin  && differenceSeekBarlevel <= mSpeakerLevelMax  ){
		    		mCommandQueue.add(differenceSeekBarlevel);
		    		mFinalVolume = differenceSeekBarlevel;
		    	}else if( differenceSeekBarlevel > mSpeakerLevelMax ){
		    		mCommandQueue.add(mSpeakerLevelMax);
		    		mFinalVolume = mSpeakerLevelMax;
		    	}else if( differenceSeekBarlevel < mSpeakerLevelMin ){
		    		mCommandQueue.add(mSpeakerLevelMin);
		    		mFinalVolume = mSpeakerLevelMin;
		    	} 
		    	}
		    	// One thread per change. It polls whatever entry is at the head of the queue,
		    	// which is not necessarily the one just added.
		    	setVolumeTask setVolumeTask = new setVolumeTask();
		    	setVolumeTask.start();
		    } 
        }

        @Override
        public void onStartTrackingTouch(VerticalSeekBar seekBar) {
        	super.onStartTrackingTouch(seekBar);
        	// A new drag starts with an empty queue, so levels still pending from the last gesture
        	// are dropped.
        	mCommandQueue = new LinkedList<Integer>();
        }
        
        @Override
        public void onStopTrackingTouch(VerticalSeekBar seekBar) {
        	// Queues the release position once more, giving a final setVolumeTask that can send it
        	// if earlier tasks skipped levels while the bar was pressed.
        	processLevel(seekBar);
        	seekBar.refreshDrawableState();
        }
    };
    HardwareControl.Listener mHardwareControlListener = new HardwareControl.Listener() { 
        @Override 
        public void hardwareSubFeatureSupportReady() {
        }
		@Override
        public void updateAudioLevel(byte index, short level,byte stepsize) {
        	// Reports for other audio controls are ignored. The level goes through sVolumeHandler
        	// so the seek bar is changed on the handler's thread, not on the caller's.
        	if(mSpeakerLevelIndex==index){
        		mVolumeLevel = level;
            	Message msg = sVolumeHandler.obtainMessage();
            	msg.obj = mVolumeLevel;
            	sVolumeHandler.sendMessage(msg);
            	CtUtilityLogger.i(TAG, "m "+mVolumeLevel+" a "+level); 
        	}
        }
        @Override
        public void updateAudioMute(byte index, boolean muted) {
        }
        @Override
        public void updateButtonState(long states) {
        	// The long mask is narrowed to int to fit Message.what. Every bit that
        	// updateHardwareBtnState tests is at or below 0x100, so those bits survive the cast.
        	sUpdateButtonHandler.sendEmptyMessage((int)states);
        }
    };
	
    /**
     * The handlers are created here, before init, so they bind to the Looper of the constructing
     * thread. That thread must have a Looper.
     */
    public RemoteFrontPanelController(View containerView) {
    	mParent = containerView; 
    	mRemoteBackground = (LinearLayout)mParent.findViewById(R.id.remote_frontview);
    	sVolumeHandler = new StaticVolumeHandler(this);
    	sUpdateButtonHandler = new StaticUpdateButtonHandler(this);
    	init();
	}
    
	 /**
	  * Touching the seek bar clears the queue. Touching either fake button sets the volume from
	  * the touch height. Returning false leaves the event to the view's own handling, so the seek
	  * bar still tracks the drag.
	  */
	 private View.OnTouchListener mFakeListener = new View.OnTouchListener() { 
        @Override 
        public boolean onTouch(View v, MotionEvent event) { 
        	switch(v.getId()) { 
 				case R.id.verticalSeekBar2: 
					mCommandQueue = new LinkedList<Integer>(); 
					break; 
				case R.id.fakeButtonBottom: 
					changeVerticalSeekBarOnTouch(event); 
	        		break; 
				case R.id.fakeButtonTop: 
					changeVerticalSeekBarOnTouch(event); 
	        		break; 
        	} 
        	return false; 
        }	 
    };
    
    /**
     * Takes the button bit mask from msg.what and applies it on this handler's thread. It does
     * nothing once the controller has been collected.
     */
    static class StaticUpdateButtonHandler extends Handler{
		private WeakReference<RemoteFrontPanelController> mTarget = null;
		StaticUpdateButtonHandler(RemoteFrontPanelController target){
			mTarget = new WeakReference<RemoteFrontPanelController>(target);
		}

		@Override
		public void handleMessage(Message msg) {
			RemoteFrontPanelController target = mTarget.get();
			if(target!=null){
				target.updateHardwareBtnState(msg.what);
			}
		} 
	};
	
	/**
	 * Redraws the seek bar from an Integer level in msg.obj. A null obj, which a setVolumeTask
	 * sends after polling an empty queue, fails the instanceof check and is ignored.
	 */
	static class StaticVolumeHandler extends Handler{
		WeakReference<RemoteFrontPanelController> mTarget = null;
		
		StaticVolumeHandler(RemoteFrontPanelController target){
			mTarget = new WeakReference<RemoteFrontPanelController>(target);
		}

		@Override
		public void handleMessage(Message msg) {
			RemoteFrontPanelController target = mTarget.get();
			if(target!=null && msg.obj instanceof Integer){
				target.updateVolumeUI((short)((Integer)msg.obj).intValue());
			}
		}
		
	}
    
    /**
     * Picks the wallpaper from the layout type and the panel image from the active device id. It
     * shows the megaphone label for one device id only, then sets up the volume bar and the
     * buttons.
     */
    private void init() {
    	mWallpaper = mParent.findViewById(R.id.remote_background_wallpaper);
    	if (CtUtilityGraphics.isTabletLayout(mParent.getContext())) { 
			CtUtilityGraphics.setBackgroundImage("remote_background", mParent.getContext(), 
				mWallpaper, 0x00000011, ImageView.ScaleType.FIT_XY);
    	} else {
			CtUtilityGraphics.setBackgroundImage("remote_background01", 
				mParent.getContext(), mWallpaper, 0x00000011, ImageView.ScaleType.FIT_XY);
    	}
    	
        if(mServices.getActiveDeviceId() == 12487 || mServices.getActiveDeviceId() == 12486){
        	CtUtilityGraphics.setBackgroundImage("remote_front", mParent.getContext(), mRemoteBackground, 0x00000030, null);
        }else{
        	CtUtilityGraphics.setBackgroundImage("remote", mParent.getContext(), mRemoteBackground, 0x00000030, null);
        }

        TextView megaPhoneView= (TextView)mParent.findViewById(R.id.tv_megaphone_remote);
        if(megaPhoneView != null && mServices.getActiveDeviceId() == 12486){
        	megaPhoneView.setVisibility(View.VISIBLE);
        }else if (megaPhoneView != null){
        	megaPhoneView.setVisibility(View.GONE);
        }
        
    	initSpeakerVolume();    	
        initHarwareButtons();
    }
    
    /**
     * Registers for device reports first, then requests the current volume and button states so
     * that the replies reach the listener.
     */
    public void onResume() {
    	mServices.hardwareControl().addListener(mHardwareControlListener);
    	getSpeakerVolume();
    	getHardwareBtnState();
    }
    
    public void onPause() {
    	mServices.hardwareControl().removeListener(mHardwareControlListener);
    }    
    /**
     * Each toggle the device supports gets its drawable and click listener and is made visible.
     * Unsupported toggles are removed from the layout with GONE. mHardwareButtonSupported ends
     * true if at least one toggle is supported.
     */
    private void initHarwareButtons() {
        mVoiceFocusButton = (ToggleButton) mParent.findViewById(R.id.buttonVoice);
        mCallPickupButton = (ToggleButton) mParent.findViewById(R.id.buttonPhone);
        mMicMuteButton = (ToggleButton) mParent.findViewById(R.id.buttonMic);
        mNoiseReductionButton = (ToggleButton) mParent.findViewById(R.id.buttonNoise);
        mSBXButton = (ToggleButton) mParent.findViewById(R.id.buttonSBX); 
        mSpkMuteButton = (ToggleButton) mParent.findViewById(R.id.buttonSpk); 
        
        mHardwareButtonSupported = false;
        if (mServices.hardwareControl().isButtonSupported(DeviceControl.BUTTON_SPK_MUTE)) {
            mHardwareButtonSupported = true;
            mSpkMuteButton.setButtonDrawable(R.drawable.selector_remote_front_panel_button_spk_mute);
            mSpkMuteButton.setOnClickListener(mButtonListener);
            mSpkMuteButton.setVisibility(View.VISIBLE);
        }else{
        	mSpkMuteButton.setVisibility(View.GONE);
        }
        
        if (mServices.hardwareControl().isButtonSupported(DeviceControl.BUTTON_SBX)) {
            mHardwareButtonSupported = true;
            mSBXButton.setButtonDrawable(R.drawable.selector_remote_front_panel_button_sbx);
            mSBXButton.setOnClickListener(mButtonListener);
            mSBXButton.setVisibility(View.VISIBLE); 
        }else{
        	mSBXButton.setVisibility(View.GONE); 
        }

        if (mServices.hardwareControl().isButtonSupported(DeviceControl.BUTTON_NOISE_REDUCTION)) {
            mHardwareButtonSupported = true;
            mNoiseReductionButton.setButtonDrawable(R.drawable.selector_remote_front_panel_button_noise_reduction);
            mNoiseReductionButton.setOnClickListener(mButtonListener);
            mNoiseReductionButton.setVisibility(View.VISIBLE);
        }else{
        	mNoiseReductionButton.setVisibility(View.GONE); 
        }

        if (mServices.hardwareControl().isButtonSupported(DeviceControl.BUTTON_VOICE_FOCUS)) {
            mHardwareButtonSupported = true;
            mVoiceFocusButton.setButtonDrawable(R.drawable.selector_remote_front_panel_button_voice_focus);
            mVoiceFocusButton.setOnClickListener(mButtonListener);
            mVoiceFocusButton.setVisibility(View.VISIBLE); 
        }else{
        	mVoiceFocusButton.setVisibility(View.GONE); 
        }

        if (mServices.hardwareControl().isButtonSupported(DeviceControl.BUTTON_CALL_PICKUP)) {
            mHardwareButtonSupported = true;
            mCallPickupButton.setButtonDrawable(R.drawable.selector_remote_front_panel_button_call_pickup);
            mCallPickupButton.setOnClickListener(mButtonListener);
            mCallPickupButton.setVisibility(View.VISIBLE); 
        }else{
        	mCallPickupButton.setVisibility(View.GONE);
        }

        if (mServices.hardwareControl().isButtonSupported(DeviceControl.BUTTON_MIC_MUTE)) {
            mHardwareButtonSupported = true;
            mMicMuteButton.setButtonDrawable(R.drawable.selector_remote_front_panel_button_mic_mute);
            mMicMuteButton.setOnClickListener(mButtonListener);
            mMicMuteButton.setVisibility(View.VISIBLE); 
        }else{
        	mMicMuteButton.setVisibility(View.GONE);
        } 
    }
    
    /**
     * Asks the device for button states only when some toggle is shown. The answer arrives through
     * updateButtonState.
     */
    private void getHardwareBtnState() {
        if (mHardwareButtonSupported) { 
            mServices.hardwareControl().getButtonState();
        }
    }
    
    // states is a bit mask reported by the device, one bit per button
    private void updateHardwareBtnState(long states) {
        CtUtilityLogger.v(TAG,"updateBtnState() - " + states); 
        // Each bit is tested on its own. For example, states 0x18 selects voice focus (0x8) and
        // mic mute (0x10) and clears the other four toggles.
        mMicMuteButton.setSelected((states & 0x10L) != 0);
        mCallPickupButton.setSelected((states & 0x40L) != 0);
        mVoiceFocusButton.setSelected((states & 0x8L) != 0);
        mNoiseReductionButton.setSelected((states & 0x100L) != 0);
        mSBXButton.setSelected((states & 0x1L) != 0);
        mSpkMuteButton.setSelected((states & 0x80L) != 0);
    }
    
    private void updateVolumeUI(Short volumeLevel) {
    	// Maps a device level to progress as (level-1)*(mMax/(max-min))+1. With min 0 and max 8
    	// the factor is 12, so level 5 gives 49. While mLockUpdate is set, mFinalVolume is drawn
    	// instead, so a report of an older level does not move the thumb away from the user's
    	// choice. If min equals max the division is by zero; the ArithmeticException is caught and
    	// the bar keeps its old position.
    	try{
    		int mLevel=0;
    		CtUtilityLogger.i(TAG,"mFinalVolume: "+mFinalVolume + " mVolumeLevel: "+ mVolumeLevel);
    		// The lock is released only when the last reported device level, not the argument,
    		// equals the user's target.
    		if(mFinalVolume == mVolumeLevel){
    			mLockUpdate = false;
    		}

    		if(!mLockUpdate){
		    	mLevel = ((volumeLevel-1)*(mMax/(mSpeakerLevelMax-mSpeakerLevelMin))) + 1;
		    	CtUtilityLogger.i(TAG, "mLevel: "+mLevel+" volumeLevel: "+volumeLevel);
		    	mSBXSeekbarSpeakerVolume.setProgress(mLevel); 
		    	// The progress drawable gets the raw device level, not the scaled progress.
		    	mSBXSeekbarSpeakerVolume.getProgressDrawable().setLevel(volumeLevel);
    		}
    		else {
    			mLevel = ((mFinalVolume-1)*(mMax/(mSpeakerLevelMax-mSpeakerLevelMin))) + 1;
    			mSBXSeekbarSpeakerVolume.setProgress(mLevel); 
    			mSBXSeekbarSpeakerVolume.getProgressDrawable().setLevel(mFinalVolume);
    		}
    	}catch(ArithmeticException e){ 
    		CtUtilityLogger.d(TAG, e.getMessage());
    	}
    	
    }    
    
	/**
	 * Searches for the speaker control only while none is known and only once the device's audio
	 * control list is ready. The first control of type 1 sets the range, the index and the
	 * progress drawable, and it wires up the change listener. If none is found the bar stays
	 * invisible, but the touch listeners are still attached.
	 */
	private void initSpeakerVolume() {
		mSBXSeekbarSpeakerVolume = (VerticalThumbSeekBar) mParent.findViewById(R.id.verticalSeekBar2);
		mSBXSeekbarSpeakerVolume.setVerticalExtendedAmount(VOLUME_VERTICAL_AREA_EXTENDED_AMOUNT);
		
        if (  
                mSpeakerLevelIndex < 0 &&
                mServices.hardwareControl().isAudioControlReady()
                ) { 
            ArrayList<stAudioControl> audioControls = mServices.hardwareControl().getAudioControl();
            // The loop index is a byte because it becomes mSpeakerLevelIndex, the byte id that
            // getAudioLevel and setAudioLevel take.
            for (byte i = 0; i < audioControls.size(); i++) {
                stAudioControl ctrl = audioControls.get(i); 
                // type 1 is the speaker volume control
                if (ctrl.getType() == 1) {
                	mSpeakerLevelStep = ctrl.getStepSize();
                	if(mSpeakerLevelStep==0)mSpeakerLevelStep=1;
                	
                	mSpeakerLevelMin = ctrl.getMinLevel();
                	mSpeakerLevelMax = ctrl.getMaxLevel();
                	
                	mSpeakerLevelIndex = i;
                	CtUtilityLogger.i(TAG, "audiocontrol speaker index: " + mSpeakerLevelIndex);
                	CtUtilityLogger.i(TAG, "audiocontrol max level: " + mSpeakerLevelMax);
                	CtUtilityLogger.i(TAG, "audiocontrol min level: " + mSpeakerLevelMin);
                	CtUtilityLogger.i(TAG, "audiocontrol step size: " + mSpeakerLevelStep);
                	Drawable d = mParent.getResources().getDrawable(R.drawable.remote_slider_thumb_selector); 
                	mSBXSeekbarSpeakerVolume.setThumb(d); 
                	if(mSpeakerLevelMax==8){ 
                		mSBXSeekbarSpeakerVolume.setProgressDrawable(mParent.getResources().getDrawable(R.drawable.level_list_2)); 
                	}else{
                		mSBXSeekbarSpeakerVolume.setProgressDrawable(mParent.getResources().getDrawable(R.drawable.level_list_1));
                	}
                	mSBXSeekbarSpeakerVolume.setOnSeekBarChangeListener(btSeekBarChangeListener);  
                	
                	mSBXSeekbarSpeakerVolume.setMax(mMax);
                	mSBXSeekbarSpeakerVolume.setVisibility(View.VISIBLE);
                    break;
                }
            }
        } 
        if (mSpeakerLevelIndex < 0) {
        	mSBXSeekbarSpeakerVolume.setVisibility(View.INVISIBLE); 
        }

    	mFakeSeekBarButtonTop = (Button)mParent.findViewById(R.id.fakeButtonTop);
    	mFakeSeekBarButtonBottom = (Button)mParent.findViewById(R.id.fakeButtonBottom);
    	mFakeSeekBarButtonTop.setOnTouchListener(mFakeListener);    	
    	mFakeSeekBarButtonBottom.setOnTouchListener(mFakeListener);    	
    	mSBXSeekbarSpeakerVolume.setOnTouchListener(mFakeListener);
	}
	 
	/**
	 * Converts the touch's screen Y into a level counted up from the bar's bottom edge, queues it
	 * if it is in range, and starts a setVolumeTask. The divisor takes two level steps off the
	 * height: with height 400 and max 8 it is 300, so 150 px gives level 4 and 300 px gives level
	 * 8. At 400 px the level is 10, which is not queued, though a task is still started. Touches
	 * outside the bar's height are ignored.
	 */
	public void changeVerticalSeekBarOnTouch(MotionEvent event) {
		int seekbarSize = mSBXSeekbarSpeakerVolume.getHeight(); 
		int actualTouchPosition = ((int)event.getRawY());
		int[] location = new int[2];
		mSBXSeekbarSpeakerVolume.getLocationOnScreen(location);
		// getRawY and getLocationOnScreen both use screen coordinates, so their difference is the
		// distance above the bar's bottom edge.
		float offsetTouchPosition = (location[1] + seekbarSize) - actualTouchPosition; 
		if(offsetTouchPosition>0 && offsetTouchPosition<=seekbarSize){
			int level = (int) ((offsetTouchPosition / (seekbarSize - (2*seekbarSize/(float)mSpeakerLevelMax))) * mSpeakerLevelMax);
			synchronized(mCommandQueue){
				if(level >= mSpeakerLevelMin && level <= mSpeakerLevelMax){ 
		    		mCommandQueue.add(level);
		    		mFinalVolume = level;
				} 
			}
			setVolumeTask setVolumeTask;
			setVolumeTask = new setVolumeTask();
	    	setVolumeTask.start();
		}
	}

    private void getSpeakerVolume() {
		if(mSpeakerLevelIndex>=0){
			mServices.hardwareControl().getAudioLevel(mSpeakerLevelIndex);
		}
		
	}
	
	/**
	 * Called only from setSBXSpeakerVolume inside a setVolumeTask, so the device call runs off the
	 * thread that handles touches.
	 */
	private void setVolume(Short pos) {
		CtUtilityLogger.i(TAG,"setting volume level" + pos);
		mServices.hardwareControl().setAudioLevel(mSpeakerLevelIndex, pos); 
	}
	
    /**
     * Each instance sends at most one queued level. The message is obtained in the constructor, on
     * the creating thread, and is sent only when no level goes to the device.
     */
    class setVolumeTask extends Thread{
		Message msg;
		
		public setVolumeTask() {
			msg = sVolumeHandler.obtainMessage();
		}


		@Override
    	public void run() {
			// Locks the bar to mFinalVolume before sending, so device reports that arrive in the
			// meantime do not move it.
			mLockUpdate = true;
    		setSBXSpeakerVolume();
    		try { 
    			Thread.sleep(10);
    		} catch (InterruptedException e) { 
    			e.printStackTrace();
    		}
    	}
		
		/**
		 * Polls one level under the queue lock. A level that differs from mLast is sent at once if
		 * the bar is not pressed. If the bar is pressed, it is sent only when it was the last
		 * queued entry, so a drag sends its newest level rather than every step. In every other
		 * case, including a null poll or a repeat of mLast, the polled value goes to
		 * sVolumeHandler to redraw the bar.
		 */
		public void setSBXSpeakerVolume(){
			CtUtilityLogger.i(TAG,"isPressed"+ mSBXSeekbarSpeakerVolume.isPressed());
			CtUtilityLogger.i(TAG,"isSelected"+ mSBXSeekbarSpeakerVolume.isSelected());
			synchronized(mCommandQueue){ 
				Integer commandObject = mCommandQueue.poll();
				// mLast is an int, so this comparison unboxes commandObject and compares values,
				// not references.
				if(commandObject!=null && commandObject != mLast && !mSBXSeekbarSpeakerVolume.isPressed()){
					int level = commandObject;
					mLast = level;
					CtUtilityLogger.i(TAG,"Inside from user level A "+level); 
					setVolume((short) level);
				}else if(commandObject!=null && commandObject != mLast && mCommandQueue.size()==0 &&
						mSBXSeekbarSpeakerVolume.isPressed()){
					int level = commandObject;
					mLast = level;
					CtUtilityLogger.i(TAG,"Inside from user level B "+level); 
					setVolume((short) level);
					
				}else{
					CtUtilityLogger.i(TAG,"Not Inside from user level "); 
					msg.obj = commandObject;
					sVolumeHandler.sendMessage(msg);
				}
			}
		} 

		
    }
}
