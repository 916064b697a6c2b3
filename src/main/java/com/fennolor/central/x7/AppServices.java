/*
 * A process-wide lazy singleton that holds the application context and creates each service object
 * on first request, then returns that same object. init must run before any accessor: it stores
 * the context, opens the connection through ServiceAccessor and registers the package with that
 * service. An accessor throws UninitializedError if it would have to create its object before
 * init. cleanupListeners reaches only services that already exist.
 */
package com.fennolor.central.x7;

import android.content.Context;
import android.os.RemoteException;

import com.fennolor.central.x7.device.DeviceServices;
import com.fennolor.central.x7.quickcontrol.QuickControl;
import com.fennolor.lib.utility.CtUtilityHashAlgorithmHelper;
import com.fennolor.lib.utility.CtUtilityLogger;
import com.fennolor.logic.resource.CtCentralResourcesAppLogic;
import com.fennolor.ossrv.bluetooth.ServiceAccessor;

import java.security.NoSuchAlgorithmException;

public class AppServices {
    private static final String TAG = "AppServices";
    private static AppServices theInstance;
    private static int initCount = 0;
    private Context mAppContext = null;
    private BluetoothDeviceManager mDeviceManager = null;
    private CtCentralResourcesAppLogic mResourcesServices = null;
    private AlarmServices mAlarmServices = null;
    private DeviceServices mDeviceServices = null;
    private QuickControl mQuickControl = null;

    public class UninitializedError extends Error {
    	public UninitializedError(String message){
    		super(message);
    	}
    }
    
    private AppServices(){}

    public static AppServices instance() {
        if (theInstance == null) {
            theInstance = new AppServices();
        }
        return theInstance;
    }

    public void init(Context context)
    {
        // Counts every call. The log shows the count before incrementing, so the first call logs
        // 0.
        CtUtilityLogger.v(TAG, "init() call count: " + (initCount++));        
        // A later init replaces the context here, but service objects already created keep the
        // context they were built with.
        mAppContext = context;
        
        ServiceAccessor.initConnection(mAppContext);
        
        registerAsCreativeApp(context);
    }
    
    private void registerAsCreativeApp(Context context) {
    	
    	try {
    		// Registration is skipped when no service is bound yet. The package name is sent
    		// together with its hashed form.
    		if(ServiceAccessor.getService() != null) {
    			String packageName = context.getPackageName();
    			String hashPackageName = CtUtilityHashAlgorithmHelper.getHashedString(packageName);
    			
				ServiceAccessor.getService().registerAsTrustedApp(context.getPackageName(), hashPackageName);
    		}
		} catch (RemoteException e) {
			e.printStackTrace();
		} catch (NoSuchAlgorithmException e) {
		}
    }
    
    public int getInitCount(){
    	return initCount;
    }

    public BluetoothDeviceManager deviceManager() {
        if (mDeviceManager == null) {
            if (mAppContext == null) {
            	throw new UninitializedError("creating BluetoothDeviceManager without app context");
            }
            mDeviceManager = new BluetoothDeviceManager(mAppContext);
        }
        return mDeviceManager;
    }

    public CtCentralResourcesAppLogic resourcesServices() {

        if (mResourcesServices == null) {
            if (mAppContext == null) {
            	throw new UninitializedError("creating ResourceServices without app context");
            }
            // The resource node path comes from a string resource, read through the stored
            // context.
            String nodePath = mAppContext.getResources().getString(R.string.resource_link_node);
            mResourcesServices = new CtCentralResourcesAppLogic(mAppContext, nodePath);

        }

        return mResourcesServices;
    }
    
    public AlarmServices alarmServices() {
        if (mAlarmServices == null) {
            if (mAppContext == null) {
            	throw new UninitializedError("creating AlarmServices without app context");
            }
            mAlarmServices = new AlarmServices(mAppContext);
        }
        return mAlarmServices;
    }
    public DeviceServices deviceServices() {
        if (mDeviceServices == null) {
            if (mAppContext == null) {
            	throw new UninitializedError("creating DeviceServices without app context");
            }
            mDeviceServices = new DeviceServices(mAppContext);
        }
        return mDeviceServices;
    }
    public QuickControl quickControl() {
        if (mQuickControl == null) {
            if (mAppContext == null) {
            	throw new UninitializedError("creating QuickControl without app context");
            }
            // Creates or reuses the device services first, so both objects share one
            // DeviceServices instance.
            mQuickControl = new QuickControl(mAppContext, deviceServices());
        }
        return mQuickControl;
    }

    public void cleanupListeners() {
    	CtUtilityLogger.v(TAG, "cleanupListeners()");
    	// Only services already created are touched, so this never triggers lazy creation. The
    	// resources and quick-control objects are not included.
    	if(mDeviceManager != null) {
        	mDeviceManager.cleanupListeners();
    	}
    	if(mDeviceServices != null) {
        	mDeviceServices.cleanupListeners();    		
    	}
    	if(mAlarmServices != null) {
        	mAlarmServices.cleanupListeners();
    	}    	
    }
}
