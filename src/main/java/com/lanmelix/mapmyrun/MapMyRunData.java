package com.lanmelix.mapmyrun;

/**
 * What a MapMyRun log-in gives back: the user id.
 */
public class MapMyRunData {

	private String userId;

	public MapMyRunData(String uId) {
		userId = uId;
	}

	public String getUserId() {
		return userId;
	}
}
