/*
 * Callback that receives the raw bytes of each notification.
 */
package com.lanmelix.miband;

public interface NotifyListener {
	void onNotify(byte[] data);
}
