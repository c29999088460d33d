/*
 * Stand-in for the scripting-layer (SL4A) server library's PyScriptService, which is not served
 * and not rebuilt: a plain service that stays started until it is stopped.
 */
package com.ixrolor.sl4alib;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class PyScriptService extends Service {

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		return START_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
