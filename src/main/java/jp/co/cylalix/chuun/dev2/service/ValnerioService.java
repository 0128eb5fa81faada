package jp.co.cylalix.chuun.dev2.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import valnerio.ValnerioActivityHolder;
import valnerio.ValnerioPlugin;

/**
 * Keeps beacon monitoring running when the screen is gone: each start initialises the SDK with the
 * stored API key and starts monitoring through the plugin held by ValnerioActivityHolder.
 */
public final class ValnerioService extends Service {

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		ValnerioPlugin plugin = ValnerioActivityHolder.instance.getActivity();
		if (plugin == null) {
			plugin = new ValnerioPlugin();
		}
		plugin.initAndStartMonitoring(getApplicationContext(), plugin);
		return START_STICKY;
	}
}
