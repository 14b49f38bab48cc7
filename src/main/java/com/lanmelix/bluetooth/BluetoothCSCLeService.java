package com.lanmelix.bluetooth;

import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Intent;

import java.util.Locale;

/**
 * Speed/cadence sensor or power meter: decodes the CSC Measurement (0x2A5B) and the Cycling Power
 * Measurement (0x2A63), adds the samples and the distance to MyApp, works out a virtual power when
 * no power meter sends one, records a CSC point every HRInterval ms of a started workout and
 * broadcasts the values to the dashboard.
 */
public class BluetoothCSCLeService extends BluetoothLeService {
    // last cumulative counters and event times (1/1024 s) seen; -1 until the first measurement
    private long mWheelRevs = -1;
    private int mWheelTime;
    private int mCrankRevs = -1;
    private int mCrankTime;
    private double mSensorDist = 0;
    private long mLastPoint = 0;

    public BluetoothCSCLeService() {
        super("CSC.");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        MyApp.mBluetoothCSCLeService = this;
    }

    @Override
    public void onDestroy() {
        MyApp.mBluetoothCSCLeService = null;
        super.onDestroy();
    }

    @Override
    String savedAddress() {
        return MyApp.mDeviceCSCAddress;
    }

    // A sensor that comes back may have restarted its counters, so the deltas start over.
    @Override
    void onDisconnected() {
        mWheelRevs = -1;
        mCrankRevs = -1;
        MyApp.ConnectedPower = false;
    }

    @Override
    void onData(BluetoothGattCharacteristic c) {
        String uuid = c.getUuid().toString();
        long now = MyApplication.getNow();
        if (SampleGattAttributes.UUID_CHAR_CSCMEASUREMENT.equals(uuid)) {
            int flags = c.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 0);
            int offset = 1;
            if ((flags & 0x01) != 0) {
                wheel(c.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT32, offset) & 0xFFFFFFFFL,
                        c.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, offset + 4), now);
                offset += 6;
            }
            if ((flags & 0x02) != 0)
                crank(c, offset, now);
            // without a power meter the power comes from the speed
            if (!MyApp.ConnectedPower)
                MyApplication.LastPower = MyApp.getPowerforSensor(MyApplication.LastSpeed);
        } else if (SampleGattAttributes.UUID_CHAR_POWERMEASUREMENT.equals(uuid)) {
            int flags = c.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, 0);
            int power = c.getIntValue(BluetoothGattCharacteristic.FORMAT_SINT16, 2);
            MyApp.ConnectedPower = true;
            MyApplication.LastPower = power;
            MyApplication.ListPower.add(new MyApplication.Power(now, power));
            // crank data follows the optional balance (1 byte), torque (2) and wheel (6) fields
            if ((flags & 0x20) != 0)
                crank(c, 4 + ((flags & 0x01) != 0 ? 1 : 0) + ((flags & 0x04) != 0 ? 2 : 0)
                        + ((flags & 0x10) != 0 ? 6 : 0), now);
        } else
            return;

        if (MyApplication.getstarted() && now - mLastPoint >= MyApplication.HRInterval) {
            mLastPoint = now;
            MyApplication.MyLocation point = new MyApplication.MyLocation(MyApplication.lastKnownLocation,
                    MyApplication.LastHR, MyApplication.LastCad, MyApplication.LastSpeed,
                    MyApplication.LastPower, MyApplication.LastDist);
            MyApplication.MyLocationCSC.add(point);
            MyApplication.mydb.writePoint(point);
            MyApplication.SavedCSCDist = MyApplication.LastDist;
        }

        final Intent intent = new Intent("CSC.ACTION_DATA_AVAILABLE");
        intent.putExtra("CSC.EXTRA_DATA", MyApplication.EXTRAS_CSC);
        intent.putExtra(MyApplication.EXTRAS_CADENCE, String.valueOf(MyApplication.LastCad));
        intent.putExtra(MyApplication.EXTRAS_SPEED, String.format(Locale.ROOT, "%.1f", MyApplication.LastSpeed));
        intent.putExtra(MyApplication.EXTRAS_AVGSPEED, String.format(Locale.ROOT, "%.1f",
                MyApplication.getAvgSpeedAvg(MyApplication.MyLocationCSC.size())));
        intent.putExtra(MyApplication.EXTRAS_DISTANCE, String.format(Locale.ROOT, "%.2f", MyApplication.LastDist / 1000));
        intent.putExtra(MyApplication.EXTRAS_TOTAL_DISTANCE, String.format(Locale.ROOT, "%.2f", mSensorDist / 1000));
        sendBroadcast(intent);
    }

    /**
     * Wheel revolutions (32 bits) and event time (16 bits) wrap, hence the masks on the deltas.
     * The distance runs on every revolution; a speed sample is added only when a new revolution
     * event came, so the samples of a stopped wheel grow old and the average drops to 0 after 60 s.
     */
    private void wheel(long revs, int time, long now) {
        double circumference = MyApplication.wheel_size / 1000.0;
        mSensorDist = revs * circumference;
        if (mWheelRevs >= 0) {
            long drevs = (revs - mWheelRevs) & 0xFFFFFFFFL;
            int dtime = (time - mWheelTime) & 0xFFFF;
            MyApplication.LastDist += drevs * circumference;
            if (dtime > 0)
                MyApplication.ListSpeed.add(new MyApplication.Speed(now, drevs * circumference * 1024 / dtime * 3.6));
        }
        MyApplication.LastSpeed = MyApplication.getCsCSpeedAvg(5);
        mWheelRevs = revs;
        mWheelTime = time;
    }

    // crank revolutions and event time, both 16 bits, at offset
    private void crank(BluetoothGattCharacteristic c, int offset, long now) {
        int revs = c.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, offset);
        int time = c.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, offset + 2);
        if (mCrankRevs >= 0) {
            int drevs = (revs - mCrankRevs) & 0xFFFF;
            int dtime = (time - mCrankTime) & 0xFFFF;
            if (dtime > 0)
                MyApplication.ListCadence.add(new MyApplication.Cadence(now, (int) Math.round(drevs * 60 * 1024.0 / dtime)));
        }
        MyApplication.LastCad = MyApplication.getCadAvg(5);
        mCrankRevs = revs;
        mCrankTime = time;
    }
}
