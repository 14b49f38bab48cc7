package com.lanmelix.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.text.Html;
import android.text.TextUtils;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.lanmelix.bluetooth.MyApplication;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;

/**
 * Dialog with a WebView. The content is a URL (loaded), an HTML page, or plain text (shown
 * escaped). The tag names the caller: "connect_strava" is the Strava authorisation page, which
 * ends on the app's redirect page; "details", "ShowHtml", "ShowTxt" and the "<app>_upload"
 * messages only show their content.
 */
public class ShowUrl {

	static MyApplication AGV = MyApplication.getInstance();

	/**
	 * The authorisation redirects here with ?code=...; the page exchanges the code and its text is
	 * the 40-character access token.
	 */
	static final String STRAVA_REDIRECT = "token_strava.php";

	public void showUrlDlg(Context c, String title, String content, String tag) {
		showUrlDlg(c, title, content, tag, false);
	}

	/**
	 * With modal true the dialog closes only through its Close button; the messages sent that
	 * way ask the user to close the window.
	 */
	public void showUrlDlg(Context c, String title, String content, String tag, Boolean modal) {

		final String dlgTag = tag;
		final Context ctx = c;

		AlertDialog.Builder alert = new AlertDialog.Builder(c);
		alert.setTitle(title);
		alert.setCancelable(!modal);

		WebView wv = new WebView(c);
		wv.getSettings().setUseWideViewPort(true);
		// The sign-in page needs scripts; the other contents are local or plain pages.
		wv.getSettings().setJavaScriptEnabled(dlgTag.equals("connect_strava"));
		alert.setView(wv);

		alert.setNegativeButton("Close", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {
				dialog.dismiss();
			}
		});
		final AlertDialog dialog = alert.create();

		wv.setWebViewClient(new WebViewClient()
		{
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url)
			{
				// The redirect page is fetched here rather than shown, so its text, the token,
				// can be read.
				if (dlgTag.equals("connect_strava") && url.contains(STRAVA_REDIRECT)) {
					new StravaTokenTask(ctx, dialog).execute(url);
					return true;
				}
				// Links are opened inside the dialog's WebView instead of leaving the app.
				view.loadUrl(url);
				return true;
			}
		});

		String text = String.valueOf(content).trim();
		if (text.startsWith("http://") || text.startsWith("https://")) {
			wv.loadUrl(text);
		} else {
			// Text without markup is escaped, so it shows as written.
			if (!text.contains("<"))
				text = "<p>" + TextUtils.htmlEncode(text) + "</p>";
			wv.loadDataWithBaseURL(null, text, "text/html", "utf-8", null);
		}

		dialog.show();
	}

	/**
	 * Fetches the redirect page and keeps its text as the Strava token when it is 40 characters
	 * long (the length Utils.upload_strava requires); any other answer stores nothing.
	 */
	private static class StravaTokenTask extends AsyncTask<String, Void, String> {

		Context c;
		AlertDialog dialog;

		StravaTokenTask(Context c, AlertDialog dialog) {
			this.c = c;
			this.dialog = dialog;
		}

		@Override
		protected String doInBackground(String... urls) {
			String html = "";
			try {
				HttpClient client = new DefaultHttpClient();
				HttpResponse response = client.execute(new HttpGet(urls[0]));
				InputStream content = response.getEntity().getContent();
				BufferedReader buffer = new BufferedReader(new InputStreamReader(content));
				String s;
				while ((s = buffer.readLine()) != null) {
					html += s;
				}
				if (response.getStatusLine().getStatusCode() != 200)
					html = "";
			} catch (Exception e) {
				e.printStackTrace();
			}
			return html;
		}

		@Override
		protected void onPostExecute(String result) {
			String token = Html.fromHtml(result).toString().trim();
			if (token.length() == 40) {
				MyApplication.stravatoken = token;
				SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(c);
				SharedPreferences.Editor _prefsEditor = sharedPrefs.edit();
				_prefsEditor.putString("prefStravaToken", token);
				_prefsEditor.putBoolean("prefStravaOk", true);
				_prefsEditor.commit();
				Toast.makeText(c, "Connected with Strava", Toast.LENGTH_LONG).show();
				dialog.dismiss();
			} else {
				Toast.makeText(c, "Bad Token. Try Connect again", Toast.LENGTH_LONG).show();
			}
		}
	}
}
