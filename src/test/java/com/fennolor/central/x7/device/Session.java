package com.fennolor.central.x7.device;

import com.fennolor.central.x7.AppServices;
import com.fennolor.ossrv.bluetooth.ServiceAccessor;
import com.fennolor.standin.StandInHost;

/**
 * Starts the app's services as StartupActivity does (connection service bound first, then
 * AppServices) with the stand-in device paired, and waits for the device to be ready. The services
 * are process-wide singletons that keep the first test's broadcast receivers, so a test class that
 * talks to the device holds one such test (surefire runs each class in its own JVM).
 */
public final class Session {
    public static DeviceServices start() {
        StandInHost host = StandInHost.install();
        host.pairBluetoothDevice();
        ServiceAccessor.initConnection(host.app);
        // AppServices.init runs only once the bound service is reachable, so it never starts
        // against a missing connection.
        StandInHost.await("service bound", () -> ServiceAccessor.getService() != null);
        AppServices.instance().init(host.app);
        DeviceServices services = AppServices.instance().deviceServices();
        // Returning earlier would let a test's first call reach a device that is not yet ready.
        StandInHost.await("device ready", services::isDeviceReady);
        return services;
    }

    private Session() {}
}
