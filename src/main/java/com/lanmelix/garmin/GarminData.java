package com.lanmelix.garmin;

/**
 * What a Garmin Connect log-in gives back: the user id and full name, and the text of the last
 * failure (log-in or upload) for the upload dialog.
 */
public class GarminData {

	public String error;
	private String userId;
	private String completeUserName;

	public GarminData(String uId, String name) {
		userId = uId;
		completeUserName = name;
	}

	public String getUserId() {
		return userId;
	}

	public String getCompleteUserName() {
		return completeUserName;
	}
}
