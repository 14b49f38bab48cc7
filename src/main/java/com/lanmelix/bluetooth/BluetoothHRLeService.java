package com.lanmelix.bluetooth;

import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Intent;

/**
 * Heart rate strap: decodes the Heart Rate Measurement (0x2A37), keeps the last value and the
 * samples for the GPS points, records a heart rate point every HRInterval ms of a started workout
 * and broadcasts the value to the dashboard.
 */
public class BluetoothHRLeService extends BluetoothLeService {
    private long mLastPoint = 0;

    public BluetoothHRLeService() {
        super("HR.");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        MyApp.mBluetoothHRLeService = this;
    }

    @Override
    public void onDestroy() {
        MyApp.mBluetoothHRLeService = null;
        super.onDestroy();
    }

    @Override
    String savedAddress() {
        return MyApp.mDeviceHRAddress;
    }

    @Override
    void onData(BluetoothGattCharacteristic characteristic) {
        if (!SampleGattAttributes.HEART_RATE_MEASUREMENT.equals(characteristic.getUuid().toString()))
            return;
        // Bit 0 of the flags tells whether the value is one byte or two (little endian).
        int flag = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 0);
        int format = (flag & 0x01) != 0 ? BluetoothGattCharacteristic.FORMAT_UINT16
                : BluetoothGattCharacteristic.FORMAT_UINT8;
        final int hr = characteristic.getIntValue(format, 1);
        long now = MyApplication.getNow();

        MyApplication.LastHR = hr;
        MyApplication.ListHr.add(new MyApplication.Hr(now, hr));
        if (MyApplication.getstarted() && now - mLastPoint >= MyApplication.HRInterval) {
            mLastPoint = now;
            MyApplication.MyLocation point = new MyApplication.MyLocation(MyApplication.lastKnownLocation, hr, now);
            MyApplication.MyLocationHR.add(point);
            MyApplication.mydb.writePoint(point);
        }

        final Intent intent = new Intent("HR.ACTION_DATA_AVAILABLE");
        intent.putExtra("HR.EXTRA_DATA", MyApplication.EXTRAS_HR);
        intent.putExtra(MyApplication.EXTRAS_HR, String.valueOf(hr));
        sendBroadcast(intent);
    }
}
