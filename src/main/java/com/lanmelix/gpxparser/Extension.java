/*
 * Mutable holder that pairs a double power reading with an int heart rate, through plain getters
 * and setters.
 */
package com.lanmelix.gpxparser;

public class Extension {
	private double mPower;
	private int heartrate;
	
	public double getPower() {
		return mPower;
	}
	public void setPower(double power) {
		mPower = power;
	}
	
	public int getHeartrate() {
		return heartrate;
	}
	public void setHeartrate(int heartrate) {
		this.heartrate = heartrate;
	}
}
