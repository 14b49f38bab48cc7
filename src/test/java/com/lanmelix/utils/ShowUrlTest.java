/*
 * Connects Strava from SettingsActivity against the local StubServer: the connect dialog's
 * "Strava" button opens a dialog whose WebView loads the authorisation URL. follow acts as that
 * WebView by handing a URL to its client, then waits for the toast the app shows. A code that was
 * never issued must leave prefStravaOk false. The code from the server's 302 redirect must store a
 * 40-character token in the preferences and in MyApplication.stravatoken, and close the dialog.
 */
package com.lanmelix.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;

import com.lanmelix.bluetooth.MyApplication;
import com.lanmelix.bluetooth.SettingsActivity;
import com.lanmelix.stubserver.StubServer;
import com.lanmelix.stubserver.WebSites;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.net.HttpURLConnection;
import java.net.URL;

/** Connecting Strava through its authorisation page. */
@RunWith(RobolectricTestRunner.class)
public class ShowUrlTest {

    static <T extends View> T find(View v, Class<T> type, String text) {
        // Searches depth-first, checking a view before its children; text is read through Button,
        // so a non-null text only suits Button types.
        if (type.isInstance(v) && (text == null || text.equals(((Button) v).getText().toString())))
            return type.cast(v);
        // Only a ViewGroup's children are searched; any other view ends the branch.
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            T found = find(((ViewGroup) v).getChildAt(i), type, text);
            if (found != null) return found;
        }
        return null;
    }

    /** What a WebView does when the page sends it to url; returns the toast the app then shows. */
    static String follow(WebView wv, String url) throws Exception {
        // Clears old toasts so that only one caused by this URL ends the wait.
        ShadowToast.reset();
        shadowOf(wv).getWebViewClient().shouldOverrideUrlLoading(wv, url);
        // Up to 250 rounds of 20 ms, about 5 s in all; returns null if no toast came.
        for (int i = 0; i < 250 && ShadowToast.getTextOfLatestToast() == null; i++) {
            // The sleep gives work off the main thread time to finish; idling then runs what it
            // posted to the main looper.
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void stravaAuthorisationStoresIssuedTokenOnly() throws Exception {
        StubServer.start();
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        Utils.DialogConnect(settings);
        find(ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView(), Button.class, "Strava").performClick();
        AlertDialog page = ShadowAlertDialog.getLatestAlertDialog();
        WebView wv = find(page.getWindow().getDecorView(), WebView.class, null);
        String authorize = shadowOf(wv).getLastLoadedUrl();
        assertTrue(authorize, authorize.startsWith("https://www.strava.com/oauth/authorize?"));
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(settings);

        // a code the authorisation never issued gets no token
        assertEquals("Bad Token. Try Connect again",
                follow(wv, "http://auth.example/apps/token_strava.php?state=&code=forged&scope=write"));
        assertFalse(prefs.getBoolean("prefStravaOk", false));

        // sign-in (the stand-in approves at once) redirects to the app's page with a code
        HttpURLConnection c = (HttpURLConnection) new URL("http://auth.example/oauth/authorize?"
                + authorize.substring(authorize.indexOf('?') + 1)).openConnection();
        // Without this, the connection would follow the 302 itself and the Location header could
        // not be read; the query is copied from the authorisation URL.
        c.setInstanceFollowRedirects(false);
        assertEquals(302, c.getResponseCode());
        assertEquals("Connected with Strava", follow(wv, c.getHeaderField("Location")));
        String token = prefs.getString("prefStravaToken", "unset");
        assertEquals(40, token.length());
        assertEquals(token, MyApplication.stravatoken);
        assertTrue(prefs.getBoolean("prefStravaOk", false));
        assertTrue(WebSites.isStravaToken(token));
        assertFalse(page.isShowing());
    }
}
