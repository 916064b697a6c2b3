package com.fennolor.ossrv.alarm;

import android.os.Parcel;
import android.os.Parcelable;

import com.fennolor.lib.utility.CtUtilityTime;

/**
 * CtAlarmSetting is an object holding alarm information.
 * It implements Parcelable interface, so that can be passed between activities.  
 * @ingroup alarm
 */
public class CtAlarmSettingItem implements Parcelable {
	
	/**
	 * Parcel name. Mainly used in intent data extra.
	 */
	public static final String PARCEL_NAME = "com.fennolor.logic.alarmClock.parcel.CtAlarmSettingItem";
	
	/**
	 * -1 until the item has been stored and given a database row ID.
	 */
	int			m_alarmID = -1;
	long 		m_triggerAtTimeRTC;
	String		m_alarmIntent;
	int			m_type;
	long		m_interval;
	boolean		m_wakeupOnTrigger;
	boolean		m_rescheduleOnReboot;	
	
	/**
	 * The constructor.
	 * @param triggerAtTimeRTC		The alarm trigger time in RTC format
	 * @param alarmIntent			Pending intent to be triggered as Android intent string.
	 * @param type					Pending intent type.
	 * @param interval				The trigger repeat interval. 0 mean not repeat.
	 * @param wakeupOnTrigger		If the device need to wake up when alarm triggers.
	 * @param rescheduleOnReboot	If the alarm should be rescheduled when the device reboots.
	 */
	public CtAlarmSettingItem(long triggerAtTimeRTC, String alarmIntent, int type, long interval, boolean wakeupOnTrigger, boolean rescheduleOnReboot) {
		m_triggerAtTimeRTC = triggerAtTimeRTC;
		m_alarmIntent = alarmIntent;
		m_type = type;
		m_interval = interval;
		m_wakeupOnTrigger = wakeupOnTrigger;
		m_rescheduleOnReboot = rescheduleOnReboot;
	}
	
	/**
	 * Create a CtAlarmSetting from a Parcel.
	 * A static CREATOR instance is needed as definition of Parcelable interface.
	 * @param in	The given Parcel containing an alarm setting item.
	 */
	private CtAlarmSettingItem(Parcel in) {
		// Fields are read in exactly the order writeToParcel writes them; changing one side
		// requires changing the other.
		m_alarmID = in.readInt();
		m_triggerAtTimeRTC = in.readLong();
		m_alarmIntent = in.readString();
		m_type = in.readInt();
		m_interval = in.readLong();
		// Booleans are written as 1 or 0; any other value reads back as false.
		m_wakeupOnTrigger = in.readInt() == 1;
		m_rescheduleOnReboot = in.readInt() == 1;
	}
	
	/**
	 * Get the alarm ID associated with the alarm setting item.
	 * @return Alarm ID.
	 */
	public int getAlarmID()
	{
		return m_alarmID;
	}
	
	/**
	 * Get the time when alarm is triggered.
	 * @return RTC trigger time.
	 */
	public long getTriggerTime()
	{
		return m_triggerAtTimeRTC;
	}
	
	/**
	 * Get the intent to be fire when alarm is triggered. The intent will be in string form.
	 * @return The intent in string form.
	 */
	public String getIntent()
	{
		return m_alarmIntent;
	}
	
	/**
	 * Get the type of the alarm set in the alarm setting item.
	 * Type can be either broadcast, service or activity intent.
	 * @return Alarm type.
	 */
	public int getType()
	{
		return m_type;
	}
	
	/**
	 * Get the triggering interval in millisecond of an alarm.
	 * Put 0 will mean the alarm is not repeat
	 * @return The alarm interval in millisecond.
	 */
	public long getInterval()
	{
		return m_interval;
	}
	
	/**
	 * Check if the alarm should wake up the device when being triggered.
	 * @return True if the device should wake up on triggering of alarm.
	 */
	public boolean isWakeupOnTrigger()
	{
		return m_wakeupOnTrigger;
	}
	
