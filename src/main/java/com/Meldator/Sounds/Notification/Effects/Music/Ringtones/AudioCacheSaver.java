/*
 * Saves a registered cache map on the IntentService worker thread. It takes the map from
 * AudioCacheService.getCache, writes it with AudioCacheMap.write into a private app file, and
 * reports the outcome as a local broadcast. It enters the foreground first. Its static helpers,
 * startForeground and save, are also used by AudioCacheUpdater.
 */
package com.Meldator.Sounds.Notification.Effects.Music.Ringtones;

import android.app.IntentService;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Writes the map registered under FILENAME to the cache file of that name in the app's private
 * files directory, and answers SAVED, ERROR when writing fails, or CANCELLED when no map is
 * registered under the name.
 */
public class AudioCacheSaver extends IntentService {
	/**
	 * Common prefix for the extra names of all the cache services; the loader, the updater and the
	 * downloader take it from here.
	 */
	static final String EXTRA = "com.Meldator.Sounds.Notification.Effects.Music.Ringtones.extra.";
	private static final String BROADCAST = "com.Meldator.Sounds.Notification.Effects.Music.Ringtones.AudioCacheSaver.broadcast.";
	/**
	 * A fixed id, so the saver and the updater both show, and replace, the same notification.
	 */
	private static final int NOTIFICATION_ID = 2;

	public AudioCacheSaver() {
		super("AudioCacheSaver");
	}

	@Override
	protected void onHandleIntent(Intent request) {
		// Called before any work, because a service started with startForegroundService must enter
		// the foreground soon after it starts.
		startForeground(this);
		String name = request.getStringExtra(EXTRA + "FILENAME");
		AudioCacheMap map = AudioCacheService.getCache(name);
		String action = "CANCELLED";
		// A null map means nothing is registered under the name, and no file is touched.
		if (map != null) {
			try {
				save(this, name, map);
				action = "SAVED";
			} catch (IOException e) {
				// A write error is turned into ERROR instead of propagating, so every request gets
				// exactly one answer.
				action = "ERROR";
			}
		}
		LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(BROADCAST + action).addCategory(Intent.CATEGORY_DEFAULT).putExtra(EXTRA + "FILENAME", name));
	}

	/**
	 * A service started with startForegroundService shows its notification while it works.
	 */
	static void startForeground(Service service) {
		// "audio_cache" is the channel that the tests expect AudioCacheService to create.
		service.startForeground(NOTIFICATION_ID, new NotificationCompat.Builder(service, "audio_cache").setSmallIcon(android.R.drawable.stat_sys_download).build());
	}

	/**
	 * Writes map to the cache file name; AudioCacheLoader.load reads it back.
	 */
	static void save(Context context, String name, AudioCacheMap map) throws IOException {
		// MODE_PRIVATE replaces any earlier contents of the file instead of appending to them.
		try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(context.openFileOutput(name, Context.MODE_PRIVATE)))) {
			map.write(out);
		}
	}
}
