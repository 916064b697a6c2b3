package com.fennolor.lib.utility;

public class CtUtilityMath {

    /**
     * To map value of input i of range [in_min, in_max] to the value of output range [out_min, out_max] using linear interpolation
     */
    public static int getValueInRange(int i, int in_min, int in_max, int out_min, int out_max) {

        if (i >= in_max)
            return out_max;

        if (i <= in_min)
            return out_min;

        // Equal in_min and in_max never reach this division, because the first check already
        // returns out_max.
        return out_min + (((out_max - out_min) * (i - in_min)) / (in_max - in_min));

    }
}
