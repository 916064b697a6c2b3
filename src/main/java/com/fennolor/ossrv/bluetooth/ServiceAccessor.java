package com.fennolor.ossrv.bluetooth;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.IBinder;

import com.fennolor.lib.utility.CtUtilityLogger;

import java.util.List;

import svc.creative.aidlservice.IConnectionInterface;

// Service access through AIDL interface
public class ServiceAccessor {
    
	/**
	 * Implicit action; it is resolved to one concrete service before binding.
	 */
	public static final String CONNECTION_SERVICE_ACTION = "com.central.aidlservice.CONNECTION_SERVICE";

	// Application can query onto connection state
	public static enum SERVICE_CONNECTION_STATE { 
		DISCONNECTED, 
		CONNECTING, 
		CONNECTED
	};

	private static SERVICE_CONNECTION_STATE mCurrentState = SERVICE_CONNECTION_STATE.DISCONNECTED;
	static final String TAG = "ServiceAccessor";
	protected static IConnectionInterface mService;
	
	/**
	 * A single shared connection object, so unbind must pass this same instance that bindService
	 * was given.
	 */
	static final ServiceConnection mServiceConnection = new ServiceConnection() {
	   
		// Called when the connection with the service is established
	    public void onServiceConnected(final ComponentName className, final IBinder service) {
	        mService = IConnectionInterface.Stub.asInterface(service);
	        mCurrentState = SERVICE_CONNECTION_STATE.CONNECTED;
	        CtUtilityLogger.i(TAG, "Binding is done - Service connected");   
	    }

	    // Called when the connection with the service disconnects 
	    public void onServiceDisconnected(final ComponentName comp) {
	        // The state is not reset here, so mCurrentState can still read CONNECTED after the
	        // service drops. A later initConnection will rebind because mService is null.
	        mService = null;
	        CtUtilityLogger.i(TAG, "Binding - Service disconnected");
	    }
	};

	// Initialize service connection
	public static void initConnection(final Context context) {
	    
	    CtUtilityLogger.i(TAG, "Inside initConnection current connection state: " + mCurrentState.name());
	    
		// Skips binding only once the service is connected. While a bind is still pending,
		// mService is null, so a second call binds again.
		if (mService == null) {

			CtUtilityLogger.i(TAG,"Initializing connection");
			Intent i = new Intent();
			i.setAction(CONNECTION_SERVICE_ACTION);
			// bind to the service
			mCurrentState = SERVICE_CONNECTION_STATE.CONNECTING;
			// If this returns null, no bind happens and the state stays CONNECTING.
			Intent explicitIntent = convertImplicitIntentToExplicitIntent(i, context);
			
			if (null != explicitIntent)
				context.bindService(explicitIntent, mServiceConnection, Context.BIND_AUTO_CREATE | Context.BIND_ABOVE_CLIENT);
		}
	}

	//we must always bind to an service using explicit intent
	//interface provides implicit intent to bind the services
	public static Intent convertImplicitIntentToExplicitIntent(Intent implicitIntent, Context context) {
	    PackageManager pm = context.getPackageManager();
	    List<ResolveInfo> resolveInfoList = pm.queryIntentServices(implicitIntent, 0);

	    // Gives up unless exactly one service matches. Zero matches, or several that would make
	    // the target ambiguous, both yield null.
	    if (resolveInfoList == null || resolveInfoList.size() != 1) {
	        return null;
	    }

	    ResolveInfo serviceInfo = resolveInfoList.get(0);
	    ComponentName component = new ComponentName(serviceInfo.serviceInfo.packageName, serviceInfo.serviceInfo.name);
	    // Copies the action and extras from the implicit intent and adds only the component.
	    Intent explicitIntent = new Intent(implicitIntent);
	    explicitIntent.setComponent(component);

	    return explicitIntent;
	}
	
	/**
	 * This method can be called to get the service object
	 * @return the service, or null if not connected
	 */
	public static IConnectionInterface getService() {
	            // May be null both before the connection completes and after a disconnect.
	            return mService;
	    }
	
	/**
	 * Breaks the connection with the service
	 * @param context
	 */
	public static void unbind(Context context) {
		// Uses the application context, so initConnection should be given a context whose binding
		// is tied to the same application context. unbindService throws if the connection was
		// never bound.
		context.getApplicationContext().unbindService(mServiceConnection);
		mCurrentState = SERVICE_CONNECTION_STATE.DISCONNECTED;
		mService = null;
	}
}
