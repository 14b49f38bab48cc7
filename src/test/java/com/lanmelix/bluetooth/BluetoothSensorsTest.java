package com.lanmelix.bluetooth;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.ScanResult;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.widget.TextView;

import com.lanmelix.bluetooth.bluetoothlegatt.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.UUID;

// Sensors from the device pick to the dashboard: BLE heart rate, speed/cadence/power
// and the ANT+ heart rate broadcast. The sensors are played by Robolectric's Bluetooth shadows.
@RunWith(RobolectricTestRunner.class)
public class BluetoothSensorsTest {
    private MyApplication app;
    private Activity dashboard;

    @Before
    public void setUp() {
        app = (MyApplication) RuntimeEnvironment.getApplication();
        app.clearLocations();
        // the fragment keeps, in a static field, the application of the first test that loaded it
        ControlFragment.MyApp = app;
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
    }

    @After
    public void tearDown() {
        app.setstarted(false);
        MyApplication.HRInterval = 2000;
    }

    @Test
    public void heartRateStrapIsPickedConnectedShownRecordedAndLost() throws Exception {
        BluetoothDevice strap = pick(98, "00:11:22:33:44:55", "Strap");
        assertEquals("00:11:22:33:44:55", app.sharedPrefs.getString("mDeviceHRAddress", null));
        app.autoconnect_hr = true;
        BluetoothGatt gatt = openDashboard(BluetoothHRLeService.class, strap);
        Robolectric.buildService(MyService.class).create(); // the recorder that the launch starts
        shadowOf(dashboard).clickMenuItem(ControlActivity.START);
        BluetoothGattCharacteristic hr = offer(gatt, SampleGattAttributes.HEART_RATE_SERVICE,
                SampleGattAttributes.HEART_RATE_MEASUREMENT);
        shadowOf(gatt).notifyConnection("00:11:22:33:44:55");
        idle();
        assertEquals("Strap", text(R.id.devicehr_address));
        assertEquals(app.getString(R.string.connected), text(R.id.connectionhr_state));
        assertArrayEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, shadowOf(gatt).getLatestWrittenBytes());

        notify(gatt, hr, 0x00, 72);             // 8-bit value
        assertEquals("72", text(R.id.data_value));
        notify(gatt, hr, 0x01, 0x2C, 0x01);     // 16-bit value 0x012C
        assertEquals("300", text(R.id.data_value));
        assertEquals(300, MyApplication.LastHR);
        assertEquals(2, MyApplication.ListHr.size());
        // both came within HRInterval: one point
        assertEquals(1, MyApplication.MyLocationHR.size());
        assertEquals(1, MyApplication.mydb.readPoints("HR"));

        // eleven more points (one per beat now), then stopped and saved: the heart rate of the
        // last point, a whole second from its neighbours, is in the TCX
        MyApplication.HRInterval = 0;
        for (int bpm = 100; bpm < 110; bpm++)
            notify(gatt, hr, 0x00, bpm);
        Thread.sleep(1100);
        notify(gatt, hr, 0x00, 110);
        Thread.sleep(1100);
        assertEquals(12, MyApplication.MyLocationHR.size());
        File downloads = new File(Environment.getExternalStorageDirectory(), Environment.DIRECTORY_DOWNLOADS);
        downloads.mkdirs();
        shadowOf(dashboard).clickMenuItem(ControlActivity.STOP);
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        String tcx = new String(Files.readAllBytes(new File(downloads, MyApplication.workout_start_time_mils + ".tcx").toPath()));
        assertTrue(tcx.contains("<Value>110</Value>"));

