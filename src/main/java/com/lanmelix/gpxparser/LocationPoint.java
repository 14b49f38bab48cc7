package com.lanmelix.gpxparser;

/**
 * A point of a track: latitude and longitude in degrees, and an elevation in metres that only
 * counts when hasElevation() is true.
 */
public class LocationPoint {
	private double mLatitude;
	private double mLongitude;
	private double mElevation;
	private boolean mHasElevation = false;

	// Only the parser in this package sets the values.
	void setLatitude(double latitude) {
		mLatitude = latitude;
	}

	void setLongitude(double longitude) {
		mLongitude = longitude;
	}

	void setElevation(double elevation) {
		mElevation = elevation;
		mHasElevation = true;
	}

	public double getLatitude() {
		return mLatitude;
	}

	public double getLongitude() {
		return mLongitude;
	}

	public boolean hasElevation() {
		return mHasElevation;
	}

	/**
	 * Zero when the point has no elevation.
	 */
	public double getElevation() {
		return mElevation;
	}
}
