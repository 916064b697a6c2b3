/*
 * Logs each listener in a collection by its toString under the caller's tag, and writes nothing
 * when the collection is empty.
 */
package com.fennolor.central.x7;

import com.fennolor.lib.utility.CtUtilityLogger;

import java.util.Collection;
import java.util.Iterator;

public class ListenersChecker {

	public static <ListenerType> void check(String tag, Collection<ListenerType> listeners) {
		if (!listeners.isEmpty()) {
			CtUtilityLogger.d(tag, "ListenersChecker.check() - listeners are present");
			Iterator<ListenerType> it = listeners.iterator();
			while(it.hasNext()) {
				CtUtilityLogger.d(tag, "" + it.next().toString());
			}
		}
	}
}
