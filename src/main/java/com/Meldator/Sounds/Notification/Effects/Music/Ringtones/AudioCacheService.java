/*
 * Runs as an Android service that tracks audio URLs and their cached files in an AudioCacheMap,
 * and drives separate download, load, save and update services through intents. Their replies
 * arrive as local broadcasts on four inner receivers, which update item status, the set of pending
 * URLs and the foreground download notification, and then send the service's own AudioCache
 * broadcasts to clients. Maps are registered in a static registry keyed by file name, and one of
 * them is the current map, named by currentFilename. Each status change stamps lastChangeTime, and
 * a finished save moves lastSaveTime, so a save is started only when the first is newer. onCreate
 * must run first, because every broadcast goes through broadcastManager and every receiver is
 * registered there.
 */
package com.Meldator.Sounds.Notification.Effects.Music.Ringtones;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Clients reach the service two ways: bound clients get a ServiceBinder around this instance, and
 * started clients send one of the AudioCache actions handled in onStartCommand.
 */
public class AudioCacheService extends Service implements AudioCacheApi {
	/**
	 * Static, so the helper services can fetch a map by file name through getCache. It stays null
	 * until the first putCache with a non-empty name, and until then getCache returns null.
	 */
	private static Map<String, AudioCacheMap> audioCaches;
	private NotificationManager notificationManager;
	private NotificationCompat.Builder notificationBuilder;
	/**
	 * Count of foreground holds. startForegroundNotification adds one, and each finished,
	 * cancelled or failed pending download takes one away. It is clamped at zero, and the
	 * foreground notification is removed when it reaches zero.
	 */
	private int activeDownloads;
	/**
	 * Name of the file whose save or load is in flight, and the empty string when none is. Repeat
	 * requests for the same name are dropped, and replies for any other name are ignored.
	 */
	private String savingFilename, loadingFilename;
	/**
	 * Times in milliseconds from System.currentTimeMillis. saveStartTime is taken when a saver
	 * starts and is copied into lastSaveTime once that save reports SAVED.
	 */
	private long lastChangeTime, lastSaveTime, saveStartTime;
	private FileDownloaderReceiver downloaderReceiver;
	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;
	private AudioCacheUpdaterReceiver updaterReceiver;
	/**
	 * URLs whose downloads are in flight. The set is replaced by null once it empties, which is
	 * why isPending checks for null.
	 */
	private Set<String> pendingUrls;
	/**
	 * Name the current map is registered under, empty until setCurrentCache runs. startDownload
	 * tags each download with it, so replies can tell whether they belong to the current map.
	 */
	String currentFilename = "";
	/**
	 * When non-empty, a save that finishes, is cancelled or fails starts loading this file.
	 * loadFile clears it once that file's load begins.
	 */
	private String pendingLoadFilename = "";

	/**
	 * Attached to every map the service makes current. It turns a map's delete result into a
	 * DELETED broadcast, or into an ERROR broadcast carrying the path in the message.
	 */
	private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {
		@Override
		public final void onDeleted(String url, String path, boolean deleted) {
			if (deleted) {
				broadcastDeleted(url, path);
			} else {
				broadcastErrorMessage(url, getString(R.string.unable_to_delete_file, path));
			}
		}
	};

	/**
	 * Replaced in onCreate if it is null or the EMPTY sentinel, and set to null in onDestroy.
	 * After that the forwarding methods fall back to their defaults.
	 */
	AudioCacheMap cache = new AudioCacheMap(AudioCacheService.defaultCacheSize(), deleteListener);
	/**
	 * Optional outside listener, called by internalStatusListener after it has sent its own
	 * broadcast.
	 */
	private StatusListener statusListener;
	/**
	 * Assigned in onCreate. Every broadcast method and every receiver registration goes through
	 * it.
	 */
	android.support.v4.content.LocalBroadcastManager broadcastManager;

	/**
	 * Passed as the first constructor argument of each AudioCacheMap the service creates.
	 */
	static int defaultCacheSize() {
		return 1024;
	}

	/**
	 * Each call adds one hold and posts the notification under the same id, so several downloads
	 * share one ongoing notification.
	 */
	private void startForegroundNotification(Notification paramNotification) {
		activeDownloads += 1;
		startForeground(R.id.audio_download_notification, paramNotification);
	}

	// A null map removes the entry for the given file name.
	public static void putCache(String paramString, AudioCacheMap paramAudioCacheMap) {
		// A null or empty name does nothing at all, not even creating the registry.
		if ((paramString != null) && (paramString.length() > 0)) {
			if (audioCaches == null) {
				audioCaches = new ConcurrentHashMap<>();
			}
			if (paramAudioCacheMap != null) {
				audioCaches.put(paramString, paramAudioCacheMap);
				return;
			}
			audioCaches.remove(paramString);
		}
	}

	/**
	 * Reads the flag written by markNotFound, stored under "notfound_" plus the name in the
	 * private preferences file "AudioCacheService". An empty name returns false without opening
	 * preferences. The name must not be null, because its length is read first.
	 */
	static boolean isMarkedNotFound(Context paramContext, String paramString) {
		boolean result = false;
		if (paramString.length() > 0) {
			SharedPreferences localSharedPreferences = paramContext.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
			if (localSharedPreferences != null) {
				result = localSharedPreferences.getBoolean("notfound_" + paramString, false);
			}
		}
		return result;
	}

	/**
	 * The map is registered under the name before the saver starts, so the saver can look it up
	 * with getCache using the FILENAME extra. A request for the file already being saved is
	 * dropped. saveStartTime is recorded here and becomes lastSaveTime on SAVED.
	 */
	private void startSaver(String paramString, AudioCacheMap paramAudioCacheMap) {
		if ((paramString != null) && (paramString.length() > 0) && (paramAudioCacheMap != null) && (!paramString.equals(savingFilename))) {
			Intent localIntent = new Intent(this, AudioCacheSaver.class);
			putCache(paramString, paramAudioCacheMap);
			localIntent.putExtra("com.Meldator.Sounds.Notification.Effects.Music.Ringtones.extra.FILENAME", paramString);
			savingFilename = paramString;
			saveStartTime = System.currentTimeMillis();
			android.support.v4.content.ContextCompat.startForegroundService(this, localIntent);
		}
	}

	/**
	 * Returns null for a null or empty name, or while no map has ever been registered.
	 */
	public static AudioCacheMap getCache(String paramString) {
		AudioCacheMap result = null;
		if ((paramString != null) && (paramString.length() > 0) && (audioCaches != null)) {
			result = audioCaches.get(paramString);
		}
		return result;
	}

	/**
	 * Only ever writes true. apply() stores the change in the background, so the method returns
	 * before it reaches disk.
	 */
	private static void markNotFound(Context paramContext, String paramString) {
		if ((paramString == null) || (paramString.length() <= 0)) {
			return;
		}
		SharedPreferences localSharedPreferences = paramContext.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
		if (localSharedPreferences != null) {
			SharedPreferences.Editor localEditor = localSharedPreferences.edit();
			if (localEditor != null) {
				localEditor.putBoolean("notfound_" + paramString, true);
				localEditor.apply();
			}
		}
	}

