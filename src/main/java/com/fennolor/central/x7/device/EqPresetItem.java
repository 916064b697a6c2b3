/*
 * Identity part of an equaliser preset: id, EqSettings preset type and name, with a field-by-field
 * copy constructor that EqPreset uses when copying a preset.
 */
package com.fennolor.central.x7.device;

public class EqPresetItem {
    public int m_id;
    public EqSettings.PresetType m_type;
    public String m_name;

    public EqPresetItem() {

    }

    public EqPresetItem(EqPresetItem otherEqualiserPresetItem) {
        this.m_id = otherEqualiserPresetItem.m_id;
        this.m_type = otherEqualiserPresetItem.m_type;
        this.m_name = otherEqualiserPresetItem.m_name;
    }

    public EqPresetItem(int presetId, EqSettings.PresetType presetType, String presetName) {
        m_id = presetId;
        m_type = presetType;
        m_name = presetName;
    }
}
