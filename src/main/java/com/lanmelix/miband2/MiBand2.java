/*
 * Drives a Mi Band 2 over GATT: connect opens the link, successful service discovery marks it
 * connected and queues notifications on for the auth and heart-rate characteristics, and every
 * later command goes through the same FIFO queue. next sends one op and sets busy, and the write
 * or descriptor acknowledgement clears busy and sends the next. GATT callbacks are reposted to the
 * main looper and dropped when they belong to a gatt other than the current one. Auth
 * notifications drive the handshake in onAuth, whose last success marks the connection authorized
 * and fires each waiting BandSyncedCallback once; heart-rate notifications are decoded for the
 * listener.
 */
package com.lanmelix.miband2;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.lanmelix.bluetooth.ControlFragment;
import com.lanmelix.bluetooth.SampleGattAttributes;
import com.lanmelix.miband2.bleIO.BleCallback;
import com.lanmelix.miband2.bleIO.MiBandDisconnectedException;
import com.lanmelix.miband2.bleIO.listeners.HeartRateNotifyListener;
import com.lanmelix.miband2.bleIO.listeners.NotifyListener;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * GATT client of a Mi Band 2. The band answers one request at a time, so every write goes
 * through a queue and the next one leaves when the band acknowledges the previous. All results
 * and listeners run on the main thread.
 */
public class MiBand2 {
    private static final String TAG = MiBand2.class.getSimpleName();

    private static final UUID UUID_AUTH = UUID.fromString("00000009-0000-3512-2118-0009af100700");
    private static final UUID UUID_USER_INFO = UUID.fromString("0000ff04-0000-1000-8000-00805f9b34fb");
    private static final UUID UUID_HR_CONTROL_POINT = UUID.fromString("00002a39-0000-1000-8000-00805f9b34fb");
    private static final UUID UUID_HR_MEASUREMENT = UUID.fromString(SampleGattAttributes.HEART_RATE_MEASUREMENT);
    private static final UUID UUID_CCC = UUID.fromString(SampleGattAttributes.CLIENT_CHARACTERISTIC_CONFIG);

    // heart rate control point: continuous measurement off (on is ControlFragment's
    // START_HEART_RATE_SCAN), one measurement
    public static final byte[] STOP_HEART_RATE_SCAN = {0x15, 0x01, 0x00};
    public static final byte[] START_SINGLE_HEART_RATE_SCAN = {0x15, 0x02, 0x01};

    // authentication: 1 = take this key, 2 = send a random number, 3 = here it is encrypted
    // with the key; the band answers 0x10, the step and 0x01 on success (step 2 adds 16 bytes)
    private static final byte AUTH_SEND_KEY = 0x01, AUTH_REQUEST_RANDOM = 0x02, AUTH_SEND_ENCRYPTED = 0x03;
    private static final byte AUTH_KEY_ID = 0x08, AUTH_RESPONSE = 0x10, AUTH_SUCCESS = 0x01;
    private static final byte[] KEY = {0x30, 0x31, 0x32, 0x33, 0x34, 0x35, 0x36, 0x37,
            0x38, 0x39, 0x40, 0x41, 0x42, 0x43, 0x44, 0x45};

    private final Context context;
    /**
     * Callbacks are posted here so that gatt, ops, busy and state are changed by callbacks only on
     * the main thread; the public methods touch the same fields, so they should run there too.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private BluetoothDevice device;
    private BluetoothGatt gatt;
    private BleCallback connectCallback;
    private NotifyListener disconnectedListener;
    private HeartRateNotifyListener heartRateListener;
    /**
     * Stays CONNECTING through both the link and service discovery and becomes CONNECTED only
     * after discovery succeeds, so every write before that is dropped.
     */
    private int state = BluetoothProfile.STATE_DISCONNECTED;
    private boolean authorized = false;
    /**
     * Callbacks wait here until step 3 succeeds; close does not empty this list, so callbacks
     * whose handshake never finished are still fired by a later success.
     */
    private final List<BandSyncedCallback> authCallbacks = new ArrayList<>();

    // one pending write: a value for a characteristic, or (value null) notifications on
    private static class Op {
        final UUID uuid;
        final byte[] value;
        Op(UUID uuid, byte[] value) { this.uuid = uuid; this.value = value; }
    }
    private final LinkedList<Op> ops = new LinkedList<>();
    /**
     * True while a request sent by next has no acknowledgement yet; it stays false when
     * writeCharacteristic or writeDescriptor returns false, so the queue moves straight on.
     */
    private boolean busy = false;

    public MiBand2(Context context) {
        this.context = context;
    }

    /**
     * A new connection replaces the old one. The callback gets onSuccess once the services are
     * known, or onFail if the band cannot be reached; a connection lost after that goes to the
     * disconnected listener instead.
     */
    public void connect(BluetoothDevice device, BleCallback callback) {
        this.device = device;
        connectCallback = callback;
        // close runs after device and callback are stored but before gatt is replaced, so the old
        // gatt is closed and its late events fail the g != gatt check.
        close();
        state = BluetoothProfile.STATE_CONNECTING;
        gatt = device.connectGatt(context, false, gattCallback);
    }

