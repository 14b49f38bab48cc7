/*
 * Opens MainActivity2 for a named device and drives it through its list. First, the connection
 * opened at launch is failed with GATT status 133. Then list item 0 opens a second connection,
 * which a Band answers. Items 3, 4 and 5 are checked by the bytes they last write to the band's
 * control characteristic, and the heart-rate notify is checked by the log line that a notification
 * produces.
 */
package com.lanmelix.bluetooth.save;

import static com.lanmelix.miband2.Band.bytes;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.lanmelix.bluetooth.bluetoothlegatt.R;
import com.lanmelix.miband2.Band;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

// The band console: a failed first connect, a connect from the list, heart rate commands.
@RunWith(RobolectricTestRunner.class)
public class MainActivity2Test {

    @Test
    public void consoleConnectsAfterAFailureAndRunsHeartRateCommands() {
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("C8:0F:10:11:22:A2");
        shadowOf(device).setName("MI Band 2");
        MainActivity2 console = Robolectric.buildActivity(MainActivity2.class,
                new Intent().putExtra("device", device)).setup().get();
        TextView state = console.findViewById(R.id.miband2);
        ListView list = console.findViewById(R.id.listView);

        // Band.idle afterwards runs the callbacks the failure posts, before the state text and
        // toast are read.
        shadowOf(device).simulateGattConnectionChange(133, BluetoothProfile.STATE_DISCONNECTED);
        Band.idle();
        assertEquals("Not Connected", state.getText().toString());
        assertEquals("BLE Connection failed", ShadowToast.getTextOfLatestToast());

        list.performItemClick(null, 0, 0);             // Connect
        // Index 1 is the second connection to the device, the one the click just above opened.
        Band band = Band.of(device, 1);
        // connect notifies the connection and idles, after which the state view shows the device's
        // name.
        band.connect();
        assertEquals("MI Band 2", state.getText().toString());
        assertEquals("BLE Connection sucessfull", ShadowToast.getTextOfLatestToast());

        list.performItemClick(null, 3, 3);             // setHeartRateNotifyListener
        list.performItemClick(null, 4, 4);             // startHeartRateScan
        Band.idle();
        assertArrayEquals(bytes(0x15, 0x01, 0x01), band.control.last());
        // The band notifies the bytes 0x00 and 80; the app's log line carries the 80.
        band.hr.send(0x00, 80);
        List<ShadowLog.LogItem> log = ShadowLog.getLogsForTag("==[miband2]==");
        // Only the newest entry under the tag is checked.
        assertEquals("heart rate: 80", log.get(log.size() - 1).msg);
        list.performItemClick(null, 5, 5);             // startSingleHeartRateScan
        Band.idle();
        assertArrayEquals(bytes(0x15, 0x02, 0x01), band.control.last());
    }
}
