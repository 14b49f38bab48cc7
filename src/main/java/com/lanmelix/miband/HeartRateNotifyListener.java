package com.lanmelix.miband;

/**
 * Receives heart rate updates as a plain integer value.
 */
public interface HeartRateNotifyListener {
	/**
	 * @param new_hr The Heart Beat
	 */
	void onNotify(int new_hr);
}
