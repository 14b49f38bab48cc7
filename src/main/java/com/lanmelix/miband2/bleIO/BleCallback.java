package com.lanmelix.miband2.bleIO;

/**
 * Interface usada pelos comandos para retorno do status da operação.
 */
public interface BleCallback {
    /**
     * Fired when BLE command has been processed
     */
    void onSuccess(Object result);
    /**
     * Fired when BLE command has failed for some reason
     *
     * @param errorCode error code of the failure
     * @param msg Human readable explanation of why
     */
    void onFail(int errorCode, String msg);
}
