package com.fennolor.standin;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.hardware.usb.UsbAccessory;
import android.hardware.usb.UsbManager;
import android.os.Looper;
import android.os.ParcelUuid;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import com.fennolor.central.x7.SBCentralConfig;
import com.fennolor.logic.device.DeviceControl;
import com.fennolor.ossrv.bluetooth.ServiceAccessor;

import java.time.Duration;
import java.util.Collections;
import java.util.List;
import java.util.Observable;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Predicate;

/**
 * The host's part of running the app here (Robolectric), shared by the tests and the README's run
 * command: installs the stand-in connection service app so that ServiceAccessor finds exactly one
 * service for its action and binds it, at a version that passes StartupActivity's minimum, and
 * puts a stand-in device where a phone would have it: bonded and A2DP-connected over Bluetooth, or
 * attached as a USB accessory.
 */
public final class StandInHost {

    /** A name that the app's device check (SBCentralConfig) accepts. */
    public static final String DEVICE_NAME = "SB X7 Stand-in";
    /**
     * The same string keys the device inside ConnectionService and names the shadow remote device,
     * so the app's sends to this address reach the SimulatedAudioDevice.
     */
    public static final String BT_ADDRESS = "00:11:22:33:44:55";
    /** Manufacturer and model that the app's USB check accepts; the address is USB\manufacturer\model\serial. */
    public static final String USB_MANUFACTURER = "Creative Technology Ltd";
    public static final String USB_MODEL = "SB1580";
    public static final String USB_SERIAL = "0001";

    /** Profiles the device offers: A2DP sink, AVRCP target and the device's own SPP service (CtBluetoothUuidHelper). */
    private static final ParcelUuid AUDIO_SINK = ParcelUuid.fromString("0000110B-0000-1000-8000-00805F9B34FB");
    private static final ParcelUuid AVRCP_TARGET = ParcelUuid.fromString("0000110C-0000-1000-8000-00805F9B34FB");
    private static final ParcelUuid DEVICE_SPP = ParcelUuid.fromString("C1ABBDD7-6B68-4B3E-846C-98987A4CA639");

    public final Application app;
    /**
     * Kept so the device methods attach their SimulatedAudioDevice to the very service instance
     * whose binder the app receives.
     */
    public final ConnectionService service;

    private StandInHost(Application app, ConnectionService service) {
        this.app = app;
        this.service = service;
    }

    /** Installs the stand-in service app and registers its service for the app's bind. */
    public static StandInHost install() {
        Application app = RuntimeEnvironment.getApplication();
        // setupService creates the service and runs its onCreate, so its binder exists before it
        // is registered for binding below.
        ConnectionService service = Robolectric.setupService(ConnectionService.class);
        ComponentName component = new ComponentName(ConnectionService.PACKAGE_NAME, ConnectionService.class.getName());

        ShadowPackageManager pm = shadowOf(app.getPackageManager());
        PackageInfo info = new PackageInfo();
        info.packageName = ConnectionService.PACKAGE_NAME;
        info.versionCode = ConnectionService.VERSION_CODE;
        // Both the int and the long version code are set, so the version check passes whichever
        // field it reads.
        info.setLongVersionCode(ConnectionService.VERSION_CODE);
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = ConnectionService.PACKAGE_NAME;
        pm.installPackage(info);
        pm.addServiceIfNotPresent(component);
        // With the service declared and filtered on ACTION, a package-manager query for that
        // action finds exactly this one service.
        pm.addIntentFilterForService(component, new IntentFilter(ConnectionService.ACTION));

        // Any bind to this component is handed the service's own binder, so the app's calls land
        // directly in the ConnectionService the devices are attached to.
        shadowOf(app).setComponentNameAndServiceForBindService(component, service.onBind(new Intent(ConnectionService.ACTION)));
        // Granted so that checks on these Bluetooth permissions succeed in the test process.
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN,
                Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
        return new StandInHost(app, service);
    }

