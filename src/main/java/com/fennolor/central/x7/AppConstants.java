package com.fennolor.central.x7;

public class AppConstants {
    
    /**
     *  Indicates whether we should show the "Connection Failure" message to the user
     *  when we fail to setup the RFCOMM channel.
     */
    public static final boolean SHOW_RFCOMM_FAILURE_MSG = false;

}
