package com.lanmelix.utils;

import com.lanmelix.bluetooth.MyApplication;

import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.FileEntity;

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
	 * Blocks until the site answers (SportSite.send waits for the request on a thread of its own,
	 * since callers call this on the UI thread). False for a missing file or an unreachable site.
	 */
	public boolean upld(File f) {
		try {
			// Spaces as %20: the site reads a '+' as itself, as in a phone-number username.
			String url = UPLOAD_URL + "?user=" + URLEncoder.encode(MyApplication.username, "UTF-8").replace("+", "%20")
					+ "&name=" + URLEncoder.encode(f.getName(), "UTF-8").replace("+", "%20");
			HttpPost post = new HttpPost(url);
			post.setEntity(new FileEntity(f, "application/gpx+xml"));
			SportSite answer = SportSite.send(post, null);
			return answer.status == 200 && answer.body.trim().equals("OK");
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}
}
