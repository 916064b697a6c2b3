/*
 * Builds, for any listener interface, a dynamic proxy that records each callback as its method
 * name followed by its arguments in brackets, and keeps the latest arguments for each method name.
 * Tests can register one Calls across several models. They then wait on an exact recorded text
 * with await, or on a method name with last. forget clears both records, so a later wait sees only
 * callbacks that arrive after it.
 */
package com.fennolor.central.x7.device;

import com.fennolor.standin.StandInHost;

import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/** A listener of any model interface that records its callbacks, and waits for them. */
public final class Calls {
    public final List<String> seen = new CopyOnWriteArrayList<String>();
    private final Map<String, Object[]> mLastArgs = new ConcurrentHashMap<String, Object[]>();

    public <T> T listener(Class<T> type) {
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (proxy, method, args) -> {
            // equals, hashCode and toString are answered by identity and a fixed text, so the
            // proxy can be added to and removed from listener collections without those calls
            // being recorded as callbacks.
            if (method.getDeclaringClass() == Object.class) {
                return method.getName().equals("equals") ? proxy == args[0]
                        : method.getName().equals("hashCode") ? System.identityHashCode(proxy) : "Calls";
            }
            // A no-argument callback gets an empty array, so it is recorded as "name[]" and
            // deepToString never sees null.
            Object[] a = (args == null) ? new Object[0] : args;
            mLastArgs.put(method.getName(), a);
            seen.add(method.getName() + Arrays.deepToString(a));
            // Null is returned for every callback, so only methods returning void or a reference
            // type can be recorded; a primitive return type would fail on unboxing.
            return null;
        }));
    }

    /** Waits for a callback with exactly this text, name and arguments: "updateSurroundEnable[true]". */
    public void await(String call) {
        // The failure text is built when await is called, so it shows the callbacks seen up to
        // that moment.
        StandInHost.await(call + " in " + seen, () -> seen.contains(call));
    }

    /** Waits for a callback of that name and returns the arguments of the latest one. */
    public Object[] last(String name) {
        StandInHost.await(name + " in " + seen, () -> mLastArgs.containsKey(name));
        // Only the latest arguments per name are kept: two updateEqBands callbacks leave the
        // second one's arguments.
        return mLastArgs.get(name);
    }

    /** Forgets the callbacks so far. */
    public void forget() {
        seen.clear();
        mLastArgs.clear();
    }
}
