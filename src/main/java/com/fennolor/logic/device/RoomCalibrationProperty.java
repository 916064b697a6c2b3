/*
 * Binds a feature to a room-calibration parameter and forwards reads and writes for that pair to a
 * CtSoundCoreManager. SpeakerEQ.Enable is its one predefined constant and the one PropertyFinder
 * lists.
 */
package com.fennolor.logic.device;

import com.fennolor.lib.soundcoreMgr.CtSoundCoreManager;
import com.fennolor.lib.soundcoreMgr.etContext;
import com.fennolor.lib.soundcoreMgr.etFeature;
import com.fennolor.lib.soundcoreMgr.etParamRoomCalibration;

public class RoomCalibrationProperty extends Property {
    private etParamRoomCalibration mParam;

    public RoomCalibrationProperty(etFeature feature
                                   , etParamRoomCalibration param) {
        super(feature);
        mParam = param;
    }

    public etParamRoomCalibration param() {
        return mParam;
    }

    /**
     * Has no return value; it only passes the context, the inherited feature and this parameter to
     * GetParamValue.
     */
    @Override
    public void get(CtSoundCoreManager manager, etContext context) {
        manager.GetParamValue(context, mFeature, mParam);
    }

    @Override
    public void set(CtSoundCoreManager manager, etContext context, float value) {
        manager.SetParamValue(context, mFeature, mParam, value);
    }

    public static class SpeakerEQ {
        public static final RoomCalibrationProperty Enable = new RoomCalibrationProperty(
                etFeature.eFeature_RoomCalibration
                , etParamRoomCalibration.eParamSpkEq_Enable);
    }
}