	/**
	 * Called for a merge load of paramString. It takes the map registered under that name, calls
	 * its mergeFrom with the current map, and makes it the current map under currentFilename. It
	 * then deletes the private file named paramString, marks that name not found and drops its
	 * registration. It returns false, changing nothing, for a null name, for the current file's
	 * own name, or when no map is registered. Example: current "a", merge reply for "b": map b
	 * absorbs map a, is re-registered as "a", and file "b" goes away.
	 */
	private boolean mergeAndDelete(String paramString) {
		boolean result = false;
		if (paramString != null) {
			if (!paramString.equals(currentFilename)) {
				AudioCacheMap localAudioCacheMap = getCache(paramString);
				if (localAudioCacheMap != null) {
					localAudioCacheMap.deleteListener = deleteListener;
					localAudioCacheMap.statusListener = internalStatusListener;
					if ((localAudioCacheMap != cache) && (cache != null)) {
						localAudioCacheMap.mergeFrom(cache);
					}
					cache = localAudioCacheMap;
					putCache(currentFilename, cache);

					// getFileStreamPath resolves the name inside the app's private files
					// directory. The delete runs in the background, and its callback ignores the
					// result.
					File localFile = getFileStreamPath(paramString);
					String absolutePath = localFile.getAbsolutePath();
					if (localFile.exists()) {
						new FileDeleteTask(new EmptyDeleteCallback(this, absolutePath)).execute(absolutePath);
					}
					// The name is marked even when no file existed, so isMarkedNotFound returns
					// true for it from then on.
					markNotFound(this, paramString);

					result = true;
					// Removed after the re-registration under currentFilename, so the map stays
					// reachable under the current name alone.
					audioCaches.remove(paramString);
				}
			}
		}
		return result;
	}

	/**
	 * Called when the last download hold is released and in onDestroy. It saves the current map
	 * under currentFilename only when hasUnsavedChanges says so.
	 */
	private void saveCurrentIfChanged() {
		if (hasUnsavedChanges()) {
			startSaver(currentFilename, cache);
		}
	}

	/**
	 * Sent when startDownload finds the URL already cached with its file on disk. It carries the
	 * URL and the existing path.
	 */
	private void broadcastAlreadyInCache(String paramString1, String paramString2) {
		Intent localIntent = new Intent();
		localIntent.setAction("com.Meldator.Sounds.Notification.Effects.Music.Ringtones.AudioCache.broadcast.ALREADY_IN_CACHE");
		localIntent.addCategory("android.intent.category.DEFAULT");
		localIntent.putExtra("com.Meldator.Sounds.Notification.Effects.Music.Ringtones.extra.FROM_URI", paramString1);
		localIntent.putExtra("com.Meldator.Sounds.Notification.Effects.Music.Ringtones.extra.TO_PATH", paramString2);
		broadcastManager.sendBroadcast(localIntent);
	}

	/**
	 * Status changes stamp lastChangeTime and a SAVED reply sets lastSaveTime to its save's start.
	 * Equal stamps count as saved.
	 */
	private boolean hasUnsavedChanges() {
		return lastChangeTime > lastSaveTime;
	}

	/**
	 * Built once and reused. Each caller sets its own content text on the same builder, and values
	 * set earlier, such as progress, stay on it for later builds. The "audio_cache" channel it
	 * posts to is created in onCreate on Android O and later.
	 */
	private NotificationCompat.Builder getNotificationBuilder() {
		if (notificationBuilder == null) {
			notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache").
					setContentTitle(getString(R.string.status_downloading)).
					setCategory("service").setSmallIcon(android.R.drawable.stat_sys_download).
					setTicker("").setOnlyAlertOnce(true).setOngoing(true).setShowWhen(false);
		}
		return notificationBuilder;
	}

	/**
	 * Keeps the text after the last '/', and looks for '\\' only when there is no '/'. Examples:
	 * "/data/a/song.mp3" gives "song.mp3", "x\\tone.ogg" gives "tone.ogg", "plain" is returned
	 * unchanged, and null gives "".
	 */
	private static String fileNameFromPath(String paramString) {
		if (paramString == null) {
			return "";
		}
		int i = paramString.lastIndexOf('/');
		if (i < 0) {
			i = paramString.lastIndexOf('\\');
		}
		if (i >= 0) {
			paramString = paramString.substring(i + 1);
		}
		return paramString;
	}

	/**
	 * The set is created lazily. Adding a URL that is already there changes nothing, so each URL
	 * appears at most once.
	 */
	private void addPendingUrl(String paramString) {
		if (pendingUrls == null) {
			pendingUrls = new android.support.v4.util.ArraySet<>();
		}
		pendingUrls.add(paramString);
	}

	/**
	 * Turns the set back into null once it is empty, which matches the null check in isPending.
	 */
	private void removePendingUrl(String paramString) {
		if (pendingUrls != null) {
			pendingUrls.remove(paramString);
			if (pendingUrls.isEmpty()) {
				pendingUrls = null;
			}
		}
	}

	/**
	 * Gives back one hold. The clamp keeps extra releases from going below zero. At zero it saves
	 * if anything changed, then stopForeground(true) removes the notification.
	 */
	private void releaseForeground() {
		activeDownloads -= 1;
		if (activeDownloads <= 0) {
			activeDownloads = 0;
			saveCurrentIfChanged();
			stopForeground(true);
		}
	}

	/**
	 * Saves the current map under the given name, which may differ from currentFilename.
	 * startSaver ignores a null or empty name.
	 */
	final void saveFile(String paramString) {
		startSaver(paramString, cache);
	}

	/**
	 * This method and the two setters below forward to the current map, and do nothing once
	 * onDestroy has nulled it.
	 */
	public final void setProgress2(String paramString, int paramInt) {
		if (cache != null) {
			cache.setProgress(paramString, paramInt);
		}
	}

	public final void setProgressAndStatus(String paramString, int paramInt, CacheItem.ItemStatus paramItemStatus) {
		if (cache != null) {
			cache.setProgressAndStatus(paramString, paramInt, paramItemStatus);
		}
	}

	public final void setStatus(String paramString, CacheItem.ItemStatus paramItemStatus) {
		if (cache != null) {
			cache.setStatus(paramString, paramItemStatus);
		}
	}

	/**
	 * Tells clients a URL now has a file at the given path.
	 */
	final void broadcastDownloaded(String paramString1, String paramString2) {
		Intent localIntent = new Intent();
		localIntent.setAction("com.Meldator.Sounds.Notification.Effects.Music.Ringtones.AudioCache.broadcast.DOWNLOADED");
		localIntent.addCategory("android.intent.category.DEFAULT");
		localIntent.putExtra("com.Meldator.Sounds.Notification.Effects.Music.Ringtones.extra.FROM_URI", paramString1);
		localIntent.putExtra("com.Meldator.Sounds.Notification.Effects.Music.Ringtones.extra.TO_PATH", paramString2);
		broadcastManager.sendBroadcast(localIntent);
	}

