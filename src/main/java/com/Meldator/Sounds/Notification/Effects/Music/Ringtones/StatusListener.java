/*
 * Receives every status set on an AudioCacheMap entry, even one equal to the old status.
 */
package com.Meldator.Sounds.Notification.Effects.Music.Ringtones;

/**
 * Told of every status change of an AudioCacheMap entry, with the entry's URL.
 */
public interface StatusListener {
	void onStatusChanged(String url, CacheItem.ItemStatus status);
}
