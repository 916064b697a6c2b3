/*
 * Pairs a CtBluetoothDeviceManagerEvents value with a copied list of its parameters, so an event
 * and its arguments travel as one object.
 */
package com.fennolor.ossrv.bluetooth;

import java.util.ArrayList;

public class CtBluetoothDeviceManagerCallbackWrapper {
    CtBluetoothDeviceManagerEvents m_event = null;
    ArrayList<Object> m_paramList = null;

    public CtBluetoothDeviceManagerCallbackWrapper(CtBluetoothDeviceManagerEvents event, Object[] paramList) {
        m_event = event;

        m_paramList = new ArrayList<Object>();
        if (paramList != null) {
            for (Object param : paramList) {
                m_paramList.add(param);
            }
        }
    }

    public CtBluetoothDeviceManagerEvents getEvent() {
        return m_event;
    }

    /**
     * An index past the end gives null instead of throwing. A null paramList leaves the list
     * empty, so every index is past the end.
     */
    public Object getParam(int i) {
        if (i < m_paramList.size())
            return m_paramList.get(i);
        return null;
    }
}
