/*
 * Base for quick-control strategies. It holds the QuickControlInterface callback that subclasses
 * reach through quickControl(), and it declares the lifecycle, show, enable, refresh and listening
 * hooks they implement.
 */
package com.fennolor.central.x7.quickcontrol;

abstract class ControlMethod {

    private QuickControlInterface mCallback = null;

    protected ControlMethod(QuickControlInterface callback) {
        mCallback = callback;
    }

    protected abstract void init();
    protected abstract void uninit();

    protected abstract void onRefresh();

    protected abstract void onShow(boolean show);

    protected abstract void onEnable(boolean enable);

    protected abstract boolean isListening();

    protected QuickControlInterface quickControl() {
        return mCallback;
    }
}
