/*
 * Holds one equaliser preset as two parts: an EqPresetItem with id, type and name, and an
 * EqPresetBands with a pre-amp gain and ten band values. The band accessors map the
 * EqSettings.EqBand values to fields with an offset of one, so EqBand1 maps to m_band0 and
 * EqBand10 to m_band9, while EqBandGain maps to m_preamp. The bands-only constructor leaves the
 * item null, so the id, type and name accessors need a preset built by another constructor.
 */
package com.fennolor.central.x7.device;

public class EqPreset {

    private EqPresetItem m_presetItem;
    private EqPresetBands m_presetBands;

    public EqPreset() {
        m_presetItem = new EqPresetItem();
        m_presetBands = new EqPresetBands();
    }

    /**
     * Copies the other preset's item and bands, so later setters change this preset only.
     */
    public EqPreset(EqPreset otherEqualiserPresetItem) {
        // A bands-only preset has no item, and its copy has none either.
        m_presetItem = (otherEqualiserPresetItem.m_presetItem != null)
                ? new EqPresetItem(otherEqualiserPresetItem.m_presetItem) : null;
        // The bands are always copied, so the source must have a bands object; every constructor
        // here creates one.
        m_presetBands = new EqPresetBands(otherEqualiserPresetItem.m_presetBands);
    }

    /**
     * The band arguments are numbered from one but stored in fields numbered from zero, e.g.
     * band1Raw goes to m_band0. The bands' *Set flags are left false.
     */
    public EqPreset(int presetId, EqSettings.PresetType presetType, String presetName,
                    int bandGainRaw, int band1Raw, int band2Raw, int band3Raw, int band4Raw,
                    int band5Raw, int band6Raw, int band7Raw, int band8Raw, int band9Raw,
                    int band10Raw) {

        m_presetItem = new EqPresetItem();
        m_presetBands = new EqPresetBands();

        m_presetItem.m_id = presetId;
        m_presetItem.m_type = presetType;
        m_presetItem.m_name = presetName;

        m_presetBands.m_preamp = bandGainRaw;
        m_presetBands.m_band0 = band1Raw;
        m_presetBands.m_band1 = band2Raw;
        m_presetBands.m_band2 = band3Raw;
        m_presetBands.m_band3 = band4Raw;
        m_presetBands.m_band4 = band5Raw;
        m_presetBands.m_band5 = band6Raw;
        m_presetBands.m_band6 = band7Raw;
        m_presetBands.m_band7 = band8Raw;
        m_presetBands.m_band8 = band9Raw;
        m_presetBands.m_band9 = band10Raw;
    }

    /**
     * Bands-only preset: m_presetItem stays null, so setPresetId, getPresetName and the other item
     * accessors must not be used on it.
     */
    public EqPreset(int bandGainRaw, int band1Raw, int band2Raw, int band3Raw, int band4Raw,
                    int band5Raw, int band6Raw, int band7Raw, int band8Raw, int band9Raw,
                    int band10Raw) {
        m_presetBands = new EqPresetBands();

        m_presetBands.m_preamp = bandGainRaw;
        m_presetBands.m_band0 = band1Raw;
        m_presetBands.m_band1 = band2Raw;
        m_presetBands.m_band2 = band3Raw;
        m_presetBands.m_band3 = band4Raw;
        m_presetBands.m_band4 = band5Raw;
        m_presetBands.m_band5 = band6Raw;
        m_presetBands.m_band6 = band7Raw;
        m_presetBands.m_band7 = band8Raw;
        m_presetBands.m_band8 = band9Raw;
        m_presetBands.m_band9 = band10Raw;
    }

    public void setPresetId(int presetId) {
        m_presetItem.m_id = presetId;
    }

    public void setPresetType(EqSettings.PresetType presetType) {
        m_presetItem.m_type = presetType;
    }

    public void setPresetName(String presetName) {
        m_presetItem.m_name = presetName;
    }

