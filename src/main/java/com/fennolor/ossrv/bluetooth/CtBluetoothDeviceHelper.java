/*
 * Looks up hidden BluetoothDevice methods by name through reflection, caches them in static
 * fields, and exposes small static wrappers for bonding, SCO connection, UUID discovery, RFCOMM
 * sockets and aliases. Each reflective wrapper first calls initialize(), which scans the declared
 * methods of BluetoothDevice and passes each one to checkAndAssignMethod to fill the matching
 * field. A wrapper invokes its method only when that field was filled. If the field is empty, or
 * the call throws, it logs and returns a fallback such as null, false or RES_NOT_SUPPORTED.
 */
package com.fennolor.ossrv.bluetooth;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.Build;
import android.os.ParcelUuid;

import com.fennolor.lib.utility.CtUtilityLogger;

import java.io.IOException;
import java.lang.reflect.Method;
import java.util.UUID;

/**
 * A helper class to identify and assign appropriate method via reflection for different API levels.
 */
class CtBluetoothDeviceHelper {
    private static final String TAG = "CtBluetoothDeviceHelper";
    /**
     * Result codes returned by connect(). RES_NOT_SUPPORTED is also the fallback when no other
     * outcome applies.
     */
    public static final int RES_SUCCESS = 0;
    public static final int RES_NO_DEVICE = 1;
    public static final int RES_NOT_SUPPORTED = 2;
    /**
     * Broadcast action and extra names under which the platform reports the UUIDs requested
     * through fetchUuidsWithSdp(), kept here as plain strings.
     */
    public static final String EXTRA_UUID = "android.bluetooth.device.extra.UUID";
    public static final String ACTION_UUID = "android.bluetooth.device.action.UUID";
    /**
     * Becomes true only after a full scan of BluetoothDevice finishes without throwing, so a
     * failed scan is retried on the next wrapper call.
     */
    private static boolean s_initialized = false;
    /**
     * Cached reflective handles. Each stays null when the running platform declares no matching
     * method, and the wrappers check for that before invoking.
     */
    private static Method s_createBondMethod = null;
    private static Method s_removeBondMethod = null;
    private static Method s_createScoSocketMethod = null;
    private static Method s_getUuidsMethod = null;
    private static Method s_fetchUuidsWithSdpMethod = null;
    private static Method s_getAliasMethod = null;
    private static Method s_getAliasNameMethod = null;
    private static Method s_createInsecureRfcommSocketToServiceRecordMethod = null;
    private static Method s_setAliasMethod = null;

    /**
     * Initialize all necessary methods using reflection for different API level
     *
     * @return true when the reflection is successful.
     */
    private static boolean initialize() {
        if (!s_initialized) {
            try {
                Class<?> btDeviceClass = Class.forName("android.bluetooth.BluetoothDevice");
                // getDeclaredMethods also returns non-public members, which is what lets hidden
                // methods be found by name here.
                Method[] methods = btDeviceClass.getDeclaredMethods();
                for (Method m : methods) {
                    checkAndAssignMethod(m);
                }
                s_initialized = true;
            } catch (Exception e) {
                CtUtilityLogger.e(TAG, "initialize() " + e.toString());
            }
        }
        return s_initialized;
    }


