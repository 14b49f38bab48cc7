package com.lanmelix.bluetooth;

import static com.lanmelix.miband2.Band.bytes;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import android.os.Looper;

import com.lanmelix.miband2.Band;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

// A Mi Band 2 saved as heart rate sensor is connected, authenticated, given the user and
// kept measuring by MiBand2ServiceNew; the band is played byte by byte on Robolectric's GATT.
@RunWith(RobolectricTestRunner.class)
public class MiBand2ServiceTest {
    private static final String MAC = "C8:0F:10:11:22:A1";

    @Test
    public void savedBandIsAuthenticatedMeasuredAndReconnected() throws Exception {
        MyApplication app = (MyApplication) RuntimeEnvironment.getApplication();
        app.sharedPrefs.edit().putString("mDeviceHRAddress", MAC).commit();
        app.initialize();
        Intent start = shadowOf(app).getNextStartedService();
        assertEquals(MiBand2ServiceNew.class.getName(), start.getComponent().getClassName());
        MiBand2ServiceNew service = Robolectric.buildService(MiBand2ServiceNew.class, start)
                .create().startCommand(0, 1).get();
        BluetoothDevice device = start.getParcelableExtra("device");
        Band band = Band.of(device, 0);
        band.connect();

        // connected: asks for a number (tryAuth), gives its key (startAuth), writes the user
        // (uid 20271234 LE, male, 45, 180 cm, 70 kg, type 0, "jordan", CRC-8 ^ 0xA1), measures
        assertArrayEquals(bytes(0x02, 0x08), band.auth.written.get(0));
        byte[] give = band.auth.written.get(1);
        assertEquals(18, give.length);
        assertArrayEquals(bytes(0x01, 0x08), Arrays.copyOf(give, 2));
        byte[] key = Arrays.copyOfRange(give, 2, 18);
        assertArrayEquals(bytes(0x82, 0x50, 0x35, 0x01, 0x01, 0x2D, 0xB4, 0x46, 0x00,
                0x6A, 0x6F, 0x72, 0x64, 0x61, 0x6E, 0, 0, 0, 0, 0x54), band.user.last());
        assertArrayEquals(bytes(0x15, 0x01, 0x01), band.control.last());

        // a new band does not know the key yet: the first answer is refused
        answer(band, key);
        band.auth.send(0x10, 0x03, 0x04);
        assertFalse(service.miband.isAuthorized());
        // the user taps the band: the key is taken, the app asks again and is let in
        band.auth.send(0x10, 0x01, 0x01);
        assertArrayEquals(bytes(0x02, 0x08), band.auth.last());
        answer(band, key);
        band.auth.send(0x10, 0x03, 0x01);
        assertTrue(service.miband.isAuthorized());
        assertEquals("OK", ShadowLog.getLogsForTag("StartAuth").get(0).msg);

        band.hr.send(0x00, 72);
        band.hr.send(0x01, 0x2C, 0x01);     // 16-bit value
        assertEquals(Arrays.asList("heart rate: 72", "heart rate: 300"), logs("heart rate"));

        // the band walks away: the listener reconnects at once; that try fails, the 5 s loop
        // tries again, and the new link authenticates again
        band.drop();
        shadowOf(device).simulateGattConnectionChange(133, BluetoothProfile.STATE_DISCONNECTED);
        Band.idle();
        assertEquals(Arrays.asList("Connect Ok", "Connect Fail"), logs("Connect"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        Band again = Band.of(device, 2);
        again.connect();
        assertFalse(service.miband.isAuthorized());
        assertArrayEquals(bytes(0x02, 0x08), again.auth.written.get(0));
        // one measuring loop for the new link, not one more for each reconnect
        int sent = again.control.written.size();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals(sent + 1, again.control.written.size());

        // stopping the service ends the measuring and the link without reconnecting
        service.onDestroy();
        Band.idle();
        assertArrayEquals(bytes(0x15, 0x01, 0x00), again.control.last());
        assertEquals(3, shadowOf(device).getBluetoothGatts().size());
        assertFalse(service.miband.isConnected());
    }

    @Test
    public void servicesStopCleanlyWithoutADeviceOrBeforeTheSetup() {
        // a sticky restart brings no device: the services are stopped with no band
        Robolectric.buildService(MiBand2ServiceNew.class, new Intent()).create().startCommand(0, 1).destroy();
        Robolectric.buildService(MiBand2Service.class, new Intent()).create().startCommand(0, 1).destroy();

        // stopped within the 15 s before its setup: that setup and its reconnect loop never run
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("C8:0F:10:11:22:A3");
        Robolectric.buildService(MiBand2Service.class, new Intent().putExtra("device", device))
                .create().startCommand(0, 1).destroy();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
        assertEquals(1, shadowOf(device).getBluetoothGatts().size());
    }

    // the band sends 16 random bytes; the app must send them back AES encrypted with its key
    private static void answer(Band band, byte[] key) throws Exception {
        int[] random = new int[19];
        random[0] = 0x10;
        random[1] = 0x02;
        random[2] = 0x01;
        for (int i = 3; i < 19; i++)
            random[i] = 0xA0 + i;
        band.auth.send(random);
        byte[] sent = band.auth.last();
        assertArrayEquals(bytes(0x03, 0x08), Arrays.copyOf(sent, 2));
        Cipher aes = Cipher.getInstance("AES/ECB/NoPadding");
        aes.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"));
        assertArrayEquals(Arrays.copyOfRange(bytes(random), 3, 19),
                aes.doFinal(Arrays.copyOfRange(sent, 2, 18)));
    }

    private static List<String> logs(String start) {
        List<String> found = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("MiBand2ServiceNew"))
            if (item.msg.startsWith(start))
                found.add(item.msg);
        return found;
    }
}
