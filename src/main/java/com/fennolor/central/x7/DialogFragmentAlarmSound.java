/*
 * Lets the user pick an alarm sound from alarm tones, ringtones or music files, preview it and set
 * its volume, then returns the chosen Alarm.Sound and volume through Listener. The starting sound
 * and volume arrive as arguments, are unpacked in onCreate, and init applies them after
 * onCreateView has filled the spinners from AlarmSoundManager. Picking a type in mAlarmType shows
 * only that source's row, restores the saved file there and enables OK and Play. Every selection
 * change and the Play toggle go through handleAlarmTone, which starts or stops preview playback in
 * AlarmServices.
 */
package com.fennolor.central.x7;

import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TableRow;
import android.widget.ToggleButton;

import com.fennolor.central.widget.OnThumbSeekBarChangeListener;
import com.fennolor.central.widget.ThumbSeekBar;
import com.fennolor.lib.utility.CtUtilityLogger;
import com.fennolor.lib.utility.CtUtilityView;

public class DialogFragmentAlarmSound extends DialogFragment {

    private static final String TAG = "AlarmSoundDialog";

    private static final String PARAM_ALARM_SOUND_TYPE = "soundType";
    private static final String PARAM_ALARM_SOUND_FILEPATH = "soundPath";
    private static final String PARAM_ALARM_VOLUME = "volumeLevel";

    /**
     * Positions in mAlarmType's adapter: the entries are added in this order, so these constants
     * double as spinner positions.
     */
    private static final int ALARM_TONE = 0;
    private static final int RING_TONE = 1;
    private static final int MUSIC = 2;

    /**
     * Sound being edited; showAlarmTone, showRingTone and showMusic look up its filePath, and it
     * only changes in onCreate and onOk.
     */
    private Alarm.Sound mSound;
    /**
     * Starting volume only; the live level is read from mVolumeSeekBar when it is needed.
     */
    private int mVolume;

    private AlarmServices mAlarmServices;
    private AlarmSoundManager mAlarmSoundManager;

    private Spinner mAlarmType;
    private TableRow mAlarmToneRow;
    private Spinner mAlarmTone;
    private TableRow mRingToneRow;
    private Spinner mRingTone;
    private TableRow mMusicRow;
    private Spinner mMusic;

    private ThumbSeekBar mVolumeSeekBar;
    private Button mOkButton;
    private ToggleButton mPlayButton;

    private Listener mListener = null;
    private AlarmServices.Listener mAlarmServicesListener;

    public static interface Listener {
        public void onOk(Alarm.Sound sound, int volume);
        public void onDialogDismissed();
    }

    public void setListener(Listener listener) {
        mListener = listener;
    }

    static public DialogFragmentAlarmSound newInstance(Alarm.Sound sound, int volume) {
        DialogFragmentAlarmSound f = new DialogFragmentAlarmSound();

        Bundle args = new Bundle();
        // The enum type is stored as an int with typeToInt and turned back with intToType in
        // onCreate.
        args.putInt(PARAM_ALARM_SOUND_TYPE, Alarm.Sound.typeToInt(sound.type));
        args.putString(PARAM_ALARM_SOUND_FILEPATH, sound.filePath);
        args.putInt(PARAM_ALARM_VOLUME, volume);
        f.setArguments(args);
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mSound = new Alarm.Sound();
        // Without arguments the defaults are an alarm tone with a null path and volume 0.
        mSound.type = getArguments() != null ? Alarm.Sound.intToType(getArguments().getInt(PARAM_ALARM_SOUND_TYPE)) : Alarm.Sound.Type.alarmTone;
        mSound.filePath = getArguments() != null ? getArguments().getString(PARAM_ALARM_SOUND_FILEPATH) : null;

        mVolume = getArguments() != null ? getArguments().getInt(PARAM_ALARM_VOLUME) : 0;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        CtUtilityView.unbindReferences(this.getView());
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Pairs with addListener in onCreateView, so AlarmServices no longer calls
        // onAlarmToneStopped on this fragment's button once its views are gone.
        mAlarmServices.removeListener(mAlarmServicesListener);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.alarm_sound_dialog, container, false);
        getDialog().setTitle(R.string.sound);

