package com.lanmelix.miband2.bleIO.listeners;

/**
 * Listeners de menagens de leitura de batimentos.
 */
public interface HeartRateNotifyListener {
    void onNotify(int val);
}
