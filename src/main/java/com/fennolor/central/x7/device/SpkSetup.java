/*
 * Groups the center speaker position and eight Speaker entries into one layout. The constructor
 * fills every slot with a default Speaker of the matching type and places the center below the
 * screen, so no field is null after construction. All fields are public and are read and changed
 * directly by callers.
 */
package com.fennolor.central.x7.device;

public class SpkSetup
{
    /**
     * Starts as BELOW_SCREEN, set by the constructor.
     */
    public SpkSetupSettings.CENTER_SPEAKER_POSITION mCenterPosition;

    // Front Left
    public Speaker mFrontLeft;
    // Front Right
    public Speaker mFrontRight;
    // Center
    public Speaker mCenter;
    // Subwoofer
    public Speaker mSubwoofer;

    // Rear Left
    public Speaker mRearLeft;
    // Rear Right
    public Speaker mRearRight;

    // Side Left
    public Speaker mSideLeft;
    // Side Right
    public Speaker mSideRight;

    /**
     * Each Speaker starts at its own defaults: level 0, not inverted, delay 0 and distance 50.
     */
    public SpkSetup()
    {
        mCenterPosition = SpkSetupSettings.CENTER_SPEAKER_POSITION.BELOW_SCREEN;

        mFrontLeft = new Speaker(SpkSetupSettings.SPEAKER_TYPE.FRONT_LEFT);
        mFrontRight = new Speaker(SpkSetupSettings.SPEAKER_TYPE.FRONT_RIGHT);
        mCenter = new Speaker(SpkSetupSettings.SPEAKER_TYPE.CENTER);
        mSubwoofer = new Speaker(SpkSetupSettings.SPEAKER_TYPE.SUBWOOFER);

        mRearLeft = new Speaker(SpkSetupSettings.SPEAKER_TYPE.REAR_LEFT);
        mRearRight = new Speaker(SpkSetupSettings.SPEAKER_TYPE.REAR_RIGHT);

        mSideLeft = new Speaker(SpkSetupSettings.SPEAKER_TYPE.SIDE_LEFT);
        mSideRight = new Speaker(SpkSetupSettings.SPEAKER_TYPE.SIDE_RIGHT);
    }
}
