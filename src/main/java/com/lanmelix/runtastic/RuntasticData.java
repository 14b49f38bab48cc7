package com.lanmelix.runtastic;

/**
 * What a Runtastic log-in gives back: the user id and the user's name in Runtastic's links, and
 * the text of the last failure or result for the upload dialog.
 */
public class RuntasticData {

	private String userId;
	private String completeUserName;
	private String error;

	public RuntasticData(String uId, String name) {
		userId = uId;
		completeUserName = name;
	}

	public String getUserId() {
		return userId;
	}

	public String getCompleteUserName() {
		return completeUserName;
	}

	public String getError() {
		return error;
	}

	public void setError(String err) {
		error = err;
	}
}
