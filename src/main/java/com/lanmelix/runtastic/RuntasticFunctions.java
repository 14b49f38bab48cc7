package com.lanmelix.runtastic;

import android.content.Context;

import com.lanmelix.bluetooth.MyApplication;
import com.lanmelix.utils.SportSite;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.FileEntity;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

/**
 * Runtastic: signs in with the user and password given to the constructor, uploads a workout
 * file as a sport session with a Runtastic sport type code, finds sessions by id or file name and
 * changes their type. The calls are static and share the last log-in (token and data).
 */
public class RuntasticFunctions {

	private static final String SITE = "https://www.runtastic.com";

	public static RuntasticData data = new RuntasticData(null, null);

	private static String login;
	private static String password;
	private static String token;

	public RuntasticFunctions(String user, String pass) {
		login = user;
		password = pass;
	}

	public RuntasticData getData() {
		return data;
	}

	/**
	 * Signs in; returns the user's data, or null with the reason in data.
	 */
	public static RuntasticData connectRuntastic(Context ctx) {
		String site = SportSite.address(ctx, "runtastic", SITE);
		data = new RuntasticData(null, null);
		token = null;
		try {
			List<NameValuePair> form = new ArrayList<NameValuePair>();
			form.add(new BasicNameValuePair("user[email]", login));
			form.add(new BasicNameValuePair("user[password]", password));
			HttpPost post = new HttpPost(site + "/en/d/users/sign_in");
			post.setEntity(new UrlEncodedFormEntity(form, "UTF-8"));
			SportSite answer = SportSite.send(post, null);
			JSONObject json = new JSONObject(answer.body);
			if (!answer.ok() || !json.optBoolean("success")) {
				data.setError(json.optString("error", "Sign in failed"));
				return null;
			}
			token = json.getString("access_token");
			JSONObject user = json.getJSONObject("current_user");
			data = new RuntasticData(user.getString("id"), user.getString("slug"));
			return data;
		} catch (IOException e) {
			data.setError("Unable to reach " + site);
		} catch (JSONException e) {
			data.setError("Unexpected answer from " + site);
		}
		return null;
	}

	/**
	 * Signs in and uploads the file with the sport type code and MyApplication.WorkoutSet as
	 * notes. Returns null when the log-in fails, "0" when the site gives no session id (the reason
	 * is in data), else the id of the new session.
	 */
	public static String uploadRuntasticWorkout(Context ctx, File file, String type) {
		if (connectRuntastic(ctx) == null)
			return null;
		String site = SportSite.address(ctx, "runtastic", SITE);
		try {
			HttpPost post = new HttpPost(site + "/import/upload_session?sport_type_id=" + type
					+ "&file_name=" + URLEncoder.encode(file.getName(), "UTF-8")
					+ "&notes=" + URLEncoder.encode(MyApplication.WorkoutSet, "UTF-8"));
			post.setEntity(new FileEntity(file, "application/octet-stream"));
			JSONObject json = new JSONObject(send(post).body);
			if (json.optBoolean("success") && json.has("sport_session_id"))
				return json.getString("sport_session_id");
			data.setError(json.optString("error", "No sport session id given"));
		} catch (IOException e) {
			data.setError("Unable to reach " + site);
		} catch (JSONException e) {
			data.setError("Unexpected answer from " + site);
		}
		return "0";
	}

	/** Sets the sport type of the session uploaded with this id. */
	public static boolean updateTrackRuntastic(Context ctx, String id, String type) {
		return updateActivityRuntastic(ctx, id, type);
	}

	/**
	 * Looks a session up: with mode "trackid" the key is the session id and the session's link is
	 * returned; with mode "file" the key is the uploaded file's name and the session id is
	 * returned. Null when there is none.
	 */
	public static String getRuntasticActivity(Context ctx, String key, String mode) {
		String site = SportSite.address(ctx, "runtastic", SITE);
		try {
			if (mode.equals("trackid")) {
				SportSite answer = send(new HttpGet(site + "/api/sport-sessions/" + key));
				return answer.ok() ? new JSONObject(answer.body).getString("link") : null;
			}
			SportSite answer = send(new HttpGet(site + "/api/sport-sessions?file_name=" + URLEncoder.encode(key, "UTF-8")));
			JSONArray sessions = new JSONObject(answer.body).getJSONArray("sport_sessions");
			if (sessions.length() > 0)
				return sessions.getJSONObject(0).getString("id");
		} catch (IOException e) {
			data.setError("Unable to reach " + site);
		} catch (JSONException e) {
			data.setError("Unexpected answer from " + site);
		}
		return null;
	}

	/**
	 * Sets the sport type of the session with this id; on failure the reason is in data. Without
	 * an id (no session found) the reason already there is kept.
	 */
	public static boolean updateActivityRuntastic(Context ctx, String id, String type) {
		if (id == null)
			return false;
		String site = SportSite.address(ctx, "runtastic", SITE);
		try {
			List<NameValuePair> form = new ArrayList<NameValuePair>();
			form.add(new BasicNameValuePair("sport_type_id", type));
			HttpPut put = new HttpPut(site + "/api/sport-sessions/" + id);
			put.setEntity(new UrlEncodedFormEntity(form, "UTF-8"));
			SportSite answer = send(put);
			if (answer.ok())
				return true;
			data.setError(new JSONObject(answer.body).optString("error", answer.body));
		} catch (IOException e) {
			data.setError("Unable to reach " + site);
		} catch (JSONException e) {
			data.setError("Unexpected answer from " + site);
		}
		return false;
	}

	private static SportSite send(HttpUriRequest request) throws IOException {
		request.addHeader("Authorization", "Bearer " + token);
		return SportSite.send(request, null);
	}
}