        mAlarmType = (Spinner) view.findViewById(R.id.alarmType);
        mAlarmToneRow = (TableRow) view.findViewById(R.id.alarmToneRow);
        mRingToneRow = (TableRow) view.findViewById(R.id.ringtoneRow);
        mMusicRow = (TableRow) view.findViewById(R.id.musicRow);
        mAlarmTone = (Spinner) view.findViewById(R.id.alarmTone);
        mRingTone = (Spinner) view.findViewById(R.id.ringtone);
        mMusic = (Spinner) view.findViewById(R.id.music);

        mVolumeSeekBar = (ThumbSeekBar) view.findViewById(R.id.alarmVolume);
        mPlayButton = (ToggleButton) view.findViewById(R.id.playButton);
        mAlarmSoundManager = AppServices.instance().alarmServices().alarmSoundManager();
        mAlarmServices = AppServices.instance().alarmServices();
        // Unchecks the play toggle when playback ends on its own, so the toggle keeps matching the
        // sound state. Removed again in onDestroyView.
        mAlarmServicesListener = new AlarmServices.Listener() {
            @Override
            public void updateNextActiveAlarm() {
            }

            @Override
            public void onAlarmListChanged() {
            }

            @Override
            public void onAlarmToneStopped() {
                mPlayButton.setChecked(false);
            }
        };
        mAlarmServices.addListener(mAlarmServicesListener);

