/*
 * Streams an HTTP response into a file on the IntentService worker thread, one request at a time.
 * Each step is reported as a local broadcast: DOWNLOADING once the checks pass, PROGRESS after
 * each chunk, then DOWNLOADED, CANCELLED or ERROR. Every reply copies the request's extras so
 * receivers can tell requests apart. onDestroy sets a flag that the copy loop checks, which is how
 * a running download is stopped.
 */
package com.Meldator.Sounds.Notification.Effects.Music.Ringtones;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

/**
 * Downloads FROM_URI into the file TO_PATH, one request at a time. Every answer is a local
 * broadcast that carries all the extras of its request. A failed or cancelled download leaves no
 * partial file.
 */
public class FileDownloader extends IntentService {
	private static final String EXTRA = AudioCacheSaver.EXTRA;
	private static final String BROADCAST = "com.Meldator.Sounds.Notification.Effects.Music.Ringtones.FileDownloader.broadcast.";
	/**
	 * Written by onDestroy on the main thread and read by the worker loop; volatile makes the
	 * change visible to the worker.
	 */
	private volatile boolean destroyed;

	public FileDownloader() {
		super("FileDownloader");
	}

	@Override
	protected void onHandleIntent(Intent request) {
		File file = new File(request.getStringExtra(EXTRA + "TO_PATH"));
		// Without OVERWRITE, an existing file is an error and that file is left as it is.
		if ((!request.getBooleanExtra(EXTRA + "OVERWRITE", false)) && (file.exists())) {
			send(reply(request, "ERROR").putExtra(EXTRA + "ERROR_MESSAGE", file + " exists"));
			return;
		}
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(request.getStringExtra(EXTRA + "FROM_URI")).openConnection();
			// ACCEPT_HEADER is sent as the Accept header exactly as given.
			connection.setRequestProperty("Accept", request.getStringExtra(EXTRA + "ACCEPT_HEADER"));
			// Any status of 400 or above fails the download before the file is opened.
			if (connection.getResponseCode() >= 400) {
				throw new IOException("HTTP " + connection.getResponseCode() + " " + connection.getResponseMessage());
			}
			// Keeps only the media type, so "audio/mpeg; charset=x" becomes "audio/mpeg", which is
			// then looked up in UNACCEPTABLE_MIME_TYPES.
			String type = String.valueOf(connection.getContentType()).split(";")[0].trim();
			ArrayList<String> unacceptable = request.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
			if ((unacceptable != null) && (unacceptable.contains(type))) {
				throw new IOException("Unacceptable MIME type " + type);
			}
			// This is -1 when the server gives no length, and TOTAL_BYTES then carries -1.
			long total = connection.getContentLengthLong();
			long done = 0;
			// Sent only after the status and type checks pass, before any bytes are written.
			send(reply(request, "DOWNLOADING"));
			// FileOutputStream creates or truncates the file here, and both streams are closed
			// whether the loop ends or throws.
			try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
				byte[] buffer = new byte[8192];
				// The flag is checked between reads, so a cancel takes effect after the chunk in
				// progress.
				for (int n = in.read(buffer); (n >= 0) && (!destroyed); n = in.read(buffer)) {
					out.write(buffer, 0, n);
					done += n;
					// PROGRESS_BYTES is a running total: after chunks of 8192 and 1000 bytes it is
					// 9192.
					send(reply(request, "PROGRESS").putExtra(EXTRA + "PROGRESS_BYTES", done).putExtra(EXTRA + "TOTAL_BYTES", total));
				}
			}
			if (destroyed) {
				// The partial file is removed before CANCELLED goes out.
				file.delete();
				send(reply(request, "CANCELLED"));
			} else {
				send(reply(request, "DOWNLOADED"));
			}
		} catch (IOException e) {
			// Any IOException, whether from the connection, the checks or the copy, deletes the
			// file and answers ERROR with the exception's text.
			file.delete();
			send(reply(request, "ERROR").putExtra(EXTRA + "ERROR_MESSAGE", e.toString()));
		} finally {
			if (connection != null) {
				// The connection is released on every path, including after errors.
				connection.disconnect();
			}
		}
	}

	/**
	 * The action is this class's prefix plus the outcome. A receiver's filter must list
	 * CATEGORY_DEFAULT for the reply to match it.
	 */
	private static Intent reply(Intent request, String action) {
		return new Intent(BROADCAST + action).addCategory(Intent.CATEGORY_DEFAULT).putExtras(request);
	}

	private void send(Intent reply) {
		LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
	}

	/**
	 * A download still running when the downloader is destroyed stops and is answered CANCELLED.
	 */
	@Override
	public void onDestroy() {
		destroyed = true;
		super.onDestroy();
	}
}
