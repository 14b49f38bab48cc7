/*
 * Runs GattServerService, which the indoor dialog's footpod switch starts, against Robolectric's
 * GATT server. A shadow records every characteristic notification into a static list that is
 * cleared before each test. One test connects a device, lets it enable notifications and read the
 * descriptor and feature, and checks the measurement bytes and the notification text. It then
 * checks that sending stops once the device leaves. Another test checks that a device leaving
 * still leaves a single two-second loop for the one still connected, and that a close broadcast
 * stops the service after a restart with no intent. A third test checks that the service stops
 * itself when Bluetooth is unsupported.
 */
package com.lanmelix.bluetooth;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattServer;
import android.bluetooth.BluetoothGattServerCallback;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.lanmelix.bluetooth.bluetoothlegatt.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothGattServer;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

// The footpod switch of the indoor dialog starts a GATT server that acts as a BLE running
// speed and cadence sensor for a watch or phone that connects to it.
@RunWith(RobolectricTestRunner.class)
@Config(shadows = FootpodTest.SentNotifications.class)
public class FootpodTest {

    /** Keeps what the server notifies; Robolectric's server has no Bluetooth stack behind it. */
    @Implements(BluetoothGattServer.class)
    public static class SentNotifications extends ShadowBluetoothGattServer {
        static final List<byte[]> sent = new ArrayList<>();

        @Implementation
        protected boolean notifyCharacteristicChanged(BluetoothDevice device,
                BluetoothGattCharacteristic characteristic, boolean confirm) {
            // Any notification on a characteristic other than the RSC measurement fails the test.
            assertEquals(GattServerProfile.RSC_MEASUREMENT, characteristic.getUuid());
            // Cloned so each entry keeps the bytes as they were when they were sent.
            sent.add(characteristic.getValue().clone());
            return true;
        }
    }

    @Before
    public void bluetoothLowEnergyPhone() {
        // Reports BLE support before each test, and empties the notification list.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        SentNotifications.sent.clear();
    }

