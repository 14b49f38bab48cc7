package com.lanmelix.miband2;

import android.bluetooth.BluetoothDevice;

/**
 * Fired once the band has accepted the authentication of the current connection.
 */
public interface BandSyncedCallback {
    void bandSynced(BluetoothDevice device);
}
