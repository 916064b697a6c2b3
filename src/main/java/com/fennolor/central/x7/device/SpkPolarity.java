/*
 * Pairs a speaker type with whether its polarity is inverted; the constructor sets both and
 * getters read them, while code in this package can also write the fields directly.
 */
package com.fennolor.central.x7.device;

public class SpkPolarity
{
    SpkSetupSettings.SPEAKER_TYPE mSpeakerType;
    boolean mInverted;

    public SpkSetupSettings.SPEAKER_TYPE getSpeakerType()
    {
        return mSpeakerType;
    }

    public boolean getInverted()
    {
        return mInverted;
    }

    public SpkPolarity( SpkSetupSettings.SPEAKER_TYPE speakerType,  boolean inverted )
    {
        mSpeakerType = speakerType;
        mInverted = inverted;
    }
}
