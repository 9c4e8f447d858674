/*
 * Drives the audio cache services under Robolectric in place of the Android system. Services are
 * kept by class name, built and created on their first intent. Every intent, whether sent by a
 * test or started by the code, goes through send to onStartCommand. await keeps running started
 * services and the main looper until a condition holds. Meanwhile a receiver registered at
 * construction collects the AudioCache broadcasts that received, the awaits and settle read. close
 * destroys the services and unregisters the receiver.
 */
package com.Meldator.Sounds.Notification.Effects.Music.Ringtones;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

/**
 * Plays Android's part under Robolectric: creates each service on its first start and hands it its
 * start intents, runs the services that the code starts, and records every AudioCache broadcast.
 */
final class AndroidHost {
	/**
	 * Package prefix shared by the service's actions, extras and broadcasts.
	 */
	static final String PREFIX = "com.Meldator.Sounds.Notification.Effects.Music.Ringtones.";
	/**
	 * Only these actions are recorded. Others, such as the downloader's own broadcasts or any
	 * AudioCache PROGRESS, never reach broadcasts.
	 */
	private static final String[] BROADCASTS = {"DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "ERROR", "SAVED", "LOADED", "CANCELLED", "STATUS_CHANGE"};
	final Application application = RuntimeEnvironment.getApplication();
	final List<Intent> broadcasts = new ArrayList<>();
	/**
	 * Keyed by class name, so repeated intents reach the same instance, as with a real started
	 * service.
	 */
	private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
	/**
	 * Increased on each start, so every onStartCommand gets a new startId.
	 */
	private int startId;
	private final BroadcastReceiver recorder = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Appends every matching broadcast in the order it is delivered.
			broadcasts.add(intent);
		}
	};

	AndroidHost() {
		IntentFilter filter = new IntentFilter();
		for (String action : BROADCASTS) {
			filter.addAction(PREFIX + "AudioCache.broadcast." + action);
		}
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		// Registered at construction, so broadcasts from the very first start are already caught.
		LocalBroadcastManager.getInstance(application).registerReceiver(recorder, filter);
	}

	/**
	 * An intent for AudioCacheService; an action or extra name without a dot is one of this package's.
	 */
	static Intent command(String action) {
		// For example, "START" becomes PREFIX + "AudioCache.action.START".
		return new Intent(RuntimeEnvironment.getApplication(), AudioCacheService.class).setAction(action.contains(".") ? action : PREFIX + "AudioCache.action." + action);
	}

	static String extra(String name) {
		// "FILENAME" becomes PREFIX + "extra.FILENAME", the same name that AudioCacheSaver.EXTRA
		// builds.
		return name.contains(".") ? name : PREFIX + "extra." + name;
	}

	/**
	 * Starts the service that the intent names, as startService does: created on its first start.
	 */
	@SuppressWarnings({"unchecked", "rawtypes"})
	Service send(Intent intent) {
		// The intent needs an explicit component; getComponent is null for an implicit one.
		ServiceController controller = services.get(intent.getComponent().getClassName());
		if (controller == null) {
			try {
				// buildService is given the first intent, and create runs onCreate once.
				controller = Robolectric.buildService((Class) Class.forName(intent.getComponent().getClassName()), intent).create();
			} catch (ClassNotFoundException e) {
				// If the test classpath lacks the class the intent names, the test fails.
				throw new AssertionError(e);
			}
			services.put(intent.getComponent().getClassName(), controller);
		}
		// Later intents reuse the same controller, so onCreate is not repeated.
		controller.withIntent(intent).startCommand(0, ++startId);
		return (Service) controller.get();
	}

	/**
	 * Stops a running service, as stopService does.
	 */
	void stop(Class<? extends Service> service) {
		// The service must be running. It is removed so that a later send creates a new instance.
		services.remove(service.getName()).destroy();
	}

	AudioCacheService start() {
		return (AudioCacheService) send(command("START"));
	}

	/**
	 * Runs the services that the code started, lets their background work and the main looper run,
	 * until done holds; fails after 10 seconds.
	 */
	void await(BooleanSupplier done) throws InterruptedException {
		// Polls every 10 ms. done is checked before each round, so a condition that is already
		// true returns at once without running anything.
		for (long deadline = System.currentTimeMillis() + 10000; !done.getAsBoolean(); Thread.sleep(10)) {
			if (System.currentTimeMillis() > deadline) {
				// The message lists every recorded broadcast, to show where the flow stopped.
				throw new AssertionError("timed out; broadcasts: " + broadcasts.stream().map(AndroidHost::describe).collect(Collectors.toList()));
			}
			// This drain is what runs the savers, loaders and downloaders that the code under test
			// starts with startService. Services started while these run are picked up by the same
			// loop.
			for (Intent next = shadowOf(application).getNextStartedService(); next != null; next = shadowOf(application).getNextStartedService()) {
				send(next);
			}
			// Idling runs posted main-thread work, including LocalBroadcastManager's delivery of
			// broadcasts.
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	List<Intent> received(String action) {
		// Matches the full action, so "ERROR" does not pick up errors from other services.
		return broadcasts.stream().filter(b -> b.getAction().equals(PREFIX + "AudioCache.broadcast." + action)).collect(Collectors.toList());
	}

	/**
	 * Awaits the count-th broadcast of the action and gives that one.
	 */
	Intent await(String action, int count) throws InterruptedException {
		await(() -> received(action).size() >= count);
		// count starts at 1 and counts every such broadcast since the host was made, not only
		// those since the call.
		return received(action).get(count - 1);
	}

	/**
	 * Runs until a second passes with no new broadcast.
	 */
	void settle() throws InterruptedException {
		// seen starts at -1, so at least one quiet second always runs, and any broadcast during it
		// starts another second.
		for (int seen = -1; seen != broadcasts.size(); ) {
			seen = broadcasts.size();
			long quiet = System.currentTimeMillis() + 1000;
			await(() -> System.currentTimeMillis() > quiet);
		}
	}

	/**
	 * Drops the package prefix, so SAVED with FILENAME=x reads "AudioCache.broadcast.SAVED
	 * FILENAME=x".
	 */
	static String describe(Intent broadcast) {
		StringBuilder text = new StringBuilder(broadcast.getAction().replace(PREFIX, ""));
		for (String key : broadcast.getExtras().keySet()) {
			text.append(' ').append(key.replace(PREFIX + "extra.", "")).append('=').append(broadcast.getExtras().get(key));
		}
		return text.toString();
	}

	/**
	 * Stops every service it started, as Android does when the app goes away.
	 */
	void close() {
		// Destroys the services still in the map; stop has already removed and destroyed the
		// others.
		services.values().forEach(ServiceController::destroy);
		LocalBroadcastManager.getInstance(application).unregisterReceiver(recorder);
	}
}