	/**
	 * Makes the map registered under paramString the current one. With none registered, an empty
	 * map becomes current at once and a load starts. The loader's LOADED reply then calls back
	 * here with merge true.
	 */
	final void setCurrentCache(String paramString, boolean merge) {
		// A null or empty name finds nothing and takes the new-map branch. There putCache and
		// loadFile both ignore that name, yet currentFilename is still set to it.
		AudioCacheMap localAudioCacheMap = getCache(paramString);
		if (localAudioCacheMap == null) {
			cache = new AudioCacheMap(AudioCacheService.defaultCacheSize(), deleteListener);
			cache.statusListener = internalStatusListener;
			putCache(paramString, cache);
			// Only the empty map is current until the loader replies. loadFile skips the load if
			// this name is already loading.
			loadFile(paramString);
		} else {
			localAudioCacheMap.deleteListener = deleteListener;
			localAudioCacheMap.statusListener = internalStatusListener;
			// With merge false the previous current map is simply replaced and its entries are not
			// carried over.
			if ((merge) && (cache != null) && (localAudioCacheMap != cache)) {
				localAudioCacheMap.mergeFrom(cache);
			}
			cache = localAudioCacheMap;
		}
		// Set in both branches, even while the load is still running, so downloads started from
		// now on are tagged with this name.
		currentFilename = paramString;
	}

	/**
	 * overwrite skips the already-cached shortcut, and autoplay with autoplayIntent
	 * are passed on for autoplay. A URL that is already pending returns true without a second
	 * download.
	 */
	public final boolean startDownload(String paramString, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
		// Returns true when a download starts, is already pending, or is already cached with its
		// file on disk. It returns false with no map, with an empty URL, or when NetworkChecker
		// reports no network.
		boolean result = true;
		if (isPending(paramString)) {
			return result;
		}
		if ((cache == null) || (paramString == null) || (paramString.length() <= 0)) {
			return false;
		}
		// A cached URL whose file has vanished falls through to a fresh download.
		if ((!overwrite) && (cache.isCached(paramString))) {
			String str = cache.getFilePath(paramString);
			if (new File(str).exists()) {
				// Setting READY fires internalStatusListener, which stamps lastChangeTime and so
				// makes the map count as unsaved.
				cache.setStatus(paramString, CacheItem.ItemStatus.READY);
				broadcastAlreadyInCache(paramString, str);
				return result;
			}
		}
		if (!NetworkChecker.isAvailable()) {
			return false;
		}
		// Taken only once a download really starts: each early return above would keep the
		// service in the foreground with no download to release it.
		startForegroundNotification(getNotificationBuilder().setContentText("").build());
		// QUEUED until the downloader's DOWNLOADING reply moves it on.
		cache.setStatus(paramString, CacheItem.ItemStatus.QUEUED);
		// The result of mkdirs is not checked. It returns false when the directory already exists.
		new File(cache.getDirectory()).mkdirs();

		// The file name is stored before the extras are built, so getFilePath below returns the
		// target path under the map's directory.
		String str = cache.createFileName(paramString);
		cache.setFileName(paramString, str);

		Intent localIntent = new Intent(this, FileDownloader.class);
		localIntent.putExtra("com.Meldator.Sounds.Notification.Effects.Music.Ringtones.extra.FROM_URI", paramString);
		localIntent.putExtra("com.Meldator.Sounds.Notification.Effects.Music.Ringtones.extra.TO_PATH", cache.getFilePath(paramString));
		localIntent.putExtra("com.Meldator.Sounds.Notification.Effects.Music.Ringtones.extra.ACCEPT_HEADER", "audio/*");
		localIntent.putExtra("com.Meldator.Sounds.Notification.Effects.Music.Ringtones.extra.AUTOPLAY", autoplay);
		// Receivers compare this tag with currentFilename. If the current file changes before the
		// reply arrives, the finished download is handed to AudioCacheUpdater for the tagged map.
		localIntent.putExtra("com.Meldator.Sounds.Notification.Effects.Music.Ringtones.extra.AUDIO_CACHE_FILENAME", currentFilename);
		localIntent.putExtra("com.Meldator.Sounds.Notification.Effects.Music.Ringtones.extra.TIMESTAMP", System.currentTimeMillis());
		if (autoplayIntent != null) {
			localIntent.putExtra("com.Meldator.Sounds.Notification.Effects.Music.Ringtones.extra.AUTOPLAY_INTENT", autoplayIntent);
		}
		// Always false here, whatever overwrite was.
		localIntent.putExtra("com.Meldator.Sounds.Notification.Effects.Music.Ringtones.extra.OVERWRITE", false);
		ArrayList<String> localArrayList = new ArrayList<>();
		localArrayList.add("text/html");
		localIntent.putStringArrayListExtra("com.Meldator.Sounds.Notification.Effects.Music.Ringtones.extra.UNACCEPTABLE_MIME_TYPES", localArrayList);
		startService(localIntent);
		// Added after the downloader is started. Its DOWNLOADING reply adds the URL again, which
		// the set absorbs.
		addPendingUrl(paramString);

		return result;
	}

	/**
	 * Returns "" when there is no map.
	 */
	public final String getCacheDirectory() {
		String result = "";
		if (cache != null) {
			result = cache.getDirectory();
		}
		return result;
	}

	/**
	 * Drops null or empty names and the name already loading. The loader's replies clear
	 * loadingFilename again, which is what allows a later load of the same file.
	 */
	final void loadFile(String paramString) {
		if ((paramString != null) && (paramString.length() > 0) && (!paramString.equals(loadingFilename))) {
			Intent localIntent = new Intent(this, AudioCacheLoader.class);
			localIntent.putExtra("com.Meldator.Sounds.Notification.Effects.Music.Ringtones.extra.FILENAME", paramString);
			loadingFilename = paramString;
			startService(localIntent);
			if (paramString.equals(pendingLoadFilename)) {
				pendingLoadFilename = "";
			}
		}
	}

	/**
	 * Sent after a file has been removed from disk, with its URL and former path.
	 */
	final void broadcastDeleted(String paramString1, String paramString2) {
		Intent localIntent = new Intent();
		localIntent.setAction("com.Meldator.Sounds.Notification.Effects.Music.Ringtones.AudioCache.broadcast.DELETED");
		localIntent.addCategory("android.intent.category.DEFAULT");
		localIntent.putExtra("com.Meldator.Sounds.Notification.Effects.Music.Ringtones.extra.FROM_URI", paramString1);
		localIntent.putExtra("com.Meldator.Sounds.Notification.Effects.Music.Ringtones.extra.TO_PATH", paramString2);
		broadcastManager.sendBroadcast(localIntent);
	}

	/**
	 * Changes only the map's cached flag. No file is touched.
	 */
	public final void setFlag(String paramString, boolean cached) {
		if (cache != null) {
			cache.setCached(paramString, cached);
		}
	}

	/**
	 * Carries an empty FILE and no ERROR_MESSAGE, which is how receivers can tell it apart from
	 * broadcastErrorMessage.
	 */
	final void broadcastError() {
		Intent localIntent = new Intent();
		localIntent.setAction("com.Meldator.Sounds.Notification.Effects.Music.Ringtones.AudioCache.broadcast.ERROR");
		localIntent.addCategory("android.intent.category.DEFAULT");
		localIntent.putExtra("com.Meldator.Sounds.Notification.Effects.Music.Ringtones.extra.FILE", "");
		broadcastManager.sendBroadcast(localIntent);
	}

