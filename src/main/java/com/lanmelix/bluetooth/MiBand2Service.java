/*
 * Connects to a band device passed in the start intent, then after a fixed delay authenticates it,
 * sends it user info and keeps requesting heart-rate scans. onStartCommand builds the MiBand2
 * object, installs a disconnect listener that reconnects through the AC callback, and schedules
 * StartMiBand2 on mainHandler. StartMiBand2 runs tryAuth, startAuth and setUserInfo in turn, then
 * starts the ScanHr loop on SingleHrHandler. The fields mDevice and miband are shared by every
 * callback and are set only in onStartCommand. onDestroy cancels the pending work, stops the scan
 * loop and disconnects.
 */
package com.lanmelix.bluetooth;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import com.lanmelix.miband2.BandSyncedCallback;
import com.lanmelix.miband2.MiBand2;
import com.lanmelix.miband2.UserInfo;
import com.lanmelix.miband2.bleIO.BleCallback;
import com.lanmelix.miband2.bleIO.MiBandDisconnectedException;
import com.lanmelix.miband2.bleIO.listeners.HeartRateNotifyListener;
import com.lanmelix.miband2.bleIO.listeners.NotifyListener;

import java.util.Arrays;

public class MiBand2Service extends Service {
    /**
     * Clients that bind get this binder and call getService to reach this instance directly.
     */
    private final IBinder mBinder = new LocalBinder();
    public class LocalBinder extends Binder {
        MiBand2Service getService() {
            return MiBand2Service.this;
        }
    }

    BluetoothDevice  mDevice;
    MiBand2 miband;
    /**
     * Runs only the ScanHr repeat loop, separate from mainHandler, so each handler's pending work
     * can be cancelled on its own.
     */
    Handler SingleHrHandler = new Handler();
    private Handler mainHandler;
    private String TAG = MiBand2Service.class.getSimpleName();

    @Override
    public IBinder onBind(Intent intent){
        return mBinder;
    }

    /**
     * Installed as the band's disconnect listener, so every reported disconnect immediately asks
     * for a new connection to the same device with AC.
     */
    final NotifyListener DisconnectedListeber = new NotifyListener() {
        @Override
        public void onNotify(byte[] data) {
            Log.d(getClass().toString(),"Reconnecting...");
            miband.connect(mDevice, AC);
        }
    };

