/*
 * Keeps a local list of Alarm wrappers that mirrors the alarm-clock logic singleton, and passes
 * that singleton's events on to registered listeners. The constructor initialises the singleton,
 * subscribes an observer and loads the list. Only refreshAlarms rebuilds the list, and it also
 * runs on each list-refresh event, so add, update and delete calls appear locally once the logic
 * reports them. cleanup detaches the observer and drops all references; the object must not be
 * used after that.
 */
package com.fennolor.central.x7;

import android.content.Context;
import android.util.Log;

import com.fennolor.lib.utility.CtUtilityTime;
import com.fennolor.logic.alarmClock.CtAlarmClockAppLogic;
import com.fennolor.logic.alarmClock.CtAlarmClockAppLogicCallbackWrapper;
import com.fennolor.logic.alarmClock.CtAlarmClockSettingItem;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.Observable;
import java.util.Observer;

public class AlarmServices {

    private static final String TAG = "AlarmServices";

    public interface Listener {
        public void onAlarmListChanged();
        public void onAlarmToneStopped();
        public void updateNextActiveAlarm();
    }

    private CtAlarmClockAppLogic mServices = CtAlarmClockAppLogic.instance();
    private Observer mObserver;
    private ArrayList<Alarm> mAlarms = new ArrayList<Alarm>();
    private LinkedList<Listener> mListeners = new LinkedList<Listener>();
    private CurrentAlarm mCurrentAlarm;
    private AlarmSoundManager mAlarmSoundManager;
    private Context mContext;
    
    public AlarmServices(Context context) {
        mServices.init(context);
        // register for event listening
        mObserver = new Observer() {
            public void update(Observable o, Object arg) {
                // Ignores notifications from any other observable or with any other argument type.
                if (!((o instanceof CtAlarmClockAppLogic) && (arg instanceof CtAlarmClockAppLogicCallbackWrapper)))
                    return;
                handleEvent((CtAlarmClockAppLogicCallbackWrapper) arg);
            }
        };
        mServices.addObserver(mObserver);

        refreshAlarms();
        // The context is stored only after the first refresh. reportTime and
        // getRelativeNextEnabledAlarmTriggerDate need it for string resources.
        mContext=context;
        mCurrentAlarm = new CurrentAlarm();
        mAlarmSoundManager = new AlarmSoundManager();
    }
    
    /**
     * Empties the listener list but keeps the observer, so later events still refresh the alarm
     * list without notifying anyone.
     */
    public void cleanupListeners() {
    	ListenersChecker.check("AlarmServices", mListeners);
        
        mListeners.clear();
    }

    public void cleanup() {
    	cleanupListeners();

        mServices.deleteObserver(mObserver);
        // After these fields are nulled, any later call on this object fails with a
        // NullPointerException, so callers must drop it after cleanup.
        mServices = null;

        mAlarmSoundManager = null;
        mCurrentAlarm = null;
        mAlarms = null;
        mListeners = null;
    }

    public CurrentAlarm currentAlarm() {
        return mCurrentAlarm;
    }
    
    public AlarmSoundManager alarmSoundManager() {
        return mAlarmSoundManager;
    }

    public int numAlarms() {
        return mAlarms.size();
    }

    public Alarm getAlarm(int index) {
        return mAlarms.get(index);
    }

    /**
     * Discards all wrappers and builds new ones, so Alarm objects obtained earlier are not the
     * ones now in the list.
     */
    public void refreshAlarms() {
        mAlarms.clear();
        ArrayList<CtAlarmClockSettingItem> list = mServices.getAllAlarmSettings();
        for (int i = 0; i < list.size(); ++i) {
            Alarm alarm = new Alarm(list.get(i));
            mAlarms.add(alarm);
        }
    }

    public void addAlarm(Alarm alarm) {
        mServices.addAlarm(alarm.data());
    }

