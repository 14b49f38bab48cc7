package com.lanmelix.bluetooth;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;

import java.util.UUID;

/**
 * The GATT service the footpod offers: Running Speed and Cadence (0x1814) with its measurement
 * (0x2A53, notified by GattServerService) and feature (0x2A54, read) characteristics.
 */
public class GattServerProfile {

    public static final UUID RSC_SERVICE = UUID.fromString(SampleGattAttributes.RSC_SERVICE);
    public static final UUID RSC_MEASUREMENT = UUID.fromString(SampleGattAttributes.UUID_CHAR_RSCMEASUREMENT);
    public static final UUID RSC_FEATURE = UUID.fromString(SampleGattAttributes.UUID_CHAR_RSCFEATURE);
    public static final UUID CLIENT_CONFIG = UUID.fromString(SampleGattAttributes.CLIENT_CHARACTERISTIC_CONFIG);

    public static BluetoothGattService createRSCService() {
        BluetoothGattService service = new BluetoothGattService(RSC_SERVICE,
                BluetoothGattService.SERVICE_TYPE_PRIMARY);

        // Notify only; the client turns notifications on through the 0x2902 descriptor.
        BluetoothGattCharacteristic measurement = new BluetoothGattCharacteristic(RSC_MEASUREMENT,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
        BluetoothGattDescriptor config = new BluetoothGattDescriptor(CLIENT_CONFIG,
                BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE);
        config.setValue(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
        measurement.addDescriptor(config);
        // Flags, speed (uint16) and cadence (uint8): setValue with an offset never grows the
        // array, so it must hold all 4 bytes before GattServerService writes offsets 0..3.
        measurement.setValue(new byte[4]);

        // No optional features (stride length, distance, walking/running status ...).
        BluetoothGattCharacteristic feature = new BluetoothGattCharacteristic(RSC_FEATURE,
                BluetoothGattCharacteristic.PROPERTY_READ, BluetoothGattCharacteristic.PERMISSION_READ);
        feature.setValue(new byte[]{0x00, 0x00});

        service.addCharacteristic(measurement);
        service.addCharacteristic(feature);
        return service;
    }
}