    /** A phone paired with the device: bonded, named, with its SPP UUID and a connected A2DP link. */
    public SimulatedAudioDevice pairBluetoothDevice() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        ShadowBluetoothAdapter shadowAdapter = shadowOf(adapter);
        shadowAdapter.setEnabled(true);
        BluetoothDevice device = adapter.getRemoteDevice(BT_ADDRESS);
        ShadowBluetoothDevice shadowDevice = shadowOf(device);
        shadowDevice.setName(DEVICE_NAME);
        shadowDevice.setBondState(BluetoothDevice.BOND_BONDED);
        // A loudspeaker: major class audio/video with the rendering and audio services
        shadowDevice.setBluetoothClass(ReflectionHelpers.callConstructor(BluetoothClass.class,
                ClassParameter.from(int.class, 0x240414)));
        shadowDevice.setUuids(new ParcelUuid[] {AUDIO_SINK, AVRCP_TARGET, DEVICE_SPP});
        // The device is the only bonded one, and the adapter reports A2DP as connected.
        shadowAdapter.setBondedDevices(Collections.singleton(device));
        shadowAdapter.setProfileConnectionState(BluetoothProfile.A2DP, BluetoothProfile.STATE_CONNECTED);
        // BluetoothA2dp has no public constructor, so it is built by reflection. It is then
        // registered as the adapter's A2DP proxy with the device connected, so profile-proxy
        // callers see the device as connected.
        BluetoothA2dp a2dp = ReflectionHelpers.callConstructor(BluetoothA2dp.class,
                ClassParameter.from(Context.class, app), ClassParameter.from(BluetoothAdapter.class, adapter));
        shadowOf(a2dp).addDevice(device, BluetoothProfile.STATE_CONNECTED);
        shadowAdapter.setProfileProxy(BluetoothProfile.A2DP, a2dp);

        SimulatedAudioDevice simulated = new SimulatedAudioDevice(DEVICE_NAME);
        // Only the address is attached here; the service marks it connected when the app calls
        // connect(), unlike the USB path.
        service.attach(BT_ADDRESS, simulated);
        return simulated;
    }

    /** The device plugged in over USB: an attached accessory that the service opens. */
    public SimulatedAudioDevice plugUsbDevice() {
        // The description reuses DEVICE_NAME, the version is fixed at "1.0", and the URI argument
        // is null.
        UsbAccessory accessory = new UsbAccessory(USB_MANUFACTURER, USB_MODEL, DEVICE_NAME, "1.0", null, USB_SERIAL);
        shadowOf((UsbManager) app.getSystemService(Context.USB_SERVICE)).setAttachedUsbAccessory(accessory);
        SimulatedAudioDevice simulated = new SimulatedAudioDevice(DEVICE_NAME);
        // Example: this builds USB\Creative Technology Ltd\SB1580\0001. Because it starts with
        // "USB", attach marks it connected and broadcasts CONNECTED at once, without any connect
        // call.
        service.attach("USB\\" + USB_MANUFACTURER + "\\" + USB_MODEL + "\\" + USB_SERIAL, simulated);
        return simulated;
    }

    /** Starts the app's device control as the app does: binds the service, then DeviceControl with SBCentralConfig. */
    public DeviceControl startDeviceControl() {
        ServiceAccessor.initConnection(app);
        // The bind completes through the main looper, which await idles, so DeviceControl is only
        // built once getService() returns a service.
        await("service bound", () -> ServiceAccessor.getService() != null);
        return new DeviceControl(app, SBCentralConfig.instance());
    }

    /** Records what an Observable (DeviceControl, CtSoundCoreManager) tells its observers. */
    public static List<Object> record(Observable observable) {
        // A copy-on-write list lets awaitNotification iterate on the test thread while observers
        // keep adding from whatever thread notifies.
        final List<Object> seen = new CopyOnWriteArrayList<Object>();
        observable.addObserver((o, data) -> {
            // Notifications without an argument carry nothing to match and are not recorded.
            if (data != null) {
                seen.add(data);
            }
        });
        return seen;
    }

    /** Waits for a recorded notification of the type that matches, and returns it. */
    public static <T> T awaitNotification(List<Object> seen, Class<T> type, Predicate<T> match) {
        // A one-element array carries the match out of the lambda, since captured locals must be
        // effectively final.
        Object[] found = new Object[1];
        await(type.getSimpleName(), () -> {
            for (Object o : seen) {
                if (type.isInstance(o) && match.test(type.cast(o))) {
                    found[0] = o;
                    return true;
                }
            }
            return false;
        });
        // Returns the first recorded match, in recording order; a matching notification recorded
        // before this call also counts.
        return type.cast(found[0]);
    }

    /**
     * Runs the main looper (where broadcasts and service connections land), its clock moving as far
     * as real time did, until the condition holds.
     */
    public static void await(String what, Callable<Boolean> condition) {
        // The deadline is 20 seconds of real time. last starts 10 ms back, so the first pass
        // advances the looper clock by at least 10 ms.
        long end = System.currentTimeMillis() + 20000;
        long last = System.currentTimeMillis() - 10;
        try {
            while (!condition.call()) {
                long now = System.currentTimeMillis();
                // The looper clock moves by the real time since the previous pass, never less than
                // 10 ms, so delayed posts come due at about real pace. Example: if 35 ms passed,
                // idleFor(35 ms) runs everything due within that window.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.max(10, now - last)));
                last = now;
                if (System.currentTimeMillis() > end) {
                    throw new AssertionError("timed out waiting for " + what);
                }
                // The sleep gives other threads time to run between passes.
                Thread.sleep(10);
            }
        } catch (AssertionError e) {
            throw e;
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}
