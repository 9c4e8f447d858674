/*
 * An access-ordered LinkedHashMap keeps one CacheItem per URL. Every synchronized setter creates
 * the entry on demand through item, so any write can evict the least recently used entry and
 * delete its downloaded file. Status changes are reported to statusListener, and evictions that
 * delete a file are reported to deleteListener. write and read define the binary cache file that
 * AudioCacheSaver and AudioCacheLoader use, and mergeFrom folds another map into this one.
 */
package com.Meldator.Sounds.Notification.Effects.Music.Ringtones;

import android.net.Uri;
import android.os.Environment;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Maps audio URLs to their CacheItem, made on first use. It holds at most maxSize entries: one more
 * drops the least recently used entry, and deletes that entry's file when it is on disk. The
 * listeners are not saved with a map.
 */
public class AudioCacheMap {
	/**
	 * Receives the evicted URL, its full path and whether File.delete succeeded. It is called only
	 * when a file existed at that path.
	 */
	public interface DeleteListener {
		void onDeleted(String url, String path, boolean deleted);
	}

	/**
	 * An empty map that is never filled.
	 */
	static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

	/**
	 * Both fields are package-private and assigned directly. read leaves them null, so a loaded
	 * map reports nothing until they are set.
	 */
	DeleteListener deleteListener;
	StatusListener statusListener;
	private final LinkedHashMap<String, CacheItem> items;

	public AudioCacheMap(final int maxSize, DeleteListener deleteListener) {
		this.deleteListener = deleteListener;
		// The true argument orders entries by access, so both get and put move an entry to the
		// end, and the head is always the least recently used.
		items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
			@Override
			protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
				// Runs after each insertion. With maxSize 2, a third distinct URL makes the size 3
				// and the head is dropped.
				if (size() <= maxSize) {
					return false;
				}
				// An entry with no file name has the path "", so it is dropped without touching
				// the disk or the listener.
				String path = pathOf(eldest.getValue());
				if ((path.length() > 0) && (new File(path).exists())) {
					boolean deleted = new File(path).delete();
					if (AudioCacheMap.this.deleteListener != null) {
						AudioCacheMap.this.deleteListener.onDeleted(eldest.getKey(), path, deleted);
					}
				}
				// The entry is dropped even when the delete fails; deleted tells the listener
				// which case happened.
				return true;
			}
		};
	}

	/**
	 * Creating the entry on lookup is what lets every setter work on a URL never seen before.
	 */
	private CacheItem item(String url) {
		CacheItem item = items.get(url);
		if (item == null) {
			item = new CacheItem();
			items.put(url, item);
		}
		return item;
	}

	/**
	 * The listener runs while this map's lock is held.
	 */
	public synchronized void setStatus(String url, CacheItem.ItemStatus status) {
		item(url).status = status;
		if (statusListener != null) {
			statusListener.onStatusChanged(url, status);
		}
	}

	public synchronized void setProgressAndStatus(String url, int progress, CacheItem.ItemStatus status) {
		item(url).progress = progress;
		// Progress is stored before setStatus, so a status listener already sees the new progress.
		setStatus(url, status);
	}

	public synchronized void setProgress(String url, int progress) {
		item(url).progress = progress;
	}

	public synchronized void setCached(String url, boolean cached) {
		item(url).cached = cached;
	}

	public synchronized void setFileName(String url, String fileName) {
		item(url).fileName = fileName;
	}

	public synchronized boolean contains(String url) {
		return items.containsKey(url);
	}

	/**
	 * An unknown URL gives a fresh empty item and adds nothing. A get on a known URL counts as a
	 * use and moves that entry to the most recent end.
	 */
	public synchronized CacheItem getItem(String url) {
		CacheItem item = items.get(url);
		return (item != null) ? item : CacheItem.empty();
	}

	public synchronized boolean isCached(String url) {
		return getItem(url).cached;
	}

	public synchronized String getFileName(String url) {
		return getItem(url).fileName;
	}

	/**
	 * The directory plus the entry's file name, and "" while it has none.
	 */
	public synchronized String getFilePath(String url) {
		return pathOf(getItem(url));
	}

	private String pathOf(CacheItem item) {
		// Only the file name is stored, so the full path is rebuilt from getDirectory each time it
		// is asked for.
		return (item.fileName.length() > 0) ? new File(getDirectory(), item.fileName).getPath() : "";
	}

	/**
	 * Where downloads go. The map has no Context, so it is the public ringtones directory.
	 */
	public String getDirectory() {
		return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_RINGTONES).getPath();
	}

	/**
	 * The URL's last path segment, with "-1", "-2", ... put before its extension while a file of
	 * that name is already in the directory.
	 */
	public String createFileName(String url) {
		String name = Uri.parse(url).getLastPathSegment();
		if (name == null) {
			name = "audio";
		}
		// A dot at index 0 does not count as an extension. For ".mp3", dot becomes the length 4,
		// so the numbered form is ".mp3-1".
		int dot = (name.lastIndexOf('.') > 0) ? name.lastIndexOf('.') : name.length();
		String result = name;
		// Each try starts again from the original name, giving song.mp3, then song-1.mp3, then
		// song-2.mp3, until a free name is found.
		for (int i = 1; new File(getDirectory(), result).exists(); i++) {
			result = name.substring(0, dot) + "-" + i + name.substring(dot);
		}
		return result;
	}

	/**
	 * Copies other's entries in. For a URL in both, other's entry wins.
	 */
	public synchronized void mergeFrom(AudioCacheMap other) {
		// other's lock is held so its entries cannot change while they are copied.
		synchronized (other) {
			// putAll copies references, so both maps then share the same CacheItem objects. The
			// copied entries become the most recent, and overflow past maxSize evicts entries, and
			// may delete their files, as any put does.
			items.putAll(other.items);
		}
	}

	/**
	 * Writes each entry, least recently used first: URL, file name, cached flag and status. The
	 * cache file's format, read back by read.
	 */
	synchronized void write(DataOutputStream out) throws IOException {
		// Progress is not written, so a loaded entry always has progress 0.
		out.writeInt(items.size());
		for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
			out.writeUTF(entry.getKey());
			out.writeUTF(entry.getValue().fileName);
			out.writeBoolean(entry.getValue().cached);
			out.writeUTF(entry.getValue().status.name());
		}
	}

	/**
	 * The new map gets the default size and no listeners. If the file holds more entries than that
	 * size, only the last ones read are kept, which are the most recently used, and each eviction
	 * may delete a file.
	 */
	static AudioCacheMap read(DataInputStream in) throws IOException {
		AudioCacheMap map = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
		for (int n = in.readInt(); n > 0; n--) {
			CacheItem item = map.item(in.readUTF());
			item.fileName = in.readUTF();
			item.cached = in.readBoolean();
			// valueOf throws IllegalArgumentException, not IOException, for a name that is not an
			// ItemStatus constant.
			item.status = CacheItem.ItemStatus.valueOf(in.readUTF());
		}
		return map;
	}
}
