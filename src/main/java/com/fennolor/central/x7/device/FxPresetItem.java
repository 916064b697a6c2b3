/*
 * Id, CrystalVoice preset type and name of a preset, with a copy constructor that copies the three
 * fields one by one, sharing the same name string.
 */
package com.fennolor.central.x7.device;

public class FxPresetItem {

	public int m_id;
	public CrystalVoice.PresetType m_type;
	public String m_name;

	public FxPresetItem()
	{
	
	}

	public FxPresetItem(FxPresetItem otherFxPresetItem)
	{
		m_id = otherFxPresetItem.m_id;
		m_type = otherFxPresetItem.m_type;
		m_name = otherFxPresetItem.m_name;
	}

	public FxPresetItem(int presetId, CrystalVoice.PresetType presetType, String presetName)
	{
		m_id = presetId;
		m_type = presetType;
		m_name = presetName;
	}
}
