/*
 * Holds one alarm's settings and runtime state, and can be sent between Android components through
 * a Parcel. The private Parcel constructor reads fields in exactly the order writeToParcel writes
 * them, and CREATOR uses that constructor, so the two methods must change together. Repeat days
 * are stored as a 7-bit byte mask, one bit per weekday. calculateNextTriggerTime turns the stored
 * hour, minute and mask into an epoch-millisecond time, and getRepeatMask and
 * getRepeatMaskFromDayOfWeek build and test that mask.
 */
package com.fennolor.logic.alarmClock;

import android.os.Parcel;
import android.os.Parcelable;

import com.fennolor.lib.utility.CtUtilitySystemCheck;
import com.fennolor.lib.utility.CtUtilityTime;

import java.util.Calendar;

/** 
 * Represent a single entry in Alarm List 
 * */
public class CtAlarmClockSettingItem implements Parcelable 
{
	/**
	 * Key string under which an item of this class can be stored, for example in an Intent extra.
	 */
	public static final String PARCEL_NAME = "com.fennolor.logic.alarmClock.parcel.CtAlarmClockSettingItem";

	public final static int ALARM_NAME_MAX_CH_COUNT						= 30;

	/**
	 * Mode values are bit flags, so 0x1 | 0x2 = 0x3 selects both local and Bluetooth at once.
	 */
	public final static int ALARM_MODE_MASK_LOCAL						= 0x1;
	public final static int ALARM_MODE_MASK_BT							= 0x2;

	private static final int[] ALARM_MODE_SETTING = 
	{
		ALARM_MODE_MASK_LOCAL, 
		ALARM_MODE_MASK_BT,
		ALARM_MODE_MASK_LOCAL | ALARM_MODE_MASK_BT
	};
	// Combined local + BT mode is not offered on ZiiO / Creative Android devices
	private static final int[] ALARM_MODE_SETTING_ZII = 
	{
		ALARM_MODE_MASK_LOCAL,
		ALARM_MODE_MASK_BT
	};
	public final static int ALARM_REPEAT_MODE_NONE						= 0x0;
	public final static int ALARM_REPEAT_MODE_DAILY						= 0x1;
	public final static int ALARM_REPEAT_MODE_WEEKDAY					= 0x2;
	public final static int ALARM_REPEAT_MODE_WEEKEND					= 0x3;
	public final static int ALARM_REPEAT_MODE_CUSTOM					= 0x4;
	/**
	 * Holds only three of the five repeat modes above, in this order: none, daily, custom.
	 */
	public final static int[] ALARM_REPEAT_SETTING						= 
	{
		CtAlarmClockSettingItem.ALARM_REPEAT_MODE_NONE,
		CtAlarmClockSettingItem.ALARM_REPEAT_MODE_DAILY, 
		CtAlarmClockSettingItem.ALARM_REPEAT_MODE_CUSTOM, 
	};
	
	/**
	 * Day bits run from Monday (bit 0) to Sunday (bit 6), so DAILY 0x7f sets all seven, WEEKDAY
	 * 0x1f is Monday to Friday, and WEEKEND 0x60 is Saturday plus Sunday.
	 */
	public final static byte ALARM_REPEAT_MASK_NONE						= 0x0;
	public final static byte ALARM_REPEAT_MASK_MONDAY					= 0x1;
	public final static byte ALARM_REPEAT_MASK_TUESDAY					= 0x2;
	public final static byte ALARM_REPEAT_MASK_WEDNESDAY				= 0x4;
	public final static byte ALARM_REPEAT_MASK_THURSDAY					= 0x8;
	public final static byte ALARM_REPEAT_MASK_FRIDAY					= 0x10;
	public final static byte ALARM_REPEAT_MASK_SATURDAY					= 0x20;
	public final static byte ALARM_REPEAT_MASK_SUNDAY					= 0x40;
	public final static byte ALARM_REPEAT_MASK_DAILY					= 0x7f;
	public final static byte ALARM_REPEAT_MASK_WEEKDAY					= 0x1f;
	public final static byte ALARM_REPEAT_MASK_WEEKEND					= 0x60;

