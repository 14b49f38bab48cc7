package com.lanmelix.utils;

import com.lanmelix.bluetooth.MyApplication;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.FileEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

import java.io.File;
import java.net.URLEncoder;

/**
 * Puts a workout file on the trainer site, where
 * http://apps.trainer.example/showgpx.php?file=workouts/<username>/<file name> shows it. The
 * file is the body of POST http://apps.trainer.example/upload.php?user=<username>&name=<file
 * name>; the site answers 200 with the text "OK" once it has stored it.
 */
public class UploadFile {

	static final String UPLOAD_URL = "http://apps.trainer.example/upload.php";

	File file;

	public UploadFile(File f) {
		file = f;
	}

	public boolean upld() {
		return upld(file);
	}

	/**
	 * Blocks until the site answers. Callers call this on the UI thread, where Android refuses
	 * network access, so the request runs on a thread of its own.
	 */
	public boolean upld(File f) {
		final File upload = f;
		final boolean[] ok = {false};

		Thread t = new Thread(new Runnable() {
			public void run() {
				ok[0] = send(upload);
			}
		});
		t.start();
		try {
			t.join();
		} catch (InterruptedException e) {
			return false;
		}
		return ok[0];
	}

	private static boolean send(File f) {
		try {
			// Spaces as %20: the site reads a '+' as itself, as in a phone-number username.
			String url = UPLOAD_URL + "?user=" + URLEncoder.encode(MyApplication.username, "UTF-8").replace("+", "%20")
					+ "&name=" + URLEncoder.encode(f.getName(), "UTF-8").replace("+", "%20");
			HttpClient client = new DefaultHttpClient();
			HttpPost post = new HttpPost(url);
			post.setEntity(new FileEntity(f, "application/gpx+xml"));
			HttpResponse response = client.execute(post);
			String answer = EntityUtils.toString(response.getEntity()).trim();
			return response.getStatusLine().getStatusCode() == 200 && answer.equals("OK");
		} catch (Exception e) {
			// A missing file or an unreachable site.
			e.printStackTrace();
			return false;
		}
	}
}
