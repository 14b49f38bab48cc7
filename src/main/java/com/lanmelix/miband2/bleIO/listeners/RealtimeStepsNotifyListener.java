package com.lanmelix.miband2.bleIO.listeners;

/**
 *
 * Listener for realtime steps (accelerometer) events.
 */
public interface RealtimeStepsNotifyListener {
    void onNotify(int steps);
}
