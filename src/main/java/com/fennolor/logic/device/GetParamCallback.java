/*
 * Turns the values reported by a GetParamValue() reply into an array of ParamData entries, each
 * pairing the float value with the Property that PropertyFinder returns for its feature and
 * parameter. The single-value constructors build a one-entry array, while the stParamEx,
 * stParamsVIP and stParamDDD constructors copy numParam entries from parallel feature, param and
 * value arrays. Callers read the array through params() and then pick the accessor that fits the
 * property, such as boolValue() for an enable flag or percentValue() for a fraction.
 */
package com.fennolor.logic.device;

import com.fennolor.lib.soundcoreMgr.etFeature;
import com.fennolor.lib.soundcoreMgr.etParam;
import com.fennolor.lib.soundcoreMgr.etParamDDD;
import com.fennolor.lib.soundcoreMgr.etParamMasterControl;
import com.fennolor.lib.soundcoreMgr.etParamRoomCalibration;
import com.fennolor.lib.soundcoreMgr.etParamSweepTone;
import com.fennolor.lib.soundcoreMgr.etParamVIP;
import com.fennolor.lib.soundcoreMgr.stParamDDD;
import com.fennolor.lib.soundcoreMgr.stParamEx;
import com.fennolor.lib.soundcoreMgr.stParamsVIP;

/*
 * Container for info from GetParamValue() callback.
 * 
 * This container contains two data:
 * - float Value -- value of this parameter
 * - Property mProperty -- mapper that can describe intended feature and parameter for this Property
 *       which will allow the user to interpret the float value to something meaningful.
 * 
 */

public class GetParamCallback {

        /**
         * Resolves its Property once at construction, so each later accessor only converts the
         * stored float; the overloads differ just in the parameter enum type passed to
         * PropertyFinder.find().
         */
        public static class ParamData {
            /**
             * Takes the parameter as a raw int; the typed overloads below are chosen by the
             * compiler from the enum class of the argument.
             */
            ParamData(final etFeature feature, final int param, final float value) {
                mProperty = PropertyFinder.instance().find(feature, param);
                mValue = value;
            }
            
            ParamData(final etFeature feature, final etParam param, final float value) {
                mProperty = PropertyFinder.instance().find(feature, param);
                mValue = value;
            }
            
            ParamData(final etFeature feature, final etParamVIP param, final float value) {
                mProperty = PropertyFinder.instance().find(feature, param);
                mValue = value;
            }
            
            ParamData(final etFeature feature, final etParamDDD param, final float value) {
                mProperty = PropertyFinder.instance().find(feature, param);
                mValue = value;
            }
            
            ParamData(final etFeature feature, final etParamSweepTone param, final float value) {
            	mProperty = PropertyFinder.instance().find(feature, param);
            	mValue = value;
            }
            
            ParamData(final etFeature feature, final etParamMasterControl param, final float value) {
            	mProperty = PropertyFinder.instance().find(feature, param);
            	mValue = value;
            }
            
            ParamData(final etFeature feature, final etParamRoomCalibration param, final float value) {
            	mProperty = PropertyFinder.instance().find(feature, param);
            	mValue = value;
            }
            
            public Property property() {
                return mProperty;
            }
            
            public float floatValue() {
                return mValue;
            }
            
            /**
             * True only for exactly 1.0f; 0.0f, 0.5f and 2.0f all give false, so any nonzero value
             * other than one reads as off.
             */
            public boolean boolValue() {
                return mValue == 1.0f;
            }
            
            /**
             * Casts toward zero rather than rounding, so 2.9f gives 2 and -2.9f gives -2.
             */
            public int intValue() {
                return (int)mValue;
            }
            
            /**
             * Scales a fraction to a whole percent and truncates, so 0.756f gives 75 and 1.0f
             * gives 100.
             */
            public int percentValue() {
            	return (int)(mValue * 100);
            }
            
            private Property mProperty;
            private float mValue;
        }
        
        /**
         * The reference is final, but params() hands out this array itself, so a slot replaced by
         * a caller is seen by every other holder of this callback.
         */
        private final ParamData[] mParams;
        
        public GetParamCallback(final etFeature feature, final etParam param, final float value) {
        	mParams = new ParamData[1];
        	mParams[0] = new ParamData(feature, param, value);
        }
        
        public GetParamCallback(final etFeature feature, final etParamVIP param, final float value) {
        	mParams = new ParamData[1];
        	mParams[0] = new ParamData(feature, param, value);
        }
        
        public GetParamCallback(final etFeature feature, final etParamDDD param, final float value) {
        	mParams = new ParamData[1];
        	mParams[0] = new ParamData(feature, param, value);
        }
        
        public GetParamCallback(final etFeature feature, final etParamSweepTone param, final float value) {
        	mParams = new ParamData[1];
        	mParams[0] = new ParamData(feature, param, value);
        }
        
        public GetParamCallback(final etFeature feature, final etParamMasterControl param, final float value) {
        	mParams = new ParamData[1];
        	mParams[0] = new ParamData(feature, param, value);
        }
        
        public GetParamCallback(final etFeature feature, final etParamRoomCalibration param, final float value) {
        	mParams = new ParamData[1];
        	mParams[0] = new ParamData(feature, param, value);
        }
        
        /**
         * Reads numParam entries by index from the feature, param and value arrays; a numParam of
         * 0 yields an empty array, a negative count throws NegativeArraySizeException, and any
         * array shorter than numParam throws ArrayIndexOutOfBoundsException.
         */
        public GetParamCallback(final stParamEx param) {
            final int numParams = param.numParam;
            mParams = new ParamData[numParams];
            for (int i = 0; i < numParams; ++i) {
                final etFeature feature = param.feature[i];
                final etParam paramName = param.param[i];
                final float value = param.value[i];
                mParams[i] = new ParamData(feature, paramName, value);
            }
        }
        
        /**
         * Same index-by-index copy as above with VIP parameter names, so entry i pairs feature[i],
         * param[i] and value[i].
         */
        public GetParamCallback(final stParamsVIP param) {
            final int numParams = param.numParam;
            mParams = new ParamData[numParams];
            for (int i = 0; i < numParams; ++i) {
                final etFeature feature = param.feature[i];
                final etParamVIP paramName = param.param[i];
                final float value = param.value[i];
                mParams[i] = new ParamData(feature, paramName, value);
            }
        }
        
        public GetParamCallback(final stParamDDD param) {
            final int numParams = param.numParam;
            mParams = new ParamData[numParams];
            for (int i = 0; i < numParams; ++i) {
                final etFeature feature = param.feature[i];
                final etParamDDD paramName = param.param[i];
                final float value = param.value[i];
                mParams[i] = new ParamData(feature, paramName, value);
            }
        }
        
        public ParamData [] params() {
            return mParams;
        }
}