	public final static int[] ALARM_DURATION_SETTING					= { 5, 10, 15, 30, 60 };	// In minute
	public final static int ALARM_VOLUME_MAX							= 100;

	public final static int ALARM_TYPE_RINGTONE							= 0x0;
	public final static int ALARM_TYPE_MUSIC							= 0x1;
	public final static int ALARM_TYPE_ALARMTONE						= 0x2;

	public final static int[] ALARM_SNOOZE_DURATION_SETTING				= { 5, 10, 15, 30 };	// In minute
	/**
	 * A negative sentinel, so any check on the snooze count has to treat -1 as unbounded rather
	 * than as a count.
	 */
	public final static int ALARM_SNOOZE_MAXCOUNT_NO_LIMIT				= -1;
	public final static int[] ALARM_SNOOZE_MAXCOUNT_SETTING				= { 1, 2, 3, ALARM_SNOOZE_MAXCOUNT_NO_LIMIT };

	/**
	 * Rebuilds items through the private Parcel constructor.
	 */
	public final static Parcelable.Creator<CtAlarmClockSettingItem> CREATOR = new Parcelable.Creator<CtAlarmClockSettingItem>() 
	{
		@Override
		public CtAlarmClockSettingItem createFromParcel(Parcel in) 
		{
			return new CtAlarmClockSettingItem(in);
		}

		@Override
		public CtAlarmClockSettingItem[] newArray(int size) 
		{
			return new CtAlarmClockSettingItem[size];
		}
	};
	
	private boolean m_isEnabled										= false;

	/**
	 * Stays -1 until setID is called; neither constructor assigns it.
	 */
	private int m_alarmSettingID									= -1;
	private String m_alarmName										= null;
	/**
	 * Returned by getTriggerTime only while the alarm is enabled; 0 means no trigger time is set.
	 */
	private long m_triggerTime										= 0;
	private long m_lastTriggerTime									= 0;

	private int m_alarmTimeHr										= 0;
	private int m_alarmTimeMin										= 0;

	private int	m_associatedAlarmID									= -1;
	/**
	 * Zero means a one-shot alarm. Any day bit makes calculateNextTriggerTime search forward for a
	 * matching day.
	 */
	private byte m_alarmRepeatMask									= ALARM_REPEAT_MASK_NONE;

	private int m_alarmMode											= ALARM_MODE_MASK_LOCAL;
	private int m_alarmVolume										= 50;
	
	private String m_BTDevName										= null;
	private String m_BTDevMacAdd									= null;
	private int m_associatedBtWakeID									= -1;

	private int m_alarmDurationMinutes								= 15;

	private String m_alarmTone										= null;
	private int m_alarmType											= ALARM_TYPE_RINGTONE;

	private boolean m_snoozeEnabled									= false;
	private int m_snoozeDurationMinutes								= 5;
	/**
	 * Defaults to the no-limit sentinel, -1.
	 */
	private int m_snoozeMaxCount									= ALARM_SNOOZE_MAXCOUNT_NO_LIMIT;
	private int m_snoozeCount										= 0;
	private int	m_associatedSnoozeID								= -1;

	private int m_alarmTimeoutTriggerID								= -1;

