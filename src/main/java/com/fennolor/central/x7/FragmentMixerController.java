/*
 * Builds and drives a mixer panel for the audio source controls that a connected device reports.
 * Each recognized control type gets one seek bar, label and mute toggle, and everything else stays
 * hidden. A drag turns bar progress into a device level, either in linear steps or through a
 * precomputed 101-entry dB table, and queues it per channel for a background thread that thins out
 * the writes to the hardware. Level, mute and button reports come back through the
 * HardwareControl.Listener methods, are posted to a static Handler, and update the widgets on that
 * handler's thread. A set of locked control indices plus one final progress per type keep each bar
 * at the user's target until the device reports that same value.
 */
package com.fennolor.central.x7;

import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.fennolor.central.widget.OnThumbSeekBarChangeListener;
import com.fennolor.central.widget.ThumbSeekBar;
import com.fennolor.central.x7.device.DeviceServices;
import com.fennolor.central.x7.device.HardwareControl;
import com.fennolor.lib.soundcoreMgr.stAudioControl;
import com.fennolor.lib.utility.CtUtilityLogger;
import com.fennolor.logic.device.DeviceControl;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;

/**
 * Wire it to an inflated mixer view through the constructor. Call show() when the panel becomes
 * visible, to subscribe to device reports, and hide() to unsubscribe and discard reports still
 * waiting for the UI.
 */
public class FragmentMixerController implements HardwareControl.Listener {
    private static final String TAG = "FragmentMixerController";

    /**
     * Divisor between device units and dB for dB-type controls, and also the step substituted when
     * such a control reports a step of zero.
     */
    private static final short DB_SHORT_2_FLOAT_CONVERT     = 256;
    /**
     * Floor for the number of queued levels the writer thread takes before it forces a write to
     * the device.
     */
    private static final int MIN_STEP_SIZE                  = 10;
    /**
     * Maximum progress for dB-type bars and the last index of each dB table, so every table holds
     * 101 entries, progress 0 through 100.
     */
    private static final int DB_SEEKBAR_RANGE               = 100;

    // Controlling message ID
    private static final int MSG_SHOW_BUSY_PROGRESS_BAR     = 0;
    /**
     * Shares the value 1 with AUDIO_LEVEL_CALLBACK, but the two IDs go to different handlers, so
     * they never meet in one switch.
     */
    private static final int MSG_HIDE_BUSY_PROGRESS_BAR     = 1;
    /**
     * Message IDs for sStaticCallbackHandler; each decides which holder type the message object is
     * cast to.
     */
    private static final int AUDIO_LEVEL_CALLBACK           = 1;
    private static final int AUDIO_MUTE_CALLBACK            = 2;
    private static final int BUTTON_STATE_CALLBACK          = 3;

    /**
     * Static and reassigned by every constructor call, so messages reach the most recently built
     * controller. Handler's no-argument constructor binds to the constructing thread's Looper, so
     * the controller must be built on a thread that has one, normally the UI thread.
     */
    private static StaticAppHandler     sStaticAppHandler;
    private static StaticCallbackHandler  sStaticCallbackHandler;

    private TextView mPlaybackLabel;
    private TextView mSpkVolumeLabel;
    private ToggleButton mSpkVolumeMute = null;
    private ThumbSeekBar mSpkVolumeLevel;
    private TextView mMicLabel;
    private ToggleButton mMicMute= null;
    private ThumbSeekBar mMicLevel;
    private TextView mLineInLabel;
    private ToggleButton mLineInMute= null;
    private ThumbSeekBar mLineInLevel;
    private TextView mBluetoothLabel;
    private ToggleButton mBluetoothMute= null;
    private ThumbSeekBar mBluetoothLevel;
    private TextView mSpdifInLabel;
    private ToggleButton mSpdifInMute= null;
    private ThumbSeekBar mSpdifInLevel;
    private TextView mAuxLabel;
    private ToggleButton mAuxMute= null;
    private ThumbSeekBar mAuxLevel;
    private TextView mSmartDeviceLabel;
    private ToggleButton mSmartDeviceMute= null;
    private ThumbSeekBar mSmartDeviceLevel;

    private ProgressBar mProgressBar;

    /**
     * Position of each control in the device's audio control list, -1 until initMixerPlaybackUI
     * finds a source of the matching type. A widget stays hidden while its index is -1, so user
     * input never reaches its listeners in that state.
     */
    private byte mSpkVolumeIndex    = -1;
    private byte mMicIndex          = -1;
    private byte mLineInIndex       = -1;
    private byte mBluetoothIndex    = -1;
    private byte mSpdifInIndex      = -1;
    private byte mAuxIndex          = -1;
    private byte mSmartDeviceIndex  = -1;

    /**
     * Per-type map from channel number to the last progress reported for that channel, used only
     * for controls with more than one channel. Entries are never removed, so once every channel
     * has reported, each later report is shown at once.
     */
    private HashMap<Byte, Integer> mSpkVolumeChannelValues     = new HashMap<Byte, Integer>();
    private HashMap<Byte, Integer> mMicChannelValues           = new HashMap<Byte, Integer>();
    private HashMap<Byte, Integer> mLineInChannelValues        = new HashMap<Byte, Integer>();
    private HashMap<Byte, Integer> mBluetoothChannelValues     = new HashMap<Byte, Integer>();
    private HashMap<Byte, Integer> mSpdifInChannelValues       = new HashMap<Byte, Integer>();
    private HashMap<Byte, Integer> mAuxChannelValues           = new HashMap<Byte, Integer>();
    private HashMap<Byte, Integer> mSmartDeviceChannelValues   = new HashMap<Byte, Integer>();

    /**
     * Indices of the controls whose user level was sent and not yet reported back. Device reports
     * for a listed control keep its bar at the user's target position.
     */
    private HashSet<Integer> mLockedControls = new HashSet<Integer>();
    /**
     * Per-type progress last sent to the device or last accepted from it. The seek bar listener
     * compares the bar with it to skip repeat writes, and updateAudioControlLevelUI compares
     * reports with it to release a lock.
     */
    private int mSpkVolumeFinalProgress = 0;
    private int mMicFinalProgress = 0;
    private int mLineInFinalProgress= 0;
    private int mBluetoothFinalProgress = 0;
    private int mSpdifInFinalProgress = 0;
    private int mAuxFinalProgress = 0;
    private int mSmartDeviceFinalProgress = 0;

    /**
     * Fetched from the application-wide services once, when the controller is created. Every
     * device read, write and listener registration goes through its hardwareControl().
     */
    private DeviceServices mDeviceServices = AppServices.instance().deviceServices();

