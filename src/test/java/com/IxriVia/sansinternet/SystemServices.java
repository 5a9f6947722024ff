/*
 * Plays the system's part for started and bound services under Robolectric. create builds a
 * service once, keeps it as the running instance for its class, registers its binder for
 * bindService, and pauses an IntentService's worker looper. run then repeatedly hands queued start
 * intents to those instances, creating any that are missing. It then idles the workers and the
 * main looper, and stops once a round starts nothing. The constructor makes AsyncTasks run at once
 * on the calling thread.
 */
package com.IxriVia.sansinternet;

import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.IBinder;
import android.os.Looper;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * The system's part for started services, which Robolectric only records: each intent the app
 * starts goes to the running instance of its service (created on first use), intent services'
 * workers run their queues, and the main looper delivers the answers, until all is quiet.
 */
final class SystemServices {

	/**
	 * One instance per class, so repeated starts reach the same service, as on a device.
	 */
	private final Map<Class<?>, Service> running = new HashMap<Class<?>, Service>();

	SystemServices() {
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
	}

	/** Creates the service; a bindService for it then connects to this instance. */
	<T extends Service> T create(Class<T> service) {
		T instance = Robolectric.buildService(service).create().get();
		running.put(service, instance);
		if (instance instanceof IntentService) {
			// The worker runs only when run() lets it, so that starts queue as on a busy device.
			Shadows.shadowOf(worker((IntentService) instance)).pause();
		}
		// The empty intent only asks for the binder. bindService calls made afterwards are
		// connected to this instance.
		IBinder binder = instance.onBind(new Intent());
		if (binder != null) {
			Shadows.shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(new ComponentName(RuntimeEnvironment.getApplication(), service), binder);
		}
		return instance;
	}

	private static Looper worker(IntentService service) {
		try {
			// mServiceLooper is IntentService's private looper field. If reflection cannot reach
			// it, an IllegalStateException is thrown.
			Field worker = IntentService.class.getDeclaredField("mServiceLooper");
			worker.setAccessible(true);
			return (Looper) worker.get(service);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Delivers every start so far, then lets the workers run; again until nothing is started. */
	void run() throws Exception {
		ShadowApplication app = Shadows.shadowOf(RuntimeEnvironment.getApplication());
		// Idling the main looper first lets work posted before run(), such as a screen's, start
		// its services.
		ShadowLooper.idleMainLooper();
		// Each round delivers every queued start, then runs the workers of the services just
		// started, then idles the main looper, whose answers may start more services. A round with
		// no starts ends the loop.
		for (List<Service> started = new ArrayList<Service>(); ; started.clear()) {
			for (Intent intent; (intent = app.getNextStartedService()) != null; ) {
				Class<? extends Service> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
				Service service = running.containsKey(type) ? running.get(type) : create(type);
				// Every start gets flags 0 and startId 1.
				service.onStartCommand(intent, 0, 1);
				started.add(service);
			}
			if (started.isEmpty()) {
				return;
			}
			for (Service service : started) {
				if (service instanceof IntentService) {
					Shadows.shadowOf(worker((IntentService) service)).idle();
				}
			}
			ShadowLooper.idleMainLooper();
		}
	}
}
