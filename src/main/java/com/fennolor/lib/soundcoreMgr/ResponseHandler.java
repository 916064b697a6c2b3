package com.fennolor.lib.soundcoreMgr;

/**
 * Base class for handlers for the response received
 * from the device.
 *
 * This is following the Chain of Responsibility design pattern.
 *
 */

abstract class ResponseHandler {

    /**
     * Null marks the end of the chain.
     */
    private ResponseHandler mNextHandler = null;

    /**
     * Sets the next handler in the chain that will be
     * called when current handler finishes processing.
     *
     * @param h Next handler in the chain.
     */
    public void setNextHandler(ResponseHandler h) {
        mNextHandler = h;
    }

    /**
     * Calls the next handler and passes the response.
     *
     * @param response Response received.
     */
    protected void callNextHandler(byte[] response) {
        // The last handler in the chain simply stops here.
        if (mNextHandler != null) {
            mNextHandler.onResponse(response);
        }
    }

    /**
     * Needs to be implemented by each individual handler.
     * Called when a response is received from the device.
     * @param response Response received from the device.
     */
    public abstract void onResponse(byte[] response);

}