	final void broadcastErrorMessage(String paramString1, String paramString2) {
		Intent localIntent = new Intent();
		localIntent.setAction("com.Meldator.Sounds.Notification.Effects.Music.Ringtones.AudioCache.broadcast.ERROR");
		localIntent.addCategory("android.intent.category.DEFAULT");
		localIntent.putExtra("com.Meldator.Sounds.Notification.Effects.Music.Ringtones.extra.ERROR_MESSAGE", paramString2);
		localIntent.putExtra("com.Meldator.Sounds.Notification.Effects.Music.Ringtones.extra.FILE", paramString1);
		broadcastManager.sendBroadcast(localIntent);
	}

	/**
	 * Returns false for a null URL, or while no download is pending.
	 */
	final boolean isPending(String paramString) {
		return (pendingUrls != null) && (paramString != null) && (pendingUrls.contains(paramString));
	}

	/**
	 * A plain download: no overwrite and no autoplay.
	 */
	public final boolean queueDownload(String paramString) {
		return startDownload(paramString, false, false, null);
	}

	/**
	 * Returns true as soon as the request is accepted, before the background delete finishes. It
	 * returns false without a map, a URL, a network or the cached flag. A cached entry whose file
	 * is already gone only has its flags reset and sends no DELETED. An empty stored path returns
	 * true with nothing changed.
	 */
	public final boolean deleteFile(String url) {
		if ((cache != null) && (url != null) && (url.length() > 0) && (NetworkChecker.isAvailable()) && (cache.isCached(url))) {
			String path = cache.getFilePath(url);
			if ((path != null) && (path.length() > 0)) {
				if (new File(path).exists()) {
					new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
						@Override
						public final void onDeleteFinished(boolean deleted) {
							if (deleted) {
								// The flag is cleared and READY set before DELETED goes out, so
								// the status broadcast reaches clients first.
								cache.setCached(url, false);
								cache.setStatus(url, CacheItem.ItemStatus.READY);
								broadcastDeleted(url, path);
							} else {
								broadcastErrorMessage(url, getString(R.string.unable_to_delete_file, path));
							}
						}
					}).execute(path);
				} else {
					cache.setCached(url, false);
					cache.setStatus(url, CacheItem.ItemStatus.READY);
				}
			}
			return true;
		}
		return false;
	}

	/**
	 * Returns CacheItem.empty() when there is no map.
	 */
	public final CacheItem getItem(String paramString) {
		if (cache != null) {
			return cache.getItem(paramString);
		}
		return CacheItem.empty();
	}

	/**
	 * Asks the map's contains, unlike isCached, which asks for the cached flag. The receivers use
	 * contains to accept replies for URLs the current map knows.
	 */
	public final boolean containsEntry(String paramString) {
		boolean result = false;
		if (cache != null) {
			result = cache.contains(paramString);
		}
		return result;
	}

	public final boolean isCached(String paramString) {
		boolean result = false;
		if (cache != null) {
			result = cache.isCached(paramString);
		}
		return result;
	}

	/**
	 * Returns "" when there is no map. getFileName below does the same.
	 */
	public final String getFilePath(String paramString) {
		String result = "";
		if (cache != null) {
			result = cache.getFilePath(paramString);
		}
		return result;
	}

	public final String getFileName(String paramString) {
		String result = "";
		if (cache != null) {
			result = cache.getFileName(paramString);
		}
		return result;
	}

	/**
	 * Sent once a loaded file has been applied, or after a merge load.
	 */
	final void broadcastLoaded(String paramString) {
		Intent localIntent = new Intent();
		localIntent.setAction("com.Meldator.Sounds.Notification.Effects.Music.Ringtones.AudioCache.broadcast.LOADED");
		localIntent.addCategory("android.intent.category.DEFAULT");
		localIntent.putExtra("com.Meldator.Sounds.Notification.Effects.Music.Ringtones.extra.FILENAME", paramString);
		broadcastManager.sendBroadcast(localIntent);
	}

	/**
	 * Used for both a cancelled load and a cancelled save, with the affected file name.
	 */
	final void broadcastCancelled(String paramString) {
		Intent localIntent = new Intent();
		localIntent.setAction("com.Meldator.Sounds.Notification.Effects.Music.Ringtones.AudioCache.broadcast.CANCELLED");
		localIntent.addCategory("android.intent.category.DEFAULT");
		localIntent.putExtra("com.Meldator.Sounds.Notification.Effects.Music.Ringtones.extra.FILENAME", paramString);
		broadcastManager.sendBroadcast(localIntent);
	}

	/**
	 * Attached to each map that becomes current. Every status change stamps lastChangeTime, which
	 * is what makes hasUnsavedChanges true, then sends STATUS_CHANGE with the status enum's name,
	 * then tells the outside listener.
	 */
	private StatusListener internalStatusListener = new StatusListener() {
		@Override
		public final void onStatusChanged(String url, CacheItem.ItemStatus status) {
			lastChangeTime = System.currentTimeMillis();
			Intent localIntent = new Intent();
			localIntent.setAction("com.Meldator.Sounds.Notification.Effects.Music.Ringtones.AudioCache.broadcast.STATUS_CHANGE");
			localIntent.addCategory("android.intent.category.DEFAULT");
			localIntent.putExtra("com.Meldator.Sounds.Notification.Effects.Music.Ringtones.extra.STATUS", status.name());
			localIntent.putExtra("com.Meldator.Sounds.Notification.Effects.Music.Ringtones.extra.FILE", url);
			broadcastManager.sendBroadcast(localIntent);
			if (statusListener != null) {
				statusListener.onStatusChanged(url, status);
			}
		}
	};

	/**
	 * Each bind returns a new ServiceBinder that wraps this service.
	 */
	@Override
	public IBinder onBind(Intent paramIntent) {
		return new ServiceBinder<>(this);
	}

	/**
	 * Sets up broadcasting, the notification channel and the current map's listener, then
	 * registers the four receivers. Each receiver is registered once, guarded by its null check,
	 * and onDestroy nulls them again.
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
		// Gives NetworkChecker the application context before startDownload or deleteFile call
		// isAvailable.
		NetworkChecker.context = getApplicationContext();
		notificationManager = (NotificationManager)getSystemService("notification");
		// The channel id matches the builder's "audio_cache". Low importance and secret visibility
		// keep download progress quiet and off the lock screen.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationChannel localNotificationChannel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
			localNotificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			localNotificationChannel.setShowBadge(false);
			localNotificationChannel.enableLights(false);
			localNotificationChannel.enableVibration(false);
			notificationManager.createNotificationChannel(localNotificationChannel);
		}
		// Replaces a missing map, or the EMPTY sentinel, with a fresh map.
		if ((cache == null) || (cache == AudioCacheMap.EMPTY)) {
			cache = new AudioCacheMap(AudioCacheService.defaultCacheSize(), deleteListener);
		}
		// Re-attached here because onDestroy clears the listeners on the map.
		cache.statusListener = internalStatusListener;
		// Hears the downloader's five reply actions, in the DEFAULT category that every reply
		// adds.
		if (downloaderReceiver == null) {
			IntentFilter localIntentFilter = new IntentFilter("com.Meldator.Sounds.Notification.Effects.Music.Ringtones.FileDownloader.broadcast.DOWNLOADED");
			localIntentFilter.addAction("com.Meldator.Sounds.Notification.Effects.Music.Ringtones.FileDownloader.broadcast.DOWNLOADING");
			localIntentFilter.addAction("com.Meldator.Sounds.Notification.Effects.Music.Ringtones.FileDownloader.broadcast.PROGRESS");
			localIntentFilter.addAction("com.Meldator.Sounds.Notification.Effects.Music.Ringtones.FileDownloader.broadcast.CANCELLED");
			localIntentFilter.addAction("com.Meldator.Sounds.Notification.Effects.Music.Ringtones.FileDownloader.broadcast.ERROR");
			localIntentFilter.addCategory("android.intent.category.DEFAULT");
			downloaderReceiver = new FileDownloaderReceiver();
			broadcastManager.registerReceiver(downloaderReceiver, localIntentFilter);
		}
		if (saverReceiver == null) {
			IntentFilter localIntentFilter1 = new IntentFilter("com.Meldator.Sounds.Notification.Effects.Music.Ringtones.AudioCacheSaver.broadcast.SAVED");
			localIntentFilter1.addAction("com.Meldator.Sounds.Notification.Effects.Music.Ringtones.AudioCacheSaver.broadcast.CANCELLED");
			localIntentFilter1.addAction("com.Meldator.Sounds.Notification.Effects.Music.Ringtones.AudioCacheSaver.broadcast.ERROR");
			localIntentFilter1.addCategory("android.intent.category.DEFAULT");
			saverReceiver = new AudioCacheSaverReceiver();
			broadcastManager.registerReceiver(saverReceiver, localIntentFilter1);
			// Reset on registration so no stale name blocks the next startSaver.
			savingFilename = "";
		}
		if (loaderReceiver == null) {
			IntentFilter localIntentFilter2 = new IntentFilter("com.Meldator.Sounds.Notification.Effects.Music.Ringtones.AudioCacheLoader.broadcast.LOADED");
			localIntentFilter2.addAction("com.Meldator.Sounds.Notification.Effects.Music.Ringtones.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			localIntentFilter2.addAction("com.Meldator.Sounds.Notification.Effects.Music.Ringtones.AudioCacheLoader.broadcast.CANCELLED");
			localIntentFilter2.addAction("com.Meldator.Sounds.Notification.Effects.Music.Ringtones.AudioCacheLoader.broadcast.ERROR");
			localIntentFilter2.addCategory("android.intent.category.DEFAULT");
			loaderReceiver = new AudioCacheLoaderReceiver();
			broadcastManager.registerReceiver(loaderReceiver, localIntentFilter2);
			loadingFilename = "";
		}
		if (updaterReceiver == null) {
			// Hears AudioCacheUpdater's replies, which end downloads handed over for a map that is
			// not current.
			IntentFilter localIntentFilter3 = new IntentFilter("com.Meldator.Sounds.Notification.Effects.Music.Ringtones.AudioCacheUpdater.broadcast.SAVED");
			localIntentFilter3.addAction("com.Meldator.Sounds.Notification.Effects.Music.Ringtones.AudioCacheUpdater.broadcast.CANCELLED");
			localIntentFilter3.addAction("com.Meldator.Sounds.Notification.Effects.Music.Ringtones.AudioCacheUpdater.broadcast.ERROR");
			localIntentFilter3.addCategory("android.intent.category.DEFAULT");
			updaterReceiver = new AudioCacheUpdaterReceiver();
			broadcastManager.registerReceiver(updaterReceiver, localIntentFilter3);
		}
	}

	/**
	 * Unregisters the receivers first, so no late reply touches the map, then saves, then detaches
	 * the listeners. A map still held in the static registry then no longer calls back into this
	 * service.
	 */
	@Override
	public void onDestroy() {
		if (downloaderReceiver != null) {
			broadcastManager.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		if (saverReceiver != null) {
			broadcastManager.unregisterReceiver(saverReceiver);
			saverReceiver = null;
			savingFilename = "";
		}
		if (loaderReceiver != null) {
			broadcastManager.unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loadingFilename = "";
		}
		if (updaterReceiver != null) {
			broadcastManager.unregisterReceiver(updaterReceiver);
			updaterReceiver = null;
		}
		// Must come before cache is set to null, because the save is passed the current map.
		saveCurrentIfChanged();
		if (cache != null) {
			cache.statusListener = null;
			cache.deleteListener = null;
		}
		cache = null;
		super.onDestroy();
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
	}

	/**
	 * START only brings the service up, and SET_ITEM is accepted but does nothing. With
	 * START_NOT_STICKY, the system does not restart the service after killing it.
	 */
	@Override
	public int onStartCommand(Intent paramIntent, int paramInt1, int paramInt2) {
		String str1;
		PendingIntent localPendingIntent;
		// The intent and its action must be non-null, because equals is called on the action
		// unguarded.
		String action = paramIntent.getAction();
		if (!action.equals("com.Meldator.Sounds.Notification.Effects.Music.Ringtones.AudioCache.action.START")) {
			if (action.equals("com.Meldator.Sounds.Notification.Effects.Music.Ringtones.AudioCache.action.SAVE_CACHE")) {
				str1 = paramIntent.getStringExtra("com.Meldator.Sounds.Notification.Effects.Music.Ringtones.extra.FILENAME");
				// An empty filename falls back to currentFilename. If both are empty, startSaver
				// ignores the request.
				if (((str1 == null) || (str1.length() == 0)) && (currentFilename != null) && (currentFilename.length() > 0)) {
					str1 = currentFilename;
				}
				boolean onlyIfChanged = paramIntent.getBooleanExtra("com.Meldator.Sounds.Notification.Effects.Music.Ringtones.extra.ONLY_IF_CHANGED", false);
				// With ONLY_IF_CHANGED, the save is skipped unless lastChangeTime is newer than
				// lastSaveTime.
				if ((!onlyIfChanged) || (hasUnsavedChanges())) {
					saveFile(str1);
				}
			} else {
				if (action.equals("com.Meldator.Sounds.Notification.Effects.Music.Ringtones.AudioCache.action.LOAD_CACHE")) {
					str1 = paramIntent.getStringExtra("com.Meldator.Sounds.Notification.Effects.Music.Ringtones.extra.FILENAME");
					if (((str1 == null) || (str1.length() == 0)) && (currentFilename != null) && (currentFilename.length() > 0)) {
						str1 = currentFilename;
					}
					// Only starts the loader. The map changes only if the LOADED reply names the
					// current file.
					loadFile(str1);
				} else {
					if (!action.equals("com.Meldator.Sounds.Notification.Effects.Music.Ringtones.AudioCache.action.SET_ITEM")) {
						if (action.equals("com.Meldator.Sounds.Notification.Effects.Music.Ringtones.AudioCache.action.DOWNLOAD")) {
							str1 = paramIntent.getStringExtra("com.Meldator.Sounds.Notification.Effects.Music.Ringtones.extra.FROM_URI");
							boolean overwrite = paramIntent.getBooleanExtra("com.Meldator.Sounds.Notification.Effects.Music.Ringtones.extra.OVERWRITE", false);
							boolean autoplay = paramIntent.getBooleanExtra("com.Meldator.Sounds.Notification.Effects.Music.Ringtones.extra.AUTOPLAY", false);
							localPendingIntent = paramIntent.getParcelableExtra("com.Meldator.Sounds.Notification.Effects.Music.Ringtones.extra.AUTOPLAY_INTENT");
							// The flags default to false. A missing FROM_URI makes startDownload
							// return false.
							startDownload(str1, overwrite, autoplay, localPendingIntent);
						} else {
							if (action.equals("com.Meldator.Sounds.Notification.Effects.Music.Ringtones.AudioCache.action.DELETE")) {
								str1 = paramIntent.getStringExtra("com.Meldator.Sounds.Notification.Effects.Music.Ringtones.extra.FROM_URI");
								deleteFile(str1);
							}
						}
					}
				}
			}
		}
		return START_NOT_STICKY;
	}

	@Override
	public void onTaskRemoved(Intent paramIntent) {
		super.onTaskRemoved(paramIntent);
	}

	@Override
	public boolean onUnbind(Intent paramIntent) {
		// Returning true makes Android call onRebind for later binds.
		return true;
	}

	/**
	 * Handles replies from AudioCacheUpdater. KEY carries the URL and PATH carries the file path.
	 */
	public class AudioCacheUpdaterReceiver
			extends BroadcastReceiver {

		@Override
		public void onReceive(Context paramContext, Intent paramIntent) {
			String str1 = paramIntent.getAction();
			if ("com.Meldator.Sounds.Notification.Effects.Music.Ringtones.AudioCacheUpdater.broadcast.SAVED".equals(str1)) {
				String str2 = paramIntent.getStringExtra("com.Meldator.Sounds.Notification.Effects.Music.Ringtones.extra.KEY");
				if ((str2 != null) && (str2.length() > 0)) {
					String str3 = paramIntent.getStringExtra("com.Meldator.Sounds.Notification.Effects.Music.Ringtones.extra.PATH");
					// The autoplay intent is sent before any bookkeeping, and a cancelled
					// PendingIntent is ignored.
					if (paramIntent.getBooleanExtra("com.Meldator.Sounds.Notification.Effects.Music.Ringtones.extra.AUTOPLAY", false)) {
						PendingIntent localPendingIntent = paramIntent.getParcelableExtra("com.Meldator.Sounds.Notification.Effects.Music.Ringtones.extra.AUTOPLAY_INTENT");
						if (localPendingIntent != null) {
							try {
								localPendingIntent.send();
							} catch (PendingIntent.CanceledException localCanceledException) {
							}
						}
					}
					// A download tagged with another map's name, for a URL the current map lacks,
					// is still pending after DOWNLOADED, and this is what releases its hold.
					// Trace: started while "a" was current, current switched to "b", DOWNLOADED
					// tagged "a" finds no entry, and the update then reports SAVED here.
					if (isPending(str2)) {
						removePendingUrl(str2);
						AudioCacheService.this.broadcastDownloaded(str2, str3);
						releaseForeground();
						return;
					}
					AudioCacheService.this.broadcastDownloaded(str2, str3);
				}
				return;
			}
			if ("com.Meldator.Sounds.Notification.Effects.Music.Ringtones.AudioCacheUpdater.broadcast.CANCELLED".equals(str1)) {
				String str4 = paramIntent.getStringExtra("com.Meldator.Sounds.Notification.Effects.Music.Ringtones.extra.KEY");
				// A cancelled or failed update only releases the hold of a pending URL. It sends
				// no broadcast.
				if ((str4 != null) && (str4.length() > 0) && (isPending(str4))) {
					removePendingUrl(str4);
					releaseForeground();
				}
				return;
			}
			if ("com.Meldator.Sounds.Notification.Effects.Music.Ringtones.AudioCacheUpdater.broadcast.ERROR".equals(str1)) {
				String str5 = paramIntent.getStringExtra("com.Meldator.Sounds.Notification.Effects.Music.Ringtones.extra.KEY");
				if ((str5 != null) && (str5.length() > 0) && (isPending(str5))) {
					removePendingUrl(str5);
					releaseForeground();
				}
			}
		}
	}

	/**
	 * Handles downloader replies. A reply is applied when its AUDIO_CACHE_FILENAME tag equals
	 * currentFilename or the current map contains the URL, and a missing tag counts as not
	 * current.
	 */
	public class FileDownloaderReceiver
			extends BroadcastReceiver {

		@Override
		public void onReceive(Context paramContext, Intent paramIntent) {
			String str1 = paramIntent.getAction();
			String str2 = paramIntent.getStringExtra("com.Meldator.Sounds.Notification.Effects.Music.Ringtones.extra.AUDIO_CACHE_FILENAME");
			boolean forCurrentCache;
			if ((str2 != null) && (str2.equals(currentFilename))) {
				forCurrentCache = true;
			} else {
				forCurrentCache = false;
			}
			if ("com.Meldator.Sounds.Notification.Effects.Music.Ringtones.FileDownloader.broadcast.DOWNLOADING".equals(str1)) {
				String str3 = paramIntent.getStringExtra("com.Meldator.Sounds.Notification.Effects.Music.Ringtones.extra.FROM_URI");
				// Marks the URL DOWNLOADING, adds it back to pending and forwards the news as
				// AudioCache DOWNLOADING. There is no return here, and the later action checks
				// simply do not match.
				if (str3 != null && str3.length() > 0 && (forCurrentCache || cache.contains(str3))) {
					String str6 = paramIntent.getStringExtra("com.Meldator.Sounds.Notification.Effects.Music.Ringtones.extra.TO_PATH");
					cache.setStatus(str3, CacheItem.ItemStatus.DOWNLOADING);
					addPendingUrl(str3);
					Intent localIntent = new Intent();
					localIntent.setAction("com.Meldator.Sounds.Notification.Effects.Music.Ringtones.AudioCache.broadcast.DOWNLOADING");
					localIntent.addCategory("android.intent.category.DEFAULT");
					localIntent.putExtra("com.Meldator.Sounds.Notification.Effects.Music.Ringtones.extra.FROM_URI", str3);
					localIntent.putExtra("com.Meldator.Sounds.Notification.Effects.Music.Ringtones.extra.TO_PATH", str6);
					broadcastManager.sendBroadcast(localIntent);
				}
			}
			if ("com.Meldator.Sounds.Notification.Effects.Music.Ringtones.FileDownloader.broadcast.DOWNLOADED".equals(str1)) {
				String str6 = paramIntent.getStringExtra("com.Meldator.Sounds.Notification.Effects.Music.Ringtones.extra.FROM_URI");
				if ((str6 != null) && (str6.length() > 0)) {
					if ((forCurrentCache) || (cache.contains(str6))) {
						String str7 = paramIntent.getStringExtra("com.Meldator.Sounds.Notification.Effects.Music.Ringtones.extra.TO_PATH");
						// Marked cached before the status change, so listeners reacting to
						// DOWNLOADED find the item cached.
						cache.setCached(str6, true);
						cache.setStatus(str6, CacheItem.ItemStatus.DOWNLOADED);

						boolean autoplay = paramIntent.getBooleanExtra("com.Meldator.Sounds.Notification.Effects.Music.Ringtones.extra.AUTOPLAY", false);
						if (autoplay) {
							PendingIntent localPendingIntent = paramIntent.getParcelableExtra("com.Meldator.Sounds.Notification.Effects.Music.Ringtones.extra.AUTOPLAY_INTENT");
							if (localPendingIntent != null) {
								try {
									localPendingIntent.send();
								} catch (PendingIntent.CanceledException localCanceledException) {
								}
							}
						}
						// Worked out before the URL leaves pendingUrls, because isPending would be
						// false once it has been removed.
						boolean releasesForeground = false;
						if ((forCurrentCache) || (isPending(str6))) {
							releasesForeground = true;
						}

						if (pendingUrls != null) {
							pendingUrls.remove(str6);
							if (pendingUrls.isEmpty()) {
								pendingUrls = null;
							}
						}

						AudioCacheService.this.broadcastDownloaded(str6, str7);
						// Does the same steps as releaseForeground: give back one hold, and at
						// zero save and drop the foreground.
						if (releasesForeground) {
							activeDownloads -= 1;
							if (activeDownloads <= 0) {
								activeDownloads = 0;
								saveCurrentIfChanged();
								stopForeground(true);
							}
						}
					}

					// For a tag naming another map, the finished file goes to AudioCacheUpdater as
					// a foreground service, with all the original extras plus KEY and PATH. This
					// also runs when the current map took the reply above, for example with tag
					// "a", current "b", and map b containing the URL.
					if (!forCurrentCache) {
						String str8 = paramIntent.getStringExtra("com.Meldator.Sounds.Notification.Effects.Music.Ringtones.extra.TO_PATH");
						if ((str2 != null) && (str2.length() > 0) && (str8 != null) && (str8.length() > 0)) {
							Intent localIntent = new Intent("com.Meldator.Sounds.Notification.Effects.Music.Ringtones.AudioCacheUpdater.action.SET_DOWNLOADED", null, AudioCacheService.this.getApplicationContext(), AudioCacheUpdater.class);
							localIntent.putExtras(paramIntent.getExtras());
							localIntent.putExtra("com.Meldator.Sounds.Notification.Effects.Music.Ringtones.extra.AUDIO_CACHE_FILENAME", str2);
							localIntent.putExtra("com.Meldator.Sounds.Notification.Effects.Music.Ringtones.extra.KEY", str6);
							localIntent.putExtra("com.Meldator.Sounds.Notification.Effects.Music.Ringtones.extra.PATH", str8);
							android.support.v4.content.ContextCompat.startForegroundService(AudioCacheService.this, localIntent);
						}
					}
				}
				return;
			}

			if ("com.Meldator.Sounds.Notification.Effects.Music.Ringtones.FileDownloader.broadcast.PROGRESS".equals(str1)) {
				String str9 = paramIntent.getStringExtra("com.Meldator.Sounds.Notification.Effects.Music.Ringtones.extra.FROM_URI");
				if ((str9 != null) && (str9.length() > 0) && ((forCurrentCache) || (cache.contains(str9)))) {
					long bytes = paramIntent.getLongExtra("com.Meldator.Sounds.Notification.Effects.Music.Ringtones.extra.PROGRESS_BYTES", 0L);
					long total = paramIntent.getLongExtra("com.Meldator.Sounds.Notification.Effects.Music.Ringtones.extra.TOTAL_BYTES", 0L);
					String str10 = paramIntent.getStringExtra("com.Meldator.Sounds.Notification.Effects.Music.Ringtones.extra.TO_PATH");
					String str11 = "";
					if (str10 != null) {
						str11 = AudioCacheService.this.fileNameFromPath(str10);
					}

					// The longs are cast to int for setProgress. Example: 524288 of 1048576 bytes
					// shows a half-full bar, with the file name from TO_PATH as text. It is posted
					// under the foreground id, so it updates that same notification.
					Notification localNotification = getNotificationBuilder().setContentText(str11).setProgress((int) total, (int) bytes, false).build();
					notificationManager.notify(R.id.audio_download_notification, localNotification);
				}
				return;
			}

			if ("com.Meldator.Sounds.Notification.Effects.Music.Ringtones.FileDownloader.broadcast.CANCELLED".equals(str1)) {
				String str12 = paramIntent.getStringExtra("com.Meldator.Sounds.Notification.Effects.Music.Ringtones.extra.FROM_URI");
				if ((str12 != null) && (str12.length() > 0) && ((forCurrentCache) || (cache.contains(str12)))) {
					// The status becomes CANCELLED for any accepted URL, but the hold is released
					// only for the current tag or a pending URL.
					cache.setStatus(str12, CacheItem.ItemStatus.CANCELLED);
					if ((forCurrentCache) || (isPending(str12))) {
						if (pendingUrls != null) {
							pendingUrls.remove(str12);
							if (pendingUrls.isEmpty()) {
								pendingUrls = null;
							}
						}

						activeDownloads -= 1;
						if (activeDownloads <= 0) {
							activeDownloads = 0;
							saveCurrentIfChanged();
							stopForeground(true);
						}
					}
				}
				return;
			}

			if ("com.Meldator.Sounds.Notification.Effects.Music.Ringtones.FileDownloader.broadcast.ERROR".equals(str1)) {
				String str13 = paramIntent.getStringExtra("com.Meldator.Sounds.Notification.Effects.Music.Ringtones.extra.FROM_URI");
				if ((str13 != null) && (str13.length() > 0) && ((forCurrentCache) || (cache.contains(str13)))) {
					// The status becomes ERROR. A non-empty message is broadcast with the URL,
					// otherwise the bare ERROR. The hold is released as for a cancel.
					cache.setStatus(str13, CacheItem.ItemStatus.ERROR);
					String str14 = paramIntent.getStringExtra("com.Meldator.Sounds.Notification.Effects.Music.Ringtones.extra.ERROR_MESSAGE");
					if ((str14 != null) && (str14.length() > 0)) {
						AudioCacheService.this.broadcastErrorMessage(str13, str14);
					} else {
						AudioCacheService.this.broadcastError();
					}
					if ((forCurrentCache) || (isPending(str13))) {
						if (pendingUrls != null) {
							pendingUrls.remove(str13);
							if (pendingUrls.isEmpty()) {
								pendingUrls = null;
							}
						}

						activeDownloads -= 1;
						if (activeDownloads <= 0) {
							activeDownloads = 0;
							saveCurrentIfChanged();
							stopForeground(true);
						}
					}
				}
			}
		}

	}

	  /**
	   * Handles AudioCacheLoader replies. The MERGE_AND_DELETE extra marks merge loads, which
	   * never clear loadingFilename.
	   */
	  public class AudioCacheLoaderReceiver
	  extends BroadcastReceiver
	{
	  @Override
	  public void onReceive(Context paramContext, Intent paramIntent) {
	String str1 = paramIntent.getAction();

	    if ("com.Meldator.Sounds.Notification.Effects.Music.Ringtones.AudioCacheLoader.broadcast.LOADED".equals(str1))
	    {
	      String str2 = paramIntent.getStringExtra("com.Meldator.Sounds.Notification.Effects.Music.Ringtones.extra.FILENAME");
	      if (str2 != null) {
	        if (str2.length() > 0) {
	          // A merge load folds the named file into the current map. Otherwise only a load for
	          // the current file is applied, and replies for other files only end their load.
	          if (paramIntent.getBooleanExtra("com.Meldator.Sounds.Notification.Effects.Music.Ringtones.extra.MERGE_AND_DELETE", false)) {
	            // When mergeAndDelete returns false, the reply is dropped without any broadcast.
	            if (AudioCacheService.this.mergeAndDelete(str2))
	            {
	              lastChangeTime = System.currentTimeMillis();

		  AudioCacheService.this.broadcastLoaded(str2);
	              return;
	            }
	          }
	          else if (str2.equals(currentFilename))
	          {
	            // Looks up the map registered under the name, merges the current map into it, and
	            // makes it current.
	            AudioCacheService.this.setCurrentCache(str2, true);
	            if (str2.equals(pendingLoadFilename)) {
	              pendingLoadFilename = "";
	            }
	            // Stamped so the loaded and merged map counts as unsaved and gets saved later.
	            lastChangeTime = System.currentTimeMillis();

	    AudioCacheService.this.broadcastLoaded(str2);

				  loadingFilename = "";
	          }
	          else if (str2.equals(loadingFilename))
	          {
	            // A reply for a file that is no longer current only ends its load, so that file
	            // can be loaded again.
	            loadingFilename = "";
	          }
	        }

			} } else
			     if ("com.Meldator.Sounds.Notification.Effects.Music.Ringtones.AudioCacheLoader.broadcast.CANCELLED".equals(str1)) {
	      String str3 = paramIntent.getStringExtra("com.Meldator.Sounds.Notification.Effects.Music.Ringtones.extra.FILENAME");
	      // A cancel is acknowledged only for the file currently loading.
	      if ((str3 != null) && (str3.equals(loadingFilename)))
	      {

	  	  AudioCacheService.this.broadcastCancelled(str3);

	        loadingFilename = "";
	      }
				  return;
			  } else

			       if ("com.Meldator.Sounds.Notification.Effects.Music.Ringtones.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(str1)) {
	        String str4 =  paramIntent.getStringExtra("com.Meldator.Sounds.Notification.Effects.Music.Ringtones.extra.FILENAME");
				 // For a merge load, a missing file is only marked not found, with no broadcast. A
				 // null name leaves markNotFound doing nothing.
				 if (paramIntent.getBooleanExtra("com.Meldator.Sounds.Notification.Effects.Music.Ringtones.extra.MERGE_AND_DELETE", false)) {
	          AudioCacheService.markNotFound(AudioCacheService.this, str4);
			 }
				 else
				if ((str4 != null) && (str4.equals(loadingFilename)))
	          {

	          AudioCacheService.this.broadcastError();

	          loadingFilename = "";
	        }
		   } else
		       if ("com.Meldator.Sounds.Notification.Effects.Music.Ringtones.AudioCacheLoader.broadcast.ERROR".equals(str1)) {
	        String str5 = paramIntent.getStringExtra("com.Meldator.Sounds.Notification.Effects.Music.Ringtones.extra.FILENAME");
				// Errors from merge loads are ignored.
				if ((!paramIntent.getBooleanExtra("com.Meldator.Sounds.Notification.Effects.Music.Ringtones.extra.MERGE_AND_DELETE", false)) && (str5 != null) && (str5.equals(loadingFilename)))
				{
			AudioCacheService.this.broadcastError();

			loadingFilename = "";
		}
	}
	  }
	}

	/**
	 * Handles AudioCacheSaver replies. Each outcome for savingFilename clears it and then starts
	 * any waiting load, so a load queued in pendingLoadFilename waits for the save to end.
	 */
	public class AudioCacheSaverReceiver
	extends BroadcastReceiver
	{
	@Override
	public void onReceive(Context paramContext, Intent paramIntent) {
		String str1 = paramIntent.getAction();

		if ("com.Meldator.Sounds.Notification.Effects.Music.Ringtones.AudioCacheSaver.broadcast.SAVED".equals(str1))
	{
	String str2 = paramIntent.getStringExtra("com.Meldator.Sounds.Notification.Effects.Music.Ringtones.extra.FILENAME");
			  // Replies for other file names are ignored, and savingFilename is left as it is.
			  if ((str2 != null) && (str2.equals(savingFilename)))
	{
			// Stamped with the time the save started, so changes made while it ran stay unsaved.
			lastSaveTime = saveStartTime;

			Intent localIntent = new Intent();
			localIntent.setAction("com.Meldator.Sounds.Notification.Effects.Music.Ringtones.AudioCache.broadcast.SAVED");
			localIntent.addCategory("android.intent.category.DEFAULT");
			localIntent.putExtra("com.Meldator.Sounds.Notification.Effects.Music.Ringtones.extra.FILENAME", str2);
			broadcastManager.sendBroadcast(localIntent);
			savingFilename = "";
			// The waiting load starts only now that the save has finished.
			if ((pendingLoadFilename != null) && (pendingLoadFilename.length() > 0))
			{
			AudioCacheService.this.loadFile(pendingLoadFilename);
			pendingLoadFilename = "";
			}
			}
			  return;
			}
		else
			    if ("com.Meldator.Sounds.Notification.Effects.Music.Ringtones.AudioCacheSaver.broadcast.CANCELLED"
				        .equals(str1))
					        {
						      String str3 = paramIntent.getStringExtra("com.Meldator.Sounds.Notification.Effects.Music.Ringtones.extra.FILENAME");
						      // A cancelled save is reported with its file name before the waiting
						      // load starts.
						      if ((str3 != null) && (str3.equals(savingFilename)))
							      {

							 AudioCacheService.this.broadcastCancelled(str3);
						      savingFilename = "";
					      if ((pendingLoadFilename != null) && (pendingLoadFilename.length() > 0))
					            {
							    AudioCacheService.this.loadFile(pendingLoadFilename);
						        pendingLoadFilename = "";
					        }
					      }
							    return;
					    }
		else
			    if ("com.Meldator.Sounds.Notification.Effects.Music.Ringtones.AudioCacheSaver.broadcast.ERROR"
				        .equals(str1))
					        {
						      String str4 = paramIntent.getStringExtra("com.Meldator.Sounds.Notification.Effects.Music.Ringtones.extra.FILENAME");
						      // A failed save sends the bare ERROR broadcast, then frees
						      // savingFilename and starts any waiting load.
						      if ((str4 != null) && (str4.equals(savingFilename)))
							      {

							AudioCacheService.this.broadcastError();
						      savingFilename = "";
					      if ((pendingLoadFilename != null) && (pendingLoadFilename.length() > 0))
					          {
						    AudioCacheService.this.loadFile(pendingLoadFilename);
						pendingLoadFilename = "";
					}
				  }
					      }
	}

	}
}
