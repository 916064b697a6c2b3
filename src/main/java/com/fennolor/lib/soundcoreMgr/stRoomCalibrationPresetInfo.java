/*
 * Mutable record of one calibration preset. Index and the default and customizable flags are fixed
 * at construction, while the name and the init flag can be changed later through setters.
 */
package com.fennolor.lib.soundcoreMgr;

public class stRoomCalibrationPresetInfo {
	/**
	 * These defaults stay in place when the no-argument constructor is used: index -1, both flags
	 * false, no name, not initialised.
	 */
	private int m_index = -1;
	private boolean m_isDefault = false;
	private boolean m_isCustomizable = false;
	private String m_name = null;
	private boolean m_isInit = false;
	
	public stRoomCalibrationPresetInfo(){
		
	}
	
	/**
	 * The name stays null until setName is called.
	 */
	public stRoomCalibrationPresetInfo(int index, boolean isCustomizable, boolean isDefault){
		m_index = index;
		m_isCustomizable = isCustomizable;
		m_isDefault = isDefault;
	}
	
	public stRoomCalibrationPresetInfo(int index, boolean isCustomizable, boolean isDefault, String name){
		m_index = index;
		m_isCustomizable = isCustomizable;
		m_isDefault = isDefault;
		m_name = name;
	}
	
	public boolean isCustomizable(){
		return m_isCustomizable;
	}
	
	public boolean isDefault(){
		return m_isDefault;
	}
	
	public boolean isInit() {
		return m_isInit;
	}
	
	public void setInit(boolean isInit) {
		this.m_isInit = isInit;
	}
	
	public int getIndex() {
		return m_index;
	}
	
	public String getName() {
		return m_name;
	}

	public void setName(String name) {
		this.m_name = name;
	}
	
}
