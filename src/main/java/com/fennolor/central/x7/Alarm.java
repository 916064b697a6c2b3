/*
 * Wraps one alarm-clock setting item and exposes its fields through app-level getters and setters.
 * It converts the item's integer sound-type and output-mode codes to and from the nested Sound and
 * Output enums. Every read and write goes straight to the wrapped item, so anyone holding the same
 * item sees changes made through an Alarm. Sound and Output are plain value holders, built fresh
 * on each read and unpacked field by field on each write.
 */
package com.fennolor.central.x7;

import com.fennolor.logic.alarmClock.CtAlarmClockAppLogic;
import com.fennolor.logic.alarmClock.CtAlarmClockSettingItem;

import java.util.Calendar;

public class Alarm {
    static public final int ALARM_NAME_MAX_LENGTH = 30;
    /**
     * Repeat masks are sets of day bits. WEEKDAYS sets the low five bits (31) and WEEKEND the next
     * two (96); together they give EVERYDAY (31 | 96 = 127), and NONE sets no day.
     */
    static public final byte REPEAT_NONE = 0;
    static public final byte REPEAT_EVERYDAY = 127;
    static public final byte REPEAT_WEEKDAYS = 31;
    static public final byte REPEAT_WEEKEND = 96;
    static public final byte DEFAULT_REPEAT_MASK = REPEAT_NONE;
    static public final boolean DEFAULT_ENABLE = true;

    private CtAlarmClockSettingItem mAlarm;

    public static Alarm create(String name) {
        Calendar now = Calendar.getInstance();
        int hour = now.get(Calendar.HOUR_OF_DAY);
        int min = now.get(Calendar.MINUTE);
        // A new alarm starts at the current hour and minute, enabled and not repeating. The name
        // is used as given, with no check against ALARM_NAME_MAX_LENGTH.
        CtAlarmClockSettingItem item = new CtAlarmClockSettingItem(name, DEFAULT_ENABLE, hour, min, -1, DEFAULT_REPEAT_MASK);
        Alarm alarm = new Alarm(item);
        return alarm;
    }

    public Alarm(CtAlarmClockSettingItem item) {
        mAlarm = item;
    }

    public CtAlarmClockSettingItem data() {
        return mAlarm;
    }

    public int id() {
        return mAlarm.getAssociatedAlarmID();
    }
    public String name() {
        return mAlarm.getName();
    }
    public boolean isEnabled() {
        return mAlarm.isEnabled();
    }
    public int hourOfDay() {
        return mAlarm.getAlarmTimeHr();
    }
    public int minute() {
        return mAlarm.getAlarmTimeMin();
    }
    public int volume() {
        return mAlarm.getVolumeSetting();
    }
    public byte repeat() {
        return mAlarm.getAlarmRepeatMask();
    }
    public boolean snoozeEnabled() {
        return mAlarm.isSnoozeEnabled();
    }
    public int snoozeInMinutes() {
        return mAlarm.getSnoozeDurationMinutes();
    }
    /**
     * Each call returns a new Sound, so changing it has no effect until it is passed back through
     * setSound.
     */
    public Sound sound() {
        Sound sound = new Sound();
        sound.type = Sound.intToType(mAlarm.getAlarmType());
        sound.filePath = mAlarm.getAlarmTone();
        return sound;
    }
    /**
     * Each call returns a new Output. name and deviceId come from the item's associated Bluetooth
     * device fields and are written back only by setOutput.
     */
    public Output output() {
        Output output = new Output();
        output.type = Output.intToType(mAlarm.getMode());
        output.name = mAlarm.getAssociatedBTDevName();
        output.deviceId = mAlarm.getAssociatedBTDevMacAddress();
        return output;
    }

    public void setEnable(boolean enable) {
        mAlarm.setEnabled(enable);
    }
    public void setName(String name) {
        mAlarm.setName(name);
    }
    public void setHourOfDay(int hourOfDay) {
        mAlarm.setAlarmTimeHR(hourOfDay);
    }
    public void setMinute(int minute) {
        mAlarm.setAlarmTimeMin(minute);
    }
    public void setVolume(int volume) {
        mAlarm.setVolumeSetting(volume);
    }
    public void setRepeat(byte dayMask) {
        mAlarm.setAlarmRepeatMask(dayMask);
    }
    static public int[] snoozeDurations() {
        return CtAlarmClockSettingItem.ALARM_SNOOZE_DURATION_SETTING;
    }
    public void setEnableSnooze(boolean enable) {
        mAlarm.setSnoozeEnabled(enable);
    }
    public void setSnoozeInMinutes(int minutes) {
        mAlarm.setSnoozeDurationMinutes(minutes);
    }
    public void setSound(Sound sound) {
        mAlarm.setAlarmType(Sound.typeToInt(sound.type));
        mAlarm.setAlarmTone(sound.filePath);
    }
    public void setOutput(Output output) {
        mAlarm.setMode(Output.typeToInt(output.type));
        mAlarm.setAssociatedBTDevName(output.name);
        mAlarm.setAssociatedBTDevMacAddress(output.deviceId);
    }

    public static class Sound {
        public enum Type { ringTone, alarmTone, music };

        public Type type;
        public String filePath;

        /**
         * Code 1 is music and 2 is alarm tone; any other value, including 0, reads as ring tone.
         * An unknown code therefore becomes 0 after a round trip through typeToInt.
         */
        static Type intToType(int i) {
            switch(i) {
            case 1: return Type.music;
            case 2: return Type.alarmTone;
            default: return Type.ringTone;
            }
        }
        static int typeToInt(Type type) {
            switch (type) {
            case music: return 1;
            case alarmTone: return 2;
            default: return 0;
            }
        }

        /**
         * Gets the display name from the shared alarm-clock logic singleton, passing the numeric
         * type code along with the file path.
         */
        public String name() {
            CtAlarmClockAppLogic service = CtAlarmClockAppLogic.instance();
            return service.getAlarmToneName(typeToInt(type), filePath);
        }
    }

    public static class Output {
        public enum Type { none, local, bluetooth, both }

        public Type type;
        public String name;
        public String deviceId;

        /**
         * Codes 1 to 3 map to local, bluetooth and both. Every other value reads as none and is
         * written back as 0.
         */
        static Type intToType(int i) {
            switch (i) {
            case 1: return Type.local;
            case 2: return Type.bluetooth;
            case 3: return Type.both;
            default: return Type.none;
            }
        }
        static int typeToInt(Type type) {
            switch (type) {
            case local: return 1;
            case bluetooth: return 2;
            case both: return 3;
            default: return 0;
            }
        }
    }
}