	/**
	 * Field order must match writeToParcel exactly, because a Parcel has no field names and is
	 * read back by position. Booleans arrive as ints, and any value other than 1 reads as false.
	 */
	private CtAlarmClockSettingItem(Parcel in) 
	{
		m_isEnabled													= (in.readInt() == 1 ? true : false);
		m_alarmSettingID											= in.readInt();
		m_alarmName													= in.readString();

		m_alarmTimeHr												= in.readInt();
		m_alarmTimeMin												= in.readInt();
		m_triggerTime												= in.readLong();
		m_lastTriggerTime											= in.readLong();
		m_associatedAlarmID											= in.readInt();
		m_alarmRepeatMask											= in.readByte();
		m_alarmMode													= in.readInt();
		m_alarmVolume												= in.readInt();
		m_BTDevName													= in.readString();
		m_BTDevMacAdd												= in.readString();
		m_associatedBtWakeID										= in.readInt();

		m_alarmDurationMinutes										= in.readInt();

		m_alarmTone													= in.readString();
		m_alarmType													= in.readInt();

		m_snoozeEnabled												= (in.readInt() == 1 ? true : false);
		m_snoozeDurationMinutes										= in.readInt();
		m_snoozeMaxCount											= in.readInt();
		m_snoozeCount												= in.readInt();
		m_associatedSnoozeID										= in.readInt();

		m_alarmTimeoutTriggerID										= in.readInt();
	}

	/**
	 * Only name, enabled state, time, associated ID and repeat mask are taken from arguments; the
	 * alarm type and tone come from the CtAlarmClockAppLogic singleton. Every other field keeps
	 * its declared default: ID -1, local mode, volume 50, 15-minute duration and snooze off.
	 */
	public CtAlarmClockSettingItem(String name, boolean enabled, 
			int time1Hr, int time1Min, int associatedAlarmID, byte repeatMask) 
	{
		m_alarmName													= name;
		m_isEnabled													= enabled;
		m_alarmTimeHr												= time1Hr;
		m_alarmTimeMin												= time1Min;
		m_associatedAlarmID											= associatedAlarmID;
		m_alarmRepeatMask											= repeatMask;
		
		// Set default ringtone type
		m_alarmType													= CtAlarmClockAppLogic.instance().getDefaultRingtoneType();
		
		// Set default ringtone
		m_alarmTone													= CtAlarmClockAppLogic.instance().getDefaultRingtoneFilePath();
	}

	public boolean isEnabled()
	{
		return m_isEnabled;
	}

	public void setEnabled( boolean is ) 
	{
		m_isEnabled													= is;
	}

	public int getID()
	{
		return m_alarmSettingID;
	}

	public void setID( int id ) 
	{
		m_alarmSettingID											= id;
	}

	public String getName()
	{
		return m_alarmName;
	}

	public void setName( String name ) 
	{
		m_alarmName													= name;
	}

	public int getMode()
	{
		return m_alarmMode;
	}

	public void setMode( int mode ) 
	{
		m_alarmMode													= mode;
	}

	public String getAssociatedBTDevName()
	{
		// Null is mapped to an empty string here, but getAssociatedBTDevMacAddress below can still
		// return null.
		return m_BTDevName != null ? m_BTDevName : "";
	}

	public void setAssociatedBTDevName( String devName ) 
	{
		m_BTDevName													= devName;
	}

	public String getAssociatedBTDevMacAddress()
	{
		return m_BTDevMacAdd;
	}

	public void setAssociatedBTDevMacAddress( String devMacAdd ) 
	{
		m_BTDevMacAdd												= devMacAdd;
	}

	public int getVolumeSetting()
	{
		return m_alarmVolume;
	}

	public void setVolumeSetting( int volume ) 
	{
		m_alarmVolume												= volume;
	}

	public int getDurationSettingMinutes()
	{
		return m_alarmDurationMinutes;
	}

	public void setDurationSettingMinutes(int min)
	{
		m_alarmDurationMinutes										= min;
	}

	public String getAlarmTone()
	{
		return m_alarmTone;
	}

	public void setAlarmTone( String alarmTone ) 
	{
		m_alarmTone													= alarmTone;
	}

	public int getAlarmType()
	{
		return m_alarmType;
	}

	public void setAlarmType( int type ) 
	{
		m_alarmType													= type;
	}

	public boolean isSnoozeEnabled()
	{
		return m_snoozeEnabled;
	}

	public void setSnoozeEnabled( boolean enable ) 
	{
		m_snoozeEnabled												= enable;
	}

	public int getSnoozeDurationMinutes()
	{
		return m_snoozeDurationMinutes;
	}

