/*
 * Takes a snapshot of an alarm's editable settings at construction; restore later writes them onto
 * the same or another Alarm. The enabled flag and the alarm ID are not captured, so restore leaves
 * both unchanged on the target.
 */
package com.fennolor.central.x7;

public class AlarmBackup {
    private String mLabel;
    private int mTimeHour;
    private int mTimeMin;
    private byte mRepeatMask;
    private int mVolume;
    private boolean mSnoozeEnabled;
    private int mSnoozeMin;
    private Alarm.Sound mSound;
    private Alarm.Output mOutput;

    public AlarmBackup(Alarm alarm) {
        mLabel = alarm.name();
        mTimeHour = alarm.hourOfDay();
        mTimeMin = alarm.minute();
        mRepeatMask = alarm.repeat();
        mSnoozeEnabled = alarm.snoozeEnabled();
        mSnoozeMin = alarm.snoozeInMinutes();
        // sound() and output() build new objects, so later edits to the alarm leave the snapshot
        // intact.
        mSound = alarm.sound();
        mOutput = alarm.output();
        mVolume = alarm.volume();
    }

    public void restore(Alarm alarm) {
        alarm.setName(mLabel);
        alarm.setHourOfDay(mTimeHour);
        alarm.setMinute(mTimeMin);
        alarm.setRepeat(mRepeatMask);
        alarm.setEnableSnooze(mSnoozeEnabled);
        alarm.setSnoozeInMinutes(mSnoozeMin);
        alarm.setSound(mSound);
        alarm.setOutput(mOutput);
        alarm.setVolume(mVolume);
    }
}
