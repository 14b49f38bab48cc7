/*
 * Opens a chooser to send one or more file URIs together, with read permission granted on those
 * URIs.
 */
package com.lanmelix.utils;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.util.ArrayList;

public class ShareFiles {
    /**
     * One static Intent is reused. Each call overwrites the same extras and type and adds flags
     * again.
     */
    private static Intent emailIntent = new Intent( android.content.Intent.ACTION_SEND_MULTIPLE);

    public static void send(Context c, ArrayList<Uri> uris) {
        emailIntent.addFlags( Intent.FLAG_ACTIVITY_NEW_TASK);
        emailIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        emailIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
        emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "iMax BLE Workout File");
        // The body text is the last path segment of the first URI, so uris must hold at least one
        // entry.
        emailIntent.putExtra(Intent.EXTRA_TEXT, uris.get(0).getLastPathSegment());
        emailIntent.setType("application/*");
        // NEW_TASK on the chooser itself: Utils.DialogShare starts it from the application context.
        c.startActivity(Intent.createChooser(emailIntent, "Send files using").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));

    }



}