        shadowOf(gatt).notifyDisconnection("00:11:22:33:44:55");
        idle();
        assertEquals(app.getString(R.string.disconnected), text(R.id.connectionhr_state));
        assertFalse(app.mDeviceHRConnected);
    }

    @Test
    public void speedCadenceSensorCountsWrappedRevolutionsAndPowerMeterOverridesVirtualPower() {
        BluetoothDevice sensor = pick(99, "00:11:22:33:66:77", "Cadence");
        assertEquals("00:11:22:33:66:77", app.sharedPrefs.getString("mDeviceCSCAddress", null));
        app.autoconnect_csc = true;
        MyApplication.distance_csc = true;
        MyApplication.WorkoutType = "Ride";
        BluetoothGatt gatt = openDashboard(BluetoothCSCLeService.class, sensor);
        app.setstarted(true);
        BluetoothGattCharacteristic csc = offer(gatt, SampleGattAttributes.CSC_SERVICE,
                SampleGattAttributes.UUID_CHAR_CSCMEASUREMENT);
        BluetoothGattCharacteristic power = offer(gatt, SampleGattAttributes.POWER_SERVICE,
                SampleGattAttributes.UUID_CHAR_POWERMEASUREMENT);
        shadowOf(gatt).notifyConnection("00:11:22:33:66:77");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));   // the second service is enabled 3 s later
        assertArrayEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, cccd(csc));
        assertArrayEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, cccd(power));

        // wheel 0xFFFFFFFE at 0xFC00/1024 s, crank 0xFFFF at 0xFC00/1024 s
        notify(gatt, csc, 0x03, 0xFE, 0xFF, 0xFF, 0xFF, 0x00, 0xFC, 0xFF, 0xFF, 0x00, 0xFC);
        // both wrap: 4 wheel and 2 crank revolutions in 2 s
        notify(gatt, csc, 0x03, 0x02, 0x00, 0x00, 0x00, 0x00, 0x04, 0x01, 0x00, 0x00, 0x04);
        assertEquals(4 * 2.096, MyApplication.LastDist, 0.001);
        assertEquals("15.1", text(R.id.speed_value));     // 8.384 m in 2 s
        assertEquals("60", text(R.id.cad_value));
        // no power meter yet: power from the speed on the trainer curve
        assertEquals(Math.pow(4 * 2.096 / 2 * 3.6 / 1.6, 1.78), MyApplication.LastPower, 0.01);

        // power 250 W, pedal balance byte, then crank 4 at 0x0C00: 3 revolutions in 2 s
        notify(gatt, power, 0x21, 0x00, 0xFA, 0x00, 0x32, 0x04, 0x00, 0x00, 0x0C);
        notify(gatt, csc, 0x01, 0x03, 0x00, 0x00, 0x00, 0x00, 0x08);
        assertEquals(90, MyApplication.ListCadence.get(1).cadence);
        assertEquals("250", text(R.id.power_value));
        assertEquals(1, MyApplication.mydb.readPoints("CSC"));
    }

    @Test
    public void antHeartRateBroadcastShowsOnDashboard() {
        dashboard = Robolectric.buildActivity(ControlActivity.class).setup().get();
        app.sendBroadcast(new Intent("ANTReceiver").putExtra("HR.EXTRA_DATA", "HR").putExtra("HR", "88"));
        app.sendBroadcast(new Intent("ANTReceiver").putExtra("HR.EXTRA_DATA", "STATE")
                .putExtra("HR", R.string.disconnected));
        idle();
        assertEquals("88", text(R.id.data_value));
        assertEquals(app.getString(R.string.disconnected), text(R.id.connectionant_state));
    }

    // ScanActivity finds the device and returns it under the caller's request code
    private BluetoothDevice pick(int requestCode, String address, String name) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        BluetoothDevice device = adapter.getRemoteDevice(address);
        shadowOf(device).setName(name);
        shadowOf(adapter.getBluetoothLeScanner()).addScanResult(new ScanResult(device, null, -60, 0));
        ScanActivity scan = Robolectric.buildActivity(ScanActivity.class,
                new Intent(app, ScanActivity.class).putExtra("requestCode", requestCode)).setup().get();
        idle();
        shadowOf(scan.getListView()).performItemClick(0);
        assertEquals(requestCode, shadowOf(scan).getResultCode());
        assertEquals(address, shadowOf(scan).getResultIntent().getStringExtra("DEVICE_ADDRESS"));
        assertEquals(name, shadowOf(scan).getResultIntent().getStringExtra("DEVICE_NAME"));
        return device;
    }

    // The dashboard starts the sensor's service, which connects to the saved device.
    private BluetoothGatt openDashboard(Class<? extends BluetoothLeService> service, BluetoothDevice device) {
        dashboard = Robolectric.buildActivity(ControlActivity.class).setup().get();
        Intent started;
        do {
            started = shadowOf(app).getNextStartedService();
        } while (!started.getComponent().getClassName().equals(service.getName()));
        Robolectric.buildService(service, started).create().startCommand(0, 1);
        return shadowOf(device).getBluetoothGatts().get(0);
    }

    // The device offers a service with one notifying measurement.
    private static BluetoothGattCharacteristic offer(BluetoothGatt gatt, String service, String measurement) {
        BluetoothGattService s = new BluetoothGattService(UUID.fromString(service),
                BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(UUID.fromString(measurement),
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
        c.addDescriptor(new BluetoothGattDescriptor(UUID.fromString(SampleGattAttributes.CLIENT_CHARACTERISTIC_CONFIG),
                BluetoothGattDescriptor.PERMISSION_WRITE));
        s.addCharacteristic(c);
        shadowOf(gatt).addDiscoverableService(s);
        shadowOf(gatt).allowCharacteristicNotification(c);
        return c;
    }

    // what the Bluetooth stack does for a notification: stores the value, then calls back
    private void notify(BluetoothGatt gatt, BluetoothGattCharacteristic c, int... bytes) {
        byte[] value = new byte[bytes.length];
        for (int i = 0; i < bytes.length; i++)
            value[i] = (byte) bytes[i];
        c.setValue(value);
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, c, value);
        idle();
    }

    private static byte[] cccd(BluetoothGattCharacteristic c) {
        return c.getDescriptor(UUID.fromString(SampleGattAttributes.CLIENT_CHARACTERISTIC_CONFIG)).getValue();
    }

    private String text(int id) {
        return ((TextView) dashboard.findViewById(id)).getText().toString();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
