package com.lanmelix.mapmyrun;

import android.content.Context;

import com.lanmelix.utils.SportSite;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.entity.FileEntity;
import org.apache.http.entity.StringEntity;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

/**
 * MapMyRun (Under Armour's API): takes a token for the user and password given to the
 * constructor, uploads a workout file and then names it and sets its type. The calls are static
 * and share the last token.
 */
public class MapMyRunFunctions {

	private static final String SITE = "https://api.ua.com";

	private static String login;
	private static String password;
	private static String token;

	public MapMyRunFunctions(String user, String pass) {
		login = user;
		password = pass;
	}

	/** Signs in; returns the user's data, or null when the log-in fails or the site cannot be reached. */
	public static MapMyRunData connect(Context ctx) {
		String site = SportSite.address(ctx, "mapmyrun", SITE);
		token = null;
		try {
			List<NameValuePair> form = new ArrayList<NameValuePair>();
			form.add(new BasicNameValuePair("grant_type", "password"));
			form.add(new BasicNameValuePair("username", login));
			form.add(new BasicNameValuePair("password", password));
			HttpPost post = new HttpPost(site + "/v7.1/oauth2/access_token/");
			post.setEntity(new UrlEncodedFormEntity(form, "UTF-8"));
			SportSite answer = SportSite.send(post, null);
			if (!answer.ok())
				return null;
			JSONObject json = new JSONObject(answer.body);
			token = json.getString("access_token");
			return new MapMyRunData(json.getString("user_id"));
		} catch (IOException e) {
			return null;
		} catch (JSONException e) {
			return null;
		}
	}

	/**
	 * Signs in and uploads the file (its extension tells the format) with the type. Returns the id
	 * of the new workout, or null.
	 */
	public static String uploadMapMyRunWorkout(Context ctx, File file, String type) {
		if (connect(ctx) == null)
			return null;
		String site = SportSite.address(ctx, "mapmyrun", SITE);
		String name = file.getName();
		try {
			HttpPost post = new HttpPost(site + "/v7.1/workout/file/?activity_type=" + URLEncoder.encode(type, "UTF-8")
					+ "&format=" + name.substring(name.lastIndexOf('.') + 1));
			post.addHeader("Authorization", "Bearer " + token);
			post.setEntity(new FileEntity(file, "application/octet-stream"));
			SportSite answer = SportSite.send(post, null);
			if (answer.ok())
				return new JSONObject(answer.body).getString("id");
		} catch (IOException e) {
		} catch (JSONException e) {
		}
		return null;
	}

	/** Gives the uploaded workout its name and type. */
	public static boolean updateMapMyRunWorkout(Context ctx, String id, String type, String name) {
		String site = SportSite.address(ctx, "mapmyrun", SITE);
		try {
			JSONObject workout = new JSONObject();
			workout.put("name", name);
			workout.put("activity_type", type);
			HttpPut put = new HttpPut(site + "/v7.1/workout/" + id + "/");
			put.addHeader("Authorization", "Bearer " + token);
			put.setHeader("Content-Type", "application/json");
			put.setEntity(new StringEntity(workout.toString(), "UTF-8"));
			return SportSite.send(put, null).ok();
		} catch (IOException e) {
			return false;
		} catch (JSONException e) {
			return false;
		}
	}
}
