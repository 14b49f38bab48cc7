/*
 * Runs a foreground Android service that hosts a Bluetooth LE GATT server carrying the running
 * speed and cadence service, advertises it, and every two seconds pushes measurements to connected
 * devices. onStartCommand checks Bluetooth support, opens the server and advertiser when the
 * adapter is already on, and moves the service to the foreground with the notification built in
 * onCreate. Connection changes go through postDeviceChange, which edits the static device list on
 * the class's handler and starts or cancels the repeating notify runnable. Much state is static
 * (server, device list, handler, start intent, context) so that static helpers and the Close
 * broadcast receiver can reach it. The notification's Close action broadcasts to
 * CloseFootPodClass, which stops the service using the last start intent.
 */
package com.lanmelix.bluetooth;

import android.annotation.TargetApi;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattServer;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.AdvertiseCallback;
import android.bluetooth.le.AdvertiseData;
import android.bluetooth.le.AdvertiseSettings;
import android.bluetooth.le.BluetoothLeAdvertiser;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.ParcelUuid;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.widget.ArrayAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.lanmelix.bluetooth.bluetoothlegatt.R;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Locale;
import java.util.Random;
import java.util.Set;
import java.util.UUID;

public class GattServerService extends Service {

    public static final String TAG = GattServerService.class.getSimpleName();

    //Local Bluetooth GATT Server
    public static BluetoothGattServer mBluetoothGattServer;
    public static boolean isSendingNotification;
    private AdvertiseCallback mAdvertiseCallback;
    private BluetoothGatt mBluetoothGatt;
    public static BluetoothDevice mBluetoothDevice;
    private BluetoothLeAdvertiser mBluetoothLeAdvertiser;
    private BluetoothManager mBluetoothManager;
    private Set<BluetoothDevice> mRegisteredDevices = new HashSet<BluetoothDevice>();
    //List of connected devices
    private static ArrayAdapter<BluetoothDevice> mConnectedDevicesAdapter;
    /**
     * Created in the static block, so it posts to the Looper of the thread that first loads this
     * class; device changes and the two-second loop both run there, so the device list is read and
     * written on that one thread.
     */
    private static Handler mHandler;
    /**
     * Backing list of mConnectedDevicesAdapter; devices are added and removed only through that
     * adapter in postDeviceChange, and the notify loop iterates it. It is recreated empty on each
     * start that finds Bluetooth on.
     */
    public static ArrayList<BluetoothDevice> mConnectedDevices;
    static PendingIntent btPendingIntent;
    static Intent buttonIntent;
    PendingIntent Pintent;

    /**
     * Application singleton captured once at class load; the notification builder, manager, id and
     * speed readings are shared through it.
     */
    private static MyApplication MyApp=MyApplication.getInstance();

    static {
        // Intent fired by the notification's "Close" action
        buttonIntent = new Intent(MyApplication.appcontext, CloseFootPodClass.class);
        mHandler = new Handler();
    }

    private TextView mLocalTimeView;
    public static ArrayList<BluetoothDevice> listeAEnvoyer;

    public static BluetoothDevice deviceConnected;

    private final CloseFootPodClass CloseFootPod = new CloseFootPodClass();

    private final IBinder mBinder = new LocalBinder();



    /**
     * Lets a component in the same process that binds through onBind reach this running instance
     * directly.
     */
    public class LocalBinder extends Binder {
        GattServerService getService() {
            // Return this instance of GattServerService so clients can call public methods
            return GattServerService.this;
        }
    }

    /**
     * Returns false when the device has no Bluetooth adapter or lacks the LE feature;
     * onStartCommand stops the service in either case.
     */
    private boolean checkBluetoothSupport(BluetoothAdapter bluetoothAdapter) {

        if (bluetoothAdapter == null) {
            Log.w(TAG, "Bluetooth is not supported");
            return false;
        }

        if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            Log.w(TAG, "Bluetooth LE is not supported");
            return false;
        }

