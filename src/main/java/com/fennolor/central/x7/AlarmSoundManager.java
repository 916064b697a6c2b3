/*
 * Caches the names and paths of the available ring tones, music files and alarm tones, fetched
 * once from the alarm-clock logic singleton. They go into parallel lists, where index i of a name
 * list matches index i of its path list. Only the music lists can be reloaded later. Callers look
 * sounds up by index, or find an index from a stored path.
 */
package com.fennolor.central.x7;

import com.fennolor.logic.alarmClock.CtAlarmClockAppLogic;

import java.util.ArrayList;

public class AlarmSoundManager {
    private ArrayList<String> mAlarmTones = new ArrayList<String>();
    private ArrayList<String> mAlarmTonePaths = new ArrayList<String>();
    private ArrayList<String> mRingTones = new ArrayList<String>();
    private ArrayList<String> mRingTonePaths = new ArrayList<String>();
    private ArrayList<String> mMusic = new ArrayList<String>();
    private ArrayList<String> mMusicPaths = new ArrayList<String>();
    private CtAlarmClockAppLogic mServices = CtAlarmClockAppLogic.instance();

    public AlarmSoundManager() {
        // sound types: 0 = ring tone, 1 = music, 2 = alarm tone
        mServices.getAlarmToneList(0, mRingTones, mRingTonePaths);
        mServices.getAlarmToneList(1, mMusic, mMusicPaths);
        mServices.getAlarmToneList(2, mAlarmTones, mAlarmTonePaths);
    }

    // alarm tone info
    public int numAlarmTones() {
        return mAlarmTones.size();
    }

    public String getAlarmToneName(int i) {
        return mAlarmTones.get(i);
    }

    public String getAlarmTonePath(int i) {
        // Returns an empty string when no alarm-tone paths were loaded; otherwise i must be a
        // valid index.
        return isAccessibleAlarmTone() ? mAlarmTonePaths.get(i) : "";
    }


    // ring tone info
    public int numRingTones() {
        return mRingTones.size();
    }

    public String getRingToneName(int i) {
        return mRingTones.get(i);
    }

    public String getRingTonePath(int i) {
        return isAccessibleRingtone() ? mRingTonePaths.get(i) : "";
    }


    // music file info
    public void refreshMusicList() {
        // Asks the logic to rescan, then clears and refills both music lists, so indexes taken
        // before the call may now point to other files.
        mServices.refreshMusicList();
        mMusic.clear();
        mMusicPaths.clear();
        mServices.getAlarmToneList(1, mMusic, mMusicPaths);
    }

    public int numMusicFiles() {
        return mMusic.size();
    }

    public String getMusicFileName(int i) {
        return mMusic.get(i);
    }

    public String getMusicFilePath(int i) {
        return isAccessibleMusic() ? mMusicPaths.get(i) : "";
    }

    public boolean isAccessibleMusic() {
        // True once at least one path is loaded. The path getters use these checks to return an
        // empty string rather than failing on an empty list.
        return mMusicPaths.size() > 0;
    }

    public boolean isAccessibleRingtone() {
        return mRingTonePaths.size() > 0;
    }
    
    public boolean isAccessibleAlarmTone() {
        return mAlarmTonePaths.size() > 0;
    }
    
    //This function will return the index of a sound (Alarm/Music/Ring Tone) from a sound path
    //No sound index with '-1' value will be returned
    public int findAlarmTone(String soundPath) {
        return findSound(soundPath, mAlarmTonePaths);
    }
    
    public int findRingTone(String soundPath) {
        return findSound(soundPath, mRingTonePaths);
    }
    
    public int findMusicFile(String soundPath) {
        return findSound(soundPath, mMusicPaths);
    }
    
    /**
     * A linear scan that returns the first exact match. With paths {a, b, a}, looking up a gives
     * 0; a path not present, including null, gives -1.
     */
    private int findSound(String soundPath, ArrayList<String> sounds) {
        int soundIndex = -1, 
            totalSounds = sounds.size();
        String currentSound;
        
        for(int i = 0; i < totalSounds; i ++) {
            currentSound = sounds.get(i);
            if(currentSound.equals(soundPath)) {
                soundIndex = i;
                break;
            }
        }
        return soundIndex;
    }
}