    @Test
    public void connectedDeviceIsNotifiedOfSpeedAndCadenceUntilItLeaves() {
        MyApplication app = (MyApplication) RuntimeEnvironment.getApplication();
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // Menu item 3 opens the indoor dialog, which is then taken as the latest dialog.
        shadowOf(Robolectric.buildActivity(ControlActivity.class).setup().get()).clickMenuItem(3);
        // Clears the services the launch started, so the next started service is the footpod's.
        shadowOf(app).clearStartedServices();
        Dialog indoor = ShadowDialog.getLatestDialog();
        indoor.findViewById(R.id.footpod).performClick();
        Intent start = shadowOf(app).getNextStartedService();
        assertEquals(GattServerService.class.getName(), start.getComponent().getClassName());
        // Built from the captured intent, so the service sees the same extras the switch sent.
        ServiceController<GattServerService> footpod =
                Robolectric.buildService(GattServerService.class, start).create().startCommand(0, 1);

        BluetoothGattServer server = GattServerService.mBluetoothGattServer;
        BluetoothGattServerCallback callback = shadowOf(server).getGattServerCallback();
        BluetoothGattDescriptor config = server.getService(GattServerProfile.RSC_SERVICE)
                .getCharacteristic(GattServerProfile.RSC_MEASUREMENT).getDescriptor(GattServerProfile.CLIENT_CONFIG);
        BluetoothDevice watch = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:66");
        MyApplication.LastSpeed = 10;                 // km/h
        MyApplication.stride_cadence = 160;           // steps/min, halved by getRunCadence
        // The speed, cadence and step time are set before the connection, so the first
        // notification already carries them.
        MyApplication.step_timestamp = MyApplication.getNow();

        shadowOf(server).notifyConnection(watch);
        // The client writes ENABLE_NOTIFICATION_VALUE to the client configuration descriptor, then
        // reads that descriptor and the feature characteristic back.
        callback.onDescriptorWriteRequest(watch, 1, config, false, true, 0,
                BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
        callback.onDescriptorReadRequest(watch, 2, 0, config);
        callback.onCharacteristicReadRequest(watch, 3, 0, server.getService(GattServerProfile.RSC_SERVICE)
                .getCharacteristic(GattServerProfile.RSC_FEATURE));
        // Four seconds of idle give three notifications; the last one is compared byte by byte.
        idleFor(4);
        // flags 0, speed 10/3.6 m/s in 1/256 = 711 = 0x02C7 (uint16 LE), cadence 80 x 2 = 160
        byte[] rsc = {0x00, (byte) 0xC7, 0x02, (byte) 0xA0};
        assertEquals(3, SentNotifications.sent.size());
        assertArrayEquals(rsc, SentNotifications.sent.get(2));
        // The responses follow the request order: the descriptor read returns the enable value,
        // and the feature read returns two zero bytes.
        List<byte[]> responses = shadowOf(server).getResponses();
        assertArrayEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, responses.get(1));
        assertArrayEquals(new byte[]{0, 0}, responses.get(2));
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The footpod notification shows the speed and the halved cadence.
        assertEquals("Speed:10.0\nCadence:80", shadowOf(nm).getNotification(MyApplication.nid_footpod)
                .extras.getCharSequence("android.text").toString());

        shadowOf(server).notifyDisconnection(watch);
        idleFor(6);
        // Six more seconds after the disconnection add nothing, so sending stops once the device
        // leaves.
        assertEquals(3, SentNotifications.sent.size());

        // A second click on the switch stops the service.
        indoor.findViewById(R.id.footpod).performClick();
        assertEquals(GattServerService.class.getName(),
                shadowOf(app).getNextStoppedService().getComponent().getClassName());
        footpod.destroy();
        // Destroying the service closes the GATT server.
        assertTrue(shadowOf(server).isClosed());
        indoor.dismiss();
    }

    @Test
    public void oneLoopAfterASecondDeviceLeavesAndCloseAfterStickyRestart() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        // Started without an intent, straight from the service controller.
        GattServerService footpod = Robolectric.buildService(GattServerService.class).create().startCommand(0, 1).get();
        ShadowBluetoothGattServer server = shadowOf(GattServerService.mBluetoothGattServer);
        BluetoothDevice phone = adapter.getRemoteDevice("00:11:22:33:44:77");
        server.notifyConnection(adapter.getRemoteDevice("00:11:22:33:44:66"));
        server.notifyConnection(phone);
        // Two devices connect and one leaves; the remaining device keeps notifications going.
        server.notifyDisconnection(phone);
        // The zero-second idle runs pending tasks, so their sends are cleared before the counted
        // window.
        idleFor(0);
        SentNotifications.sent.clear();
        idleFor(5);
        // Five seconds at one send every 2 s gives two; a loop left running for each connection
        // would send more.
        assertEquals(2, SentNotifications.sent.size()); // the one left, every 2 s

        footpod.onStartCommand(null, 0, 2);            // the system restarts it without an intent
        // After a restart with a null intent, the close broadcast still stops the service.
        new GattServerService.CloseFootPodClass().onReceive(footpod, new Intent("CloseFootPod"));
        assertEquals(GattServerService.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void withoutBluetoothTheFootpodStopsItself() {
        // With Bluetooth unsupported, the service stops itself on start.
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        try {
            ServiceController<GattServerService> footpod =
                    Robolectric.buildService(GattServerService.class).create().startCommand(0, 1);
            assertTrue(shadowOf(footpod.get()).isStoppedBySelf());
            footpod.destroy();
        } finally {
            ShadowBluetoothAdapter.setIsBluetoothSupported(true); // kept for the class's other tests
        }
    }

    /**
     * Advances the main looper's clock by s seconds, running every task that falls due.
     */
    private static void idleFor(int s) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(s));
    }
}
