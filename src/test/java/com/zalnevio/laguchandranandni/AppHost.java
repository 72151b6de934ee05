package com.zalnevio.laguchandranandni;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Plays Android's part for the app under Robolectric: the real services are bound and given every
 * started intent, each track gets a duration, external storage is mounted and the main looper runs.
 */
final class AppHost {
	/** Every track plays this long. */
	static final int TRACK_MS = 3000;

	final Application app = RuntimeEnvironment.getApplication();
	final Map<Class<?>, Service> services = new HashMap<>();
	// Robolectric lists bind intents among the started ones; Android would not start the service for them.
	private final List<Intent> bindIntents = new ArrayList<>();
	ActivityController<Audio265826> controller;

	AppHost() {
		// A new process: the app's static state starts empty.
		Audio265826_PlaylistManager.setCurrentPlaylist(null);
		Playlist.clearCache();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
			@Override
			public ShadowMediaPlayer.MediaInfo get(DataSource source) {
				return new ShadowMediaPlayer.MediaInfo(TRACK_MS, 0);
			}
		});
		// AsyncTasks run their work at once; results still arrive through the main looper.
		ShadowPausedAsyncTask.overrideExecutor(new java.util.concurrent.Executor() {
			@Override
			public void execute(Runnable command) {
				command.run();
			}
		});
		bindable(new Intent("com.zalnevio.laguchandranandni.audio.action.START", null, app, AudioService.class));
		bindable(new Intent(app, AudioCacheService.class));
	}

	private void bindable(Intent intent) {
		Service service = deliverTo(intent);
		bindIntents.add(intent);
		// The binder comes from the same instance that deliver() later gives started intents to.
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(), service.onBind(intent));
	}

	/** The one running instance of a service, created on first use. */
	@SuppressWarnings("unchecked")
	<T extends Service> T service(Class<T> type) {
		Service service = services.get(type);
		if (service == null) {
			// Only created; onStartCommand or onHandleIntent runs later, through deliver().
			service = Robolectric.buildService(type).create().get();
			services.put(type, service);
		}
		return (T) service;
	}

	AudioService audio() {
		return service(AudioService.class);
	}

	AudioCacheService cache() {
		return service(AudioCacheService.class);
	}

	/** Starts the activity as the launcher would, and lets it settle. */
	Audio265826 start() {
		// setup() takes the activity through create, start, resume and visible.
		controller = Robolectric.buildActivity(Audio265826.class).setup();
		settle();
		return controller.get();
	}

	/** Runs the main looper and hands every started intent to its service until nothing is left. */
	void settle() {
		boolean busy = true;
		while (busy) {
			// Idles first, so intents started by posted work are picked up in this round.
			shadowOf(Looper.getMainLooper()).idle();
			Intent intent = shadowOf(app).getNextStartedService();
			busy = intent != null;
			// Bind intents leave the queue undelivered; the loop ends once an idle leaves no
			// started intent.
			if (busy && !isBind(intent)) {
				deliver(intent);
			}
		}
	}

	/** Lets time pass on the main looper (playback, blinking), delivering as it goes. */
	void pass(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
		settle();
	}

	private boolean isBind(Intent intent) {
		for (Intent bind : bindIntents) {
			if (bind.filterEquals(intent)) {
				return true;
			}
		}
		return false;
	}

	private Service deliverTo(Intent intent) {
		try {
			return service(Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class));
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}

	void deliver(Intent intent) {
		try {
			Service service = deliverTo(intent);
			if (service instanceof IntentService) {
				// Called directly on the test thread rather than IntentService's worker thread.
				Method work = service.getClass().getDeclaredMethod("onHandleIntent", Intent.class);
				work.setAccessible(true);
				work.invoke(service, intent);
			} else {
				// Every delivery uses flags 0 and startId 1.
				service.onStartCommand(intent, 0, 1);
			}
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}
}
