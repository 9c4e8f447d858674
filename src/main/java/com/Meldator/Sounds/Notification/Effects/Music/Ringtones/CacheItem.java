/*
 * Holds the mutable state of one cached URL; the map hands out the item object itself.
 */
package com.Meldator.Sounds.Notification.Effects.Music.Ringtones;

/**
 * One entry of an AudioCacheMap: the downloaded file's name, whether it is cached, its status and
 * its download progress.
 */
public class CacheItem {
	public enum ItemStatus {
		READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR
	}

	/**
	 * "" means no file yet, and AudioCacheMap turns it into the path "".
	 */
	public String fileName = "";
	public boolean cached;
	public ItemStatus status = ItemStatus.READY;
	/**
	 * Kept only in memory; the cache file does not store it.
	 */
	public int progress;

	/**
	 * What an unknown URL reads as: no file, not cached, READY.
	 */
	public static CacheItem empty() {
		return new CacheItem();
	}
}
