/*
 * Holds the one alarm the UI is creating or editing. createNewAlarm or editAlarm loads it, and
 * editing also snapshots it in an AlarmBackup. The screens change a lazily built copy from
 * getCopy, which update writes back. apply then persists through AlarmServices, or cancel restores
 * the backup. Each finishing call resets to the shared placeholder nullAlarm.
 */
package com.fennolor.central.x7;

import java.util.Calendar;

import com.fennolor.lib.utility.CtUtilityTime;
import com.fennolor.logic.alarmClock.CtAlarmClockSettingItem;

public class CurrentAlarm {

	/**
	 * The placeholder is compared by identity, so apply, cancel and update skip their work when no
	 * real alarm is loaded.
	 */
	private static final Alarm nullAlarm = Alarm.create("");
	
	private boolean mEditMode;
	private Alarm mAlarm;
	private Alarm mAlarmCopy;
	private AlarmBackup mBackup;
    /**
     * Only a seed for getCopy, which overwrites every copied field. Its hour and minute are taken
     * once, when this object is constructed.
     */
    private CtAlarmClockSettingItem mAlarmClockSettingItem = new CtAlarmClockSettingItem(
            "",
            true,
            CtUtilityTime.getCurrentTime().get(Calendar.HOUR_OF_DAY),
            CtUtilityTime.getCurrentTime().get(Calendar.MINUTE),
            -1,
            (byte) 0
            );
	
    public CurrentAlarm()
    {    	
    	reset();
    }
    
    public void createNewAlarm(String name)
    {
    	reset();
    	mAlarm = Alarm.create(name);
    	mEditMode = false;
    }

    public void editAlarm(int id)
    {
    	reset();
    	mAlarm = AppServices.instance().alarmServices().getAlarm(id);
    	// The snapshot is taken before any change, so cancel can undo edits made directly on the
    	// stored alarm.
    	mBackup = new AlarmBackup(mAlarm);
    	mEditMode = true;
    }
    
    public boolean inEditingMode()
    {
    	return mEditMode;
    }

    public Alarm get()
    {
    	return mAlarm;
    }
    
    public Alarm getCopy()
    {
        // The copy is built once per session. Later calls return the same object until reset
        // clears it.
        if(mAlarmCopy == null)
        {
            mAlarmCopy = new Alarm(mAlarmClockSettingItem);
            mAlarmCopy.setEnable(mAlarm.isEnabled());
            mAlarmCopy.setEnableSnooze(mAlarm.snoozeEnabled());
            mAlarmCopy.setHourOfDay(mAlarm.hourOfDay());
            mAlarmCopy.setMinute(mAlarm.minute());
            mAlarmCopy.setName(mAlarm.name());
            mAlarmCopy.setOutput(mAlarm.output());
            mAlarmCopy.setRepeat(mAlarm.repeat());
            mAlarmCopy.setSnoozeInMinutes(mAlarm.snoozeInMinutes());
            mAlarmCopy.setSound(mAlarm.sound());
            mAlarmCopy.setVolume(mAlarm.volume());
        }
        return mAlarmCopy;
    }
    private void reset()
    {
    	mAlarm = nullAlarm;
        mAlarmCopy = null;
    	mBackup = null;
    }
    
    public void apply()
    {
    	AlarmServices alarmServices = AppServices.instance().alarmServices();
    	if (mAlarm != nullAlarm) {
    		if (mEditMode) {
    			alarmServices.updateAlarm(mAlarm, true);
    		}
    		else {
    			alarmServices.addAlarm(mAlarm);
    		}
    		reset();
    	}
    }
    
    public void cancel()
    {
    	// A new alarm has no backup, so cancel simply drops it.
    	if (mBackup != null && mAlarm != nullAlarm) {
    		mBackup.restore(mAlarm);
    	}
    	reset();
    }
    
    public void delete()
    {
    	AlarmServices alarmServices = AppServices.instance().alarmServices();
    	alarmServices.deleteAlarm(mAlarm);
    	reset();
    }
    
    public void update()
    {
        // Does nothing if getCopy was never called. The changes reach storage only when apply runs
        // afterwards.
        if((mAlarmCopy != null) && (mAlarm !=  nullAlarm))
        {
            mAlarm.setEnable(mAlarmCopy.isEnabled());
            mAlarm.setEnableSnooze(mAlarmCopy.snoozeEnabled());
            mAlarm.setHourOfDay(mAlarmCopy.hourOfDay());
            mAlarm.setMinute(mAlarmCopy.minute());
            mAlarm.setName(mAlarmCopy.name());
            mAlarm.setOutput(mAlarmCopy.output());
            mAlarm.setRepeat(mAlarmCopy.repeat());
            mAlarm.setSnoozeInMinutes(mAlarmCopy.snoozeInMinutes());
            mAlarm.setSound(mAlarmCopy.sound());
            mAlarm.setVolume(mAlarmCopy.volume());
        }
        
    }
    public void updateAlarmTone(Alarm.Sound sound)
    {
        // getCopy must have been called first, or mAlarmCopy is still null.
        mAlarmCopy.setSound(sound);
    }
    
    public void updateLastSelectedRingtone()
    {
        AlarmServices alarmServices = AppServices.instance().alarmServices();
        // Reads the sound from mAlarm, not the copy. A tone picked through updateAlarmTone
        // therefore counts here only after update.
        alarmServices.updateDefaultAlarmSound(mAlarm);    
    }          
}
