/*
 * Looks up android.bluetooth.BluetoothUuid by reflection and exposes its UUID tests as static
 * wrappers that never throw. Every public method first calls initialize(), which resolves each
 * target method once into the static Method fields. The wrapper then invokes the resolved method
 * with no receiver. A missing class or method, or any exception from the call, is logged and
 * becomes false, so false can mean either "no" or "not available on this platform". Only
 * isUuidPresent has a local fallback when the platform method is absent.
 */
package com.fennolor.ossrv.bluetooth;

import android.os.ParcelUuid;

import com.fennolor.lib.utility.CtUtilityLogger;

import java.lang.reflect.Method;

class CtBluetoothUuidHelper {

    final private static String TAG = "CtBluetoothUuidHelper";
    /**
     * Set only after the class lookup succeeds. If Class.forName fails this stays false, so
     * initialize() retries the lookup on every later call.
     */
    private static boolean s_initialized = false;
    /**
     * Each Method field stays null when its own lookup failed; the wrappers test for null and
     * return false instead of invoking.
     */
    private static Method s_isAudioSourceMethod = null;
    private static Method s_isAudioSinkMethod = null;
    private static Method s_isAdvAudioDistMethod = null;
    private static Method s_isHandsfreeMethod = null;
    private static Method s_isHeadsetMethod = null;
    private static Method s_isAvrcpControllerMethod = null;
    private static Method s_isAvrcpTargetMethod = null;
    private static Method s_isUuidPresentMethod = null;
    private static Method s_containsAnyUuidMethod = null;
    private static Method s_containsAllUuidsMethod = null;
    /**
     * Parsed once when the class loads. UUID.fromString accepts hex digits in either case, so the
     * lower-case string for ObexObjectPush parses the same way.
     */
    final public static ParcelUuid AudioSink = android.os.ParcelUuid.fromString("0000110B-0000-1000-8000-00805F9B34FB");
    final public static ParcelUuid AudioSource = android.os.ParcelUuid.fromString("0000110A-0000-1000-8000-00805F9B34FB");
    final public static ParcelUuid AdvAudioDist = android.os.ParcelUuid.fromString("0000110D-0000-1000-8000-00805F9B34FB");
    final public static ParcelUuid HSP = android.os.ParcelUuid.fromString("00001108-0000-1000-8000-00805F9B34FB");   
    final public static ParcelUuid Handsfree = android.os.ParcelUuid.fromString("0000111E-0000-1000-8000-00805F9B34FB");
    final public static ParcelUuid AvrcpController = android.os.ParcelUuid.fromString("0000110E-0000-1000-8000-00805F9B34FB");
    final public static ParcelUuid AvrcpTarget = android.os.ParcelUuid.fromString("0000110C-0000-1000-8000-00805F9B34FB");
    final public static ParcelUuid ObexObjectPush = android.os.ParcelUuid.fromString("00001105-0000-1000-8000-00805f9b34fb");
    final public static ParcelUuid CreativeSPP = android.os.ParcelUuid.fromString("C1ABBDD7-6B68-4B3E-846C-98987A4CA639");
    