    /**
     * Every listed view id must exist in the given view, since each lookup is dereferenced right
     * away. Widgets are looked up and given listeners before initMixerPlaybackUI runs, because
     * that method sets visibility and bar maxima on all of them.
     */
    public FragmentMixerController(View view)
    {
        sStaticAppHandler = new StaticAppHandler(this);

        sStaticCallbackHandler = new StaticCallbackHandler(this);

        mPlaybackLabel = (TextView)view.findViewById(R.id.playbackLabel);

        mSpkVolumeLabel = (TextView)view.findViewById(R.id.spkLabel);
        mSpkVolumeMute = (ToggleButton)view.findViewById(R.id.buttonSpk);
        mSpkVolumeLevel = (ThumbSeekBar)view.findViewById(R.id.seekBarSpkVolume);
        mSpkVolumeLevel.setVolumeThumb(true);

        mMicLabel = (TextView)view.findViewById(R.id.micInputLevelLabel);
        mMicMute = (ToggleButton)view.findViewById(R.id.buttonMic);
        mMicLevel = (ThumbSeekBar)view.findViewById(R.id.seekBarMicInputLevel);
        mMicLevel.setVolumeThumb(true);

        mLineInLabel = (TextView)view.findViewById(R.id.lineInputLevelLabel);
        mLineInMute = (ToggleButton)view.findViewById(R.id.buttonLine);
        mLineInLevel = (ThumbSeekBar)view.findViewById(R.id.seekBarLineInputLevel);
        mLineInLevel.setVolumeThumb(true);

        mBluetoothLabel = (TextView)view.findViewById(R.id.bluetoothInputLevelLabel);
        mBluetoothMute = (ToggleButton)view.findViewById(R.id.buttonBluetooth);
        mBluetoothLevel = (ThumbSeekBar)view.findViewById(R.id.seekBarBluetoothInputLevel);
        mBluetoothLevel.setVolumeThumb(true);

        mSpdifInLabel = (TextView)view.findViewById(R.id.spdifInputLevelLabel);
        mSpdifInMute = (ToggleButton)view.findViewById(R.id.buttonSPDIF);
        mSpdifInLevel = (ThumbSeekBar)view.findViewById(R.id.seekBarSPDIFInputLevel);
        mSpdifInLevel.setVolumeThumb(true);

        mAuxLabel = (TextView)view.findViewById(R.id.auxInputLevelLabel);
        mAuxMute = (ToggleButton)view.findViewById(R.id.buttonAUX);
        mAuxLevel = (ThumbSeekBar)view.findViewById(R.id.seekBarAUXInputLevel);
        mAuxLevel.setVolumeThumb(true);

        mSmartDeviceLabel = (TextView)view.findViewById(R.id.smartDeviceInputLevelLabel);
        mSmartDeviceMute = (ToggleButton)view.findViewById(R.id.buttonSmartDevice);
        mSmartDeviceLevel = (ThumbSeekBar)view.findViewById(R.id.seekBarSmartDeviceInputLevel);
        mSmartDeviceLevel.setVolumeThumb(true);

        // All bars share one listener and all toggles share one click listener, and each
        // dispatches on the view id. A new source therefore needs a case in both switches and in
        // the type lookups further down.
        mSpkVolumeLevel.setOnThumbSeekBarChangeListener(mThumbSeekBarChangeListener);
        mMicLevel.setOnThumbSeekBarChangeListener(mThumbSeekBarChangeListener);
        mLineInLevel.setOnThumbSeekBarChangeListener(mThumbSeekBarChangeListener);
        mBluetoothLevel.setOnThumbSeekBarChangeListener(mThumbSeekBarChangeListener);
        mSpdifInLevel.setOnThumbSeekBarChangeListener(mThumbSeekBarChangeListener);
        mAuxLevel.setOnThumbSeekBarChangeListener(mThumbSeekBarChangeListener);
        mSmartDeviceLevel.setOnThumbSeekBarChangeListener(mThumbSeekBarChangeListener);

        mSpkVolumeMute.setOnClickListener(mMuteButtonOnClickListener);
        mMicMute.setOnClickListener(mMuteButtonOnClickListener);
        mLineInMute.setOnClickListener(mMuteButtonOnClickListener);
        mBluetoothMute.setOnClickListener(mMuteButtonOnClickListener);
        mSpdifInMute.setOnClickListener(mMuteButtonOnClickListener);
        mAuxMute.setOnClickListener(mMuteButtonOnClickListener);
        mSmartDeviceMute.setOnClickListener(mMuteButtonOnClickListener);

        initMixerPlaybackUI();
    }

    /**
     * Sends levels both during a drag and on release. Progress changes made in code, such as
     * device reports, only update the bar's remembered currentProgress, so they never echo a write
     * back to the device.
     */
    final OnThumbSeekBarChangeListener mThumbSeekBarChangeListener = new OnThumbSeekBarChangeListener() {
        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            ThumbSeekBar thumbSeekBar = (ThumbSeekBar)seekBar;

            CtUtilityLogger.i(TAG, "onStopTrackingTouch");

            // Each case pairs a bar id with the control index found at setup. It stores the
            // snapped progress that setVolume returns as that bar's final progress.
            switch (thumbSeekBar.getId()) {
                case R.id.seekBarSpkVolume:
                    // Writes only when the thumb ended away from the last sent position.
                    // setVolume then holds the bar at that target until the device reports the
                    // same value back.
                    if (thumbSeekBar.getProgress() != mSpkVolumeFinalProgress) {
                        mSpkVolumeFinalProgress = setVolume(mSpkVolumeIndex, thumbSeekBar.getProgress());
                    }
                    break;
                case R.id.seekBarMicInputLevel:
                    if (thumbSeekBar.getProgress() != mMicFinalProgress) {
                        mMicFinalProgress = setVolume(mMicIndex, thumbSeekBar.getProgress());
                    }
                    break;
                case R.id.seekBarLineInputLevel:
                    if (thumbSeekBar.getProgress() != mLineInFinalProgress) {
                        mLineInFinalProgress = setVolume(mLineInIndex, thumbSeekBar.getProgress());
                    }
                    break;
                case R.id.seekBarBluetoothInputLevel:
                    if (thumbSeekBar.getProgress() != mBluetoothFinalProgress) {
                        mBluetoothFinalProgress = setVolume(mBluetoothIndex, thumbSeekBar.getProgress());
                    }
                    break;
                case R.id.seekBarSPDIFInputLevel:
                    if (thumbSeekBar.getProgress() != mSpdifInFinalProgress) {
                        mSpdifInFinalProgress = setVolume(mSpdifInIndex, thumbSeekBar.getProgress());
                    }
                    break;
                case R.id.seekBarAUXInputLevel:
                    if (thumbSeekBar.getProgress() != mAuxFinalProgress) {
                        mAuxFinalProgress = setVolume(mAuxIndex, thumbSeekBar.getProgress());
                    }
                    break;
                case R.id.seekBarSmartDeviceInputLevel:
                    if (thumbSeekBar.getProgress() != mSmartDeviceFinalProgress) {
                        mSmartDeviceFinalProgress = setVolume(mSmartDeviceIndex, thumbSeekBar.getProgress());
                    }
                    break;
            }

            // Refreshes the bar's drawable state once the touch has ended.
            seekBar.refreshDrawableState();
        }

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            ThumbSeekBar thumbSeekBar = (ThumbSeekBar)seekBar;

            CtUtilityLogger.i(TAG, "onProgressChanged progress:" + progress + " fromUser:" + fromUser + " process:" + process);

