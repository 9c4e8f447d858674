/*
 * Tests downloads started by the DOWNLOAD command and by queueDownload against HostTest's local
 * server. The cases are normal completion with a progress notification and autoplay, and the
 * answers for cached, failing and refused requests. A last case covers cancellation when the
 * downloader service is stopped mid-transfer. A closed gate holds "slow" responses at half their
 * body, so a test can observe the in-progress state before letting the transfer finish.
 */
package com.Meldator.Sounds.Notification.Effects.Music.Ringtones;

import static com.Meldator.Sounds.Notification.Effects.Music.Ringtones.AndroidHost.command;
import static com.Meldator.Sounds.Notification.Effects.Music.Ringtones.AndroidHost.extra;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.net.ConnectivityManager;

import org.junit.Test;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;

public class DownloadTest extends HostTest {
	/**
	 * Two URLs land in the cache directory, cached and DOWNLOADED, with the progress shown
	 * and the autoplay intent sent.
	 */
	@Test
	public void downloadLandsFilesInTheCache() throws Exception {
		AudioCacheService service = host.start();
		// With the gate closed, slow.mp3 stalls after its first half until countDown below.
		gate = new CountDownLatch(1);
		PendingIntent autoplay = PendingIntent.getBroadcast(host.application, 0, new Intent("autoplay"), PendingIntent.FLAG_IMMUTABLE);
		host.send(download("slow.mp3").putExtra(extra("AUTOPLAY"), true).putExtra(extra("AUTOPLAY_INTENT"), autoplay));
		host.send(download("b.mp3"));
		NotificationManager notifications = host.application.getSystemService(NotificationManager.class);
		// Progress must equal exactly half the body: "slow.mp3" is 8 characters, repeated 3000
		// times gives 24000 bytes, so progress reads 12000 while the server is held.
		host.await(() -> {
			Notification shown = shadowOf(notifications).getNotification(R.id.audio_download_notification);
			return (shown != null) && (shown.extras.getInt(Notification.EXTRA_PROGRESS) == content("slow.mp3").length / 2);
		});
		// b.mp3 is not gated and may finish first, so both DOWNLOADED broadcasts are awaited only
		// after the gate opens.
		gate.countDown();
		host.await("DOWNLOADED", 2);

		for (String name : new String[]{"slow.mp3", "b.mp3"}) {
			// The two broadcasts can arrive in either order, so each is matched by its FROM_URI
			// rather than by position.
			Intent downloaded = host.received("DOWNLOADED").stream().filter(b -> url(name).equals(b.getStringExtra(extra("FROM_URI")))).findFirst().get();
			String path = downloaded.getStringExtra(extra("TO_PATH"));
			assertEquals(new File(service.getCacheDirectory(), name).getPath(), path);
			assertArrayEquals(content(name), Files.readAllBytes(new File(path).toPath()));
			assertTrue(service.isCached(url(name)));
			assertEquals(CacheItem.ItemStatus.DOWNLOADED, service.getItem(url(name)).status);
		}
		// accept holds only the last request's header, so this checks the Accept value the
		// downloader sent.
		assertEquals("audio/*", accept);
		assertEquals("autoplay", shadowOf(host.application).getBroadcastIntents().get(0).getAction());
	}

	/**
	 * A cached URL answers ALREADY_IN_CACHE without a request; an HTTP error and an unacceptable
	 * MIME type end in ERROR with no file left; an empty URL or no network starts nothing.
	 */
	@Test
	public void cachedFailedAndRefusedDownloads() throws Exception {
		AudioCacheService service = host.start();
		downloadAll("a.mp3");
		host.send(download("a.mp3"));
		assertEquals(service.getFilePath(url("a.mp3")), host.await("ALREADY_IN_CACHE", 1).getStringExtra(extra("TO_PATH")));
		// A request count still at 1 proves the second DOWNLOAD was answered from the cache
		// without contacting the server.
		assertEquals(1, (int) requests.get("a.mp3"));
		assertTrue(shadowOf(service).isForegroundStopped());

		// queueDownload answers true on accepting a URL, even when the download later fails.
		assertTrue(service.queueDownload(url("missing.mp3")));
		assertTrue(service.queueDownload(url("page.html")));
		// missing.mp3 gets a 404 and page.html comes back as text/html, so both end in ERROR.
		host.await("ERROR", 2);
		for (String name : new String[]{"missing.mp3", "page.html"}) {
			assertEquals(CacheItem.ItemStatus.ERROR, service.getItem(url(name)).status);
			assertFalse(new File(service.getFilePath(url(name))).exists());
		}

		// An empty FROM_URI must not start any service.
		host.send(command("DOWNLOAD").putExtra(extra("FROM_URI"), ""));
		assertNull(shadowOf(host.application).peekNextStartedService());
		shadowOf(host.application.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
		// With no active network, queueDownload refuses the URL and answers false.
		assertFalse(service.queueDownload(url("b.mp3")));
	}

	/**
	 * A downloader destroyed while its download runs answers CANCELLED and leaves no partial file.
	 */
	@Test
	public void destroyedDownloaderCancels() throws Exception {
		AudioCacheService service = host.start();
		gate = new CountDownLatch(1);
		host.send(download("slow.mp3"));
		// Waiting for DOWNLOADING ensures the stop lands while the transfer is held at the gate.
		host.await(() -> service.getItem(url("slow.mp3")).status == CacheItem.ItemStatus.DOWNLOADING);
		host.stop(FileDownloader.class);
		// The gate opens only after the stop, so the server finishes its response to a downloader
		// that has already been destroyed.
		gate.countDown();
		host.await(() -> service.getItem(url("slow.mp3")).status == CacheItem.ItemStatus.CANCELLED);
		assertFalse(new File(service.getFilePath(url("slow.mp3"))).exists());
		assertTrue(host.received("DOWNLOADED").isEmpty());
	}
}