    public void setDisconnectedListener(NotifyListener listener) {
        disconnectedListener = listener;
    }

    public void setHeartRateScanListener(HeartRateNotifyListener listener) {
        heartRateListener = listener;
    }

    public boolean isConnected() {
        return state == BluetoothProfile.STATE_CONNECTED;
    }

    // true once the band has accepted the encrypted number on this connection
    public boolean isAuthorized() {
        return authorized;
    }

    public int getConnectionState() {
        return state;
    }

    public String getMacAddress() {
        return device == null ? null : device.getAddress();
    }

    /**
     * Authenticates with the key the band already holds (asks for a random number).
     */
    public void tryAuth(BandSyncedCallback callback) {
        authCallbacks.add(callback);
        // Skips step 1, so it only succeeds if the band already holds KEY; while not connected the
        // write is dropped but the callback stays queued.
        write(UUID_AUTH, new byte[]{AUTH_REQUEST_RANDOM, AUTH_KEY_ID});
    }

    /**
     * Gives the band the key first (it asks the user to tap it), then authenticates.
     */
    public void startAuth(BandSyncedCallback callback) {
        authCallbacks.add(callback);
        // Builds 18 bytes: the command and key id, then the 16 key bytes copied from offset 2.
        byte[] cmd = Arrays.copyOf(new byte[]{AUTH_SEND_KEY, AUTH_KEY_ID}, 2 + KEY.length);
        System.arraycopy(KEY, 0, cmd, 2, KEY.length);
        write(UUID_AUTH, cmd);
    }

    public void setUserInfo(UserInfo userInfo) {
        write(UUID_USER_INFO, userInfo.getBytes(getMacAddress()));
    }

    public void startHeartRateScan() throws MiBandDisconnectedException {
        // Only this command throws when not connected; the other writes are silently dropped by
        // write.
        if (!isConnected())
            throw new MiBandDisconnectedException("Mi Band 2 not connected");
        write(UUID_HR_CONTROL_POINT, ControlFragment.START_HEART_RATE_SCAN);
    }

    public void stopHeartRateScan() {
        write(UUID_HR_CONTROL_POINT, STOP_HEART_RATE_SCAN);
    }

    public void startSingleHeartRateScan() {
        write(UUID_HR_CONTROL_POINT, START_SINGLE_HEART_RATE_SCAN);
    }

    // the end of the connection is reported to the disconnected listener
    public void disconnect() {
        // Does not close; the STATE_DISCONNECTED callback runs close and tells the disconnected
        // listener.
        if (gatt != null)
            gatt.disconnect();
    }

    public void showServicesAndCharacteristics() {
        if (gatt == null)
            return;
        for (BluetoothGattService service : gatt.getServices()) {
            Log.d(TAG, "service: " + service.getUuid());
            for (BluetoothGattCharacteristic ch : service.getCharacteristics())
                Log.d(TAG, "  characteristic: " + ch.getUuid() + " properties: " + ch.getProperties());
        }
    }

    private void close() {
        if (gatt != null)
            gatt.close();
        gatt = null;
        state = BluetoothProfile.STATE_DISCONNECTED;
        authorized = false;
        // Pending ops are discarded and busy reset, since their acknowledgements can never arrive
        // from a closed gatt.
        ops.clear();
        busy = false;
    }

    private void write(UUID uuid, byte[] value) {
        if (!isConnected()) {
            Log.w(TAG, "not connected, dropped write to " + uuid);
            return;
        }
        ops.add(new Op(uuid, value));
        next();
    }

    private void next() {
        // Loops so that an op which cannot be sent (no characteristic, no descriptor, or a refused
        // write) is skipped instead of blocking the queue forever.
        while (!busy && !ops.isEmpty()) {
            Op op = ops.poll();
            BluetoothGattCharacteristic ch = find(op.uuid);
            if (ch == null) {
                Log.w(TAG, "band has no characteristic " + op.uuid);
                continue;
            }
            if (op.value == null) {
                // This only enables local delivery; the descriptor write below is what asks the
                // band to send notifications.
                gatt.setCharacteristicNotification(ch, true);
                BluetoothGattDescriptor descriptor = ch.getDescriptor(UUID_CCC);
                if (descriptor == null)
                    continue;
                descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                busy = gatt.writeDescriptor(descriptor);
            } else {
                ch.setValue(op.value);
                busy = gatt.writeCharacteristic(ch);
            }
        }
    }

    private BluetoothGattCharacteristic find(UUID uuid) {
        // Returns the first match across all services, or null when no service has this
        // characteristic.
        for (BluetoothGattService service : gatt.getServices()) {
            BluetoothGattCharacteristic ch = service.getCharacteristic(uuid);
            if (ch != null)
                return ch;
        }
        return null;
    }