        mOkButton = (Button)view.findViewById(R.id.okButton);
        mOkButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onOk();
            }
        });

        Button cancelButton = (Button)view.findViewById(R.id.cancelButton);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onCancel();
            }
        });

        // sound type choices; music only when music files exist
        ArrayAdapter<String> alarmSoundTypeAdapter = new ArrayAdapter<String>(view.getContext(), android.R.layout.simple_spinner_item);

        Resources res = mAlarmType.getResources();
        alarmSoundTypeAdapter.add(res.getString(R.string.alarm_tone));
        alarmSoundTypeAdapter.add(res.getString(R.string.ringtone));

        // The music entry is appended only when the manager reports music files, so with none the
        // type spinner has two entries and position MUSIC cannot be picked.
        if (mAlarmSoundManager.numMusicFiles() > 0) {
            alarmSoundTypeAdapter.add(res.getString(R.string.music));
        }

        alarmSoundTypeAdapter.setDropDownViewResource(R.layout.simple_spinner_dropdown_item_multiline);

        mAlarmType.setAdapter(alarmSoundTypeAdapter);
        // Runs for user picks and for the setSelection in init. The switch shows the row for the
        // chosen type, then handleAlarmTone restarts or stops the preview to match.
        mAlarmType.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                switch (i) {
                case ALARM_TONE:
                    showAlarmTone();
                    break;
    
                case RING_TONE:
                    showRingTone();
                    break;
    
                case MUSIC:
                    showMusic();
                    break;

                // Only the three positions above are ever added, so other values are just logged.
                default:
                    Log.i(TAG, "onItemSelected() - unhandled: " + i);
                    break;
                }
                
                handleAlarmTone();
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            	Log.i(TAG, "onNothingSelected()");
            }
        });

        ArrayAdapter<String> alarmToneAdapter = new ArrayAdapter<String>(view.getContext(), android.R.layout.simple_spinner_item);
        int numTones = mAlarmSoundManager.numAlarmTones();
        for (int i = 0; i < numTones; i++) {
            alarmToneAdapter.add(mAlarmSoundManager.getAlarmToneName(i));
        }
        alarmToneAdapter.setDropDownViewResource(R.layout.simple_spinner_dropdown_item_multiline);
        mAlarmTone.setAdapter(alarmToneAdapter);
        mAlarmTone.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // Changing the tone while Play is checked restarts the preview with the new tone.
                handleAlarmTone();
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });


        ArrayAdapter<String> ringToneAdapter = new ArrayAdapter<String>(view.getContext(), android.R.layout.simple_spinner_item);
        numTones = mAlarmSoundManager.numRingTones();
        for (int i = 0; i < numTones; i++) {
            ringToneAdapter.add(mAlarmSoundManager.getRingToneName(i));
        }
        ringToneAdapter.setDropDownViewResource(R.layout.simple_spinner_dropdown_item_multiline);
        mRingTone.setAdapter(ringToneAdapter);
        mRingTone.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                handleAlarmTone();
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });


        ArrayAdapter<String> musicAdapter = new ArrayAdapter<String>(view.getContext(), android.R.layout.simple_spinner_item);

        // Rebuilds the manager's music list before the adapter is filled, so the count and names
        // below come from the same list.
        mAlarmSoundManager.refreshMusicList();

        numTones = mAlarmSoundManager.numMusicFiles();
        for (int i = 0; i < numTones; i++) {
            musicAdapter.add(mAlarmSoundManager.getMusicFileName(i));
        }
        musicAdapter.setDropDownViewResource(R.layout.simple_spinner_dropdown_item_multiline);
        mMusic.setAdapter(musicAdapter);
        mMusic.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                handleAlarmTone();
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });

        mVolumeSeekBar.setOnSeekBarChangeListener(new OnThumbSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                ThumbSeekBar thumbSeekBar = ((ThumbSeekBar) seekBar);
                // A user drag is applied only when the listener's process flag is set: the level
                // goes to the playing preview if Play is checked, and is kept as currentProgress.
                if (fromUser && process) {
                    if (mPlayButton.isChecked())
                        mAlarmServices.setPlayVolume(progress);

                    thumbSeekBar.currentProgress = seekBar.getProgress();
                } else if (fromUser && !process) {
                    // Otherwise a user drag is undone by snapping back to the last kept value,
                    // e.g. kept 40 and dragged to 70 returns to 40.
                    seekBar.setProgress(thumbSeekBar.currentProgress);
                } else {
                    // Changes not made by the user, such as setProgress in init, are kept as they
                    // are.
                    thumbSeekBar.currentProgress = seekBar.getProgress();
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

        });

        // A ToggleButton flips its checked state before this click runs, so handleAlarmTone sees
        // the new state: checked starts a preview, unchecked stops it.
        mPlayButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handleAlarmTone();
            }
        });

        getDialog().setCancelable(true);
        getDialog().setCanceledOnTouchOutside(false);

        init();

        return view;
    }

    public void onOk() {
        if (mListener != null) {
            // Preview playback is stopped before the result is built, so the sound does not keep
            // playing after the dialog closes.
            mPlayButton.setChecked(false);
            mAlarmServices.stopSound();

            // The type position decides which spinner supplies the file path; the manager looks
            // paths up by position, in the order the adapters were filled.
            int alarmSoundType = mAlarmType.getSelectedItemPosition();
            switch (alarmSoundType) {
            case ALARM_TONE:
                mSound.type = Alarm.Sound.Type.alarmTone;
                mSound.filePath = mAlarmSoundManager.getAlarmTonePath(mAlarmTone.getSelectedItemPosition());
                break;
    
            case RING_TONE:
                mSound.type = Alarm.Sound.Type.ringTone;
                mSound.filePath = mAlarmSoundManager.getRingTonePath(mRingTone.getSelectedItemPosition());
                break;
    
            case MUSIC:
                CtUtilityLogger.d(TAG, "music position - " + String.valueOf(mMusic.getSelectedItemPosition()));
                mSound.type = Alarm.Sound.Type.music;
                mSound.filePath = mAlarmSoundManager.getMusicFilePath(mMusic.getSelectedItemPosition());
                break;

            // An unknown position closes the dialog without reporting a result.
            default:
                dismiss();
                return;
            }

            // The reported volume is the seek bar's level, not the starting mVolume.
            mVolume = mVolumeSeekBar.getProgress();
            mListener.onOk(mSound, mVolume);
        }
        dismiss();
    }

    /**
     * Button path: playback is stopped, and since dismiss() does not cancel the dialog, the
     * listener is told once here.
     */
    public void onCancel() {
        mPlayButton.setChecked(false);
        mAlarmServices.stopSound();
        if (mListener != null) {
            mListener.onDialogDismissed();
        }
        dismiss();
    }

    /**
     * Back-key path; it needs the same stop and report, because the Cancel button's handler is not
     * involved.
     */
    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        mPlayButton.setChecked(false);
        mAlarmServices.stopSound();
        if (mListener != null) {
            mListener.onDialogDismissed();
        }
    }

    private void init() {
        int alarmSoundType = -1;
        // Maps the enum to its spinner position; setSelection then triggers the type listener,
        // which calls the matching show method to select the saved file.
        switch (mSound.type) {
        case alarmTone:
            alarmSoundType = ALARM_TONE;
            break;

        case ringTone:
            alarmSoundType = RING_TONE;
            break;

        case music:
            alarmSoundType = MUSIC;
            break;
        }

        mAlarmType.setSelection(alarmSoundType);

        // Set programmatically, so the seek listener keeps it as currentProgress.
        mVolumeSeekBar.setProgress(mVolume);
    }

    private void showAlarmTone() {
        mAlarmToneRow.setVisibility(View.VISIBLE);
        mRingToneRow.setVisibility(View.GONE);
        mMusicRow.setVisibility(View.GONE);

        // A result of -1 from the manager selects the first entry instead.
        int tone = mAlarmSoundManager.findAlarmTone(mSound.filePath);
        if (tone == -1) {
            tone = 0;
        }

        // mSound only changes in onOk, so switching type away and back restores the saved file
        // rather than the one last picked in this dialog.
        mAlarmTone.setSelection(tone);

        // OK and Play follow the manager's isAccessibleAlarmTone result, so while it is false this
        // source can be neither confirmed nor previewed.
        mOkButton.setEnabled(mAlarmSoundManager.isAccessibleAlarmTone());
        mPlayButton.setEnabled(mAlarmSoundManager.isAccessibleAlarmTone());
    }

    private void showRingTone() {
        mAlarmToneRow.setVisibility(View.GONE);
        mRingToneRow.setVisibility(View.VISIBLE);
        mMusicRow.setVisibility(View.GONE);

        int tone = mAlarmSoundManager.findRingTone(mSound.filePath);
        if (tone == -1) {
            tone = 0;
        }

        mRingTone.setSelection(tone);

        // Same rule as the alarm-tone row, using isAccessibleRingtone.
        mOkButton.setEnabled(mAlarmSoundManager.isAccessibleRingtone());
        mPlayButton.setEnabled(mAlarmSoundManager.isAccessibleRingtone());
    }

    private void showMusic() {
        mAlarmToneRow.setVisibility(View.GONE);
        mRingToneRow.setVisibility(View.GONE);
        mMusicRow.setVisibility(View.VISIBLE);

        int tone = mAlarmSoundManager.findMusicFile(mSound.filePath);
        if (tone == -1) {
            tone = 0;
        }

        mMusic.setSelection(tone);

        // Same rule again, using isAccessibleMusic.
        mOkButton.setEnabled(mAlarmSoundManager.isAccessibleMusic());
        mPlayButton.setEnabled(mAlarmSoundManager.isAccessibleMusic());
    }

    /**
     * Builds the preview from the visible selections rather than from mSound, so previewing never
     * changes the saved choice until OK.
     */
    private void handleAlarmTone() {
        if (mPlayButton.isChecked()) {
            // Stops the current preview first so only one sound plays after a selection change.
            mAlarmServices.stopSound();

            Alarm.Sound sound = new Alarm.Sound();

            int alarmSoundType = mAlarmType.getSelectedItemPosition();
            switch (alarmSoundType) {
            case ALARM_TONE:
                sound.type = Alarm.Sound.Type.alarmTone;
                sound.filePath = mAlarmSoundManager.getAlarmTonePath(mAlarmTone.getSelectedItemPosition());
                break;
    
            case RING_TONE:
                sound.type = Alarm.Sound.Type.ringTone;
                sound.filePath = mAlarmSoundManager.getRingTonePath(mRingTone.getSelectedItemPosition());
                break;
    
            case MUSIC:
                sound.type = Alarm.Sound.Type.music;
                sound.filePath = mAlarmSoundManager.getMusicFilePath(mMusic.getSelectedItemPosition());
                break;
            }

            // Plays at the seek bar's current level; later drags change it through setPlayVolume
            // while Play stays checked.
            mAlarmServices.playSound(sound, mVolumeSeekBar.getProgress());
        } else {
            mAlarmServices.stopSound();
        }
    }

}
