package com.lanmelix.miband2.bleIO;

import android.util.Log;

/**
 * Representa uma exception de band desconectada.
 */
public class MiBandDisconnectedException extends Exception {

    public MiBandDisconnectedException(String msg) {
        super(msg);
        Log.d(getClass().toString(), msg);
    }
}
