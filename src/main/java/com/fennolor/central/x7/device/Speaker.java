/*
 * Package-private holder of one speaker channel's settings: type, level, inversion flag, delay and
 * distance. A new instance starts at level 0, not inverted, delay 0 and distance 50.
 */
package com.fennolor.central.x7.device;

class Speaker
{
    SpkSetupSettings.SPEAKER_TYPE mType;
    float mLevel;
    boolean mInverse;
    float mDelay;
    float mDistance;

    /**
     * Used here only as starting values; nothing in this class limits later writes to the fields.
     */
    private static final float SPEAKER_DISTANCE_MIN = 50.0f;
    private static final float SPEAKER_DELAY_MIN = 0;

    public Speaker (SpkSetupSettings.SPEAKER_TYPE type)
    {
        this.mType = type;
        this.mLevel = 0f;
        this.mInverse = false;
        this.mDelay = SPEAKER_DELAY_MIN;
        this.mDistance = SPEAKER_DISTANCE_MIN;
    }
}