	public void setSnoozeDurationMinutes(int min)
	{
		m_snoozeDurationMinutes										= min;
	}

	public int getSnoozeMaxCount()
	{
		return m_snoozeMaxCount;
	}

	public void setSnoozeMaxCount(int maxCount)
	{
		m_snoozeMaxCount											= maxCount;
	}

	public int getSnoozeCount()
	{
		return m_snoozeCount;
	}

	public void setSnoozeCount( int count ) 
	{
		m_snoozeCount												= count;
	}

	/**
	 * No bound is applied here; the count is not compared with m_snoozeMaxCount.
	 */
	public void increaseSnoozeCount()
	{
		m_snoozeCount++;
	}

	public void resetSnoozeCount()
	{
		m_snoozeCount												= 0;
	}

	public int getAlarmTimeHr()
	{
		return m_alarmTimeHr;
	}

	public void setAlarmTimeHR( int hour ) 
	{
		m_alarmTimeHr												= hour;
	}

	public int getAlarmTimeMin()
	{
		return m_alarmTimeMin;
	}

	public void setAlarmTimeMin( int min ) 
	{
		m_alarmTimeMin												= min;
	}

	public int getAssociatedAlarmID()
	{
		return m_associatedAlarmID;
	}

	public void setAssociatedAlarmID( int id ) 
	{
		m_associatedAlarmID											= id;
	}

	public int getAssociatedSnoozeID()
	{
		return m_associatedSnoozeID;
	}

	public void setAssociatedSnoozeID( int id ) 
	{
		m_associatedSnoozeID										= id;
	}

	public int getAssociatedBtWakeID()
	{
		return m_associatedBtWakeID;
	}

	public void setAssociatedBtWakeID(int id)
	{
		m_associatedBtWakeID										= id;
	}

	public byte getAlarmRepeatMask()
	{
		return m_alarmRepeatMask;
	}
	
	public void setAlarmRepeatMask(byte mask)
	{
		m_alarmRepeatMask											= mask;
	}
	
	// Get the next trigger time of this alarm (not considering snooze, etc)
	public long calculateNextTriggerTime()
	{		
		// Takes the calendar that CtUtilityTime.getNextTimeAt returns for the stored hour and
		// minute as the first candidate. For a one-shot alarm that candidate is the result.
		Calendar calendar 											= CtUtilityTime.getNextTimeAt( m_alarmTimeHr, m_alarmTimeMin );
		
		// If it's repeat alarm, find next applicable date within a week
		if( m_alarmRepeatMask != ALARM_REPEAT_MASK_NONE )
		{
			boolean found											= false;
			// With at least one of the seven day bits set, a match comes within seven consecutive
			// days, so the loop adds at most six days.
			while( !found )
			{
				// Calendar.DAY_OF_WEEK runs from SUNDAY to SATURDAY, so it has to be converted to
				// this class's Monday-first bit before testing.
				byte calendarDayMask								= getRepeatMaskFromDayOfWeek( calendar.get(Calendar.DAY_OF_WEEK) );
				// Example: the mask is WEEKDAY 0x1f and the candidate is Saturday. Saturday 0x20 &
				// 0x1f = 0, so a day is added. Sunday 0x40 & 0x1f = 0, so another day is added.
				// Monday 0x01 & 0x1f = 1, so the search stops, and the result is Monday at the
				// same hour and minute.
				if( (m_alarmRepeatMask & calendarDayMask) == 0 )
				{
					// Adds one calendar day, so the wall-clock time of the result stays the same
					// across a daylight-saving change.
					calendar.add(Calendar.DAY_OF_MONTH, 1);
				}
				else
				{
					found 											= true;
				}
			}
		}

		return calendar.getTimeInMillis();
	}
	
	public void setTriggerTime( long timeMillis )
	{
		m_triggerTime												= timeMillis;
	}
	
