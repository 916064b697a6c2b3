/*
 * Pairs an event with a copied list of its parameters; a null params array gives an empty list.
 * getParam returns null for any index at or past the end.
 */
package com.fennolor.logic.bluetoothcontrol;

import java.util.ArrayList;

public class CtBluetoothAppLogicCallbackWrapper {
	
	CtBluetoothAppEvents m_event;
	ArrayList<Object> m_paramList = null;

	public CtBluetoothAppLogicCallbackWrapper(CtBluetoothAppEvents event, Object[] params) {
		m_event = event;
		m_paramList = new ArrayList<Object>();
		
		if(params != null) 
			for(Object p : params)
				m_paramList.add(p);
	}
	
	public CtBluetoothAppEvents getEvent() {
		return m_event;
	}
	
	public Object getParam(int index) {
		if(index < m_paramList.size()) 
			return m_paramList.get(index);
		else
			return null;
	}

}
