// Stand-in for an internal Play services helper (no registry serves it): runs a task on the
// main thread, at once when already there.
package com.google.android.gms.internal;

import android.os.Handler;
import android.os.Looper;

public final class zzagz {
    public static void runOnUiThread(Runnable runnable) {
        if (Looper.myLooper() == Looper.getMainLooper()) runnable.run();
        else new Handler(Looper.getMainLooper()).post(runnable);
    }
}
