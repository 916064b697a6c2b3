/*
 * Keeps a set of listeners and ties one Observer's registration on an Observable to whether that
 * set is empty. The first addition registers the observer, and removing the last listener
 * deregisters it. Owners iterate getCopy inside their observers, so callbacks that change the set
 * do not disturb the loop. cleanupListeners clears the set and deregisters the observer in one
 * step.
 */
package com.fennolor.central.x7.device;

import com.fennolor.central.x7.ListenersChecker;

import java.util.HashSet;
import java.util.Observable;
import java.util.Observer;

public class SharedObserverListeners<ListenerType>
{
    private final static String TAG = "SharedObserverListeners";

    private Observable mObservable;
    private Observer mObserver;
    /**
     * A HashSet, so duplicates are ignored and iteration order is unspecified.
     */
    private HashSet<ListenerType> mListeners = new HashSet<ListenerType>();

    /**
     * Nothing is registered until the first listener is added.
     */
    SharedObserverListeners(Observable observable, Observer observer)
    {
        mObservable = observable;
        mObserver = observer;
    }

    public void addListener(ListenerType listener)
    {
        if (!mListeners.contains(listener))
        {
            mListeners.add(listener);
            // A size of 1 right after an add means the set was empty, so registration happens on
            // each empty-to-non-empty change.
            if (mListeners.size()==1)
            {
                mObservable.addObserver(mObserver);
            }
        }
    }

    public void removeListener(ListenerType listener)
    {
        // Removing a listener that is not present changes nothing.
        if( mListeners.contains(listener))
        {
            mListeners.remove(listener);
            if(mListeners.size()==0)
            {
                mObservable.deleteObserver(mObserver);
            }
        }
    }

    /**
     * Returns the live set; changes made through it bypass observer registration.
     */
    public HashSet<ListenerType> get()
    {
        return mListeners;
    }

    /**
     * Shallow copy: the listeners themselves are shared.
     */
    public HashSet<ListenerType> getCopy()
    {
        return new HashSet<ListenerType>(mListeners);
    }

    public int size()
    {
        return mListeners.size();
    }

    public boolean isEmpty()
    {
        return mListeners.isEmpty();
    }

    /**
     * Empties the set without deregistering the observer, unlike cleanupListeners.
     */
    public void clear()
    {
        mListeners.clear();
    }

    public void cleanupListeners()
    {
        // The remaining listeners go to ListenersChecker before they are dropped.
        ListenersChecker.check(TAG, mListeners);

        mListeners.clear();
        mObservable.deleteObserver(mObserver);
    }
}