	public long getTriggerTime()
	{
		// A disabled alarm reports 0 whatever time is stored, but setTriggerTime still stores the
		// value, so it reappears once the alarm is re-enabled.
		return m_isEnabled ? m_triggerTime : 0;
	}
	
	public void setLastTriggerTime( long timeMillis )
	{
		m_lastTriggerTime											= timeMillis;
	}
	
	public long getLastTriggerTime()
	{
		return m_lastTriggerTime;
	}

	// Alarm timeout handling
	public void setAlarmTimeoutID( int alarmTimeoutID )
	{
		m_alarmTimeoutTriggerID										= alarmTimeoutID;
	}

	public int getAlarmTimeoutID()
	{
		return m_alarmTimeoutTriggerID;
	}

	public static int[] getSupportedAlarmModes()
	{
		// Both checks come from CtUtilitySystemCheck; if either one is true, the two-entry list
		// without the combined mode is returned.
		if(CtUtilitySystemCheck.isZiiO() || CtUtilitySystemCheck.isCreativeAndroid())
		{
			// Returns the static array itself, not a copy, so writing into the result changes what
			// every later caller gets.
			return ALARM_MODE_SETTING_ZII;
		}
		else
		{
			return ALARM_MODE_SETTING;
		}
	}
	
	@Override
	public String toString() 
	{
		String triggerTimeTxt;
		// The next trigger time is printed only when a last trigger time exists; otherwise the
		// whole entry reads "Never".
		if( m_lastTriggerTime != 0 )
		{
			triggerTimeTxt											= CtUtilityTime.getDateTimeString( CtUtilityTime.getTimeAt( m_lastTriggerTime ) );
			triggerTimeTxt											+= "\nTrigger Time ";
			// A stored trigger time of 0 prints as "None" instead of being formatted as a date.
			triggerTimeTxt											+= m_triggerTime == 0 ? "None" : CtUtilityTime.getDateTimeString(CtUtilityTime.getTimeAt( m_triggerTime));
		}
		else
		{
			triggerTimeTxt											= "Never";
		}

		return "isEnabled " + m_isEnabled
				+ "\nalarmID " + m_alarmSettingID
				+ "\nname " + m_alarmName
				+ "\ntime " + m_alarmTimeHr + ":" + m_alarmTimeMin
				+ "\nassociated alarm ID " + m_associatedAlarmID 
				+ "\nrepeatMask " + m_alarmRepeatMask 
				+ "\nalarmMode " + m_alarmMode 
				+ "\nalarmVolume " + m_alarmVolume 
				+ "\nBT dev name " + m_BTDevName 
				+ "\nBT dev Mac Addr " + m_BTDevMacAdd 
				+ "\nassociated BT ID " + m_associatedBtWakeID 
				+ "\nalarmDurationMinutes " + m_alarmDurationMinutes
				+ "\nalarmTone " + m_alarmTone
				+ "\nalarmType " + m_alarmType
				+ "\nSnoozeEnabled " + m_snoozeEnabled
				+ "\nSnoozeDurationMinutes " + m_snoozeDurationMinutes
				+ "\nSnoozeMaxCount " + m_snoozeMaxCount
				+ "\nSnoozeCount " + m_snoozeCount
				+ "\nAssociated Snooze ID " + m_associatedSnoozeID
				+ "\nLast Triggered " + triggerTimeTxt;
	}

	@Override
	public int describeContents() 
	{
		return 0;
	}