	/**
	 * Check if the alarm should be rescheduled when the device reboots.
	 * @return True if the device should reschedule alarm on reboot.
	 */
	public boolean isRescheduleOnReboot()
	{
		return m_rescheduleOnReboot;
	}
	
	/**
	 * Get the next trigger time of an alarm.
	 * If the trigger time is not repeat, result will be equal to trigger time. If 
	 * the trigger time is repeat, the next future trigger time will be return.
	 * @return The next future trigger time.
	 */
	public long getNextTriggerTime()
	{
		// Steps forward from the stored trigger time by whole intervals to the first time strictly
		// after now. Example: trigger 1000, interval 500, now 2000 gives 2500. A negative interval
		// never terminates.
		if (m_interval != 0){
			//if repetitive, find out the next trigger time
			long currentTime = CtUtilityTime.getCurrentTime().getTimeInMillis();
			long alarmTime = m_triggerAtTimeRTC;
			while (alarmTime <= currentTime){
				alarmTime = alarmTime + m_interval;
			}
			return alarmTime;
		}
		else{
			return m_triggerAtTimeRTC;
		}
	}
	
	/**
	 * The constructor for creating an alarm item which has already inserted into DB.
	 * @param alarmID				The alarm Id of the alarm item.
	 * @param triggerAtTimeRTC		The alarm trigger time in RTC format
	 * @param alarmIntent			Pending intent to be triggered as Android intent string.
	 * @param type					Pending intent type.
	 * @param interval				The trigger repeat interval. 0 mean not repeat.
	 * @param wakeupOnTrigger		If the device need to wake up when alarm triggers.
	 * @param rescheduleOnReboot	If the alarm should be rescheduled when the device reboots.
	 */
	public CtAlarmSettingItem(int alarmID, long triggerAtTimeRTC, String alarmIntent, int type, long interval, boolean wakeupOnTrigger, boolean rescheduleOnReboot) {
		// Used when loading from the database, where the row ID is already known.
		this(triggerAtTimeRTC, alarmIntent, type, interval, wakeupOnTrigger, rescheduleOnReboot);
		m_alarmID = alarmID;
	}
	
	/*
	 * (non-Javadoc)
	 * @see java.lang.Object#toString()
	 */
	public String toString(){
		return "(" + String.valueOf(m_alarmID) + ") Time " + CtUtilityTime.getDateTimeString(CtUtilityTime.getTimeAt(m_triggerAtTimeRTC)) + " " + m_alarmIntent + " Type " + String.valueOf(m_type) + " Interval " + m_interval + " Wake On Trigger " + String.valueOf(m_wakeupOnTrigger) + " Reschedule on Reboot " + String.valueOf(m_rescheduleOnReboot);
	}
	
	/*
	 * (non-Javadoc)
	 * @see android.os.Parcelable#describeContents()
	 */
	public int describeContents() {
		return 0;
	}

	/* (non-Javadoc)
	 * @see android.os.Parcelable#writeToParcel(android.os.Parcel, int)
	 */
	public void writeToParcel(Parcel dest, int flags) {
        // Field order must match the Parcel constructor.
        dest.writeInt(m_alarmID); 
        dest.writeLong(m_triggerAtTimeRTC);
        dest.writeString(m_alarmIntent);
        dest.writeInt(m_type);
        dest.writeLong(m_interval);
        dest.writeInt(m_wakeupOnTrigger ? 1 : 0);
        dest.writeInt(m_rescheduleOnReboot ? 1 : 0);
    }
	
	/**
	 * A static CREATOR instance is needed as definition of Parcelable interface.
	 * This field confirms that this object is Parcelable
	 */
	public static final Parcelable.Creator<CtAlarmSettingItem> CREATOR = new Parcelable.Creator<CtAlarmSettingItem>() {
        public CtAlarmSettingItem createFromParcel(Parcel in) {
            return new CtAlarmSettingItem(in);   
        }

        public CtAlarmSettingItem[] newArray(int size) {
            return new CtAlarmSettingItem[size];
        }
    };


}
