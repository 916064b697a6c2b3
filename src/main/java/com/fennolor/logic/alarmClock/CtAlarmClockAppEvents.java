/*
 * Names the events the alarm clock logic sends its observers, from list refreshes to a missed
 * alarm.
 */
package com.fennolor.logic.alarmClock;

/**
 * Events the alarm clock logic hands its observers in a CtAlarmClockAppLogicCallbackWrapper.
 */
public enum CtAlarmClockAppEvents
{
    REFRESH_ALARM_LIST,
    MISS_ALARM_NOTIFICATION,
    SHOW_EDIT_ALARM_VIEW,
    ALARM_TONE_STOP,
    UPDATE_NEXT_ACTIVE_ALARM,
    CLOSE_ALARM_TRIGGER_VIEW
}
