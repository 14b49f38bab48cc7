/*
 * Extends LocationPoint with a long timestamp, whose setter is package-private, and an Extension
 * holding power and heart rate.
 */
package com.lanmelix.gpxparser;

public class TrackPoint extends LocationPoint {
	private long mTime;
	
	private Extension mExtension;
	
	void setTime(long time) {
        mTime = time;
    }
	
	
	// Getters.
		public Extension getExtension() {
    		return mExtension;
    	}
    
    	// Setters.    	
    	public void setExtension(Extension extension) {
    		mExtension = extension;
    	}

	public long getTime() {
		return mTime;
	}
}