    /**
     * Each getMethod call has its own try, so one NoSuchMethodException leaves only that field
     * null and does not stop the other lookups. The return value says whether the class was found,
     * not whether any particular method was.
     */
    private static boolean initialize() {
        if (s_initialized == false) {
            try {
                Class<?> cls = Class.forName("android.bluetooth.BluetoothUuid");
                try {
                    // getMethod finds public methods only, and the parameter list must match
                    // exactly: a single ParcelUuid here.
                    s_isAudioSourceMethod = cls.getMethod("isAudioSource", new Class[]{android.os.ParcelUuid.class});
                } catch (NoSuchMethodException e) {
                    CtUtilityLogger.e(TAG, "initialize() - " + e.toString());
                }
                try {
                    s_isAudioSinkMethod = cls.getMethod("isAudioSink", new Class[]{android.os.ParcelUuid.class});
                } catch (NoSuchMethodException e) {
                    CtUtilityLogger.e(TAG, "initialize() - " + e.toString());
                }
                try {
                    s_isAdvAudioDistMethod = cls.getMethod("isAdvAudioDist", new Class[]{android.os.ParcelUuid.class});
                } catch (NoSuchMethodException e) {
                    CtUtilityLogger.e(TAG, "initialize() - " + e.toString());
                }
                try {
                    s_isHandsfreeMethod = cls.getMethod("isHandsfree", new Class[]{android.os.ParcelUuid.class});
                } catch (NoSuchMethodException e) {
                    CtUtilityLogger.e(TAG, "initialize() - " + e.toString());
                }
                try {
                    s_isHeadsetMethod = cls.getMethod("isHeadset", new Class[]{android.os.ParcelUuid.class});
                } catch (NoSuchMethodException e) {
                    CtUtilityLogger.e(TAG, "initialize() - " + e.toString());
                }
                try {
                    s_isAvrcpControllerMethod = cls.getMethod("isAvrcpController", new Class[]{android.os.ParcelUuid.class});
                } catch (NoSuchMethodException e) {
                    CtUtilityLogger.e( TAG, "initialize() - " + e.toString());
                }
                try {
                    s_isAvrcpTargetMethod = cls.getMethod("isAvrcpTarget", new Class[]{android.os.ParcelUuid.class});
                } catch (NoSuchMethodException e) {
                    CtUtilityLogger.e(TAG, "initialize() - " + e.toString());
                }
                try {
                    // The array tests take ParcelUuid[] parameters, so their lookup signatures
                    // differ from the single-UUID ones above.
                    s_isUuidPresentMethod = cls.getMethod("isUuidPresent", new Class[]{android.os.ParcelUuid[].class, android.os.ParcelUuid.class});
                } catch (NoSuchMethodException e) {
                    CtUtilityLogger.e(TAG, "initialize() - " + e.toString());
                }
                try {
                    s_containsAnyUuidMethod = cls.getMethod("containsAnyUuid", new Class[]{android.os.ParcelUuid[].class, android.os.ParcelUuid[].class});
                } catch (NoSuchMethodException e) {
                    CtUtilityLogger.e(TAG, "initialize() - " + e.toString());
                }
                try {
                    s_containsAllUuidsMethod = cls.getMethod("containsAllUuids", new Class[]{android.os.ParcelUuid[].class, android.os.ParcelUuid[].class});
                } catch (NoSuchMethodException e) {
                    CtUtilityLogger.e(TAG, "initialize() - " + e.toString());
                }
                // Reached even when some lookups failed. The null fields record which ones, and
                // those are not looked up again.
                s_initialized = true;
            } catch (Exception e) {
                CtUtilityLogger.e(TAG, "initialize() " + e.toString());
            }
        }
        return s_initialized;
    }
    
    /**
     * The unbraced if governs only the try. invoke passes null as the receiver because the target
     * is static. The cast to Boolean and the unboxing happen inside the try, so a null result
     * raises NullPointerException, and the catch turns it into false. The catch does the same for
     * an InvocationTargetException thrown by the platform method.
     */
    public static boolean isAudioSource(ParcelUuid uuid) {
        if (initialize() && s_isAudioSourceMethod != null)
            try {
                return (Boolean)s_isAudioSourceMethod.invoke(null, new Object[] {uuid});
            } catch (Exception e) {
                CtUtilityLogger.e(TAG, "isAudioSource() - " + e.toString());
            }
        return false;
    }
    
    /**
     * Same pattern as isAudioSource, using the isAudioSink lookup.
     */
    public static boolean isAudioSink(ParcelUuid uuid) {
        if (initialize() && s_isAudioSinkMethod != null)
            try {
                return (Boolean)s_isAudioSinkMethod.invoke(null, new Object[] {uuid});
            } catch (Exception e) {
                CtUtilityLogger.e(TAG, "isAudioSink() - " + e.toString());
            }
        return false;
    }

    public static boolean isAdvAudioDist(ParcelUuid uuid) {
        if (initialize() && s_isAdvAudioDistMethod != null)
            try {
                return (Boolean)s_isAdvAudioDistMethod.invoke(null, new Object[] {uuid});
            } catch (Exception e) {
                CtUtilityLogger.e(TAG, "isAdvAudioDist() - " + e.toString());
            }
        return false;
    }
    
