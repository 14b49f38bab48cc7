package com.lanmelix.utils;

import android.content.Context;
import android.preference.PreferenceManager;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;

import java.io.IOException;
import java.io.InterruptedIOException;

/**
 * One exchange with a site the workouts go to: the sport sites (Strava, Garmin Connect, Runtastic,
 * Endomondo, MapMyRun), whose address is the preference "<app>Site" (the real site when it is not
 * set), and the trainer site of UploadFile. The log-in dialogs and the uploads call the sites from
 * the UI thread, so every request runs on a thread of its own and is waited for.
 */
public class SportSite {

	public int status;
	public String body = "";

	public static String address(Context ctx, String app, String realSite) {
		return PreferenceManager.getDefaultSharedPreferences(ctx).getString(app + "Site", realSite);
	}

	/** Sends the request; a site that cannot be reached throws IOException. */
	public static SportSite send(final HttpUriRequest request, final HttpContext context) throws IOException {
		final SportSite answer = new SportSite();
		final Exception[] failure = new Exception[1];
		Thread worker = new Thread() {
			public void run() {
				try {
					HttpParams params = new BasicHttpParams();
					HttpConnectionParams.setConnectionTimeout(params, 20000);
					HttpConnectionParams.setSoTimeout(params, 60000);
					HttpResponse response = new DefaultHttpClient(params).execute(request, context);
					answer.status = response.getStatusLine().getStatusCode();
					if (response.getEntity() != null)
						answer.body = EntityUtils.toString(response.getEntity(), "UTF-8");
				} catch (Exception e) {
					failure[0] = e;
				}
			}
		};
		worker.start();
		try {
			worker.join();
		} catch (InterruptedException e) {
			throw new InterruptedIOException();
		}
		if (failure[0] instanceof IOException)
			throw (IOException) failure[0];
		if (failure[0] != null)
			throw new IOException(failure[0]);
		return answer;
	}

	public boolean ok() {
		return status / 100 == 2;
	}
}