    private void onAuth(byte[] value) {
        // Ignores anything that is not a band response with at least the step and result bytes.
        if (value.length < 3 || value[0] != AUTH_RESPONSE)
            return;
        if (value[2] != AUTH_SUCCESS) {
            Log.w(TAG, "authentication step " + value[1] + " refused: " + value[2]);
            return;
        }
        // A successful step 1 leads to step 2, step 2 to step 3, and step 3 to authorized.
        if (value[1] == AUTH_SEND_KEY) {
            write(UUID_AUTH, new byte[]{AUTH_REQUEST_RANDOM, AUTH_KEY_ID});
        } else if (value[1] == AUTH_REQUEST_RANDOM && value.length >= 19) {
            try {
                // The random number is exactly one 16-byte AES block, so ECB without padding
                // encrypts it as is with the same KEY sent in step 1.
                Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
                cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(KEY, "AES"));
                byte[] answer = cipher.doFinal(Arrays.copyOfRange(value, 3, 19));
                byte[] cmd = Arrays.copyOf(new byte[]{AUTH_SEND_ENCRYPTED, AUTH_KEY_ID}, 2 + answer.length);
                System.arraycopy(answer, 0, cmd, 2, answer.length);
                write(UUID_AUTH, cmd);
            } catch (Exception e) {
                Log.e(TAG, "encryption failed: " + e);
            }
        } else if (value[1] == AUTH_SEND_ENCRYPTED) {
            authorized = true;
            // Copying first lets a callback call tryAuth again without a
            // ConcurrentModificationException; such a new callback waits for the next success.
            List<BandSyncedCallback> callbacks = new ArrayList<>(authCallbacks);
            authCallbacks.clear();
            for (BandSyncedCallback callback : callbacks)
                callback.bandSynced(device);
        }
    }

    // Heart Rate Measurement: flags, then the rate in one byte, or two (little endian) if bit 0
    private void onHeartRate(byte[] value) {
        if (value.length < 2 || heartRateListener == null)
            return;
        // Example: {0x00, 0x48} gives 72; {0x01, 0x2C, 0x01} sets the 16-bit flag and gives 0x2C |
        // 0x100 = 300.
        int hr = value[1] & 0xff;
        if ((value[0] & 0x01) != 0 && value.length > 2)
            hr |= (value[2] & 0xff) << 8;
        heartRateListener.onNotify(hr);
    }

    // Runs on a binder thread: each event moves to the main thread, and events of a replaced
    // connection are dropped there.
    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(final BluetoothGatt g, final int status, final int newState) {
            handler.post(new Runnable() {
                public void run() {
                    if (g != gatt)
                        return;
                    // State stays CONNECTING here; discovery decides between success and failure.
                    if (status == BluetoothGatt.GATT_SUCCESS && newState == BluetoothProfile.STATE_CONNECTED) {
                        g.discoverServices();
                    } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                        // Tells a lost established connection from a failed attempt; a drop during
                        // discovery is still CONNECTING and goes to onFail.
                        boolean wasConnected = isConnected();
                        close();
                        if (wasConnected) {
                            if (disconnectedListener != null)
                                disconnectedListener.onNotify(new byte[0]);
                        } else {
                            connectCallback.onFail(status, "connection failed, status " + status);
                        }
                    }
                }
            });
        }

        @Override
        public void onServicesDiscovered(final BluetoothGatt g, final int status) {
            handler.post(new Runnable() {
                public void run() {
                    if (g != gatt)
                        return;
                    if (status != BluetoothGatt.GATT_SUCCESS) {
                        close();
                        connectCallback.onFail(status, "service discovery failed, status " + status);
                        return;
                    }
                    // Set before the ops are queued so that writes issued from onSuccess are
                    // accepted and line up behind the two notification requests.
                    state = BluetoothProfile.STATE_CONNECTED;
                    // Ops are added directly rather than through write, which would also work now,
                    // and both mean notifications on, since their value is null.
                    ops.add(new Op(UUID_AUTH, null));
                    ops.add(new Op(UUID_HR_MEASUREMENT, null));
                    next();
                    connectCallback.onSuccess(device);
                }
            });
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic ch, int status) {
            // Acknowledges whatever the status, so a refused write still frees the queue.
            acknowledged(g);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
            acknowledged(g);
        }

        private void acknowledged(final BluetoothGatt g) {
            handler.post(new Runnable() {
                public void run() {
                    if (g != gatt)
                        return;
                    // Cleared only for the current gatt; an acknowledgement from a replaced
                    // connection cannot release the new queue.
                    busy = false;
                    next();
                }
            });
        }

        @Override
        public void onCharacteristicChanged(final BluetoothGatt g, BluetoothGattCharacteristic ch) {
            final UUID uuid = ch.getUuid();
            // Copied on the binder thread because the characteristic's value can be overwritten by
            // the next notification before the posted runnable reads it.
            final byte[] value = ch.getValue().clone();
            handler.post(new Runnable() {
                public void run() {
                    if (g != gatt)
                        return;
                    if (UUID_AUTH.equals(uuid))
                        onAuth(value);
                    else if (UUID_HR_MEASUREMENT.equals(uuid))
                        onHeartRate(value);
                }
            });
        }
    };
}
