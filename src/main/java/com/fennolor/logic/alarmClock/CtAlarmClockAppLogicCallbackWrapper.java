/*
 * Pairs one alarm-clock app event with a copied list of its arguments, so a callback can read the
 * event and fetch each argument by position.
 */
package com.fennolor.logic.alarmClock;

import java.util.ArrayList;

public class CtAlarmClockAppLogicCallbackWrapper
{
    CtAlarmClockAppEvents m_event;
    ArrayList<Object> m_paramList = null;

    public CtAlarmClockAppLogicCallbackWrapper(CtAlarmClockAppEvents event, Object[] paramList)
    {
        m_event = event;

        // A null array leaves the list empty, so getParam returns null for every non-negative
        // index.
        m_paramList = new ArrayList<>();
        if (paramList != null)
            for (Object param : paramList)
                m_paramList.add(param);
    }

    // Getter
    public CtAlarmClockAppEvents getEvent() { return m_event; }
    public Object getParam(int index)
    {
        // An index at or past the end returns null rather than throwing.
        if (index < m_paramList.size())
        {
            Object param = m_paramList.get(index);
            return param;
        }

        return null;
    }

}
