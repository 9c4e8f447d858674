/*
 * Turns the words of the intents property into command intents and sends them to the host one by
 * one. After each intent the host settles before the next is sent. The recorded broadcasts are
 * printed at the end. Without the property a single START is sent.
 */
package com.Meldator.Sounds.Notification.Effects.Music.Ringtones;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start command, outside the default test run: starts AudioCacheService under Robolectric,
 * sends it the intents in -Dintents in order, the way `am startservice` takes them (-a ACTION,
 * --es NAME VALUE, --ez NAME true|false; each -a begins the next intent), runs the services that
 * it starts, and prints each AudioCache broadcast with its extras.
 */
@RunWith(RobolectricTestRunner.class)
public class StartAudioCache {
	@Test
	public void run() throws Exception {
		AndroidHost host = new AndroidHost();
		String[] words = System.getProperty("intents", "-a START").trim().split("\\s+");
		Intent intent = null;
		for (int i = 0; i < words.length; i++) {
			if (words[i].equals("-a")) {
				// Each new -a closes the previous intent, which is sent and settled before the
				// next one is built.
				if (intent != null) {
					host.send(intent);
					host.settle();
				}
				// ++i consumes argument words: "-a DOWNLOAD --es FROM_URI x" builds one DOWNLOAD
				// intent carrying FROM_URI = x. Unrecognised words are skipped.
				intent = AndroidHost.command(words[++i]);
			} else if (words[i].equals("--es")) {
				intent.putExtra(AndroidHost.extra(words[++i]), words[++i]);
			} else if (words[i].equals("--ez")) {
				intent.putExtra(AndroidHost.extra(words[++i]), Boolean.parseBoolean(words[++i]));
			}
		}
		// The last intent has no following -a, so it is sent after the loop.
		host.send(intent);
		host.settle();
		host.broadcasts.forEach(broadcast -> System.out.println(AndroidHost.describe(broadcast)));
		host.close();
	}
}