            // A user move while process is true writes the new level. A user move while process is
            // false is undone by restoring currentProgress. A change made in code only records the
            // new position.
            if (fromUser && process) {
                switch (thumbSeekBar.getId()) {
                    case R.id.seekBarSpkVolume:
                        if (thumbSeekBar.getProgress() != mSpkVolumeFinalProgress) {
                            // This is the same comparison as on release, so a drag writes on every
                            // progress step that differs from the last sent position. The release
                            // handler writes again only when the snapped progress differs from
                            // where the thumb stopped, as when progress 4 snaps to 5.
                            mSpkVolumeFinalProgress = setVolume(mSpkVolumeIndex, seekBar.getProgress());
                        }
                        // currentProgress keeps the last accepted position, which the branch for
                        // process false restores.
                        thumbSeekBar.currentProgress = seekBar.getProgress();
                        break;
                    case R.id.seekBarMicInputLevel:
                        if (thumbSeekBar.getProgress() != mMicFinalProgress) {
                            mMicFinalProgress = setVolume(mMicIndex, thumbSeekBar.getProgress());
                        }
                        thumbSeekBar.currentProgress = seekBar.getProgress();
                        break;
                    case R.id.seekBarLineInputLevel:
                        if (thumbSeekBar.getProgress() != mLineInFinalProgress) {
                            mLineInFinalProgress = setVolume(mLineInIndex, thumbSeekBar.getProgress());
                        }
                        thumbSeekBar.currentProgress = seekBar.getProgress();
                        break;
                    case R.id.seekBarBluetoothInputLevel:
                        if (thumbSeekBar.getProgress() != mBluetoothFinalProgress) {
                            mBluetoothFinalProgress = setVolume(mBluetoothIndex, thumbSeekBar.getProgress());
                        }
                        thumbSeekBar.currentProgress = seekBar.getProgress();
                        break;
                    case R.id.seekBarSPDIFInputLevel:
                        if (thumbSeekBar.getProgress() != mSpdifInFinalProgress) {
                            mSpdifInFinalProgress = setVolume(mSpdifInIndex, thumbSeekBar.getProgress());
                        }
                        thumbSeekBar.currentProgress = seekBar.getProgress();
                        break;
                    case R.id.seekBarAUXInputLevel:
                        if (thumbSeekBar.getProgress() != mAuxFinalProgress) {
                            mAuxFinalProgress = setVolume(mAuxIndex, thumbSeekBar.getProgress());
                        }
                        thumbSeekBar.currentProgress = seekBar.getProgress();
                        break;
                    case R.id.seekBarSmartDeviceInputLevel:
                        if (thumbSeekBar.getProgress() != mSmartDeviceFinalProgress) {
                            mSmartDeviceFinalProgress = setVolume(mSmartDeviceIndex, thumbSeekBar.getProgress());
                        }
                        thumbSeekBar.currentProgress = seekBar.getProgress();
                        break;
                }
            } else if (fromUser && !process) {
                // A setProgress call made in code reports the change again with fromUser false.
                // That call lands in the last branch and stores the same value, so the bar stays
                // put and nothing is written.
                thumbSeekBar.setProgress(thumbSeekBar.currentProgress);
            } else {
                // Device reports reach here through updateAudioControlLevelUI's setProgress calls,
                // which keeps currentProgress in step with what the device last reported.
                thumbSeekBar.currentProgress = seekBar.getProgress();
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
            // Defers entirely to the base listener's handling of the touch start.
            super.onStartTrackingTouch(seekBar);
        }
    };

    /**
     * Toggles are optimistic: the command is sent with the inverted selected state and the toggle
     * flips at once, without waiting for the device. A later mute or button report overwrites it
     * if the device disagrees.
     */
    final View.OnClickListener mMuteButtonOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.buttonSpk:
                    // The speaker toggle goes through a device button rather than a per-control
                    // mute, matching initMixerPlaybackUI, which shows it when that button is
                    // supported. Its state can come back through updateButtonState as well as
                    // through mute reports for the control.
                    mDeviceServices.hardwareControl().setButton(DeviceControl.BUTTON_SPK_MUTE, !mSpkVolumeMute.isSelected());
                    mSpkVolumeMute.setSelected(!mSpkVolumeMute.isSelected());
                    break;
                case R.id.buttonMic:
                    // The other sources mute through the control index found at setup, and their
                    // toggles are shown only when the control reports a mute.
                    mDeviceServices.hardwareControl().setAudioMute(mMicIndex, !mMicMute.isSelected());
                    mMicMute.setSelected(!mMicMute.isSelected());
                    break;
                case R.id.buttonLine:
                    mDeviceServices.hardwareControl().setAudioMute(mLineInIndex, !mLineInMute.isSelected());
                    mLineInMute.setSelected(!mLineInMute.isSelected());
                    break;
                case R.id.buttonBluetooth:
                    mDeviceServices.hardwareControl().setAudioMute(mBluetoothIndex, !mBluetoothMute.isSelected());
                    mBluetoothMute.setSelected(!mBluetoothMute.isSelected());
                    break;
                case R.id.buttonSPDIF:
                    mDeviceServices.hardwareControl().setAudioMute(mSpdifInIndex, !mSpdifInMute.isSelected());
                    mSpdifInMute.setSelected(!mSpdifInMute.isSelected());
                    break;
                case R.id.buttonAUX:
                    mDeviceServices.hardwareControl().setAudioMute(mAuxIndex, !mAuxMute.isSelected());
                    mAuxMute.setSelected(!mAuxMute.isSelected());
                    break;
                case R.id.buttonSmartDevice:
                    mDeviceServices.hardwareControl().setAudioMute(mSmartDeviceIndex, !mSmartDeviceMute.isSelected());
                    mSmartDeviceMute.setSelected(!mSmartDeviceMute.isSelected());
                    break;
            }
        }
    };

    /**
     * Sends one progress value to every channel of a control and returns the progress that the
     * resulting level maps back to; callers keep that as the bar's final progress. When the device
     * has no control list, it sends nothing and returns the input unchanged.
     */
    private int setVolume(int audioControlIndex, int seekBarProgress)
    {
        int volumeProgress = seekBarProgress;
        ArrayList<stAudioControl> audioControlList = mDeviceServices.hardwareControl().getAudioControl();

        if (audioControlList != null) {
            // Locks the control before any level is queued. Device reports that arrive while the
            // writes are in flight then hold the bar at the user's target instead of jumping
            // between intermediate levels.
            mLockedControls.add(audioControlIndex);
            stAudioControl audioControl = audioControlList.get(audioControlIndex);
            int finalProgress = 0;

            // A control with zero or one channel is addressed as channel 0, and wider controls as
            // channels 1 through N. setVolumeLevel queues only channels 0, 1 and 2, so channels
            // above 2 are not sent.
            if (audioControl.getNumChannels() <= 1) {
                finalProgress = setVolumeBySeekBarProgress(audioControlIndex, seekBarProgress, (byte)0);
            } else {
                CtUtilityLogger.v(TAG, "setVolume() - audioControl.getNumChannels(): " + audioControl.getNumChannels());

                for (byte channelIndex = 1; channelIndex <= audioControl.getNumChannels(); channelIndex++) {
                    finalProgress = setVolumeBySeekBarProgress(audioControlIndex, seekBarProgress, channelIndex);
                    CtUtilityLogger.v(TAG, "setVolume() - channelIndex: " + channelIndex + " progress = " + finalProgress);
                }
            }

            // Every channel gets the same progress, so the value from the last channel stands for
            // all. Example: a two-channel control at progress 40 is sent on channels 1 and 2 and
            // returns the progress computed for channel 2.
            volumeProgress = finalProgress;
        }

        return volumeProgress;
    }

    /**
     * One 101-entry dB table per control type, filled by initProgressToDBMapping. A second dB
     * control of the same type replaces the first one's table.
     */
    HashMap<Byte, float[]> ProgressToDBMappingHashMap;

    /**
     * Hides every widget, then shows the label, bar and, when supported, the toggle for each
     * source control of a known type, recording its list index and bar maximum. The constructor
     * calls it, and the table map is rebuilt on each call.
     */
    protected void initMixerPlaybackUI() {
        ProgressToDBMappingHashMap = new HashMap<Byte, float[]>();

        mPlaybackLabel.setVisibility(View.GONE);
        mSpkVolumeLabel.setVisibility(View.GONE);
        mSpkVolumeLevel.setVisibility(View.GONE);
        mSpkVolumeMute.setVisibility(View.GONE);
        mMicLabel.setVisibility(View.GONE);
        mMicLevel.setVisibility(View.GONE);
        mMicMute.setVisibility(View.GONE);
        mLineInLabel.setVisibility(View.GONE);
        mLineInLevel.setVisibility(View.GONE);
        mLineInMute.setVisibility(View.GONE);
        mBluetoothLabel.setVisibility(View.GONE);
        mBluetoothLevel.setVisibility(View.GONE);
        mBluetoothMute.setVisibility(View.GONE);
        mSpdifInLabel.setVisibility(View.GONE);
        mSpdifInLevel.setVisibility(View.GONE);
        mSpdifInMute.setVisibility(View.GONE);
        mAuxLabel.setVisibility(View.GONE);
        mAuxLevel.setVisibility(View.GONE);
        mAuxMute.setVisibility(View.GONE);
        mSmartDeviceLabel.setVisibility(View.GONE);
        mSmartDeviceLevel.setVisibility(View.GONE);
        mSmartDeviceMute.setVisibility(View.GONE);

        ArrayList<stAudioControl> audioControlList = mDeviceServices.hardwareControl().getAudioControl();

        if (audioControlList != null) {
            int maxSteps;
            // i counts every control in the list, source or not. The recorded indices are
            // therefore positions in getAudioControl() and can be passed back to the device.
            byte i = 0;
            for (stAudioControl ctrl : audioControlList) {
                    if (ctrl.isSource()) {
                    // dB controls get a fixed 0..100 bar and a lookup table, and the others get
                    // one bar step per device step. Example: min 0, max 100 and step 5 give a
                    // maximum of 20, and progress p later maps to level 5p.
                    if (ctrl.isDBLevel()) {
                        initProgressToDBMapping(ctrl);
                        maxSteps = DB_SEEKBAR_RANGE;
                    } else {
                        maxSteps = (ctrl.getMaxLevel() - ctrl.getMinLevel()) / ctrl.getStepSize();
                    }
                    // The type code decides which widget row represents the control. A type with
                    // no case stays hidden, and a repeated type overwrites the earlier index, so
                    // the later control wins.
                    switch (ctrl.getType()) {
                        case 1:
                            mSpkVolumeIndex = i;
                            // The shared playback heading appears as soon as any known source is
                            // found and stays hidden otherwise.
                            mPlaybackLabel.setVisibility(View.VISIBLE);
                            mSpkVolumeLabel.setVisibility(View.VISIBLE);
                            mSpkVolumeLevel.setVisibility(View.VISIBLE);
                            mSpkVolumeLevel.setMax(maxSteps);

                            // Shown for the speaker either when the control has a mute or when the
                            // device supports the speaker mute button, which is what the click
                            // handler drives.
                            if (ctrl.hasMute() || (mDeviceServices.hardwareControl().isButtonSupported(DeviceControl.BUTTON_SPK_MUTE))) {
                                mSpkVolumeMute.setVisibility(View.VISIBLE);
                            }
                            break;
                        case 3:
                            mMicIndex = i;
                            mPlaybackLabel.setVisibility(View.VISIBLE);
                            mMicLabel.setVisibility(View.VISIBLE);
                            mMicLevel.setVisibility(View.VISIBLE);
                            mMicLevel.setMax(maxSteps);

                            if (ctrl.hasMute()) {
                                mMicMute.setVisibility(View.VISIBLE);
                            }
                            break;
                        case 4:
                            mLineInIndex = i;
                            mPlaybackLabel.setVisibility(View.VISIBLE);
                            mLineInLabel.setVisibility(View.VISIBLE);
                            mLineInLevel.setVisibility(View.VISIBLE);
                            mLineInLevel.setMax(maxSteps);

                            if (ctrl.hasMute()) {
                                mLineInMute.setVisibility(View.VISIBLE);
                            }
                            break;
                        case 9:
                            mSpdifInIndex = i;
                            mPlaybackLabel.setVisibility(View.VISIBLE);
                            mSpdifInLabel.setVisibility(View.VISIBLE);
                            mSpdifInLevel.setVisibility(View.VISIBLE);
                            mSpdifInLevel.setMax(maxSteps);

                            if (ctrl.hasMute()) {
                                mSpdifInMute.setVisibility(View.VISIBLE);
                            }
                            break;
                        case 7:
                            mBluetoothIndex = i;
                            mPlaybackLabel.setVisibility(View.VISIBLE);
                            mBluetoothLabel.setVisibility(View.VISIBLE);
                            mBluetoothLevel.setVisibility(View.VISIBLE);
                            mBluetoothLevel.setMax(maxSteps);

                            if (ctrl.hasMute()) {
                                mBluetoothMute.setVisibility(View.VISIBLE);
                            }
                            break;
                        case 10:
                            mAuxIndex = i;
                            mPlaybackLabel.setVisibility(View.VISIBLE);
                            mAuxLabel.setVisibility(View.VISIBLE);
                            mAuxLevel.setVisibility(View.VISIBLE);
                            mAuxLevel.setMax(maxSteps);

                            if (ctrl.hasMute()) {
                                mAuxMute.setVisibility(View.VISIBLE);
                            }
                            break;
                        case 11:
                            mSmartDeviceIndex = i;
                            mPlaybackLabel.setVisibility(View.VISIBLE);
                            mSmartDeviceLabel.setVisibility(View.VISIBLE);
                            mSmartDeviceLevel.setVisibility(View.VISIBLE);
                            mSmartDeviceLevel.setMax(maxSteps);

                            if (ctrl.hasMute()) {
                                mSmartDeviceMute.setVisibility(View.VISIBLE);
                            }
                            break;
                    }
                }
                i++;
            }
        }
    }

    /**
     * Fills a 101-entry table from bar progress to dB for one control. Progress 0 and 100 are
     * pinned to the minimum and maximum, and between them the level follows a curve measured down
     * from the maximum, floored to whole steps. When the range is narrower than the curve's span,
     * the lowest progress values use a straight ramp up from the minimum instead of the curve.
     */
    private void initProgressToDBMapping(stAudioControl ctrl) {
        float startScaleRatio = 0.0f;
        int refProgress = 0;
        boolean isPowerSteering;
        byte deviceType = ctrl.getType();
        short mMinValue = ctrl.getMinLevel();
        short mMaxValue = ctrl.getMaxLevel();
        short stepSize = ctrl.getStepSize();
        // A zero step would make every floor below divide by zero, so a step of 1 dB is used
        // instead.
        if (stepSize == 0) { // Force fix the step size
            stepSize = DB_SHORT_2_FLOAT_CONVERT;
        }

        CtUtilityLogger.v(TAG, "initProgressToDBMapping() - mMinValue:" + mMinValue);
        CtUtilityLogger.v(TAG, "initProgressToDBMapping() - mMaxValue:" + mMaxValue);
        CtUtilityLogger.v(TAG, "initProgressToDBMapping() - stepSize:" + stepSize);

        // Levels are 8.8 fixed point: raw / 256 = dB. Example: -6400 becomes -25.0 dB. Short
        // divided by short is integer division, so fractional dB of the ends is dropped before
        // the float conversion. The step is divided as a float, so a step under 256 keeps its
        // fraction.
        float minValueDB = mMinValue / DB_SHORT_2_FLOAT_CONVERT;
        float maxValueDB = mMaxValue / DB_SHORT_2_FLOAT_CONVERT;
        float stepSizeDB = stepSize / (float)DB_SHORT_2_FLOAT_CONVERT;
        float rangeDB = maxValueDB - minValueDB;
        float progressToDBMapping[] = new float[DB_SEEKBAR_RANGE+1];

        CtUtilityLogger.v(TAG, "initProgressToDBMapping() - minValueDB:" + minValueDB);
        CtUtilityLogger.v(TAG, "initProgressToDBMapping() - maxValueDB:" + maxValueDB);
        CtUtilityLogger.v(TAG, "initProgressToDBMapping() - stepSizeDB:" + stepSizeDB);
        CtUtilityLogger.v(TAG, "initProgressToDBMapping() - rangeDB:" + rangeDB);

        // Types 1 and 2 use the power curve, 10 times log2 of progress over 100. All other types
        // use 20 times log10.
        if (deviceType == 1 ||
            deviceType == 2) {
            isPowerSteering = true;
        } else {
            isPowerSteering = false;
        }

        if (isPowerSteering) { // Power-scale, 10 * log2(seekBarProgress/100)
            // From 75 dB of range upward the power curve alone is used. refProgress stays 0, so
            // the ramp branch in the loop below never runs.
            if (rangeDB >= 75) {
                startScaleRatio = 0.0f;
                refProgress = 0;
            } else {
                // refProgress lies 2 above the progress where the curve equals minValueDB.
                // startScaleRatio is the slope of a line from minValueDB at progress 0 to the
                // curve's value at refProgress. Example: min -20 dB gives 2^-2 = 0.25, so
                // refProgress is 27, refDB about -18.89 and the slope about 0.041 dB per step.
                refProgress = 2 + (int)(Math.pow(10, minValueDB / 10 *
                        Math.log10(2)) * 100);
                double refDB = Math.log10((float)refProgress/100) / Math.log10(2) * 10;
                startScaleRatio = ((float)refDB - minValueDB) / refProgress;
            }
        } else { // Log-scale, 20 * log10(seekBarProgress/100)
            // Same rule for the log curve with a 48 dB threshold; at progress 1 that curve sits 40
            // dB below the maximum.
            if (rangeDB >= 48) {
                startScaleRatio = 0.0f;
                refProgress = 0;
            } else {
                // Example with min -30 dB and max 0 dB: 10^(-1.5) is about 0.0316, so refProgress
                // is 3 + 2 = 5. refDB is 20·log10(0.05), about -26.02, and the slope about 0.796
                // dB per step.
                refProgress = 2 + (int)(Math.pow(10, minValueDB / 20) * 100);
                double refDB = 20 * Math.log10((float)refProgress/100);
                startScaleRatio = ((float)refDB - minValueDB) / refProgress;
            }
        }

        // Both ends are stored without the step floor, so progress 0 and 100 hit minValueDB and
        // maxValueDB as computed above even when the step does not divide them.
        for (int i = 0; i <= DB_SEEKBAR_RANGE; i++) {
            if (i == 0) {
                progressToDBMapping[i] = minValueDB;
            } else if (i == DB_SEEKBAR_RANGE) {
                progressToDBMapping[i] = maxValueDB;
            } else if (i < refProgress) { // linear ramp up from the minimum
                float rawDB = (i * startScaleRatio) + minValueDB;
                CtUtilityLogger.d(TAG, "rawDB " + rawDB + " maxValDB " + maxValueDB
                        + " stepSizeDB " + stepSizeDB);
                // rawDB here is already an absolute level, so unlike the curve branches no
                // maxValueDB is added. It is floored to a multiple of stepSizeDB.
                progressToDBMapping[i] = (float) (((Math.floor(
                        (rawDB) / stepSizeDB))) * stepSizeDB);
            } else if (isPowerSteering) { // Power-scale, 10 * log2(seekBarProgress/100)
                // Power curve relative to the maximum: progress 50 gives 10·log2(0.5) = -10 dB, so
                // a control with max 0 dB and 1 dB steps stores -10.
                float rawDB =  (float) (Math.log10((float)i/DB_SEEKBAR_RANGE)
                        / Math.log10(2) * 10);
                CtUtilityLogger.d(TAG, "Math.log10(2) " + "rawDB " + rawDB + " maxValDB "
                        + maxValueDB + " stepSizeDB " + stepSizeDB);
                // Math.floor rounds toward negative infinity, so a level between steps drops to
                // the lower one: -26.02 with a 1 dB step becomes -27, not -26.
                progressToDBMapping[i] = (float) ((Math.floor(
                        ((rawDB) + maxValueDB) / stepSizeDB)) * stepSizeDB);
            } else { // Log-scale, 20 * log10(seekBarProgress/100)
                // Log curve relative to the maximum. In the example above, progress 5 gives -26.02
                // and is stored as -27, the same as progress 4. Progress 50 gives -6.02, stored as
                // -7. The ramp ends at the curve's value without the maxValueDB offset, so the two
                // join smoothly when maxValueDB is 0.
                float rawDB =  (float) (20 * (Math.log10((float)i/DB_SEEKBAR_RANGE)));
                CtUtilityLogger.d(TAG, "Math.log10 " + "rawDB " + rawDB + " maxValDB "
                        + maxValueDB + " stepSizeDB " + stepSizeDB);
                progressToDBMapping[i] = (float)((Math.floor(
                        ((rawDB) + maxValueDB) / stepSizeDB)) * stepSizeDB);
            }
            CtUtilityLogger.d(TAG, "audioControltype: " + ctrl.getType()
                    + " Map[" + i + "]:" + progressToDBMapping[i]);
        }

        // Keyed by control type, so both conversion methods find the table through
        // audioControl.getType().
        ProgressToDBMappingHashMap.put(deviceType, progressToDBMapping);
    }

    /**
     * Converts one progress to a device level, snaps it back to a progress, and queues the level
     * for one channel. An index outside the list queues nothing and returns 0.
     */
    private int setVolumeBySeekBarProgress(int audioControlIndex, int seekBarProgress, byte channelIndex)
    {
        CtUtilityLogger.d(TAG, "setVolumeProgress()- audioControlIndex: " + audioControlIndex + " seekBarProgress: " + seekBarProgress + " channelIndex: " + channelIndex);
        ArrayList<stAudioControl> audioControlList = mDeviceServices.hardwareControl().getAudioControl();
        int volumeProgress = 0;

        if ((audioControlList != null) && (audioControlIndex >= 0) && (audioControlIndex < audioControlList.size())) {
            stAudioControl audioControl = audioControlList.get(audioControlIndex);
            // Integer division comes first. Min -6400, max 0 and step 256 give 25 device steps,
            // 2.5 after dividing by ten, rounded up to 3, which the next line raises to 10. A
            // 0..1000 range in unit steps gives 100.
            short STEP_COUNT = (short)(Math.ceil((audioControl.getMaxLevel() - audioControl.getMinLevel()) / audioControl.getStepSize() / 10.0));
            short volumeDB = 0;

            STEP_COUNT = (short)(Math.max(STEP_COUNT, MIN_STEP_SIZE));

            volumeDB = getVolumeLevelFromSeekBarProgress(audioControl, seekBarProgress);
            // The round trip can move the value. In the dB example, progress 4 maps to -27 dB and
            // -27 dB maps back to 5, because several progress values share one table entry. The
            // caller stores that returned progress.
            volumeProgress = getSeekBarProgressFromVolumeLevel(audioControl, volumeDB);
            setVolumeLevel(audioControlIndex, volumeDB, channelIndex, STEP_COUNT);
        }

        return volumeProgress;
    }

    // Returns the device volume level for a seek bar progress
    private short getVolumeLevelFromSeekBarProgress(stAudioControl audioControl, int seekBarProgress)
    {
        // Linear controls give progress times step plus minimum: min -10, step 2 and progress 5
        // give 0. dB controls give the table entry times 256, truncated to a short, so -27.0 dB
        // gives -6912. With no table for the type the result is 0, and progress must be 0 to 100
        // for dB controls.
        CtUtilityLogger.i(TAG,"getVolumeLevelFromSeekBarProgress() - seekBarProgress: " + seekBarProgress);
        short volumeDB = 0;

        if (audioControl != null) {
            if (!(audioControl.isDBLevel())) {
                return (short)(seekBarProgress * audioControl.getStepSize() + audioControl.getMinLevel());
            } else {
                float[] progressToDBMapping = ProgressToDBMappingHashMap.get(audioControl.getType());
                if (progressToDBMapping != null) {
                    volumeDB = (short)(progressToDBMapping[seekBarProgress] * DB_SHORT_2_FLOAT_CONVERT);
                }
            }
        }

        CtUtilityLogger.i(TAG,"getVolumeLevelFromSeekBarProgress() - volumeDB: " + volumeDB);
        return (volumeDB);
    }

    /**
     * Reverses getVolumeLevelFromSeekBarProgress. Linear controls divide with truncation, so min
     * 0, step 5 and level 12 give 2. dB controls give 0 at or below the minimum or when no table
     * exists, and otherwise search the table.
     */
    public int getSeekBarProgressFromVolumeLevel(stAudioControl audioControl, short volumeDB)
    {
        CtUtilityLogger.v(TAG,"getSeekBarProgressFromVolumeLevel() - volumeLevel: " + volumeDB);
        // This default is what dB levels at or above the control's maximum return.
        int seekBarProgress = DB_SEEKBAR_RANGE;

        if (audioControl != null) {
            if (!audioControl.isDBLevel()) {
                return (volumeDB - audioControl.getMinLevel()) / audioControl.getStepSize();
            } else {
                float[] progressToDBMapping = ProgressToDBMappingHashMap.get(audioControl.getType());
                if (progressToDBMapping != null) {
                    if (volumeDB < audioControl.getMaxLevel()) {
                        if (volumeDB > audioControl.getMinLevel()) {
                            float rawDB = volumeDB / (float)DB_SHORT_2_FLOAT_CONVERT;
                            float maxDB = progressToDBMapping[DB_SEEKBAR_RANGE];

                            // Walk down from the top while the mapped level is still above the volume
                            int i = 99;
                            // Stops at the highest entry not above the level, recording on the way
                            // each passed index whose entry differs from the top entry. Example
                            // with the -30..0 dB table: -25.5 dB stops at 5, whose entry is -27,
                            // and returns the last recorded index, 6, whose entry is -25.
                            while (i > 0 && !(progressToDBMapping[i] <= rawDB)) {
                                // Entries equal to the top value are never recorded, so a level
                                // above every lower entry keeps the result at 100. Example: -0.5
                                // dB with max 0 stops at 99, whose entry is -1, and returns 100.
                                if (progressToDBMapping[i] != maxDB) {
                                    seekBarProgress = i;
                                }
                                i--;
                            }
                            // Reaching 0 means every entry from 99 down was above the level, so
                            // the bar goes to 0. An exact match takes the stopping index, the
                            // highest of any run of equal entries, so -27 dB returns 5.
                            if (i == 0 || progressToDBMapping[i] == rawDB) {
                                seekBarProgress = i;
                            }
                            if (seekBarProgress < 0) {
                                seekBarProgress = 0;
                            }
                            CtUtilityLogger.v(TAG, "getSeekBarProgressFromVolumeLevel() - volumeLevel:" +
                                    String.format("0x%04X", volumeDB) + " rawDB:" + rawDB);
                        } else {
                            seekBarProgress = 0;
                        }
                    }
                } else {
                    CtUtilityLogger.e(TAG, "progressToDBMapping IS NULL");
                    seekBarProgress = 0;
                }
            }
        } else {
            seekBarProgress = 0;
        }

        CtUtilityLogger.v(TAG,"getSeekBarProgressFromVolumeLevel() - progress: " + seekBarProgress);
        return (seekBarProgress);
    }

    /**
     * Value holder for a control index, level and channel. It carries both queued writes and
     * device level reports passed to the callback handler.
     */
    class AudioControlChannel {
        int mIndex;
        short mVolumeLevel;
        byte mChannel;

        public AudioControlChannel(int index, short volumeLevel, byte channel) {
            mIndex = index;
            mVolumeLevel = volumeLevel;
            mChannel = channel;
        }
    }

    /**
     * Value holder for a mute report, passed from updateAudioMute to the callback handler.
     */
    class AudioControlMute {
        int mIndex;
        boolean mIsMute;

        public AudioControlMute(int index, boolean isMute) {
            mIndex = index;
            mIsMute = isMute;
        }
    }

    /**
     * Queues one level for its channel and makes sure a writer thread is draining the queues. The
     * writer sends an entry only when it is the STEP_COUNT-th taken since the last send, or when
     * its queue is still empty 50 ms after the take. Other entries are dropped. Example with
     * STEP_COUNT 10 and 25 quick levels: the 10th, 20th and 25th are sent.
     */
    private void setVolumeLevel(int audioControlIndex, short volumeDB, byte channelIndex, short STEP_COUNT)
    {
        CtUtilityLogger.d(TAG,"setVolumeLevel() - audioControlIndex: " + audioControlIndex + " volumeLevel: " + volumeDB + " channelIndex: " + channelIndex + " volumeSetStep: " + STEP_COUNT);
        try {
            AudioControlChannel audioControlChannel = new AudioControlChannel((byte) audioControlIndex, volumeDB, channelIndex);

            if (channelIndex == 0) {
                // ArrayBlockingQueue.put blocks while the queue holds 100 entries, so the caller
                // waits until the writer takes one.
                mVolumeLevelQueue.put(audioControlChannel);
            } else if (channelIndex == 1) {
                mVolumeLevelQueue_1.put(audioControlChannel);
            } else if (channelIndex == 2) {
                mVolumeLevelQueue_2.put(audioControlChannel);
            } else {
                // Channels above 2 return here, before the writer thread is checked, so they are
                // neither queued nor sent.
                return; // not support now
            }

        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        // The runnable captures this call's STEP_COUNT. The call that starts the thread decides
        // the count used until the queues drain, even for entries from other controls.
        Runnable runnable = new Runnable() {
            public void run() {
                try {
                    // The first pause lets a burst of progress changes collect before the first
                    // take.
                    Thread.sleep(50);

                    int count = 0;
                    int count1 = 0;
                    int count2 = 0;

                    // One pass takes at most one entry from each of the three queues, so channels
                    // advance side by side. The loop ends when all three are empty.
                    while (!mVolumeLevelQueue.isEmpty() || !mVolumeLevelQueue_1.isEmpty() || !mVolumeLevelQueue_2.isEmpty()) {

                        if (!mVolumeLevelQueue.isEmpty()) {
                            count++;

                            AudioControlChannel audioControlChannel = mVolumeLevelQueue.take();

                            // A forced send every STEP_COUNT takes keeps the device following a
                            // long drag instead of waiting for it to stop.
                            if (count == STEP_COUNT) {
                                CtUtilityLogger.i(TAG, "Set (1) - Index: " + audioControlChannel.mIndex + " volumeLevel: " + audioControlChannel.mVolumeLevel + " to device");
                                mDeviceServices.hardwareControl().setAudioLevel((byte)audioControlChannel.mIndex, audioControlChannel.mVolumeLevel);
                                count = 0;
                            } else {
                                // Otherwise an entry is sent only if nothing newer is queued now
                                // and nothing arrives within 50 ms. If something newer is already
                                // waiting, this entry is dropped and the next pass takes the newer
                                // one.
                                if (mVolumeLevelQueue.isEmpty()) {
                                    Thread.sleep(50); // wait 50ms for next latest progress

                                    if (mVolumeLevelQueue.isEmpty()) {
                                        CtUtilityLogger.i(TAG, "Set (2) - Index: " + audioControlChannel.mIndex + " volumeLevel: " + audioControlChannel.mVolumeLevel + " to device");
                                        mDeviceServices.hardwareControl().setAudioLevel((byte)audioControlChannel.mIndex, audioControlChannel.mVolumeLevel);
                                        count = 0;
                                    }
                                }
                            }
                        }

                        if (!mVolumeLevelQueue_1.isEmpty()) {
                            count1++;

                            AudioControlChannel audioControlChannel = mVolumeLevelQueue_1.take();

                            if (count1 == STEP_COUNT) {
                                CtUtilityLogger.w(TAG, "Set (1) - Index: " + audioControlChannel.mIndex + " volumeLevel: " + audioControlChannel.mVolumeLevel + " channel: " + audioControlChannel.mChannel + " to device");
                                mDeviceServices.hardwareControl().setAudioLevel((byte)audioControlChannel.mIndex, audioControlChannel.mVolumeLevel, audioControlChannel.mChannel);
                                count1 = 0;
                            } else {
                                if (mVolumeLevelQueue_1.isEmpty()) {
                                    Thread.sleep(50); // wait 50ms for next latest progress

                                    if (mVolumeLevelQueue_1.isEmpty()) {
                                        CtUtilityLogger.w(TAG, "Set (2) - Index: " + audioControlChannel.mIndex + " volumeLevel: " + audioControlChannel.mVolumeLevel + " channel: " + audioControlChannel.mChannel + " to device");
                                        mDeviceServices.hardwareControl().setAudioLevel((byte)audioControlChannel.mIndex, audioControlChannel.mVolumeLevel, audioControlChannel.mChannel);
                                        count1 = 0;
                                    }
                                }
                            }
                        }

                        if (!mVolumeLevelQueue_2.isEmpty()) {
                            count2++;

                            AudioControlChannel audioControlChannel = mVolumeLevelQueue_2.take();

                            // The channel 2 queue also sends as soon as it is empty after a take,
                            // so its latest entry goes out without the 50 ms wait.
                            if (count2 == STEP_COUNT || (mVolumeLevelQueue_2.size() == 0)) {
                                CtUtilityLogger.w(TAG, "Set (1) - Index: " + audioControlChannel.mIndex + " volumeLevel: " + audioControlChannel.mVolumeLevel + " channel: " + audioControlChannel.mChannel + " to device");
                                mDeviceServices.hardwareControl().setAudioLevel((byte)audioControlChannel.mIndex, audioControlChannel.mVolumeLevel, audioControlChannel.mChannel);
                                count2 = 0;
                            } else {
                                if (mVolumeLevelQueue_2.isEmpty()) {
                                    Thread.sleep(50); // wait 50ms for next latest progress

                                    if (mVolumeLevelQueue_2.isEmpty()) {
                                        CtUtilityLogger.w(TAG, "Set (2) - Index: " + audioControlChannel.mIndex + " volumeLevel: " + audioControlChannel.mVolumeLevel + " channel: " + audioControlChannel.mChannel + " to device");
                                        mDeviceServices.hardwareControl().setAudioLevel((byte)audioControlChannel.mIndex, audioControlChannel.mVolumeLevel, audioControlChannel.mChannel);
                                        count2 = 0;
                                    }
                                }
                            }
                        }
                    }
                } catch (InterruptedException e) {
                }

                // Clearing the flag lets the next setVolumeLevel call start a new writer; an
                // interrupt also ends up here.
                mIsRunning = false;
            }
        };

        // Starts a writer only when none is marked running; otherwise the entry is left for the
        // writer already draining the queues.
        if (mIsRunning == false) {
            Thread thread = new Thread(runnable);
            thread.start();

            mIsRunning = true;
        }
    }

    /**
     * Shared between the calling thread and the writer thread. It is true from thread start until
     * the writer's loop finds all queues empty.
     */
    boolean mIsRunning = false;

    /**
     * One queue per channel number 0, 1 and 2, each bounded at 100 entries and shared by all
     * controls.
     */
    private ArrayBlockingQueue<AudioControlChannel> mVolumeLevelQueue = new ArrayBlockingQueue<AudioControlChannel>(100);
    private ArrayBlockingQueue<AudioControlChannel> mVolumeLevelQueue_1 = new ArrayBlockingQueue<AudioControlChannel>(100);
    private ArrayBlockingQueue<AudioControlChannel> mVolumeLevelQueue_2 = new ArrayBlockingQueue<AudioControlChannel>(100);

    /**
     * Registration comes first, so replies to the settings request can reach the update methods
     * and fill the bars and toggles.
     */
    public void show() {
        mDeviceServices.hardwareControl().addListener(this);
        mDeviceServices.hardwareControl().getAudioPlaybackSettings();
    }

    /**
     * Removing every callback and message from both handlers drops reports already posted, so no
     * widget changes from them arrive after hide().
     */
    public void hide() {
        mDeviceServices.hardwareControl().removeListener(this);

        sStaticAppHandler.removeCallbacksAndMessages(null);
        sStaticCallbackHandler.removeCallbacksAndMessages(null);
    }

    /**
     * Removing any pending hide first restarts the timer, so the bar stays visible for the full
     * delay after the latest call.
     */
    private   void showBusyProgressBar(long delay) {
        sStaticAppHandler.removeMessages(MSG_HIDE_BUSY_PROGRESS_BAR);
        mProgressBar.setVisibility(View.VISIBLE);
        sStaticAppHandler.sendEmptyMessageDelayed(MSG_HIDE_BUSY_PROGRESS_BAR, delay);
    }

    /**
     * Also cancels a pending delayed hide, since the bar is already hidden.
     */
    private   void hideBusyProgressBar() {
        sStaticAppHandler.removeMessages(MSG_HIDE_BUSY_PROGRESS_BAR);
        mProgressBar.setVisibility(View.GONE);
    }

    /**
     * Static handler that holds the controller weakly, so queued messages do not keep it alive.
     * Messages arriving after it is collected are ignored.
     */
    static class StaticAppHandler extends Handler {
        WeakReference<FragmentMixerController> mTarget = null;

        StaticAppHandler(FragmentMixerController target) {
            mTarget = new WeakReference<FragmentMixerController>(target);
        }

        @Override
        public void handleMessage(Message msg) {
            FragmentMixerController target = mTarget.get();

            if (target != null) {
                switch (msg.what) {
                    case MSG_SHOW_BUSY_PROGRESS_BAR:
                        // A show request keeps the busy bar up for 3000 ms unless a later request
                        // restarts that time.
                        target.showBusyProgressBar(3000);
                        break;

                    case MSG_HIDE_BUSY_PROGRESS_BAR:
                        // Skips the hide while another hide is still queued.
                        if (!hasMessages(MSG_HIDE_BUSY_PROGRESS_BAR))
                            target.hideBusyProgressBar();
                        break;
                }
            }
        }
    }

    /**
     * Moves listener callbacks onto the handler's Looper thread, where the widgets are changed. It
     * holds the controller weakly like StaticAppHandler.
     */
    static class StaticCallbackHandler extends Handler {
        private WeakReference<FragmentMixerController> mTarget = null;

        StaticCallbackHandler (FragmentMixerController target) {
            mTarget = new WeakReference<FragmentMixerController>(target);
        }

        @Override
        public void handleMessage(Message msg) {
            FragmentMixerController target = mTarget.get();

            if (target != null) {
                if (msg.what == BUTTON_STATE_CALLBACK) {
                    CtUtilityLogger.i(TAG, "handleMessage, BUTTON_STATE_CALLBACK");
                    // Each message object has the type its sender created: Long for button state,
                    // AudioControlChannel for levels and AudioControlMute for mutes.
                    target.updateSpkVolumeMuteUI((Long) msg.obj);
                } else if (msg.what == AUDIO_LEVEL_CALLBACK) {
                    CtUtilityLogger.i(TAG, "handleMessage, AUDIO_LEVEL_CALLBACK");
                    target.updateAudioControlLevelUI((AudioControlChannel) msg.obj);
                } else if (msg.what == AUDIO_MUTE_CALLBACK) {
                    CtUtilityLogger.i(TAG, "handleMessage, AUDIO_MUTE_CALLBACK");
                    target.updateAudioControlMuteUI((AudioControlMute) msg.obj);
                }
            }
        }
    }

    /**
     * Bit 0x80 of the button state is read as the speaker mute, so 0x81 selects the toggle and
     * 0x01 clears it. The view is touched only when the state changes.
     */
    private void updateSpkVolumeMuteUI(long buttonState)
    {
        boolean isMuted = ((buttonState & 0x80L) != 0x0);

        if (mSpkVolumeMute.isSelected() != isMuted) {
            mSpkVolumeMute.setSelected(isMuted);
        }
    }

    /**
     * Turns a reported level into bar progress and decides whether the bar follows it or stays at
     * the user's target. The control's type picks the bar, the channel map and the final progress,
     * so reports for types without a bar are ignored.
     */
    private void updateAudioControlLevelUI(AudioControlChannel audioControlChannel)
    {
        ArrayList<stAudioControl> audioControlList = mDeviceServices.hardwareControl().getAudioControl();
        int seekBarProgress = 0;

        if (audioControlList != null) {
            // The reported index is used directly as a list position, the same numbering that
            // initMixerPlaybackUI recorded.
            stAudioControl audioControl = audioControlList.get(audioControlChannel.mIndex);

            if (audioControl != null) {
                ThumbSeekBar seekBar = getAudioControlSeekBar(audioControl.getType());
                if (seekBar != null) {
                    HashMap<Byte, Integer> channelValues = getChannelValues(audioControl.getType());
                    if (channelValues != null) {
                        seekBarProgress = getSeekBarProgressFromVolumeLevel(audioControl, audioControlChannel.mVolumeLevel);
                        int finalProgress = getSeekBarFinalProgress(audioControl.getType());
                        CtUtilityLogger.i(TAG,"updateAudioControlLevelUI() - mSpkVolumeFinalProgress: " + mSpkVolumeFinalProgress);
                        CtUtilityLogger.i(TAG,"updateAudioControlLevelUI() - finalProgress: " + finalProgress + " volumeProgress: " + seekBarProgress);

                        // Controls with 0 or 1 channels (set on channel 0, see setVolume) show
                        // each report. Multi-channel controls wait until every channel has
                        // reported, then show the loudest channel.
                        if (audioControl.getNumChannels() <= 1) {
                            // A report that matches the target ends the lock. Example: after a
                            // release at 40, the device first reports a level mapping to 35, so
                            // the bar stays at 40; a later report mapping to 40 unlocks it.
                            if (finalProgress == seekBarProgress) {
                                mLockedControls.remove(audioControlChannel.mIndex);
                            }

                            // Once unlocked, the bar follows the device and the reported progress
                            // becomes the new final progress, so a level changed elsewhere, say to
                            // 60, moves the bar to 60.
                            if (!mLockedControls.contains(audioControlChannel.mIndex)) {
                                seekBar.setProgress(seekBarProgress);
                                setSeekBarFinalProgress(audioControl.getType(), seekBarProgress);
                            } else {
                                seekBar.setProgress(finalProgress);
                            }
                        } else {
                            // Keeps only the newest progress per channel, so the map size counts
                            // channels seen, not reports received.
                            channelValues.put(audioControlChannel.mChannel, seekBarProgress);

                            if (channelValues.size() == audioControl.getNumChannels()) {
                                CtUtilityLogger.v(TAG,"Channel return complete!");
                                Map.Entry maxEntry = null;

                                // Takes the largest progress over all channels, keeping the entry
                                // met first in HashMap order on a tie. Example: channel 1 at 30
                                // and channel 2 at 45 show 45.
                                for (Map.Entry<Byte, Integer> entry : channelValues.entrySet()) {
                                    if (maxEntry == null || entry.getValue() > (Integer)maxEntry.getValue()) {
                                        maxEntry = entry;
                                    }
                                }

                                if (maxEntry != null) {
                                    int progress = (Integer)maxEntry.getValue();

                                    // Same lock rule as the single-channel case, applied to the
                                    // loudest channel.
                                    if (finalProgress == progress) {
                                        mLockedControls.remove(audioControlChannel.mIndex);
                                    }

                                    if (!mLockedControls.contains(audioControlChannel.mIndex)) {
                                        seekBar.setProgress(progress);
                                        setSeekBarFinalProgress(audioControl.getType(), progress);
                                    } else {
                                        seekBar.setProgress(finalProgress);
                                    }
                                }
                            }
                        }
                    }
                }
            }
        } else {
            CtUtilityLogger.w(TAG,"audioControlList is Null");
        }
    }

    /**
     * Maps a mute report to the toggle for the control's type and changes it only when it differs;
     * types without a toggle are ignored. The speaker toggle is also set from button reports.
     */
    private void updateAudioControlMuteUI(AudioControlMute audioControlMute)
    {
        ArrayList<stAudioControl> audioControlList = mDeviceServices.hardwareControl().getAudioControl();

        if (audioControlList != null) {
            stAudioControl audioControl = audioControlList.get(audioControlMute.mIndex);

            if (audioControl != null) {
                ToggleButton mute = getAudioControlMuteButton(audioControl.getType());

                if (mute != null) {
                    boolean isMuted = mute.isSelected();
                    if (isMuted != audioControlMute.mIsMute) {
                        mute.setSelected(audioControlMute.mIsMute);
                    }

                }
            }
        }
    }

    /**
     * Unknown types read as 0, and setSeekBarFinalProgress ignores them. The codes match those in
     * initMixerPlaybackUI.
     */
    private int getSeekBarFinalProgress(byte type) {

        switch (type) {
            case 1:
                return mSpkVolumeFinalProgress;

            case 3:
                return mMicFinalProgress;

            case 4:
                return mLineInFinalProgress;

            case 7:
                return mBluetoothFinalProgress;

            case 9:
                return mSpdifInFinalProgress;

            case 10:
                return mAuxFinalProgress;

            case 11:
                return mSmartDeviceFinalProgress;

            default:
                return 0;
        }
    }

    private void setSeekBarFinalProgress(byte type, int progress) {
        switch (type) {
            case 1: mSpkVolumeFinalProgress = progress; break;
            case 3: mMicFinalProgress = progress; break;
            case 4: mLineInFinalProgress = progress; break;
            case 7: mBluetoothFinalProgress = progress; break;
            case 9: mSpdifInFinalProgress = progress; break;
            case 10: mAuxFinalProgress = progress; break;
            case 11: mSmartDeviceFinalProgress = progress; break;
        }
    }

    /**
     * Returns null for types without a bar, which makes updateAudioControlLevelUI skip the report.
     */
    private ThumbSeekBar getAudioControlSeekBar(byte type) {

        switch (type) {
            case 1:
                return mSpkVolumeLevel;

            case 3:
                return mMicLevel;

            case 4:
                return mLineInLevel;

            case 7:
                return mBluetoothLevel;

            case 9:
                return mSpdifInLevel;

            case 10:
                return mAuxLevel;

            case 11:
                return mSmartDeviceLevel;

            default:
                return null;
        }
    }

    /**
     * Returns null for types without a toggle, which makes updateAudioControlMuteUI skip the
     * report.
     */
    private ToggleButton getAudioControlMuteButton(byte type) {

        switch (type) {
            case 1:
                return mSpkVolumeMute;

            case 3:
                return mMicMute;

            case 4:
                return mLineInMute;

            case 7:
                return mBluetoothMute;

            case 9:
                return mSpdifInMute;

            case 10:
                return mAuxMute;

            case 11:
                return mSmartDeviceMute;

            default:
                return null;
        }
    }

    /**
     * Returns null for types without a channel map. The codes and maps must stay in step with
     * getAudioControlSeekBar.
     */
    private HashMap<Byte, Integer> getChannelValues(byte type) {

        switch (type) {
            case 1:
                return mSpkVolumeChannelValues;

            case 3:
                return mMicChannelValues;

            case 4:
                return mLineInChannelValues;

            case 7:
                return mBluetoothChannelValues;

            case 9:
                return mSpdifInChannelValues;

            case 10:
                return mAuxChannelValues;

            case 11:
                return mSmartDeviceChannelValues;

            default:
                return null;
        }
    }

    /**
     * The listener callbacks only package data into a Message for sStaticCallbackHandler. The
     * widget updates then run on that handler's thread, whatever thread the device layer calls
     * from.
     */
    @Override
    public void updateButtonState(long buttonState) {
                Message message = Message.obtain(sStaticCallbackHandler, BUTTON_STATE_CALLBACK, Long.valueOf(buttonState));
            sStaticCallbackHandler.sendMessage(message);
        }

        /**
         * A new holder is made for each report, since the message keeps the object until the
         * handler runs.
         */
        @Override
    public void updateAudioLevel(byte index, short volumeLevel, byte channel) {
        AudioControlChannel audioControlChannel = new AudioControlChannel(index, volumeLevel, channel);
        Message message = Message.obtain(sStaticCallbackHandler, AUDIO_LEVEL_CALLBACK, audioControlChannel);
        sStaticCallbackHandler.sendMessage(message);
    }

    @Override
    public void updateAudioMute(byte index, boolean isMute) {
        AudioControlMute audioControlMute = new AudioControlMute(index, isMute);
        Message message = Message.obtain(sStaticCallbackHandler, AUDIO_MUTE_CALLBACK, audioControlMute);
        sStaticCallbackHandler.sendMessage(message);
    }

    /**
     * Device feature readiness needs no action here, because the widgets are set from the control
     * list in the constructor.
     */
    @Override
    public void hardwareSubFeatureSupportReady() {

    }
}
