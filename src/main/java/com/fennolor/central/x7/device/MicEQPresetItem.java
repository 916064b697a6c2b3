/*
 * Holds one preset's id, type and name in public fields; the copy constructor copies all three, so
 * both objects share the same type and name objects.
 */
package com.fennolor.central.x7.device;

public class MicEQPresetItem {
    public int m_id;
    public CrystalVoice.PresetType m_type;
    public String m_name;

    public MicEQPresetItem() {}

    public MicEQPresetItem(MicEQPresetItem copy) {
        this.m_id = copy.m_id;
        this.m_type = copy.m_type;
        this.m_name = copy.m_name;
    }

    public MicEQPresetItem(int id,
                           CrystalVoice.PresetType type,
                           String name
    ) {
        this.m_id = id;
        this.m_type = type;
        this.m_name = name;
    }
}