	/**
	 * Must write each field in the same order and with the same type that the Parcel constructor
	 * reads. A mismatch shifts every later field when the item is read back. Booleans are written
	 * as 1 or 0.
	 */
	@Override
	public void writeToParcel( Parcel out, int flags ) 
	{
		out.writeInt( m_isEnabled == true ? 1 : 0 );
		out.writeInt( m_alarmSettingID );
		out.writeString( m_alarmName );

		out.writeInt( m_alarmTimeHr );
		out.writeInt( m_alarmTimeMin );
		out.writeLong( m_triggerTime );
		out.writeLong( m_lastTriggerTime );
		out.writeInt( m_associatedAlarmID );
		out.writeByte( m_alarmRepeatMask );
		out.writeInt( m_alarmMode );
		out.writeInt( m_alarmVolume );
		out.writeString( m_BTDevName );
		out.writeString( m_BTDevMacAdd );
		out.writeInt( m_associatedBtWakeID );

		out.writeInt( m_alarmDurationMinutes );

		out.writeString( m_alarmTone );
		out.writeInt( m_alarmType );

		out.writeInt( m_snoozeEnabled == true ? 1 : 0 );
		out.writeInt( m_snoozeDurationMinutes );
		out.writeInt( m_snoozeMaxCount );
		out.writeInt( m_snoozeCount );
		out.writeInt( m_associatedSnoozeID );

		out.writeInt( m_alarmTimeoutTriggerID );
	}

	/**
	 * ORs one bit per true argument. For example, Monday and Friday give 0x01 | 0x10 = 0x11, and
	 * all seven give 0x7f, equal to ALARM_REPEAT_MASK_DAILY. The cast back to byte is needed
	 * because the bitwise OR widens the operands to int.
	 */
	public static byte getRepeatMask(boolean monday,
			boolean tuesday,
			boolean wednesday,
			boolean thursday,
			boolean friday,
			boolean saturday,
			boolean sunday)
	{
		return (byte)( ((monday == true) ? ALARM_REPEAT_MASK_MONDAY : ALARM_REPEAT_MASK_NONE)
			| ((tuesday == true) ? ALARM_REPEAT_MASK_TUESDAY : ALARM_REPEAT_MASK_NONE)
			| ((wednesday == true) ? ALARM_REPEAT_MASK_WEDNESDAY : ALARM_REPEAT_MASK_NONE)
			| ((thursday == true) ? ALARM_REPEAT_MASK_THURSDAY : ALARM_REPEAT_MASK_NONE)
			| ((friday == true) ? ALARM_REPEAT_MASK_FRIDAY : ALARM_REPEAT_MASK_NONE)
			| ((saturday == true) ? ALARM_REPEAT_MASK_SATURDAY : ALARM_REPEAT_MASK_NONE)
			| ((sunday == true) ? ALARM_REPEAT_MASK_SUNDAY : ALARM_REPEAT_MASK_NONE) );
	}
	
	/**
	 * Maps a java.util.Calendar day constant to its single bit in this class's repeat mask, for
	 * example Calendar.WEDNESDAY to 0x4.
	 */
	public static byte getRepeatMaskFromDayOfWeek(int dayOfWeek)
	{
		byte mask													= CtAlarmClockSettingItem.ALARM_REPEAT_MASK_NONE;
		switch( dayOfWeek )
		{
			case Calendar.SUNDAY:
				mask												= CtAlarmClockSettingItem.ALARM_REPEAT_MASK_SUNDAY;
				break;
			case Calendar.MONDAY:
				mask												= CtAlarmClockSettingItem.ALARM_REPEAT_MASK_MONDAY;
				break;
			case Calendar.TUESDAY:
				mask												= CtAlarmClockSettingItem.ALARM_REPEAT_MASK_TUESDAY;
				break;
			case Calendar.WEDNESDAY:
				mask												= CtAlarmClockSettingItem.ALARM_REPEAT_MASK_WEDNESDAY;
				break;
			case Calendar.THURSDAY:
				mask												= CtAlarmClockSettingItem.ALARM_REPEAT_MASK_THURSDAY;
				break;
			case Calendar.FRIDAY:
				mask												= CtAlarmClockSettingItem.ALARM_REPEAT_MASK_FRIDAY;
				break;
			case Calendar.SATURDAY:
				mask												= CtAlarmClockSettingItem.ALARM_REPEAT_MASK_SATURDAY;
				break;
			// A value that is not a Calendar day constant yields ALARM_REPEAT_MASK_NONE, which
			// matches no repeat day.
			default:
				break;
		};
		return mask;
	}
}
