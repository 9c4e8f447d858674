/*
 * Tests how the service keeps its cache files: saving, loading a file nothing has registered,
 * failing reads and writes, folding an old file into the current one, and recording a download for
 * a file that is no longer current. Each test drives the service through the host from HostTest
 * and checks files by reading them back with AudioCacheLoader.load.
 */
package com.Meldator.Sounds.Notification.Effects.Music.Ringtones;

import static com.Meldator.Sounds.Notification.Effects.Music.Ringtones.AndroidHost.command;
import static com.Meldator.Sounds.Notification.Effects.Music.Ringtones.AndroidHost.extra;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;

import java.nio.file.Files;

public class CacheFileTest extends HostTest {
	/**
	 * Three URLs used only as map keys; nothing is downloaded for them.
	 */
	private static final String U1 = "http://host/one.mp3", U2 = "http://host/two.mp3", U3 = "http://host/three.mp3";

	/**
	 * Saves the current map to the file name and leaves nothing registered under it, as an earlier
	 * run of the app would.
	 */
	private void saveUnregistered(String name) throws InterruptedException {
		// This waits for the first SAVED recorded in the test, so it works only as the test's
		// first save.
		host.send(command("SAVE_CACHE").putExtra(extra("FILENAME"), name));
		host.await("SAVED", 1);
		// putCache with null is how the test drops the registration.
		AudioCacheService.putCache(name, null);
	}

	/**
	 * SAVE_CACHE writes the map with both downloads to the file and broadcasts SAVED; with
	 * ONLY_IF_CHANGED and no change since, nothing is written.
	 */
	@Test
	public void saveCacheWritesTheFile() throws Exception {
		AudioCacheService service = host.start();
		// downloadAll and url come from HostTest.
		downloadAll("a.mp3", "b.mp3");
		host.send(command("SAVE_CACHE").putExtra(extra("FILENAME"), "saved"));
		assertEquals("saved", host.await("SAVED", 1).getStringExtra(extra("FILENAME")));
		// Reads the file straight back, bypassing the service, to check what was written.
		AudioCacheMap saved = AudioCacheLoader.load(host.application, "saved");
		assertTrue(saved.isCached(url("a.mp3")));
		// Equal paths show that the file name survived the round trip, since each path is rebuilt
		// from it.
		assertEquals(service.getFilePath(url("b.mp3")), saved.getFilePath(url("b.mp3")));
		assertEquals(CacheItem.ItemStatus.DOWNLOADED, saved.getItem(url("b.mp3")).status);

		host.send(command("SAVE_CACHE").putExtra(extra("FILENAME"), "saved").putExtra(extra("ONLY_IF_CHANGED"), true));
		// No service was started, so no saver will run.
		assertNull(shadowOf(host.application).peekNextStartedService());

		// A change made while a save runs is still unsaved once that save answers SAVED.
		host.send(command("SAVE_CACHE").putExtra(extra("FILENAME"), "saved"));
		// A short pause so that the change below comes after the save request.
		Thread.sleep(5);
		service.setStatus(U1, CacheItem.ItemStatus.READY);
		host.await("SAVED", 2);
		host.send(command("SAVE_CACHE").putExtra(extra("FILENAME"), "saved").putExtra(extra("ONLY_IF_CHANGED"), true));
		// The change made after that request still counts as unsaved, so ONLY_IF_CHANGED starts a
		// save.
		assertNotNull(shadowOf(host.application).peekNextStartedService());
	}

	/**
	 * Opening a cache file that nothing registered loads it, keeping entries set meanwhile.
	 */
	@Test
	public void openingACacheFileLoadsIt() throws Exception {
		AudioCacheService service = host.start();
		// These go into the current map and are saved to "opened" below.
		service.setFlag(U1, true);
		service.setStatus(U2, CacheItem.ItemStatus.ERROR);
		saveUnregistered("opened");

		service.setCurrentCache("opened", false);
		// Set before LOADED arrives; the checks below show it survives the load.
		service.setStatus(U3, CacheItem.ItemStatus.QUEUED);
		assertEquals("opened", host.await("LOADED", 1).getStringExtra(extra("FILENAME")));
		// U1 and U2 come back from the file.
		assertTrue(service.isCached(U1));
		assertEquals(CacheItem.ItemStatus.ERROR, service.getItem(U2).status);
		assertEquals(CacheItem.ItemStatus.QUEUED, service.getItem(U3).status);
	}

