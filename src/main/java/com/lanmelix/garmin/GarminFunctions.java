package com.lanmelix.garmin;

import android.content.Context;

import com.lanmelix.utils.SportSite;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.entity.FileEntity;
import org.apache.http.entity.StringEntity;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Garmin Connect: signs in with the user and password given to the constructor, uploads a
 * workout file and then names it and sets its type. The calls are static and share the last
 * log-in (token and data).
 */
public class GarminFunctions {

	private static final String SITE = "https://connect.garmin.com";

	public static GarminData data = new GarminData(null, null);

	private static String login;
	private static String password;
	private static String token;

	public GarminFunctions(String user, String pass) {
		login = user;
		password = pass;
	}

	/**
	 * Signs in; returns the user's data, or null with the reason in data.error.
	 */
	public static GarminData connectGarmin(Context ctx) {
		String site = SportSite.address(ctx, "garmin", SITE);
		data = new GarminData(null, null);
		token = null;
		try {
			List<NameValuePair> form = new ArrayList<NameValuePair>();
			form.add(new BasicNameValuePair("username", login));
			form.add(new BasicNameValuePair("password", password));
			HttpPost post = new HttpPost(site + "/sso/signin");
			post.setEntity(new UrlEncodedFormEntity(form, "UTF-8"));
			SportSite answer = SportSite.send(post, null);
			JSONObject json = new JSONObject(answer.body);
			if (!answer.ok()) {
				data.error = json.optString("error", "Sign in failed");
				return null;
			}
			token = json.getString("access_token");
			data = new GarminData(json.getString("userId"), json.getString("fullName"));
			return data;
		} catch (IOException e) {
			data.error = "Unable to reach " + site;
		} catch (JSONException e) {
			data.error = "Unexpected answer from " + site;
		}
		return null;
	}

	/**
	 * Signs in and uploads the file (its extension tells the format). Returns the id of the new
	 * activity, or null with the reason in data.error. The type is set by updateGarminWorkout.
	 */
	public static String uploadGarminWorkout(Context ctx, File file, String type) {
		if (connectGarmin(ctx) == null)
			return null;
		String site = SportSite.address(ctx, "garmin", SITE);
		String name = file.getName();
		try {
			HttpPost post = new HttpPost(site + "/modern/proxy/upload-service/upload/" + name.substring(name.lastIndexOf('.')));
			post.addHeader("Authorization", "Bearer " + token);
			post.setEntity(new FileEntity(file, "application/octet-stream"));
			SportSite answer = SportSite.send(post, null);
			JSONObject result = new JSONObject(answer.body).getJSONObject("detailedImportResult");
			JSONArray successes = result.getJSONArray("successes");
			if (successes.length() > 0)
				return successes.getJSONObject(0).getString("internalId");
			data.error = result.getJSONArray("failures").getJSONObject(0).getJSONArray("messages").getJSONObject(0).getString("content");
		} catch (IOException e) {
			data.error = "Unable to reach " + site;
		} catch (JSONException e) {
			data.error = "Unexpected answer from " + site;
		}
		return null;
	}

	/**
	 * Gives the uploaded activity its name and the Garmin type for the app's type ("Run", "Ride",
	 * "Swim", with "Indoor" appended for indoor workouts, or "Other").
	 */
	public static boolean updateGarminWorkout(Context ctx, String id, String type, String name) {
		String site = SportSite.address(ctx, "garmin", SITE);
		boolean indoor = type.endsWith("Indoor");
		String typeKey = "other";
		if (type.startsWith("Run"))
			typeKey = indoor ? "treadmill_running" : "running";
		else if (type.startsWith("Ride"))
			typeKey = indoor ? "indoor_cycling" : "cycling";
		else if (type.startsWith("Swim"))
			typeKey = indoor ? "lap_swimming" : "open_water_swimming";
		try {
			JSONObject activity = new JSONObject();
			activity.put("activityId", id);
			activity.put("activityName", name);
			activity.put("activityTypeDTO", new JSONObject().put("typeKey", typeKey));
			HttpPut put = new HttpPut(site + "/modern/proxy/activity-service/activity/" + id);
			put.addHeader("Authorization", "Bearer " + token);
			put.setEntity(new StringEntity(activity.toString(), "UTF-8"));
			put.setHeader("Content-Type", "application/json");
			SportSite answer = SportSite.send(put, null);
			if (answer.ok())
				return true;
			data.error = answer.body;
		} catch (IOException e) {
			data.error = "Unable to reach " + site;
		} catch (JSONException e) {
			data.error = e.getMessage();
		}
		return false;
	}
}