    /**
     * Same pattern; false if the isHandsfree lookup failed or the call threw.
     */
    public static boolean isHandsfree(ParcelUuid uuid) {
        if (initialize() && s_isHandsfreeMethod != null)
            try {
                return (Boolean)s_isHandsfreeMethod.invoke(null, new Object[] {uuid});
            } catch (Exception e) {
                CtUtilityLogger.e(TAG, "isHandsfree() - " + e.toString());
            }
        return false;
    }
    
    public static boolean isHeadset(ParcelUuid uuid) {
        if (initialize() && s_isHeadsetMethod != null)
            try {
                return (Boolean)s_isHeadsetMethod.invoke(null, new Object[] {uuid});
            } catch (Exception e) {
                CtUtilityLogger.e(TAG, "isHeadset() - " + e.toString());
            }
        return false;
    }

    public static boolean isAvrcpController(ParcelUuid uuid) {
        if (initialize() && s_isAvrcpControllerMethod != null)
            try {
                return (Boolean)s_isAvrcpControllerMethod.invoke(null, new Object[] {uuid});
            } catch (Exception e) {
                CtUtilityLogger.e(TAG, "isAvrcpController() - " + e.toString());
            }
        return false;
    }
    
    /**
     * Same pattern; false if the isAvrcpTarget lookup failed or the call threw.
     */
    public static boolean isAvrcpTarget(ParcelUuid uuid) {
        if (initialize() && s_isAvrcpTargetMethod != null)
            try {
                return (Boolean)s_isAvrcpTargetMethod.invoke(null, new Object[] {uuid});
            } catch (Exception e) {
                CtUtilityLogger.e(TAG, "isAvrcpTarget() - " + e.toString());
            }
        return false;
    }

    /**
     * The fallback is taken only when no platform method was resolved, either because the class or
     * the method is missing. Example: with the method absent, uuidArray = {AudioSink, HSP} and
     * uuid = HSP gives true through List.contains, which compares with ParcelUuid.equals.
     */
    public static boolean isUuidPresent(ParcelUuid[] uuidArray, ParcelUuid uuid) {
        if (initialize() && s_isUuidPresentMethod != null)
            try {
                return (Boolean)s_isUuidPresentMethod.invoke(null, new Object[] {uuidArray, uuid});
            } catch (Exception e) {
                CtUtilityLogger.e(TAG, "isUuidPresent() - " + e.toString());
            }
        // Where the platform has no BluetoothUuid.isUuidPresent (API 35 has none): plain search of the array
        if (s_isUuidPresentMethod == null && uuidArray != null)
            return java.util.Arrays.asList(uuidArray).contains(uuid);
        // Reached when the platform call threw or returned null, or when no platform method exists
        // and uuidArray is null.
        return false;
    }
    
    /**
     * No local fallback. With the platform method missing, this returns false for any input, even
     * for two arrays that share a UUID.
     */
    public static boolean containsAnyUuid(ParcelUuid[] uuidArray, ParcelUuid[] uuidArray0) {
        if (initialize() && s_containsAnyUuidMethod != null)
            try {
                return (Boolean)s_containsAnyUuidMethod.invoke(null, new Object[] {uuidArray, uuidArray0});
            } catch (Exception e) {
                CtUtilityLogger.e(TAG, "containsAnyUuid() - " + e.toString());
            }
        return false;
    }
    
    /**
     * Returns false whenever the platform method is missing or its call fails, so false does not
     * prove that any UUID is absent.
     */
    public static boolean containsAllUuids(ParcelUuid[] uuidArray, ParcelUuid[] uuidArray0) {
        if (initialize() && s_containsAllUuidsMethod != null)
            try {
                return (Boolean)s_containsAllUuidsMethod.invoke(null, new Object[] {uuidArray, uuidArray0});
            } catch (Exception e) {
                CtUtilityLogger.e(TAG, "containsAllUuids() - " + e.toString());
            }
        return false;
    }
}
