/*
 * Bundles an event code with its parameters copied in order into a list; a null array gives an
 * empty list.
 */
package com.fennolor.lib.utility;

import java.util.ArrayList;

public class CallbackWrapper {
	int m_event;
	ArrayList<Object> m_paramList = null;
	
	public CallbackWrapper(int event, Object[] paramList) {
		m_event = event;
		m_paramList =  new ArrayList<Object>();
		
		if (paramList != null)
			for (Object param:paramList) {
				m_paramList.add(param);
			}
	}
	
	public int getEvent() {
		return m_event;
	}
	
	/**
	 * An index past the end gives null; a negative index throws.
	 */
	public Object getParam(int index) {
		if (index < m_paramList.size())
			return m_paramList.get(index);
		else
			return null;
	}
}
