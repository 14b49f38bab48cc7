/*
 * Test screen for a band connected over Bluetooth LE. It takes a BluetoothDevice from the
 * launching intent, starts a MiBand2 connection at once, and shows a list of command names whose
 * taps call the matching MiBand2 operations. Each command is picked by list position, so the order
 * of BUTTONS must match the order of the branches in the click handler. Connection results arrive
 * in a BleCallback that updates the status label and shows a toast, and the handler on the main
 * looper writes text sent as a ShowLog message into logView.
 */
package com.lanmelix.bluetooth.save;

import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.lanmelix.bluetooth.ControlActivity;
import com.lanmelix.bluetooth.bluetoothlegatt.R;
import com.lanmelix.miband2.BandSyncedCallback;
import com.lanmelix.miband2.MiBand2;
import com.lanmelix.miband2.UserInfo;
import com.lanmelix.miband2.bleIO.BleCallback;
import com.lanmelix.miband2.bleIO.listeners.HeartRateNotifyListener;

import java.util.Arrays;

public class MainActivity2 extends Activity {
    private static final String TAG = "==[miband2]==";
    /**
     * Message code the handler treats as "show this text"; messages with any other code are
     * ignored.
     */
    private static final int Message_What_ShowLog = 1;
    private MiBand2 miband;
    private TextView logView;
    private Context context;

    /**
     * Bound to the main looper so text sent from any thread is set on logView on the UI thread;
     * m.obj must be a String or the cast throws ClassCastException.
     */
    private Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message m) {
            switch (m.what) {
                case Message_What_ShowLog: {
                    String text = (String) m.obj;
                    logView.setText(text);
                    break;
                }
            }
        }
    };

    /**
     * Row labels for the list; row i runs the i-th branch in onItemClick, so adding or reordering
     * entries must be done in both places together.
     */
    static final String[] BUTTONS = {
            "Connect",
            "showServicesAndCharacteristics",
            "setUserInfo",
            "setHeartRateNotifyListener",
            "startHeartRateScan",
            "startSingleHeartRateScan",
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.miband2);
        context = this;
        // Status label reads "Not Connected" until the connect callback succeeds, then shows the
        // device name, and reverts on failure.
        final TextView TV = findViewById(R.id.miband2);
        TV.setText("Not Connected");
        // The id comes from the library module's R rather than this app's; if the inflated layout
        // lacks it, logView is null and the handler would fail.
        logView = findViewById(com.lanmelix.library.R.id.textView);

        // prendo le info sul device
        final Intent intent = getIntent();
        // The launching intent must carry a "device" parcelable; with no extras at all, getExtras
        // returns null and this line throws.
        final BluetoothDevice device =
                intent.getExtras().getParcelable("device");

        // Kept so the callback can pass the activity to Toast, since inside the anonymous class
        // "this" is the callback.
        final MainActivity2 activity =  this;
        // callback di connessione al miband2
        BleCallback AC = new BleCallback() {

                    @Override
                    public void onFail ( int errorCode, String msg){
                        Log.d("Connect", "Fail");
                        TV.setText("Not Connected");
                        Toast.makeText(activity,"BLE Connection failed", Toast.LENGTH_LONG).show();

                    }

                    @Override
                    public void onSuccess (Object data){
                        Log.d("Connect", "Ok");
                        TV.setText(device.getName());
                        Toast.makeText(activity,"BLE Connection sucessfull", Toast.LENGTH_LONG).show();

                        miband.getConnectionState();

                    }
        };

        // Connects only when not already connected; the Connect row reuses the same callback, so
        // both paths update the label the same way.
        miband = new MiBand2(this);
        if (!miband.isConnected()) {
            miband.connect(device, AC);
        }


        // listener degli item
        final ListView lv = findViewById(R.id.listView);
        lv.setAdapter(new ArrayAdapter<String>(this, R.layout.item, BUTTONS));

        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // menuIndex is incremented after each comparison, so the branches test positions
                // 0, 1, 2 and on in order; a tap on position 2 fails the tests against 0 and 1 and
                // runs the user-info branch.
                int menuIndex = 0;
                // Row 0 connects only when not connected; otherwise it just tells the user with a
                // toast.
                if (position == menuIndex++) {
                    if (!miband.isConnected()) {
                        miband.connect(device, AC);
                    }
                    else {
                        Toast.makeText(MainActivity2.this,"BLE is already Connected", Toast.LENGTH_SHORT).show();
                    }
                } else if (position == menuIndex++) {
                    miband.showServicesAndCharacteristics();
                } else if (position == menuIndex++) {
                    //设置用户信息并认证

                    UserInfo userInfo = new UserInfo(1669145765, 1, 32, 160, 40, "", 0);
                    // These bytes, built with the band's MAC address, are only written to the log
                    // here.
                    byte[] data = userInfo.getBytes(miband.getMacAddress());
                    Log.d(TAG, "setUserInfo:" + userInfo.toString() + ",data:" + Arrays.toString(data));
                    // tryAuth, startAuth and setUserInfo each have their own try, so an exception
                    // in one is logged and the next is still attempted.
                    try {
                        miband.tryAuth(new BandSyncedCallback() {
                            @Override
                            public void bandSynced(final BluetoothDevice bluetoothDevice) {
                                Log.d("TryAuth", "OK");
                            }
                        });
                    }
                    catch (Exception e) {
                        Log.d("TryAuth", "Fail");
                    }
                    try {
                        miband.startAuth(new BandSyncedCallback() {
                            @Override
                            public void bandSynced(final BluetoothDevice bluetoothDevice) {
                                Log.d("StartAuth", "OK");
                            }
                        });
                    }
                    catch (Exception e) {
                        Log.d("StartAuth", "Fail");
                    }
                    try {
                        miband.setUserInfo(userInfo);
                    }
                    catch (Exception e) {
                        Log.d("UserInfo", e.toString());
                    }
                } else if (position == menuIndex++) {
                    //设置 心跳速度实时通知监听器
                    miband.setHeartRateScanListener(new HeartRateNotifyListener() {
                        @Override
                        public void onNotify(int heartRate) {
                            Log.d(TAG, "heart rate: " + heartRate);
                        }
                    });
                } else if (position == menuIndex++) {
                    //开始心跳速度实时通知
                    try {
                        miband.startHeartRateScan();
                        Intent intent = new Intent(context, ControlActivity.class);
                        intent.putExtra("DEVICE_NAME", device.getName());
                        intent.putExtra("DEVICE_ADDRESS", device.getAddress());
                    }
                    catch (Exception e) {
                    }
                } else if (position == menuIndex++) {
                    //开始一次心跳实时通知
                    try {
                        miband.startSingleHeartRateScan();
                    }
                    catch (Exception e) {
                    }
                }
            }
        });
    }
}
