/*
 * Holds one account's credentials, device ID and HTTP context, which are fixed at construction,
 * plus an HTML response and an error message that callers set later.
 */
package com.lanmelix.endomondo;

import org.apache.http.protocol.HttpContext;

public class EndomondoData {
	
	private String htmlResponse;
	private String error;
	private String userId;
	private String authToken;
	private String username;
	private String password;
	private String deviceId;
	private HttpContext httpContext;
	
	public String getHtmlResponse() {
		return htmlResponse;
	}
	
	public void setHtmlResponse(String response) {
		htmlResponse = response;
	}
	
	/**
	 * Only the six identity and context values are set here; htmlResponse and error stay null
	 * until their setters run.
	 */
	public EndomondoData(String uId, String at, String user, String pass, String devId, HttpContext context){
		userId = uId;
		authToken = at;
		username = user;
		password = pass;
		deviceId = devId;
		httpContext = context;					
	}
	
	public String getError(){
		return error;
	}
	
	public void setError(String err){
		error = err;
	}
	
	public String getUserId(){
		return userId;
	}
		
	public String getAuthToken(){
		return authToken;
	}
		
	public String getUsername(){
		return username;
	}
		
	public String getPassword(){
		return password;
	}
		
	public String getDeviceId(){
		return deviceId;
	}
	
	public HttpContext getHttpContext(){
		return httpContext;
	}	
}
