/*
 * Unit test of AudioCacheMap's own rules, run under Robolectric so that Uri and Environment work.
 */
package com.Meldator.Sounds.Notification.Effects.Music.Ringtones;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheMapTest {
	/**
	 * Reading an entry makes it recently used; an entry dropped with no file tells no one; a file
	 * name already on disk is made unique; on a merge, the other map's entry wins.
	 */
	@Test
	public void mapRules() throws Exception {
		List<String> deleted = new ArrayList<>();
		// maxSize 2, with a listener that records each evicted URL that had a file.
		AudioCacheMap map = new AudioCacheMap(2, (url, path, ok) -> deleted.add(url));
		map.setStatus("a", CacheItem.ItemStatus.READY);
		map.setStatus("b", CacheItem.ItemStatus.READY);
		// Touching "a" makes "b" the least recently used entry, so adding "c" evicts "b".
		map.getItem("a");
		map.setStatus("c", CacheItem.ItemStatus.READY);
		assertTrue(map.contains("a"));
		assertFalse(map.contains("b"));
		// "b" had no file name, so its eviction calls no listener.
		assertTrue(deleted.isEmpty());

		// The directory must exist for createNewFile below to make the file.
		new File(map.getDirectory()).mkdirs();
		assertEquals("song.mp3", map.createFileName("http://host/list/song.mp3?x=1"));
		assertTrue(new File(map.getDirectory(), "song.mp3").createNewFile());
		// song.mp3 now exists, so the name becomes "song" + "-1" + ".mp3".
		assertEquals("song-1.mp3", map.createFileName("http://host/list/song.mp3"));

		AudioCacheMap other = new AudioCacheMap(2, null);
		other.setStatus("a", CacheItem.ItemStatus.ERROR);
		// "a" is in both maps and takes other's ERROR. "c" stays because the merge adds no new URL
		// and the size stays at 2.
		map.mergeFrom(other);
		assertEquals(CacheItem.ItemStatus.ERROR, map.getItem("a").status);
		assertTrue(map.contains("c"));
	}
}
