/*
 * Broadcast receiver that restarts MyService when MyApplication reports the app as started and the
 * service is not running.
 */
package com.lanmelix.bluetooth;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

/**
 * Restarts MyService when the app is started and the service isn't running.
 */
public class ServiceWatcher extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
    	MyApplication AGV = MyApplication.getInstance();
    	Intent i = new Intent(context, MyService.class);
		Log.d("ServiceWatcher", "on received");		
	
		if (MyApplication.getstarted()) {
			if (!AGV.isMyServiceRunning(MyService.class)) {     
				// From Android O on, starting a background service needs startForegroundService,
				// and the service must then promote itself to the foreground.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
					MyApplication.appcontext.startForegroundService(i);
				} else {
					MyApplication.appcontext.startService(i);
				}
				Log.d("ServiceWatcher", "MyService isn't active");
			}
			else Log.d("ServiceWatcher", "MyService is active");
		}
		else Log.d("ServiceWatcher", "App isn't active");
    }
}
