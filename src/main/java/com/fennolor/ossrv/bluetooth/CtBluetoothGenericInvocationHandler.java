package com.fennolor.ossrv.bluetooth;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;

/**
 * A generic invocation handler that return <code>null</code> on invocation.
 */
class CtBluetoothGenericInvocationHandler implements InvocationHandler {
    /**
     * The handler has no state, so one shared instance serves every proxy.
     */
    private static CtBluetoothGenericInvocationHandler sInstance = new CtBluetoothGenericInvocationHandler();

    /**
     * @return The static instance of the class.
     */
    public static CtBluetoothGenericInvocationHandler instance() {
        return sInstance;
    }

    private CtBluetoothGenericInvocationHandler() {

    }

    @Override
    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
        return null;
    }
}
