/*
 * Connects to a band device passed in the start intent and, once a connection succeeds,
 * authenticates the band, sends user info and runs a repeating heart-rate scan. onStartCommand
 * sets up the MiBand2 object only on the first start request, attaching a disconnect listener that
 * reconnects and a heart-rate listener that logs. Each successful connect runs AC, which calls
 * SyncMiBand2 while the band is not yet authorized. SyncMiBand2 runs tryAuth, startAuth and
 * setUserInfo, then restarts the ScanHr loop, whose own reconnects feed back into AC. onDestroy
 * stops the loop and disconnects without triggering the reconnect listener.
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

public class MiBand2ServiceNew extends Service {
    private final IBinder mBinder = new LocalBinder();
    public class LocalBinder extends Binder {
        MiBand2ServiceNew getService() {
            return MiBand2ServiceNew.this;
        }
    }
    BluetoothDevice  mDevice;
    MiBand2 miband;
    Handler SingleHrHandler = new Handler();
    private Handler mainHandler;
    private String TAG = MiBand2ServiceNew.class.getSimpleName();
    /**
     * Built once per service instance and reused by every sync.
     */
    final UserInfo userInfo = new UserInfo(20271234, 1, 45, 180, 70, "jordan", 0);

    @Override
    public IBinder onBind(Intent intent){
        return mBinder;
    }

    /**
     * Each disconnect the band reports triggers an immediate reconnect; a successful reconnect
     * leads back into AC.onSuccess.
     */
    final NotifyListener DisconnectedListeber = new NotifyListener() {
        @Override
        public void onNotify(byte[] data) {
            Log.d(TAG,"Reconnecting...");
            miband.connect(mDevice, AC);
        }
    };

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        // Only set up the band on the first start request
        if ( startId<=1) {
            Log.d(TAG, "onstart cmd");
            try {
                mainHandler = new Handler();
                mDevice = intent.getParcelableExtra("device");
                // A null intent or a missing device extra throws at this point and is logged by
                // the catch, leaving miband null.
                if (mDevice.getAddress() != null) {
                    miband = new MiBand2(this);
                    miband.setDisconnectedListener(DisconnectedListeber);
                    miband.setHeartRateScanListener(new HeartRateNotifyListener() {
                        @Override
                        public void onNotify(int heartRate) {
                            Log.d(TAG, "heart rate: " + heartRate);
                        }
                    });
                    // Nothing else starts here: authentication and the scan loop begin only from
                    // AC.onSuccess, once a connect succeeds.
                    if (!miband.isConnected())
                        miband.connect(mDevice, AC);

                }
            } catch (Exception e) {
                Log.d("service", e.toString());
            }
        }
        // With START_STICKY, the system recreates a killed service and calls onStartCommand again,
        // possibly with a null intent.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        // stopHrScan runs before the connection check; both skip the band when setup in
        // onStartCommand failed and left miband null.
        stopHrScan();
        if (miband != null && miband.isConnected()) {
            // Replaced before disconnecting so that the deliberate disconnect only logs, instead
            // of reconnecting through DisconnectedListeber.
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

    /**
     * Result callback for every connect call in this service, whether it comes from start-up, the
     * disconnect listener or the scan loop.
     */
    final BleCallback AC = new BleCallback() {
        @Override
        public void onFail(int errorCode, String msg) {
            Log.d(TAG, "Connect Fail");
        }
        @Override
        public void onSuccess(Object successData) {
            Log.d(TAG, "Connect Ok");
                // Only a band that is not yet authorized is synced, so a reconnect to an
                // authorized band skips authentication and does not restart the scan loop.
                if (!miband.isAuthorized())
                       SyncMiBand2();
        }
    };

    /**
     * Each step has its own try, so a failure is logged and the next step still runs; no step
     * waits for the previous step's bandSynced callback.
     */
    private void SyncMiBand2(){
        Log.d(TAG, "setUserInfo:" + userInfo.toString() + ",data:" + Arrays.toString(userInfo.getBytes(miband.getMacAddress())));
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
        // startHrScan runs ScanHr at once and it reposts itself; the pending post of an earlier
        // call is removed first, so one 5-second chain runs however often this is called.
        startHrScan();
    }

    /**
     * In this chained form, setUserInfo runs only inside startAuth's bandSynced callback, after
     * the band reports the sync, while the scan loop starts right away; an exception from tryAuth
     * skips startAuth entirely.
     */
    private void StartMiBand2Ori() {
        try {
            miband.tryAuth(new BandSyncedCallback() {
                public void bandSynced(BluetoothDevice device) {
                    Log.d(TAG, "TryAuth OK " +device.getName());
                }
            });
            try {
                miband.startAuth(new BandSyncedCallback() {
                    public void bandSynced(BluetoothDevice device) {
                        Log.d(TAG, "StartAuth OK");
                        try {
                            Log.d(TAG, "setUserInfo:" + userInfo.toString() + ",data:" + Arrays.toString(userInfo.getBytes(miband.getMacAddress())));
                            miband.setUserInfo(userInfo);
                        } catch (Exception e) {
                            Log.d(TAG, "UserInfo "+e.toString());
                        }
                    }
                });
            } catch (Exception e) { Log.d(TAG, "StartAuth Fail"); }
        } catch (Exception e) { Log.d(TAG, "TryAuth Fail"); }

        startHrScan();
    }
    /**
     * Makes a single scan request 5 seconds later on mainHandler, and reconnects if the band
     * reports that it is disconnected.
     */
    private void startHeartRateMeasure() {
            mainHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    try {
                        Log.d(TAG, "button_start heart rate scan");
                        miband.startHeartRateScan();
                    } catch (MiBandDisconnectedException e) {
                        miband.connect(mDevice, AC);
                    }
                }
            }, 5000);

    }

    // Starts a heart rate scan (or reconnects) and reschedules itself every 5 seconds
    private Runnable ScanHr = new Runnable() {
        @Override
        public void run(){
            try {
                if (miband.isConnected()) {
                    miband.startHeartRateScan();
                } else {
                    miband.connect(mDevice, AC);
                }
            } catch (Exception e) {
                // Errors are only logged; a reconnect follows on the next run if isConnected then
                // reports false.
                Log.d(TAG, "Error starting hr scan " + e.getMessage());
            } finally {
                // Posting in finally keeps the loop going every 5 seconds after a scan, a
                // reconnect or an error, until stopHrScan removes it.
                SingleHrHandler.postDelayed(ScanHr,5000);
            }
        }
    };

    private void startHrScan(){
        SingleHrHandler.removeCallbacks(ScanHr);
        ScanHr.run();
    }
    private void stopHrScan() {
        SingleHrHandler.removeCallbacks(ScanHr);
        // The pending run is removed first, so the loop cannot issue a new scan after the band's
        // scan is stopped; the null check covers a failed setup.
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
