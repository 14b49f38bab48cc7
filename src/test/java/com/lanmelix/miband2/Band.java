/*
 * Plays the band on one GATT connection that the app opened under Robolectric. The constructor
 * registers three services on that connection's shadow. Each Ch records a copy of every value the
 * app sets on it. send sets bytes without recording them and delivers onCharacteristicChanged to
 * the app's callback. connect, drop and send each idle the main looper before returning, so the
 * app's posted work has already run.
 */
package com.lanmelix.miband2;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.os.Looper;

import com.lanmelix.bluetooth.SampleGattAttributes;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * A Mi Band 2 on one of the GATT connections the app opened (Robolectric's shadow): its
 * characteristics keep what the app writes, and send() makes the band notify bytes.
 */
public class Band {
    public final BluetoothGatt gatt;
    public final Ch auth = new Ch("00000009-0000-3512-2118-0009af100700");
    public final Ch user = new Ch("0000ff04-0000-1000-8000-00805f9b34fb");
    public final Ch hr = new Ch(SampleGattAttributes.HEART_RATE_MEASUREMENT);
    public final Ch control = new Ch("00002a39-0000-1000-8000-00805f9b34fb");

    // the band behind the n-th connection the app opened to the device
    public static Band of(BluetoothDevice device, int n) {
        // n counts from 0 in the order the connections were opened; List.get throws if fewer
        // exist.
        return new Band(shadowOf(device).getBluetoothGatts().get(n));
    }

    private Band(BluetoothGatt gatt) {
        this.gatt = gatt;
        offer("0000fee1-0000-1000-8000-00805f9b34fb", auth);
        offer("0000fee0-0000-1000-8000-00805f9b34fb", user);
        // The heart-rate and control characteristics share a single service.
        offer(SampleGattAttributes.HEART_RATE_SERVICE, hr, control);
    }

    private void offer(String uuid, Ch... chs) {
        BluetoothGattService service = new BluetoothGattService(UUID.fromString(uuid),
                BluetoothGattService.SERVICE_TYPE_PRIMARY);
        for (Ch ch : chs)
            service.addCharacteristic(ch);
        // Registered on the shadow, the service is among those a later discovery reports.
        shadowOf(gatt).addDiscoverableService(service);
    }

    public void connect() {
        shadowOf(gatt).notifyConnection(gatt.getDevice().getAddress());
        idle();
    }

    public void drop() {
        shadowOf(gatt).notifyDisconnection(gatt.getDevice().getAddress());
        idle();
    }

    public class Ch extends BluetoothGattCharacteristic {
        public final List<byte[]> written = new ArrayList<>();

        Ch(String uuid) {
            super(UUID.fromString(uuid), PROPERTY_WRITE | PROPERTY_NOTIFY, PERMISSION_WRITE);
            addDescriptor(new BluetoothGattDescriptor(
                    UUID.fromString(SampleGattAttributes.CLIENT_CHARACTERISTIC_CONFIG), PERMISSION_WRITE));
        }

        @Override
        public boolean setValue(byte[] value) {
            // Stores a copy, so a later change to the caller's array cannot alter what was
            // recorded.
            written.add(value.clone());
            return super.setValue(value);
        }

        public byte[] last() {
            // Throws IndexOutOfBoundsException if nothing has been written yet.
            return written.get(written.size() - 1);
        }

        public void send(int... values) {
            // super.setValue skips the override, so notified bytes never enter written.
            super.setValue(bytes(values));
            // The callback runs at once; idle then runs whatever it posted.
            shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, this);
            idle();
        }
    }

    public static byte[] bytes(int... values) {
        // Each int keeps only its low 8 bits: 0x15 stays 21, 0xFF becomes -1 and 256 becomes 0.
        byte[] b = new byte[values.length];
        for (int i = 0; i < values.length; i++)
            b[i] = (byte) values[i];
        return b;
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