	/**
	 * A save that can't write, a load of a missing file and one of a file that can't be read each
	 * broadcast ERROR.
	 */
	@Test
	public void unwritableAndMissingFilesBroadcastErrors() throws Exception {
		host.start().setStatus(U1, CacheItem.ItemStatus.READY);
		// A directory where the file should be makes openFileOutput fail, so the save answers
		// ERROR.
		assertTrue(host.application.getFileStreamPath("folder").mkdirs());
		host.send(command("SAVE_CACHE").putExtra(extra("FILENAME"), "folder"));
		host.await("ERROR", 1);
		// The loader reports a missing file as FILE_NOT_FOUND, and the test expects the service's
		// answer to that to be ERROR.
		host.send(command("LOAD_CACHE").putExtra(extra("FILENAME"), "missing"));
		host.await("ERROR", 2);
		// readInt reads these four bytes as a count of 1, and the first readUTF then hits the end
		// of the file, which is an IOException.
		Files.write(host.application.getFileStreamPath("broken").toPath(), new byte[]{0, 0, 0, 1});
		host.send(command("LOAD_CACHE").putExtra(extra("FILENAME"), "broken"));
		host.await("ERROR", 3);
		// None of the three failures may be reported as a success.
		assertTrue(host.received("SAVED").isEmpty());
		assertTrue(host.received("LOADED").isEmpty());
	}

	/**
	 * A load with MERGE_AND_DELETE brings the old file's entries into the current map,
	 * deletes the old file and marks it not found.
	 */
	@Test
	public void mergeAndDeleteFoldsAnOldFileIntoTheCurrentOne() throws Exception {
		AudioCacheService service = host.start();
		service.setStatus(U1, CacheItem.ItemStatus.DOWNLOADED);
		saveUnregistered("old");
		service.setCurrentCache("current", false);
		service.setStatus(U2, CacheItem.ItemStatus.QUEUED);

		host.send(new Intent(host.application, AudioCacheLoader.class).putExtra(extra("FILENAME"), "old").putExtra(extra("MERGE_AND_DELETE"), true));
		assertEquals("old", host.await("LOADED", 1).getStringExtra(extra("FILENAME")));
		assertEquals(CacheItem.ItemStatus.DOWNLOADED, service.getItem(U1).status);
		assertEquals(CacheItem.ItemStatus.QUEUED, service.getItem(U2).status);
		// The old file disappears only after LOADED, so the test waits for it.
		host.await(() -> !host.application.getFileStreamPath("old").exists());
		// Both names are checked, so that only the merged file is marked.
		assertTrue(AudioCacheService.isMarkedNotFound(host.application, "old"));
		assertFalse(AudioCacheService.isMarkedNotFound(host.application, "current"));
	}

	/**
	 * A download started while file A was current and finished after B was opened is
	 * recorded in A's file by the updater, and DOWNLOADED is broadcast.
	 */
	@Test
	public void downloadForAnotherCacheFileIsRecordedInIt() throws Exception {
		AudioCacheService service = host.start();
		service.setCurrentCache("A", false);
		// The download is queued while A is the current file.
		assertTrue(service.queueDownload(url("a.mp3")));
		// Switching to B before the download finishes means the result must be recorded in A's
		// file, not the current map.
		service.setCurrentCache("B", false);
		Intent downloaded = host.await("DOWNLOADED", 1);
		assertEquals(url("a.mp3"), downloaded.getStringExtra(extra("FROM_URI")));
		// A's file on disk has the entry marked cached, with the URL's last segment as its file
		// name and status DOWNLOADED.
		AudioCacheMap fileA = AudioCacheLoader.load(host.application, "A");
		assertTrue(fileA.isCached(url("a.mp3")));
		assertEquals("a.mp3", fileA.getFileName(url("a.mp3")));
		assertEquals(CacheItem.ItemStatus.DOWNLOADED, fileA.getItem(url("a.mp3")).status);
		// B, now current, got no entry for the URL.
		assertFalse(service.containsEntry(url("a.mp3")));
	}
}
