package com.lanmelix.bluetooth;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattServerCallback;
import android.bluetooth.BluetoothProfile;
import android.util.Log;

/**
 * Callback of the footpod's GATT server: connects and disconnects go to
 * GattServerService.postDeviceChange, which starts and stops the notify loop; reads and
 * descriptor writes are answered through GattServerService.mBluetoothGattServer.
 */
public class GattServerCallback extends BluetoothGattServerCallback {

    private static final String TAG = GattServerCallback.class.getSimpleName();

    @Override
    public void onConnectionStateChange(BluetoothDevice device, int status, int newState) {
        if (newState == BluetoothProfile.STATE_CONNECTED) {
            Log.i(TAG, "BluetoothDevice CONNECTED: " + device);
            GattServerService.postDeviceChange(device, true);
        } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
            Log.i(TAG, "BluetoothDevice DISCONNECTED: " + device);
            GattServerService.postDeviceChange(device, false);
        }
    }

    @Override
    public void onCharacteristicReadRequest(BluetoothDevice device, int requestId, int offset,
                                            BluetoothGattCharacteristic characteristic) {
        if (GattServerProfile.RSC_FEATURE.equals(characteristic.getUuid())
                || GattServerProfile.RSC_MEASUREMENT.equals(characteristic.getUuid())) {
            GattServerService.mBluetoothGattServer.sendResponse(device, requestId,
                    BluetoothGatt.GATT_SUCCESS, 0, characteristic.getValue());
        } else {
            Log.w(TAG, "Invalid Characteristic Read: " + characteristic.getUuid());
            GattServerService.mBluetoothGattServer.sendResponse(device, requestId,
                    BluetoothGatt.GATT_FAILURE, 0, null);
        }
    }

    @Override
    public void onDescriptorReadRequest(BluetoothDevice device, int requestId, int offset,
                                        BluetoothGattDescriptor descriptor) {
        if (GattServerProfile.CLIENT_CONFIG.equals(descriptor.getUuid())) {
            GattServerService.mBluetoothGattServer.sendResponse(device, requestId,
                    BluetoothGatt.GATT_SUCCESS, 0, descriptor.getValue());
        } else {
            Log.w(TAG, "Unknown descriptor read request");
            GattServerService.mBluetoothGattServer.sendResponse(device, requestId,
                    BluetoothGatt.GATT_FAILURE, 0, null);
        }
    }

    @Override
    public void onDescriptorWriteRequest(BluetoothDevice device, int requestId,
                                         BluetoothGattDescriptor descriptor,
                                         boolean preparedWrite, boolean responseNeeded,
                                         int offset, byte[] value) {
        int status = BluetoothGatt.GATT_FAILURE;
        if (GattServerProfile.CLIENT_CONFIG.equals(descriptor.getUuid())) {
            // Notifications go to every connected device; the subscription is only kept so
            // that a later read of the descriptor answers what the client wrote.
            descriptor.setValue(value);
            status = BluetoothGatt.GATT_SUCCESS;
        } else {
            Log.w(TAG, "Unknown descriptor write request");
        }
        if (responseNeeded) {
            GattServerService.mBluetoothGattServer.sendResponse(device, requestId, status, 0, null);
        }
    }
}
