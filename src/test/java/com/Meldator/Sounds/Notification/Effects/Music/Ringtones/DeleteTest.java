/*
 * Tests how the cache service removes entries: an explicit DELETE command, a delete request for an
 * uncached URL, a delete that fails on a non-empty directory, and eviction once the entry count
 * passes defaultCacheSize(). Each test starts the service through the host and fills the cache
 * from HostTest's local server. It then checks the broadcasts the host recorded and the files and
 * cached flags left behind.
 */
package com.Meldator.Sounds.Notification.Effects.Music.Ringtones;

import static com.Meldator.Sounds.Notification.Effects.Music.Ringtones.AndroidHost.command;
import static com.Meldator.Sounds.Notification.Effects.Music.Ringtones.AndroidHost.extra;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.Test;

import java.io.File;

public class DeleteTest extends HostTest {
	/**
	 * DELETE removes one downloaded file and its cached flag, and the other stays.
	 */
	@Test
	public void deleteRemovesTheFileAndKeepsTheOther() throws Exception {
		AudioCacheService service = host.start();
		downloadAll("a.mp3", "b.mp3");
		// The path is read before the command so it can be compared with the broadcast's TO_PATH
		// and checked on disk afterward.
		String path = service.getFilePath(url("a.mp3"));
		host.send(command("DELETE").putExtra(extra("FROM_URI"), url("a.mp3")));
		Intent deleted = host.await("DELETED", 1);
		assertEquals(url("a.mp3"), deleted.getStringExtra(extra("FROM_URI")));
		assertEquals(path, deleted.getStringExtra(extra("TO_PATH")));
		assertFalse(new File(path).exists());
		assertFalse(service.isCached(url("a.mp3")));
		// b.mp3 surviving shows that DELETE touches only the URL named in FROM_URI.
		assertTrue(new File(service.getFilePath(url("b.mp3"))).exists());
		assertTrue(service.isCached(url("b.mp3")));
	}

	/**
	 * A URL that is not cached is left alone; a file that can't be deleted broadcasts ERROR.
	 */
	@Test
	public void uncachedAndUndeletableFiles() throws Exception {
		AudioCacheService service = host.start();
		// An unknown URL makes deleteFile answer false, and the call does not create an entry for
		// it.
		assertFalse(service.deleteFile("http://host/none.mp3"));
		assertFalse(service.containsEntry("http://host/none.mp3"));

		// A directory that still holds a child is registered as the URL's file, giving the service
		// a path it fails to delete.
		File folder = new File(service.getCacheDirectory(), "folder");
		assertTrue(new File(folder, "inside").mkdirs());
		// The entry is registered directly, with no download, so no server request is involved.
		service.cache.setFileName("http://host/folder", "folder");
		service.setFlag("http://host/folder", true);
		// deleteFile answers true even though the directory stays; the failure shows up only as
		// the ERROR broadcast.
		assertTrue(service.deleteFile("http://host/folder"));
		Intent error = host.await("ERROR", 1);
		// The expected text comes from the same string resource, formatted with the folder path,
		// so a wording change in the resource does not break the test.
		assertEquals(host.application.getString(R.string.unable_to_delete_file, folder.getPath()), error.getStringExtra(extra("ERROR_MESSAGE")));
		assertTrue(service.isCached("http://host/folder"));
		assertTrue(host.received("DELETED").isEmpty());
	}

	/**
	 * Past defaultCacheSize() entries the least recently used one is dropped, its file
	 * deleted and DELETED broadcast.
	 */
	@Test
	public void leastRecentlyUsedEntryPastTheLimitIsDropped() throws Exception {
		AudioCacheService service = host.start();
		downloadAll("a.mp3");
		String path = service.getFilePath(url("a.mp3"));
		// With a.mp3 already present, marking defaultCacheSize() more URLs READY leaves 1 +
		// defaultCacheSize() entries, one past the limit, so the oldest entry, a.mp3, is evicted.
		for (int i = 0; i < AudioCacheService.defaultCacheSize(); i++) {
			service.setStatus("http://host/" + i, CacheItem.ItemStatus.READY);
		}
		Intent deleted = host.await("DELETED", 1);
		assertEquals(url("a.mp3"), deleted.getStringExtra(extra("FROM_URI")));
		assertEquals(path, deleted.getStringExtra(extra("TO_PATH")));
		assertFalse(new File(path).exists());
		assertFalse(service.containsEntry(url("a.mp3")));
		// The first of the new entries is kept, so only the least recently used one was dropped.
		assertTrue(service.containsEntry("http://host/0"));
	}
}