    /**
     * Result callback given to every connect call in this service; it only logs, so no step here
     * waits on it.
     */
    final BleCallback AC = new BleCallback() {
        @Override
        public void onFail(int errorCode, String msg) {
            Log.d(TAG, miband.getMacAddress() + "Connection Failed");
        }
        @Override
        public void onSuccess(Object successData) {
            Log.d(TAG, miband.getMacAddress() + " Connected!");
        }
    };

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        Log.d("inicio metodo service","onstart cmd" );
        try {
            mainHandler = new Handler();
            mDevice = intent.getParcelableExtra("device");
            // A missing "device" extra makes mDevice null and throws here; the catch below only
            // logs it, leaving miband null, which onDestroy then skips.
            if (mDevice.getAddress() != null) {
                miband = new MiBand2(this);
                miband.setDisconnectedListener(DisconnectedListeber);
                if (!miband.isConnected())
                    miband.connect(mDevice, AC);

                // Authentication and user setup are delayed a fixed 15 seconds after connect is
                // requested rather than waiting for the connect callback, so they may run before
                // the link is up. Posted on mainHandler, so onDestroy can cancel it.
                mainHandler.postDelayed(new Runnable() {
                    public void run() {
                        StartMiBand2();
                    }
                }, 15000);
            }
        } catch (Exception e) { Log.d("service",e.toString()); }
        // START_STICKY asks the system to recreate the service after it is killed and call
        // onStartCommand again, possibly with a null intent, which the catch above absorbs.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        // Drops the delayed StartMiBand2 if it has not run yet; the handler is null when
        // onStartCommand never ran.
        if (mainHandler != null) mainHandler.removeCallbacksAndMessages(null);
        stopHrScan();
        if (miband != null && miband.isConnected()) {
            // Swapped in before disconnecting so that the deliberate disconnect only logs, instead
            // of running DisconnectedListeber's reconnect.
            miband.setDisconnectedListener(new NotifyListener() {
                @Override
                public void onNotify(byte[] data) {
                    Log.d(TAG, "closing");
                }
            });
            miband.disconnect();
        }
        super.onDestroy();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.d(TAG, "inicio metodo service:oncreate");
        Log.d(TAG, "fim metodo oncreate");
    }

    private void StartMiBand2(){
        final UserInfo userInfo = new UserInfo(20271234, 1, 45, 180, 70, "jordan", 0);
        Log.d(TAG, "setUserInfo:" + userInfo.toString() + ",data:" + Arrays.toString(userInfo.getBytes(miband.getMacAddress())));
        // Each step has its own try, so a failure in one is logged and the next still runs; no
        // step waits for the previous step's bandSynced callback.
        try {
            miband.tryAuth(new BandSyncedCallback (){
                public void bandSynced(BluetoothDevice device){ Log.d("TryAuth","OK");}});
        }catch (Exception e) { Log.d("TryAuth","Fail"); }

        try {
            miband.startAuth(new BandSyncedCallback (){
                        public void bandSynced(BluetoothDevice device){
                            Log.d("StartAuth","OK");} });
        }catch (Exception e) { Log.d("StartAuth","Fail"); }


        try {
            miband.setUserInfo(userInfo);
        }catch (Exception e) {
            Log.d("UserInfo",e.toString());
        }
        // Heart rate values from the band are only logged.
        miband.setHeartRateScanListener(new HeartRateNotifyListener() {
            @Override
            public void onNotify(int heartRate) {
                Log.d(TAG, "heart rate: " + heartRate);
            }
        });

        startHrScan();
    }

    /**
     * Makes a single scan request 5 seconds later, and reconnects if the band reports that it is
     * disconnected.
     */
    private void startHeartRateMeasure() {
            mainHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    try {
                        Log.d(getClass().toString(), "button_start heart rate scan");
                        miband.startHeartRateScan();
                    } catch (MiBandDisconnectedException e) {
                        miband.connect(mDevice, AC);
                    }
                }
            }, 5000);

    }


    // Starts a heart rate scan (or reconnects) and reschedules itself every 3 seconds
    private Runnable ScanHr = new Runnable() {
        @Override
        public void run(){
            try {
                if (miband.isConnected()) {
                    Log.d(getClass().toString(), "button_start heart rate scan");
                    miband.startHeartRateScan();
                } else { Log.d(getClass().toString(), "miband not connected : connecting...");
                    miband.connect(mDevice, AC); }
            } catch (Exception e) {
                // Any exception from the connection check or the scan request leads to a reconnect
                // attempt.
                miband.connect(mDevice, AC);
            } finally {
                // Posting in finally keeps the loop running after a scan, a reconnect or an
                // exception alike, so only stopHrScan's removeCallbacks ends it.
                SingleHrHandler.postDelayed(ScanHr,3000);
            }
        }
    };

    private void startHrScan(){
        // The first iteration runs at once on the caller's thread; later ones come from
        // SingleHrHandler.
        ScanHr.run();
    }
    private void stopHrScan() {
        SingleHrHandler.removeCallbacks(ScanHr);
        // Removes the next pending loop run, then stops the band's scan; the null check covers a
        // service whose setup never created miband.
        if (miband != null) miband.stopHeartRateScan();
    }

    private BluetoothAdapter.LeScanCallback LeSc = new BluetoothAdapter.LeScanCallback(){
        @Override
        public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
            // Logs the signal strength of each device this scan callback reports.
            Log.d(TAG, String.valueOf(rssi));
        }
    };

}
