/*
 * Tests VirtualBluetoothSocket, which reaches a device through another app's connection service
 * instead of a real socket. FakeConnectionService stands in for that service's binder. The package
 * manager and bind shadows are set up so ServiceAccessor resolves and binds it, and a frame the
 * service broadcasts is then read from the socket. The other tests push replies straight into the
 * static VirtualBluetoothSocket.add. They check that a reader thread gets every reply in order
 * across bursts, and that closing a socket ends its pending read with null while later replies go
 * to a new socket for the same address.
 */
package com.fennolor.ossrv.bluetooth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.os.Looper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import svc.creative.aidlservice.IConnectionInterface;

@RunWith(RobolectricTestRunner.class)
public class VirtualBluetoothSocketTest {

    /** In-test binder for the other app's connection service: it records the calls it is given. */
    static class FakeConnectionService extends IConnectionInterface.Stub {
        /**
         * Holds the calls in the order made, so a test can check that connect came first.
         */
        final List<String> calls = new ArrayList<>();
        /**
         * The address last connected, or null after disconnect; isConnected is derived from it.
         */
        String connected;

        @Override public void connect(String address) { calls.add("connect " + address); connected = address; }
        @Override public void disconnect(String address) { calls.add("disconnect " + address); connected = null; }
        @Override public boolean isConnected() { return connected != null; }
        @Override public void send(String hexFrame, String address) { calls.add("send " + hexFrame + " " + address); }
        @Override public void registerClient(String client) { }
        @Override public void unRegisterClient(String client) { }
        @Override public void registerAsTrustedApp(String packageName, String hashedName) { }
    }

    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void tearDown() {
        // ServiceAccessor is used through static calls, so unbinding keeps one test's binding from
        // carrying into the next.
        ServiceAccessor.unbind(app);
    }

    @Test
    public void frameBroadcastByTheServiceIsReadBackFromTheSocket() throws Exception {
        FakeConnectionService service = new FakeConnectionService();
        ComponentName component = new ComponentName("com.central.aidlservice", "com.central.aidlservice.ConnectionService");
        ResolveInfo info = new ResolveInfo();
        info.serviceInfo = new ServiceInfo();
        info.serviceInfo.packageName = component.getPackageName();
        info.serviceInfo.name = component.getClassName();
        // Resolving the action finds this component, and binding that component returns the fake
        // binder.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(ServiceAccessor.CONNECTION_SERVICE_ACTION), info);
        shadowOf(app).setComponentNameAndServiceForBindService(component, service);

        ServiceAccessor.initConnection(app);
        // Delivers the service connection on the main looper before the socket uses it.
        shadowOf(Looper.getMainLooper()).idle();

        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:66");
        VirtualBluetoothSocket socket = new VirtualBluetoothSocket(device, UUID.randomUUID(), app);
        // Goes through the fake service, whose first recorded call is checked below.
        socket.connect();
        assertTrue(socket.isConnected());

        // The extras carry the device address, the RECEIVED type and the frame as hex text.
        app.sendBroadcast(new Intent("com.central.aidlservice.BROADCAST_CALLBACK")
                .putExtra("ADDRESS", device.getAddress())
                .putExtra("TYPE", "RECEIVED")
                .putExtra("CALLBACK_EVENT", "5A0102"));
        // Delivers the broadcast, which queues the frame for the socket of that address.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("5A0102", socket.read());
        assertEquals("connect 00:11:22:33:44:66", service.calls.get(0));
        socket.close();
    }

    @Test
    public void repliesQueuedWhileTheReaderRunsAreAllReadInOrder() {
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:77");
        VirtualBluetoothSocket socket = new VirtualBluetoothSocket(device, UUID.randomUUID(), app);
        List<String> read = new CopyOnWriteArrayList<>();
        // The reader blocks in read() forever, so it is a daemon thread and cannot keep the test
        // JVM alive.
        Thread reader = new Thread(() -> { while (true) { read.add(socket.read()); } });
        reader.setDaemon(true);
        reader.start();
        List<String> sent = new ArrayList<>();
        // Replies come in bursts, as the main thread hands on the broadcasts it has queued
        for (int burst = 0; burst < 1000 && read.size() == sent.size(); burst++) {
            for (int i = 0; i < 3; i++) {
                // Each reply carries its index, such as "5A0", "5A1" and "5A2", so loss or
                // reordering shows in the final comparison.
                sent.add("5A" + sent.size());
                VirtualBluetoothSocket.add(device.getAddress(), sent.get(sent.size() - 1));
            }
            // Gives the reader up to one second per burst, yielding instead of sleeping.
            long end = System.currentTimeMillis() + 1000;
            while (read.size() < sent.size() && System.currentTimeMillis() < end) {
                Thread.yield();
            }
        }
        assertEquals(sent, read);
    }

    @Test
    public void closingEndsTheOldSocketsReadAndLeavesRepliesToTheNewSocket() throws Exception {
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:88");
        VirtualBluetoothSocket old = new VirtualBluetoothSocket(device, UUID.randomUUID(), app);
        List<String> oldRead = new CopyOnWriteArrayList<>();
        // String.valueOf turns a null read into "null", because List.of cannot hold a null
        // element.
        Thread reader = new Thread(() -> oldRead.add(String.valueOf(old.read())));
        reader.start();
        old.close();
        // The timeout keeps a read that never returns from hanging the test; oldRead would then be
        // empty and the assertion fails.
        reader.join(5000);
        assertEquals(List.of("null"), oldRead);

        VirtualBluetoothSocket current = new VirtualBluetoothSocket(device, UUID.randomUUID(), app);
        // Added after the old socket is closed, so only the new socket can take it.
        VirtualBluetoothSocket.add(device.getAddress(), "5A01");
        assertEquals("5A01", current.read());
    }
}
