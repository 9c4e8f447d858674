/*
 * Applies one finished download to a cache file that is not necessarily the current one. It finds
 * that file's map, marks the URL as downloaded there, and saves the map back. It reads and writes
 * through AudioCacheLoader.load and AudioCacheSaver.save, so it uses the same format, and it
 * enters the foreground the same way the saver does.
 */
package com.Meldator.Sounds.Notification.Effects.Music.Ringtones;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a download made for another cache file: KEY becomes cached, with PATH's file name and
 * status DOWNLOADED, in the map of the cache file AUDIO_CACHE_FILENAME (the registered one, else
 * the file's, else a new one), which is then saved to that file. Answers SAVED, or ERROR when it
 * fails, each carrying its request's extras.
 */
public class AudioCacheUpdater extends IntentService {
	private static final String EXTRA = AudioCacheSaver.EXTRA;
	private static final String BROADCAST = "com.Meldator.Sounds.Notification.Effects.Music.Ringtones.AudioCacheUpdater.broadcast.";

	public AudioCacheUpdater() {
		super("AudioCacheUpdater");
	}

	@Override
	protected void onHandleIntent(Intent request) {
		AudioCacheSaver.startForeground(this);
		// name selects the cache file, and key is the downloaded URL whose entry changes.
		String name = request.getStringExtra(EXTRA + "AUDIO_CACHE_FILENAME");
		String key = request.getStringExtra(EXTRA + "KEY");
		String action = "SAVED";
		try {
			// A registered map is used first, so its unsaved changes in memory are kept and saved
			// together with this one.
			AudioCacheMap map = AudioCacheService.getCache(name);
			if (map == null) {
				try {
					map = AudioCacheLoader.load(this, name);
				} catch (FileNotFoundException e) {
					map = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
				}
			}
			map.setCached(key, true);
			// Only the last name of PATH is stored, because the map rebuilds full paths from its
			// own directory.
			map.setFileName(key, new File(request.getStringExtra(EXTRA + "PATH")).getName());
			// setStatus comes last, so a listener on a registered map sees the cached flag and the
			// file name already set.
			map.setStatus(key, CacheItem.ItemStatus.DOWNLOADED);
			// Saving rewrites the whole file, including the map's other entries.
			AudioCacheSaver.save(this, name, map);
		} catch (IOException e) {
			action = "ERROR";
		}
		// putExtras(request) copies every request extra, so the receiver gets KEY, PATH and
		// AUDIO_CACHE_FILENAME back.
		LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(BROADCAST + action).addCategory(Intent.CATEGORY_DEFAULT).putExtras(request));
	}
}
