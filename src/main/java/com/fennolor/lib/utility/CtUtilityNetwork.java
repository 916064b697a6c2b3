/*
 * Reports whether the active network exists, is available and is connected. Any missing piece, or
 * a null pointer along the way, gives false.
 */
package com.fennolor.lib.utility;

import android.content.Context;
import android.net.ConnectivityManager;

public class CtUtilityNetwork {

    private final static String TAG = "CtUtilityNetwork";

    public static boolean isInternetConnected( Context context ) {
        boolean state = false;

        try{
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService( Context.CONNECTIVITY_SERVICE );
            if( cm.getActiveNetworkInfo() != null && cm.getActiveNetworkInfo().isAvailable() && cm.getActiveNetworkInfo().isConnected() )
                state = true;
        } catch(NullPointerException e){
            CtUtilityLogger.e(TAG, "isInternetConnected:"+e.getMessage());
        }

        return state;
    }

}
