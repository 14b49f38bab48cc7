/*
 * Callback with one method, onNotify, which receives a step count as an int.
 */
package com.lanmelix.bluetooth.save;

public interface RealtimeStepsNotifyListener {
    void onNotify(int steps);
}