    /**
     * Writes one raw value into the bands, e.g. setPresetBand(EqBand3, 5) stores 5 in m_band2. An
     * EqBand value the switch does not list leaves the bands unchanged, and the *Set flags are
     * never touched.
     */
    public void setPresetBand(EqSettings.EqBand bandId, int bandRawValue) {
        switch (bandId) {
            case EqBandGain: {
                m_presetBands.m_preamp = bandRawValue;
            }
            break;

            case EqBand1: {
                m_presetBands.m_band0 = bandRawValue;
            }
            break;

            case EqBand2: {
                m_presetBands.m_band1 = bandRawValue;
            }
            break;

            case EqBand3: {
                m_presetBands.m_band2 = bandRawValue;
            }
            break;

            case EqBand4: {
                m_presetBands.m_band3 = bandRawValue;
            }
            break;

            case EqBand5: {
                m_presetBands.m_band4 = bandRawValue;
            }
            break;

            case EqBand6: {
                m_presetBands.m_band5 = bandRawValue;
            }
            break;

            case EqBand7: {
                m_presetBands.m_band6 = bandRawValue;
            }
            break;

            case EqBand8: {
                m_presetBands.m_band7 = bandRawValue;
            }
            break;

            case EqBand9: {
                m_presetBands.m_band8 = bandRawValue;
            }
            break;

            case EqBand10: {
                m_presetBands.m_band9 = bandRawValue;
            }
            break;
        }
    }

    /**
     * Copies only the values and leaves the source's *Set flags behind; the values are copied into
     * the existing bands object.
     */
    public void setPresetBands(EqPresetBands bands){
        m_presetBands.m_preamp = bands.m_preamp;
        m_presetBands.m_band0 = bands.m_band0;
        m_presetBands.m_band1 = bands.m_band1;
        m_presetBands.m_band2 = bands.m_band2;
        m_presetBands.m_band3 = bands.m_band3;
        m_presetBands.m_band4 = bands.m_band4;
        m_presetBands.m_band5 = bands.m_band5;
        m_presetBands.m_band6 = bands.m_band6;
        m_presetBands.m_band7 = bands.m_band7;
        m_presetBands.m_band8 = bands.m_band8;
        m_presetBands.m_band9 = bands.m_band9;
    }

    public int getPresetId() {
        return m_presetItem.m_id;
    }

    public EqSettings.PresetType getPresetType() {
        return m_presetItem.m_type;
    }

    public String getPresetName() {
        return m_presetItem.m_name;
    }

    /**
     * Uses the same offset as setPresetBand, e.g. EqBand10 returns m_band9. -255 is returned only
     * for an EqBand value the switch does not list.
     */
    public int getPresetBand(EqSettings.EqBand bandId) {
        int bandRawValue = -255;

        switch (bandId) {

            case EqBandGain: {
                bandRawValue = m_presetBands.m_preamp;
            }
            break;

            case EqBand1: {
                bandRawValue = m_presetBands.m_band0;
            }
            break;

            case EqBand2: {
                bandRawValue = m_presetBands.m_band1;
            }
            break;

            case EqBand3: {
                bandRawValue = m_presetBands.m_band2;
            }
            break;

            case EqBand4: {
                bandRawValue = m_presetBands.m_band3;
            }
            break;

            case EqBand5: {
                bandRawValue = m_presetBands.m_band4;
            }
            break;

            case EqBand6: {
                bandRawValue = m_presetBands.m_band5;
            }
            break;

            case EqBand7: {
                bandRawValue = m_presetBands.m_band6;
            }
            break;

            case EqBand8: {
                bandRawValue = m_presetBands.m_band7;
            }
            break;

            case EqBand9: {
                bandRawValue = m_presetBands.m_band8;
            }
            break;

            case EqBand10: {
                bandRawValue = m_presetBands.m_band9;
            }
            break;
        }

        return bandRawValue;
    }
}