        return true;
    }

    @Override
    //called when an activity or other application component binds the service.
    //It returns an IBinder interface that clients can use to interact with the service
    public IBinder onBind(Intent intent) {

        return mBinder;
    }

    /**
     * Start intent kept for CloseFootPodClass, which has only a static path back to this service.
     */
    private static Intent GSS;
    /**
     * Set in onCreate; the receiver calls stopService on it, so the Close action works only after
     * the service has been created.
     */
    private static Context ctx;


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Overwritten on every start. The close action stops the service using whichever intent
        // arrived last; a sticky restart brings none, so one naming this service stands in.
        GSS=intent!=null ? intent : new Intent(this, GattServerService.class);
        // Kept in a field because startServer, startAdvertising and onDestroy all read the adapter
        // through it.
        mBluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        //Initializes a Bluetooth adapter.  For API level 18 and above, get a reference to
        // BluetoothAdapter through BluetoothManager.
        BluetoothAdapter bluetoothAdapter = mBluetoothManager.getAdapter();
        if (!checkBluetoothSupport(bluetoothAdapter))
        {
            stopSelf();
            return Service.START_NOT_STICKY;
        }

        // If Bluetooth is not currently enabled, enable it directly;
        // otherwise start the GATT server and advertising.
        if (!bluetoothAdapter.isEnabled()) {
            Log.d(TAG, "Bluetooth is currently disabled...enabling");
            // enable() only requests the change and returns; the server and advertiser are opened
            // only by a start command that finds the adapter already on.
            bluetoothAdapter.enable();
        } else {
            Log.d(TAG, "Bluetooth enabled...starting services");
            // A fresh list and adapter on each such start drop any devices tracked before;
            // postDeviceChange needs this adapter to exist.
            mConnectedDevices = new ArrayList<BluetoothDevice>();
            mConnectedDevicesAdapter = new ArrayAdapter<BluetoothDevice>(this,
                    android.R.layout.simple_list_item_1, mConnectedDevices);
            startServer();
            startAdvertising();

        }
        // onCreate has already built MyApp.note_footpod, so the foreground notification uses the
        // same id and builder that DisplayNotification updates.
        startForeground(MyApplication.nid_footpod,MyApplication.note_footpod.getNotification());

        // START_STICKY asks the system to recreate the service after it is killed; such a restart
        // can deliver a null intent, which the GSS assignment handles.
        return Service.START_STICKY;
    }


    @Override
    public void onCreate() {
        super.onCreate();
        ctx=this;
        // When MyApp.myclass is still null, ControlActivity becomes the activity the launcher
        // intent opens.
        if(MyApp.myclass==null) {MyApp.myclass=ControlActivity.class;}
        MyApp.intent = new Intent(MyApp.appcontext, MyApp.myclass);
        MyApp.intent.addCategory(Intent.CATEGORY_LAUNCHER);


        // PendingIntent that reopens that activity, with request code 0 and no flags.
        Pintent = PendingIntent.getActivity(this, 0, MyApp.intent, 0);

        String title="iMax FootPod";
        String body="Started";

        // The builder must exist before DisplayNotification, which only sets title and text on it
        // and posts it.
        CreateNotification(title,body);
        DisplayNotification(title,body);

    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // The body "remove" is the value that makes DisplayNotification cancel the notification
        // instead of updating it.
        DisplayNotification("iMax FootPod","remove");

        BluetoothAdapter bluetoothAdapter = mBluetoothManager.getAdapter();
        // Server and advertiser are closed only while the adapter is on. When it is off or missing,
        // neither call is made.
        if (bluetoothAdapter != null && bluetoothAdapter.isEnabled()) {
            stopServer();
            stopAdvertising();
        }
        // The loop only runs while devices are listed, so the callback is removed only in that
        // case; with an empty list postDeviceChange has already removed it.
        if (mConnectedDevices!=null && !mConnectedDevices.isEmpty()) {mHandler.removeCallbacks(mNotifyRunnable);}
        MyApp.GattServerServiceIntent=null;
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void startAdvertising() {
        // The callback object is also the handle stopAdvertising passes to end this advertisement,
        // so it is kept in a field.
        mAdvertiseCallback = new AdvertiseCallback() {
            @Override
            public void onStartSuccess(AdvertiseSettings settingsInEffect) {
                Log.i(TAG, "LE Advertise Started.");
            }

            @Override
            public void onStartFailure(int errorCode) {
                Log.w(TAG, "LE Advertise Failed: "+errorCode);
            }
        };

        BluetoothAdapter bluetoothAdapter = mBluetoothManager.getAdapter();
        // getBluetoothLeAdvertiser returns null when Bluetooth is off or the hardware cannot
        // advertise, hence the check below.
        mBluetoothLeAdvertiser = bluetoothAdapter.getBluetoothLeAdvertiser();

        if (mBluetoothLeAdvertiser == null) {
            Log.w(TAG, "Failed to create advertiser");
            return;
        }

        // Connectable so that a central that sees the advertisement can open the GATT server;
        // balanced mode sits between low latency and low power.
        AdvertiseSettings settings = new AdvertiseSettings.Builder()
                .setConnectable(true)
                .setAdvertiseMode(AdvertiseSettings.ADVERTISE_MODE_BALANCED)
                .build();

        AdvertiseData advertiseData = new AdvertiseData.Builder()
                .setIncludeDeviceName(true)
                .setIncludeTxPowerLevel(false)
                .build();

        // The device name goes in the advertising packet and the running speed service UUID with
        // TX power in the scan response, spreading the data over two legacy 31-byte payloads.
        AdvertiseData scanResponseData = new AdvertiseData.Builder()
                .addServiceUuid(new ParcelUuid(UUID.fromString(SampleGattAttributes.RSC_SERVICE)))
                .setIncludeTxPowerLevel(true)
                .build();

        mBluetoothLeAdvertiser
                .startAdvertising(settings, advertiseData,scanResponseData, mAdvertiseCallback);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void stopAdvertising() {
        if(mBluetoothLeAdvertiser != null) {
            mBluetoothLeAdvertiser.stopAdvertising(mAdvertiseCallback);
        }
    }

    private void startServer() {
        // Connection and request callbacks go to GattServerCallback; the handle is static so
        // notifyConnectedDevices can use it.
        mBluetoothGattServer = mBluetoothManager.openGattServer(this, new GattServerCallback());
        if (mBluetoothGattServer == null) {
            Log.w(TAG, "Unable to create GATT server");
            return;
        }
        // Only the running speed and cadence service from GattServerProfile is added here;
        // notifyConnectedDevices also looks up a heart rate service and skips it when absent.
        mBluetoothGattServer.addService(GattServerProfile.createRSCService());

        BluetoothGattService btGattServiceGenericAccess = new BluetoothGattService(
            UUID.fromString(SampleGattAttributes.GENERIC_ACCESS_SERVICE_UUID), BluetoothGattService.SERVICE_TYPE_PRIMARY);
    if (btGattServiceGenericAccess == null)
    {
        Toast.makeText(getApplicationContext(),
                "Error while initializing Bluetooth Server", Toast.LENGTH_SHORT)
                .show();
    }
    }

    private void stopServer() {
        if (mBluetoothGattServer != null) {
            mBluetoothGattServer.close();
        }
    }

    /**
     * Builds the shared MyApp.note_footpod builder: ongoing, alerting once, with a large icon and
     * a Close action that broadcasts to CloseFootPodClass.
     */
    private static void CreateNotification(String title, String body){
        MyApp.setBase();
        MyApp.note_footpod=new NotificationCompat.Builder(MyApp.appcontext);
        int icn=R.drawable.footpodx50;
        Bitmap bICN = BitmapFactory.decodeResource(MyApp.appcontext.getResources(), icn);
        buttonIntent.setAction("CloseFootPod");
        // Broadcast PendingIntent with request code 0 carrying the CloseFootPod action; the
        // receiver's onReceive stops the service.
        btPendingIntent = PendingIntent.getBroadcast(MyApp.appcontext, 0, buttonIntent, 0);
        MyApp.note_footpod.setContentIntent(null);
        MyApp.note_footpod.setSmallIcon(icn);
        MyApp.note_footpod.setContentTitle("iMax FootPod");
        MyApp.note_footpod.setContentText("Started");
        MyApp.note_footpod.setOngoing(true);
        MyApp.note_footpod.setOnlyAlertOnce(true);
        MyApp.note_footpod.setLargeIcon(bICN);
        if (MyApp.note_footpod.getNotification().actions==null)
        {MyApp.note_footpod.addAction(android.support.v7.mediarouter.R.drawable.ic_media_stop_dark, "Close", btPendingIntent);}

        // From Android O every notification needs a channel; creating channel_01 again with the
        // same id does nothing, and the builder is pointed at it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            CharSequence name = "iMax FootPod";
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            NotificationChannel mChannel =  new NotificationChannel("channel_01", name, importance);

            MyApp.notifManager.createNotificationChannel(mChannel);
            MyApp.note_footpod.setChannelId("channel_01");
        }
    }

    private static void DisplayNotification(String title, String body){
        // A body of "remove" cancels the notification by id; any other body sets title and text on
        // the shared builder and reposts under the same id, replacing the shown one.
        if(body.equals("remove")){ MyApp.notifManager.cancel(MyApp.nid_footpod); }
        else
        {
            MyApp.setBase();
            MyApp.note_footpod.setContentTitle(title);
            MyApp.note_footpod.setContentText(body);
            MyApp.notifManager.notify(MyApp.nid_footpod,MyApp.note_footpod.build());
        }
    }

    /**
     * Called by the two-second loop: for each connected device, writes fresh values into the heart
     * rate and RSC measurement characteristics where those services exist and sends each as a
     * notification without confirmation (the false argument).
     */
    private static void notifyConnectedDevices() {
        for (BluetoothDevice device : mConnectedDevices) {
            String deviceName=device.getName();

            // Breaks out of the whole device loop, not just this device, when no server has been
            // opened.
            if (mBluetoothGattServer == null) break;
            BluetoothGattService s = mBluetoothGattServer.getService(UUID.fromString(SampleGattAttributes.HEART_RATE_SERVICE));
            if(s!=null) {
                BluetoothGattCharacteristic readCharacteristic = s.getCharacteristic(UUID.fromString(SampleGattAttributes.UUID_CHAR_HRMEASUREMENT));
                Random rand = new Random();
                // nextInt(100) gives 0 to 99, so hr ranges from 20 to 119 and fits in one unsigned
                // byte.
                int hr = rand.nextInt(100) + 20;
                int flag = 1; // output is uint8 format.
                // Two-byte value: the flags byte followed by the heart rate byte.
                byte[] arr = new byte[]{(byte) (flag), (byte) (hr)};
                readCharacteristic.setValue(arr);
                mBluetoothGattServer.notifyCharacteristicChanged(device, readCharacteristic, false);
                Log.d("NOTIFYING", "HR");
            }

            s = mBluetoothGattServer.getService(UUID.fromString(SampleGattAttributes.RSC_SERVICE));
            if(s!=null) {


                Log.d(TAG, "notifyConnectedDevices");
                BluetoothGattCharacteristic readCharacteristic = s.getCharacteristic(UUID.fromString(SampleGattAttributes.UUID_CHAR_RSCMEASUREMENT));
                Random rand = new Random();

                // Latest speed in km/h from the application; the cadence helper's result is
                // doubled before it is sent.
                double kmh = MyApp.LastSpeed;
                int cadence= MyApp.getRunCadence(kmh)*2;
                Log.d(TAG,"Speed "+kmh+" Cadence "+cadence);
                // km/h to m/s in units of 1/256
                int speed = (int) (kmh/3.6f * 256.0f);
                byte[] b=ByteBuffer.allocate(4).putInt(speed).array();

                // Four-byte RSC measurement: flags 0 at offset 0, speed as a little-endian UINT16
                // at offsets 1 and 2, cadence byte at offset 3. Example: 10 km/h gives 10 / 3.6 *
                // 256 = 711.1, stored as 711.
                readCharacteristic.setValue(0x00,BluetoothGattCharacteristic.FORMAT_UINT8, 0);
                readCharacteristic.setValue(speed, BluetoothGattCharacteristic.FORMAT_UINT16, 1);
                readCharacteristic.setValue(cadence, BluetoothGattCharacteristic.FORMAT_UINT8, 3);


                // The same values are sent to every device in the list during one pass.
                mBluetoothGattServer.notifyCharacteristicChanged(device, readCharacteristic, false);
                String speedtxt=String.format(Locale.ROOT,"%.1f", MyApp.LastSpeed);
                // Speed is shown to one decimal with Locale.ROOT, so the decimal mark is a dot,
                // next to the undoubled cadence; the notification is reposted once per device on
                // each pass.
                DisplayNotification("iMax FootPod","Speed:"+speedtxt+"\nCadence:"+MyApp.getRunCadence(MyApp.LastSpeed));
                Log.d("NOTIFYING", "RSC");
            }
        }
    }

    /**
     * Runs the change on mHandler so list edits happen on the same thread as the notify loop.
     * Adding or removing through the adapter changes mConnectedDevices, the list it wraps.
     */
    public static void postDeviceChange(final BluetoothDevice device, final boolean toAdd) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (toAdd) {
                    mConnectedDevicesAdapter.add(device);
                } else {
                    mConnectedDevicesAdapter.remove(device);
                }

                // The loop is cancelled when the last device leaves. It is started only when the
                // first device connects, so later connections and departures do not post a second
                // loop.
                if (mConnectedDevices.isEmpty()) {
                    mHandler.removeCallbacks(mNotifyRunnable);
                }
                else if (toAdd && mConnectedDevices.size() == 1) {
                    mHandler.post(mNotifyRunnable);
                }
            }
        });
    }

    /**
     * Reschedules itself 2000 ms after each pass, so passes are two seconds apart plus the time
     * notifyConnectedDevices takes; removeCallbacks on mHandler ends the chain.
     */
    private static Runnable mNotifyRunnable = new Runnable() {
        @Override
        public void run() {
            notifyConnectedDevices();
            mHandler.postDelayed(this, 2000);
        }
    };

    /**
     * Declared static so the system can instantiate it for the broadcast; it reaches the service
     * only through the static ctx and GSS.
     */
    public static class CloseFootPodClass extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            ctx.stopService(GSS);
        }
    }

}