    /**
     * Stores the method in the static field for its name if that field is still empty. A later
     * method with the same name does not replace it; it throws the local AlreadyAssigned, which is
     * caught below and only logged. For example, with two createBond overloads, whichever one
     * getDeclaredMethods lists first is kept.
     */
    private static void checkAndAssignMethod(Method method) {
        String methodName = method.getName();
        Class[] parameterTypes = method.getParameterTypes();
        // Signals that a method with the same name was already picked up
        class AlreadyAssigned extends Exception {
            private String mName;

            public AlreadyAssigned(String name) {
                mName = name;
            }

            public String getName() {
                return mName;
            }
        }
        try {
            if (methodName.equals("createBond")) {
                if (s_createBondMethod == null) {
                    s_createBondMethod = method;
                } else {
                    throw new AlreadyAssigned("createBond");
                }
            } else if (methodName.equals("removeBond")) {
                if (s_removeBondMethod == null) {
                    s_removeBondMethod = method;
                } else {
                    throw new AlreadyAssigned("removeBond");
                }
            } else if (methodName.equals("createScoSocket")) {
                if (s_createScoSocketMethod == null) {
                    s_createScoSocketMethod = method;
                }
                else {
                    throw new AlreadyAssigned("createScoSocket");
                }
            } else if (methodName.equals("getUuids")) {
                if (s_getUuidsMethod == null) {
                    s_getUuidsMethod = method;
                }
                else {
                    throw new AlreadyAssigned("getUuids");
                }
            } else if (methodName.equals("fetchUuidsWithSdp")) {
                if (s_fetchUuidsWithSdpMethod == null) {
                    s_fetchUuidsWithSdpMethod = method;
                }
                else {
                    throw new AlreadyAssigned("fetchUuidsWithSdp");
                }
            } else if (methodName.equals("createInsecureRfcommSocketToServiceRecord")) {
                // A non-matching overload leaves the field null, so a later single-UUID overload
                // can still be taken. Once one is taken, any further overload of this name is
                // reported as already assigned.
                if (s_createInsecureRfcommSocketToServiceRecordMethod == null) {
                    // Only accept the overload taking a single UUID
                    boolean valid = parameterTypes.length == 1 && parameterTypes[0].toString().equals("class java.util.UUID");
                    // Class.toString() prefixes the name with "class ", which is why the
                    // comparison above uses that full text to match java.util.UUID exactly.
                    if (valid) {
                        s_createInsecureRfcommSocketToServiceRecordMethod = method;
                    }
                }
                else {
                    throw new AlreadyAssigned("createInsecureRfcommSocketToServiceRecord");
                }
            } else if (methodName.equals("getAlias")) {
                if (s_getAliasMethod == null) {
                    s_getAliasMethod = method;
                }
                else {
                    throw new AlreadyAssigned("getAlias");
                }
            } else if (methodName.equals("getAliasName")) {
                if (s_getAliasNameMethod == null) {
                    s_getAliasNameMethod = method;
                }
                else {
                    throw new AlreadyAssigned("getAliasName");
                }
            } else if (methodName.equals("setAlias")) {
                // Same overload filtering as for the RFCOMM method, here requiring one String
                // parameter.
                if (s_setAliasMethod == null) {
                    // Only accept the overload taking a single String
                    boolean valid = parameterTypes.length == 1 && parameterTypes[0].toString().equals("class java.lang.String");
                    if (valid) {
                        s_setAliasMethod = method;
                    }
                }
                else {
                    throw new AlreadyAssigned("setAlias");
                }
            }
        } catch (AlreadyAssigned e) {
            CtUtilityLogger.e(TAG, "initialize() - Already Assigned: " + e.getName());
        }
    }


    /**
     * Starts bonding through the cached createBond handle; a null argument array calls it with no
     * arguments. The Boolean outcome is only logged, and a null result makes toString throw inside
     * the try, which ends in the error log.
     */
    static void pair(BluetoothDevice device) {
        if (initialize() && (s_createBondMethod != null)) {
            try {
                Boolean result = (Boolean) s_createBondMethod.invoke(device, (Object[]) null);
                CtUtilityLogger.d(TAG, "pair() - " + result.toString());
            } catch (Exception e) {
                CtUtilityLogger.e(TAG, "pair() - " + e.toString());
            }
        }
    }

    /**
     * Mirror of pair() for removeBond, with the same logging of the result.
     */
    static void unpair(BluetoothDevice device) {
        if (initialize() && (s_removeBondMethod != null)) {
            try {
                Boolean result = (Boolean) s_removeBondMethod.invoke(device, (Object[]) null);
                CtUtilityLogger.d(TAG, "unpair() - " + result.toString());
            } catch (Exception e) {
                CtUtilityLogger.e(TAG, "unpair() - " + e.toString());
            }
        }
    }

    /**
     * Tries to open a SCO socket to the device unless CtBluetoothA2dpHelper reports it as
     * connected, in which case RES_NOT_SUPPORTED is returned without trying. A null socket still
     * counts as RES_SUCCESS.
     */
    static int connect(BluetoothDevice device) {
        if (initialize()) {
            if (!CtBluetoothA2dpHelper.isConnected(device)) {
                if (s_createScoSocketMethod != null) {
                    BluetoothSocket socket = null;
                    try {
                        socket = (BluetoothSocket) s_createScoSocketMethod.invoke(device, (Object[]) null);
                        if (socket != null) {
                            socket.connect();
                            CtUtilityLogger.d(TAG, "connect()");
                        }
                        return RES_SUCCESS;
                    } catch (Exception e) {
                        // Outcomes are chosen by exact match on the exception text. For example,
                        // an IOException with message "Host is down" from socket.connect() prints
                        // as "java.io.IOException: Host is down" and yields RES_NO_DEVICE. Any
                        // other text is logged and falls through to RES_NOT_SUPPORTED.
                        if (e.toString().equals("java.io.IOException: Connection refused")) {
                            CtUtilityLogger.i(TAG, "Connection Refused. Wait for connectSink trigger");
                            return RES_SUCCESS;
                        } else if (e.toString().equals("java.io.IOException: Host is down")) {
                            CtUtilityLogger.i(TAG, "Remote device not available");
                            return RES_NO_DEVICE;
                        } else if (e.toString().equals("java.io.IOException: Unknown error: 0")) {
                            CtUtilityLogger.i(TAG, "Connect through socket connect is not supported");
                            return RES_NOT_SUPPORTED;
                        } else {
                            CtUtilityLogger.e(TAG, "connect():" + e.toString());
                        }
                    }
                }
            }
        }
        return RES_NOT_SUPPORTED;
    }

