/*
 * Holds the raw pre-amp value and ten band values of an equaliser preset, each paired with a
 * public flag recording whether it was set. No code here sets the flags; they start false, and
 * areAllBandsSet reports true only after callers have set all eleven.
 */
package com.fennolor.central.x7.device;

public class EqPresetBands {
    public boolean m_preampSet=false;
    public boolean m_band0Set=false;
    public boolean m_band1Set=false;
    public boolean m_band2Set=false;
    public boolean m_band3Set=false;
    public boolean m_band4Set=false;
    public boolean m_band5Set=false;
    public boolean m_band6Set=false;
    public boolean m_band7Set=false;
    public boolean m_band8Set=false;
    public boolean m_band9Set=false;

    /**
     * A single flag left false, e.g. m_band9Set, makes the result false.
     */
    public boolean areAllBandsSet() {
        return (m_preampSet &&
                m_band0Set &&
                m_band1Set &&
                m_band2Set &&
                m_band3Set &&
                m_band4Set &&
                m_band5Set &&
                m_band6Set &&
                m_band7Set &&
                m_band8Set &&
                m_band9Set);
    }

    public int m_preamp;
    public int m_band0;
    public int m_band1;
    public int m_band2;
    public int m_band3;
    public int m_band4;
    public int m_band5;
    public int m_band6;
    public int m_band7;
    public int m_band8;
    public int m_band9;

    public EqPresetBands() {

    }

    /**
     * Same offset as EqPreset: band1Raw goes to m_band0 and band10Raw to m_band9; the flags stay
     * false.
     */
    public EqPresetBands(int bandGainRaw, int band1Raw, int band2Raw, int band3Raw, int band4Raw,
                    int band5Raw, int band6Raw, int band7Raw, int band8Raw, int band9Raw,
                    int band10Raw) {


        this.m_preamp = bandGainRaw;
        this.m_band0 = band1Raw;
        this.m_band1 = band2Raw;
        this.m_band2 = band3Raw;
        this.m_band3 = band4Raw;
        this.m_band4 = band5Raw;
        this.m_band5 = band6Raw;
        this.m_band6 = band7Raw;
        this.m_band7 = band8Raw;
        this.m_band8 = band9Raw;
        this.m_band9 = band10Raw;
    }

    /**
     * Copies the eleven values but not the flags, so the copy's flags are all false even when the
     * source's were set.
     */
    public EqPresetBands(EqPresetBands otherEqBands) {
        this.m_preamp = otherEqBands.m_preamp;
        this.m_band0 = otherEqBands.m_band0;
        this.m_band1 = otherEqBands.m_band1;
        this.m_band2 = otherEqBands.m_band2;
        this.m_band3 = otherEqBands.m_band3;
        this.m_band4 = otherEqBands.m_band4;
        this.m_band5 = otherEqBands.m_band5;
        this.m_band6 = otherEqBands.m_band6;
        this.m_band7 = otherEqBands.m_band7;
        this.m_band8 = otherEqBands.m_band8;
        this.m_band9 = otherEqBands.m_band9;
    }
}
