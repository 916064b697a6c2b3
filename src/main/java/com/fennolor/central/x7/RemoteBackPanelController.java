/*
 * Drives a remote-control back panel. It finds seven toggle buttons in a parent view, hides each
 * one whose button code the device services' hardware control does not support, and forwards each
 * click to that control as a press of the matching code. reinit runs the button lookup, the
 * visibility update and the listener wiring in that order, then sets the wallpaper and panel
 * backgrounds. The order matters: updateButtonSupported and setHardwareButtonListeners use the
 * fields that initHarwareButtons fills, so calling either one first hits null fields and throws
 * NullPointerException.
 */
package com.fennolor.central.x7;

import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.ToggleButton;

import com.fennolor.central.x7.device.DeviceServices;
import com.fennolor.lib.utility.CtUtilityGraphics;
import com.fennolor.logic.device.DeviceControl;

public class RemoteBackPanelController {
    private View mParent;
    /**
     * Taken once, when the controller is constructed. Every later lookup goes through this
     * captured reference rather than asking AppServices again.
     */
    private DeviceServices mServices = AppServices.instance().deviceServices();

    private ToggleButton mPlayButton  = null;
    private ToggleButton mPrevTrackButton  = null;
    private ToggleButton mNextTrackButton  = null;
    private ToggleButton mPrevFolderButton  = null;
    private ToggleButton mNextFolderButton  = null;

    private ToggleButton mPlayRecordingButton  = null;
    private ToggleButton mRecordButton  = null;

    private View mRemoteBackpanel = null;
    private View mWallpaper = null;

    /**
     * One listener is shared by all seven buttons and tells them apart by view id. An id missing
     * from the switch falls to default and does nothing. Every case passes true, so a click only
     * ever reports the button as pressed.
     */
    private View.OnClickListener mButtonListener = new View.OnClickListener(){

        @Override
        public void onClick(View v) {
            // forward the back panel button press to the hardware button control
            switch(v.getId())
            {
                case R.id.bp_play_button:
                    mServices.hardwareControl().setButton(DeviceControl.BUTTON_PLAY_PAUSE, true);
                    break;

                case R.id.bp_prev_track_button:
                    mServices.hardwareControl().setButton(DeviceControl.BUTTON_PREVIOUS_TRACK, true);
                    break;
                case R.id.bp_next_track_button:
                    mServices.hardwareControl().setButton(DeviceControl.BUTTON_NEXT_TRACK, true);
                    break;

                case R.id.bp_prev_folder_button:
                    mServices.hardwareControl().setButton(DeviceControl.BUTTON_PREVIOUS_FOLDER, true);
                    break;
                case R.id.bp_next_folder_button:
                    mServices.hardwareControl().setButton(DeviceControl.BUTTON_NEXT_FOLDER, true);
                    break;

                case R.id.bp_play_recording_button:
                    mServices.hardwareControl().setButton(DeviceControl.BUTTON_VOICE_PLAYBACK_START_STOP, true);
                    break;
                case R.id.bp_record_recording_button:
                    mServices.hardwareControl().setButton(DeviceControl.BUTTON_VOICE_RECORD_START_STOP, true);
                    break;
                default:
                    break;
            }
        }

    };

    public RemoteBackPanelController(View parent){
        mParent = parent;
    }

    /**
     * The parent must already hold the inflated layout with these ids. Each call looks up the
     * views again, so it can be repeated after the layout changes.
     */
    public void reinit(){
        initHarwareButtons();
        updateButtonSupported();
        setHardwareButtonListeners();

        mWallpaper = mParent.findViewById(R.id.remote_background_wallpaper);
        // Tablet layouts get "remote_background" and other layouts get "remote_background01". Both
        // are centred and stretched with FIT_XY.
        boolean isTabletLayout = CtUtilityGraphics.isTabletLayout(mParent.getContext());
        if (isTabletLayout) {
            CtUtilityGraphics.setBackgroundImage("remote_background", mParent.getContext(), mWallpaper, Gravity.CENTER, ImageView.ScaleType.FIT_XY);
        } else {
            CtUtilityGraphics.setBackgroundImage("remote_background01", mParent.getContext(), mWallpaper, Gravity.CENTER, ImageView.ScaleType.FIT_XY);
        }

        // The back panel image is pinned to the top and passes no scale type, unlike the wallpaper
        // above.
        mRemoteBackpanel = mParent.findViewById(R.id.remote_backpanel);
        CtUtilityGraphics.setBackgroundImage("remote_back5", mParent.getContext(), mRemoteBackpanel, Gravity.TOP,null);
    }