    /**
     * Returns the device's service UUIDs only when it is bonded. An unbonded device, a missing
     * method or a failed call gives null, and a null from the call itself is passed through
     * without the count log.
     */
    static ParcelUuid[] getUuids(BluetoothDevice device) {
        if (initialize() && (s_getUuidsMethod != null) && (device.getBondState() == BluetoothDevice.BOND_BONDED)) {
            try {
                ParcelUuid[] result = (ParcelUuid[]) s_getUuidsMethod.invoke(device, (Object[]) null);
                if (result != null)
                    CtUtilityLogger.d(TAG, "getUuids() count : " + result.length);
                return result;
            } catch (Exception e) {
                CtUtilityLogger.e(TAG, "getUuids():" + e.toString());
            }
        }
        return null;
    }

    /**
     * Requests a fresh service discovery. The platform delivers the UUIDs later through the
     * ACTION_UUID broadcast, so the returned flag only reflects the request.
     */
    static boolean fetchUuidsWithSdp(BluetoothDevice device) {
        if (initialize() && (s_fetchUuidsWithSdpMethod != null)) {
            try {
                Boolean result = (Boolean) s_fetchUuidsWithSdpMethod.invoke(device, (Object[]) null);
                // A null Boolean throws here and ends in the catch, so the method returns false.
                CtUtilityLogger.d(TAG, "fetchUuidsWithSdp() " + result.toString());
                return result;
            } catch (Exception e) {
                CtUtilityLogger.e(TAG, "fetchUuidsWithSdp():" + e.toString());
            }
        }
        return false;
    }

    /**
     * Chooses by API level using direct calls, not reflection: from level 11 the insecure variant,
     * which does not require an authenticated link, and below that the standard one. An
     * IOException from either is passed to the caller.
     */
    static BluetoothSocket createRfcommSocketToServiceRecord(BluetoothDevice device, UUID uuid) throws IOException {
        if (Build.VERSION.SDK_INT >= 11) {
            return device.createInsecureRfcommSocketToServiceRecord(uuid);
        } else {
            return device.createRfcommSocketToServiceRecord(uuid);
        }
    }


    /**
     * True only when getAlias, getAliasName and setAlias were all found, so callers can check once
     * before using any of the alias wrappers.
     */
    static boolean isAliasSupported() {
        return initialize() && (s_setAliasMethod != null) && (s_getAliasMethod != null) && (s_getAliasNameMethod != null);
    }

    /**
     * Returns the alias name from the hidden getter, or null when the method is missing or throws.
     * A null from the getter is also returned as is.
     */
    static String getAliasName(BluetoothDevice device) {
        if (initialize() && s_getAliasNameMethod != null) {
            try {
                String result = (String) s_getAliasNameMethod.invoke(device, (Object[]) null);
                CtUtilityLogger.d(TAG, "getAliasName() " + result);
                return result;
            } catch (Exception e) {
                CtUtilityLogger.e(TAG, "getAliasName():" + e.toString());
            }
        }
        return null;
    }
    /**
     * Same pattern as getAliasName, using the getAlias handle.
     */
    static String getAlias(BluetoothDevice device) {
        if (initialize() && s_getAliasMethod != null) {
            try {
                String result = (String) s_getAliasMethod.invoke(device, (Object[]) null);
                CtUtilityLogger.d(TAG, "getAlias() " + result);
                return result;
            } catch (Exception e) {
                CtUtilityLogger.e(TAG, "getAlias():" + e.toString());
            }
        }
        return null;
    }

    /**
     * Passes the alias as the single String argument accepted during the scan. Returns false when
     * the method is missing, the call throws, or the result is null, because toString then throws
     * on the log line.
     */
    static boolean setAlias(BluetoothDevice device, String alias) {
        if (initialize() && s_setAliasMethod != null) {
            try {
                Boolean result = (Boolean) s_setAliasMethod.invoke(device, alias);
                CtUtilityLogger.d(TAG, "setAlias() " + alias + " " + result.toString());
                return result;
            } catch (Exception e) {
                CtUtilityLogger.e(TAG, "setAlias():" + e.toString());
            }
        }
        return false;
    }
}
