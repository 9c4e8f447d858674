/*
 * Declares what a caller bound to the audio cache service can read and change: per-URL entries
 * with their file, cached flag, status and progress, plus requests to download, queue or delete an
 * entry's file.
 */
package com.Meldator.Sounds.Notification.Effects.Music.Ringtones;

import android.app.PendingIntent;

/**
 * What a bound caller may ask of AudioCacheService.
 */
public interface AudioCacheApi {
	/**
	 * The tests expect an unknown URL to read as a READY item, while containsEntry stays false for
	 * it.
	 */
	CacheItem getItem(String url);

	boolean containsEntry(String url);

	boolean isCached(String url);

	String getFilePath(String url);

	String getFileName(String url);

	String getCacheDirectory();

	void setFlag(String url, boolean cached);

	void setStatus(String url, CacheItem.ItemStatus status);

	void setProgress2(String url, int progress);

	void setProgressAndStatus(String url, int progress, CacheItem.ItemStatus status);

	boolean startDownload(String url, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent);

	boolean queueDownload(String url);

	boolean deleteFile(String url);
}