    /**
     * findViewById returns null for an id that is not in the parent's hierarchy. A view with the
     * id that is not a ToggleButton makes its cast throw ClassCastException.
     */
    public void initHarwareButtons(){

        mPrevFolderButton = (ToggleButton)mParent.findViewById(R.id.bp_prev_folder_button);
        mNextTrackButton = (ToggleButton)mParent.findViewById(R.id.bp_next_track_button);
        mPrevTrackButton = (ToggleButton)mParent.findViewById(R.id.bp_prev_track_button);
        mNextFolderButton = (ToggleButton)mParent.findViewById(R.id.bp_next_folder_button);

        mPlayRecordingButton = (ToggleButton)mParent.findViewById(R.id.bp_play_recording_button);
        mPlayButton = (ToggleButton) mParent.findViewById(R.id.bp_play_button);
        mRecordButton = (ToggleButton)mParent.findViewById(R.id.bp_record_recording_button);
    }

    /**
     * setOnClickListener replaces any earlier listener. Repeated reinit calls therefore still
     * leave exactly one listener on each button.
     */
    public void setHardwareButtonListeners() {
        mPlayButton.setOnClickListener(mButtonListener);
        mPlayRecordingButton.setOnClickListener(mButtonListener);

        mNextFolderButton.setOnClickListener(mButtonListener);
        mPrevFolderButton.setOnClickListener(mButtonListener);
        mNextTrackButton.setOnClickListener(mButtonListener);
        mPrevTrackButton.setOnClickListener(mButtonListener);

        mRecordButton.setOnClickListener(mButtonListener);
    }

    /**
     * Support is queried again on every call, and supported buttons are set VISIBLE explicitly. A
     * button hidden by an earlier call therefore reappears once the hardware control reports it as
     * supported.
     */
    public void updateButtonSupported() {

        if (!mServices.hardwareControl().isButtonSupported(DeviceControl.BUTTON_PLAY_PAUSE)) {
            mPlayButton.setVisibility(View.GONE);
        }
        else {
            mPlayButton.setVisibility(View.VISIBLE);
        }
        if (!mServices.hardwareControl().isButtonSupported(DeviceControl.BUTTON_VOICE_PLAYBACK_START_STOP)) {
            mPlayRecordingButton.setVisibility(View.GONE);
        }
        else {
            mPlayRecordingButton.setVisibility(View.VISIBLE);
        }
        if (!mServices.hardwareControl().isButtonSupported(DeviceControl.BUTTON_VOICE_RECORD_START_STOP)) {
            mRecordButton.setVisibility(View.GONE);
        }
        else {
            mRecordButton.setVisibility(View.VISIBLE);
        }

        // The folder and track buttons follow the same rule as the buttons above: GONE removes
        // them from the layout, so visible neighbours can shift into the freed space.
        if (!mServices.hardwareControl().isButtonSupported(DeviceControl.BUTTON_NEXT_FOLDER)) {
            mNextFolderButton.setVisibility(View.GONE);
        }
        else {
            mNextFolderButton.setVisibility(View.VISIBLE);
        }
        if (!mServices.hardwareControl().isButtonSupported(DeviceControl.BUTTON_PREVIOUS_FOLDER)) {
            mPrevFolderButton.setVisibility(View.GONE);
        }
        else {
            mPrevFolderButton.setVisibility(View.VISIBLE);
        }
        if (!mServices.hardwareControl().isButtonSupported(DeviceControl.BUTTON_NEXT_TRACK)) {
            mNextTrackButton.setVisibility(View.GONE);
        }
        else {
            mNextTrackButton.setVisibility(View.VISIBLE);
        }
        if (!mServices.hardwareControl().isButtonSupported(DeviceControl.BUTTON_PREVIOUS_TRACK)) {
            mPrevTrackButton.setVisibility(View.GONE);
        }
        else {
            mPrevTrackButton.setVisibility(View.VISIBLE);
        }

    }
}
