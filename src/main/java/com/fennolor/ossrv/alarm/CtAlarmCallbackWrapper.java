package com.fennolor.ossrv.alarm;

/**
 * Wrapper to callback parameter. Mainly serve as type-safe for polymorfism.
 * @ingroup alarm
 */
public class CtAlarmCallbackWrapper {
	
	/**
	 * Opaque callback payload, stored and returned as given, including null.
	 */
	Object m_param = null;
	
	/**
	 * The constructor
	 * @param param 	Callback parameter.
	 */
	public CtAlarmCallbackWrapper(Object param) {
		m_param = param;
	}
	
	/**
	 * Get the callback parameter.
	 * @return Callback parameter.
	 */
	public Object getParam() {
		return m_param;
	}

}
