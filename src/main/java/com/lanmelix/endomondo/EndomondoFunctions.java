package com.lanmelix.endomondo;

import android.content.Context;

import com.lanmelix.bluetooth.MyApplication;
import com.lanmelix.utils.SportSite;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.FileEntity;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;

import java.io.File;
import java.io.IOException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Endomondo's mobile service: pairs this device with the account of the user and password given
 * to the constructor (the answer gives the auth token and user id kept in EndomondoData) and
 * imports a workout file with an Endomondo sport code. Answers are lines: "OK" or an error code,
 * then key=value lines.
 */
public class EndomondoFunctions {

	private static final String SITE = "https://api.mobile.endomondo.com";

	private static String login;
	private static String password;

	public EndomondoData data;

	public EndomondoFunctions(String user, String pass) {
		login = user;
		password = pass;
	}

	/**
	 * Pairs with the account; returns its data, or null when the log-in fails or the site cannot
	 * be reached.
	 */
	public static EndomondoData connectEndomondo(Context ctx) {
		String site = SportSite.address(ctx, "endomondo", SITE);
		// one device id for each account, so that the service sees the same device every time
		String deviceId = UUID.nameUUIDFromBytes(login.getBytes()).toString();
		HttpContext context = new BasicHttpContext();
		try {
			SportSite answer = SportSite.send(new HttpGet(site + "/mobile/auth?v=2.4&action=PAIR&country=US&os=Android"
					+ "&deviceId=" + deviceId + "&email=" + URLEncoder.encode(login, "UTF-8")
					+ "&password=" + URLEncoder.encode(password, "UTF-8")), context);
			Map<String, String> values = lines(answer.body);
			if (!answer.body.startsWith("OK"))
				return null;
			EndomondoData ED = new EndomondoData(values.get("userId"), values.get("authToken"), login, password, deviceId, context);
			ED.setHtmlResponse(answer.body);
			return ED;
		} catch (IOException e) {
			return null;
		}
	}

	/**
	 * Pairs and imports the file with the sport code and MyApplication.WorkoutSet as its name.
	 * Returns null when the log-in fails, "0" when the workout is rejected (the reason is in
	 * data.getError()), else the id of the new workout.
	 */
	public String uploadEndomondoWorkout(Context ctx, File file, String sport) {
		data = connectEndomondo(ctx);
		if (data == null)
			return null;
		String site = SportSite.address(ctx, "endomondo", SITE);
		String name = file.getName();
		try {
			HttpPost post = new HttpPost(site + "/mobile/api/workout/import?authToken=" + data.getAuthToken()
					+ "&deviceId=" + data.getDeviceId() + "&sport=" + sport
					+ "&format=" + name.substring(name.lastIndexOf('.') + 1)
					+ "&name=" + URLEncoder.encode(MyApplication.WorkoutSet, "UTF-8"));
			post.setEntity(new FileEntity(file, "application/octet-stream"));
			SportSite answer = SportSite.send(post, data.getHttpContext());
			data.setHtmlResponse(answer.body);
			Map<String, String> values = lines(answer.body);
			if (answer.body.startsWith("OK") && values.containsKey("workoutId"))
				return values.get("workoutId");
			data.setError(values.containsKey("error") ? values.get("error") : answer.body.trim());
		} catch (IOException e) {
			data.setError("Unable to reach " + site);
		}
		return "0";
	}

	private static Map<String, String> lines(String text) {
		Map<String, String> values = new HashMap<String, String>();
		for (String line : text.split("\n")) {
			int eq = line.indexOf('=');
			if (eq > 0)
				values.put(line.substring(0, eq).trim(), line.substring(eq + 1).trim());
		}
		return values;
	}
}