    /**
     * refreshList is passed to the logic unchanged. The local list is rebuilt only when a refresh
     * event comes back.
     */
    public void updateAlarm(Alarm alarm, boolean refreshList) {
        mServices.updateAlarm(alarm.data(), refreshList);
    }

    public void deleteAlarm(Alarm alarm) {
        mServices.deleteAlarm(alarm.data());
    }

    public void playSound(Alarm.Sound sound, int volume) {
        mServices.startAlarmTone(Alarm.Sound.typeToInt(sound.type), 1, sound.filePath, volume, false);
    }

    public void stopSound() {
        mServices.stopAlarmTone();
    }

    public void setPlayVolume(int volume) {
        mServices.setAlarmToneVolume(volume);
    }

    public void reportTime() {
    	mServices.reportTime(mContext.getResources().getString(R.string.time_reporting_audio_location), "en");
    }

    /**
     * Formats the next trigger as "hh mm a" and splits on spaces, giving three parts such as
     * {"07", "30", "AM"} for half past seven in the morning. Returns null when no alarm is
     * enabled.
     */
    public String[] getNextEnabledAlarmTriggerTime() {
        if (mServices.getNumEnabledAlarm() > 0) {
            String dateStr = CtUtilityTime.getDateTimeString(mServices.getNextEnabledAlarmTriggerTime(), "hh mm a");

            return dateStr.split(" ");
        }
        else {
            return null;
        }
    }
    
    
    /**
     * The schedule alarm date information. Can be today / tomorrow / an absolute date
     * 
     * @return The schedule alarm date information.
     */
    public String getRelativeNextEnabledAlarmTriggerDate() {

        // Today and tomorrow labels come from string resources; later dates use the full
        // weekday-and-date pattern. Returns null when no alarm is enabled.
        if (mServices.getNumEnabledAlarm() > 0) {
        	String today = mContext.getResources().getString(R.string.today);
        	String tomorrow = mContext.getResources().getString(R.string.tomorrow);
            return mServices.getRelativeNextEnabledAlarmTriggerDate(today, tomorrow, "EEEE, dd MMMM yyyy");
        } else {
            return null;
        }
    }


    public void updateAlarmTone() {
    }


    /**
     * update alarmItem as default alarm tone and sound type
     */
    public void updateDefaultAlarmSound(Alarm alarm) {
        mServices.updateDefaultAlarmSound(alarm.data());
    }

    /**
     * For nextAlarm reports, this function reports the new updated alarm sound type
     */
    public int getUpdatedAlarmSoundType() {
        return mServices.getUpdatedAlarmSoundType();
    }

    /**
     * For nextAlarm reports, this function reports the new updated alarm sound tone
     */
    public String getUpdatedAlarmSoundTone() {
        return mServices.getUpdatedAlarmSoundTone();
    }


    public void addListener(Listener listener) {
        // Adding the same listener twice has no effect.
        if (!mListeners.contains(listener)) mListeners.add(listener);
    }

    public void removeListener(Listener listener) {
        if (mListeners.contains(listener)) mListeners.remove(listener);
    }


    /**
     * Runs for each event that passes the observer's filter, and notifies listeners in
     * registration order by iterating mListeners directly. A callback must not add or remove
     * listeners while a loop runs. A list-refresh event rebuilds the local list first, so
     * listeners already see the new alarms.
     */
    void handleEvent(CtAlarmClockAppLogicCallbackWrapper event) {
        // alarm clock's events
        switch (event.getEvent()) {
        case REFRESH_ALARM_LIST: {
            refreshAlarms();
            for (Listener listener : mListeners) listener.onAlarmListChanged();
            break;
        }
        case ALARM_TONE_STOP: {
            for (Listener listener : mListeners) listener.onAlarmToneStopped();
            break;
        }
      case UPDATE_NEXT_ACTIVE_ALARM: {
            for (Listener listener : mListeners) listener.updateNextActiveAlarm();
            break;
        }
        default:
            Log.i(TAG, "handleEvent() - unhandled: " + event.getEvent());
            break;
        }

    }        
}
