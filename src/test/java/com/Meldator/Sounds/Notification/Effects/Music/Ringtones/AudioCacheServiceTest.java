/*
 * Tests AudioCacheService through the host that HostTest provides: first its start and stop
 * lifecycle, then the AudioCacheApi it hands out through onBind.
 */
package com.Meldator.Sounds.Notification.Effects.Music.Ringtones;

import static com.Meldator.Sounds.Notification.Effects.Music.Ringtones.AndroidHost.PREFIX;
import static com.Meldator.Sounds.Notification.Effects.Music.Ringtones.AndroidHost.extra;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Test;

import java.util.List;
import java.util.stream.Collectors;

public class AudioCacheServiceTest extends HostTest {
	/**
	 * The service makes its channel and its receivers answer; stopping it saves the current
	 * file's unsaved changes and unregisters them.
	 */
	@Test
	public void startRegistersReceiversAndStopSavesCurrentFile() throws Exception {
		// host.start sends START, which creates and starts the service.
		AudioCacheService service = host.start();
		assertNotNull(host.application.getSystemService(NotificationManager.class).getNotificationChannel("audio_cache"));
		service.setCurrentCache("started", false);
		// Imitates a FileDownloader DOWNLOADING reply for a download recorded under the current
		// file "started".
		Intent downloading = new Intent(PREFIX + "FileDownloader.broadcast.DOWNLOADING").addCategory(Intent.CATEGORY_DEFAULT)
				.putExtra(extra("AUDIO_CACHE_FILENAME"), "started").putExtra(extra("FROM_URI"), "http://host/a.mp3");
		LocalBroadcastManager.getInstance(host.application).sendBroadcast(downloading);
		// The service answers with its own AudioCache DOWNLOADING broadcast, the first one
		// recorded.
		host.await("DOWNLOADING", 1);
		assertEquals(CacheItem.ItemStatus.DOWNLOADING, service.getItem("http://host/a.mp3").status);

		// Called directly instead of through host.stop, so the save it starts stays queued and can
		// be read from the shadow before anything runs it.
		service.onDestroy();
		Intent save = shadowOf(host.application).getNextStartedService();
		assertEquals(AudioCacheSaver.class.getName(), save.getComponent().getClassName());
		assertEquals("started", save.getStringExtra(extra("FILENAME")));
		LocalBroadcastManager.getInstance(host.application).sendBroadcast(downloading);
		// Delivers the repeated broadcast. The count staying at 1 shows that the receivers were
		// unregistered.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, host.received("DOWNLOADING").size());
	}

	/**
	 * The bound service, as an AudioCacheApi, reads and sets entries, and broadcasts each
	 * status change.
	 */
	@Test
	public void boundServiceReadsAndSetsEntries() throws Exception {
		// onBind returns a ServiceBinder, whose service is cast to AudioCacheApi.
		AudioCacheApi api = (AudioCacheApi) ((ServiceBinder<?>) host.start().onBind(new Intent())).getService();
		String url = "http://host/b.mp3";
		api.setStatus(url, CacheItem.ItemStatus.QUEUED);
		api.setProgressAndStatus(url, 40, CacheItem.ItemStatus.DOWNLOADING);
		// setProgress2 and setFlag change no status, so only two STATUS_CHANGE broadcasts are
		// expected.
		api.setProgress2(url, 50);
		api.setFlag(url, true);
		assertTrue(api.containsEntry(url));
		assertTrue(api.isCached(url));
		assertEquals(50, api.getItem(url).progress);
		// No file name was set, so the path is "".
		assertEquals("", api.getFilePath(url));
		assertFalse(api.containsEntry("http://host/other.mp3"));
		// Reading an unknown URL gives the default READY item.
		assertEquals(CacheItem.ItemStatus.READY, api.getItem("http://host/other.mp3").status);
		assertEquals(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_RINGTONES).getPath(), api.getCacheDirectory());

		host.await("STATUS_CHANGE", 2);
		// Each STATUS_CHANGE carries the URL in FILE and the status name in STATUS.
		List<String> changes = host.received("STATUS_CHANGE").stream().map(b -> b.getStringExtra(extra("FILE")) + " " + b.getStringExtra(extra("STATUS"))).collect(Collectors.toList());
		assertEquals(List.of(url + " QUEUED", url + " DOWNLOADING"), changes);
	}
}
