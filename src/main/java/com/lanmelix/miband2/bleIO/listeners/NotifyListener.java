package com.lanmelix.miband2.bleIO.listeners;

/**
 * Interface para Listeners de mensagens.
 */
public interface NotifyListener {
    void onNotify(byte[] value);
}
