package com.lanmelix.bluetooth;

import android.app.Activity;
import android.app.ListActivity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

/**
 * Lists the BLE devices found by a 10 s scan. A tap returns the device as the result, with the
 * "requestCode" extra of the starting intent as the result code (98 heart rate, 99 speed/cadence),
 * and also stores it as the saved sensor of that kind, since not every caller stores it.
 */
public class ScanActivity extends ListActivity {
    private static final int REQUEST_ENABLE_BT = 1;
    private static final long SCAN_PERIOD = 10000;
    private BluetoothAdapter mBluetoothAdapter;
    private BluetoothLeScanner mScanner;
    private ArrayAdapter<BluetoothDevice> mDevices;
    private final Handler mHandler = new Handler();

    private final ScanCallback mScanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, final ScanResult result) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (mDevices.getPosition(result.getDevice()) < 0)
                        mDevices.add(result.getDevice());
                }
            });
        }
    };

    private final Runnable mStopScan = new Runnable() {
        @Override
        public void run() {
            scanLeDevice(false);
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle("Scanning...");
        BluetoothManager manager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        mBluetoothAdapter = manager == null ? null : manager.getAdapter();
        if (mBluetoothAdapter == null) {
            Toast.makeText(this, "Bluetooth LE not supported", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        // two lines per device: name (or "Unknown device") and address
        mDevices = new ArrayAdapter<BluetoothDevice>(this, android.R.layout.simple_list_item_2, android.R.id.text1) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View view = super.getView(position, convertView, parent);
                BluetoothDevice device = getItem(position);
                String name = device.getName();
                ((TextView) view.findViewById(android.R.id.text1)).setText(name == null || name.isEmpty() ? "Unknown device" : name);
                ((TextView) view.findViewById(android.R.id.text2)).setText(device.getAddress());
                return view;
            }
        };
        setListAdapter(mDevices);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (!mBluetoothAdapter.isEnabled()) {
            startActivityForResult(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), REQUEST_ENABLE_BT);
            return;
        }
        scanLeDevice(true);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Bluetooth left off: nothing to scan
        if (requestCode == REQUEST_ENABLE_BT && resultCode == Activity.RESULT_CANCELED)
            finish();
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onPause() {
        super.onPause();
        scanLeDevice(false);
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        final BluetoothDevice device = mDevices.getItem(position);
        scanLeDevice(false);
        int requestCode = getIntent().getIntExtra("requestCode", 0);
        String name = device.getName() == null ? "" : device.getName();
        MyApplication MyApp = MyApplication.getInstance();
        if (requestCode == 98) {
            MyApp.mDeviceHRName = name;
            MyApp.mDeviceHRAddress = device.getAddress();
            MyApplication._prefsEditor.putString("mDeviceHRAddress", MyApp.mDeviceHRAddress).putString("mDeviceHRName", name).commit();
        } else if (requestCode == 99) {
            MyApp.mDeviceCSCName = name;
            MyApp.mDeviceCSCAddress = device.getAddress();
            MyApplication._prefsEditor.putString("mDeviceCSCAddress", MyApp.mDeviceCSCAddress).putString("mDeviceCSCName", name).commit();
        }
        final Intent data = new Intent();
        data.putExtra(MyApplication.EXTRAS_DEVICE_NAME, name);
        data.putExtra(MyApplication.EXTRAS_DEVICE_ADDRESS, device.getAddress());
        setResult(requestCode, data);
        finish();
    }

    private void scanLeDevice(final boolean enable) {
        if (mScanner == null)
            mScanner = mBluetoothAdapter.getBluetoothLeScanner();
        if (mScanner == null)
            return;
        mHandler.removeCallbacks(mStopScan);
        if (enable) {
            mHandler.postDelayed(mStopScan, SCAN_PERIOD);
            mScanner.startScan(mScanCallback);
            setTitle("Scanning...");
        } else {
            mScanner.stopScan(mScanCallback);
            setTitle("Select a device");
        }
    }
}
