/*
 * Loads a saved cache file on the IntentService worker thread. It reads the file with
 * AudioCacheMap.read, registers the map through AudioCacheService.putCache, and reports the
 * outcome as a local broadcast. The format it reads is the one AudioCacheSaver.save writes.
 */
package com.Meldator.Sounds.Notification.Effects.Music.Ringtones;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the cache file FILENAME into a new map and registers it under that name, and answers
 * LOADED, FILE_NOT_FOUND, or ERROR when the file can't be read. Every answer carries FILENAME and
 * the request's MERGE_AND_DELETE flag.
 */
public class AudioCacheLoader extends IntentService {
	/**
	 * Uses the saver's extra prefix so that both services' requests and answers share the same
	 * extra names.
	 */
	private static final String EXTRA = AudioCacheSaver.EXTRA;
	private static final String BROADCAST = "com.Meldator.Sounds.Notification.Effects.Music.Ringtones.AudioCacheLoader.broadcast.";

	public AudioCacheLoader() {
		super("AudioCacheLoader");
	}

	@Override
	protected void onHandleIntent(Intent request) {
		String name = request.getStringExtra(EXTRA + "FILENAME");
		String action = "LOADED";
		// A failed read registers nothing, so only a complete map reaches putCache.
		try {
			AudioCacheService.putCache(name, load(this, name));
		} catch (FileNotFoundException e) {
			action = "FILE_NOT_FOUND";
		} catch (IOException e) {
			action = "ERROR";
		}
		// MERGE_AND_DELETE is not used here. It is only echoed back, as false when absent, so the
		// receiver can decide what to do with the loaded map.
		LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(BROADCAST + action).addCategory(Intent.CATEGORY_DEFAULT)
				.putExtra(EXTRA + "FILENAME", name)
				.putExtra(EXTRA + "MERGE_AND_DELETE", request.getBooleanExtra(EXTRA + "MERGE_AND_DELETE", false)));
	}

	/**
	 * Reads the cache file name that AudioCacheSaver.save wrote.
	 */
	static AudioCacheMap load(Context context, String name) throws IOException {
		// try-with-resources closes the file even when read throws partway through.
		try (DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(name)))) {
			return AudioCacheMap.read(in);
		}
	}
}
