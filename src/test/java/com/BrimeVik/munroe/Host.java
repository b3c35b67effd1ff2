package com.BrimeVik.munroe;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * The host's part under Robolectric, which runs no service by itself: binds AudioService and
 * AudioCacheService with their own onBind binders, hands each intent the app starts to its
 * service and runs the main looper. Used by the start and by the tests.
 */
final class Host {
    final Application app = RuntimeEnvironment.getApplication();
    /**
     * One instance per service class, so binders and started intents reach the same object.
     */
    private final Map<Class<?>, Service> services = new HashMap<>();
    ActivityController<Audio449042> controller;

    Host() {
        // A new process: the support library's and the app's own static state start empty.
        try {
            // Static singletons outlive a test in the same JVM. Without this reset,
            // LocalBroadcastManager would keep the receivers of an earlier test.
            for (Class<?> type : new Class<?>[] {LocalBroadcastManager.class, AudioCacheService.class}) {
                // The field names are looked up reflectively, so renaming either field makes every
                // Host constructor throw.
                Field field = type.getDeclaredField(type == AudioCacheService.class ? "cacheMaps" : "mInstance");
                field.setAccessible(true);
                field.set(null, null);
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        // Clears the playlist left by an earlier test.
        Audio449042_PlaylistManager.setCurrentPlaylist(null);
        // MediaPlayer "plays" any source for three seconds, prepared at once.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
        // Bound before any activity starts, so its bindService calls find these binders.
        bind(AudioService.class, "com.BrimeVik.munroe.audio.action.START", "com.BrimeVik.munroe.audio.action.PLAY");
        bind(AudioCacheService.class, "com.BrimeVik.munroe.AudioCache.action.START");
    }

    /** Opens the playlist screen with the given intent and runs until it settles. */
    Audio449042 start(Intent intent) {
        // setup() runs create, start, resume and visible.
        controller = Robolectric.buildActivity(Audio449042.class, intent).setup();
        pump();
        return controller.get();
    }

    Audio449042 start() {
        return start(new Intent(app, Audio449042.class));
    }

    @SuppressWarnings("unchecked")
    <T extends Service> T service(Class<T> type) {
        Service service = services.get(type);
        // Created on first use and kept, so onBind and onStartCommand go to the same instance.
        if (service == null) {
            service = Robolectric.buildService(type).create().get();
            services.put(type, service);
        }
        return (T) service;
    }

    /** Gives the activity's bind intents of these actions the service's own binder. */
    private void bind(Class<? extends Service> type, String... actions) {
        Service service = service(type);
        for (String action : actions) {
            Intent intent = new Intent(action, null, app, type);
            // onBind is called once here, and every later bind with this intent gets the same
            // binder.
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(app, type),
                    service.onBind(intent));
        }
    }

    /** Hands one started intent to its service: intent services handle it at once, the others get onStartCommand. */
    @SuppressWarnings("unchecked")
    void deliver(Intent intent) {
        try {
            Class<?> type = Class.forName(intent.getComponent().getClassName());
            if (IntentService.class.isAssignableFrom(type)) {
                // Each intent gets a fresh IntentService that is created, run and destroyed at
                // once on this thread.
                Robolectric.buildIntentService((Class<IntentService>) type, intent).create().handleIntent().destroy();
            } else {
                // Every delivery passes flags 0 and startId 1.
                service((Class<Service>) type).onStartCommand(intent, 0, 1);
            }
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Runs the main looper and delivers started services until nothing is left to do for a short while. */
    void pump() {
        // The condition never holds, so this returns once no service is started for 300 ms.
        pumpUntil(() -> false, 300);
    }

    /** Pumps until the condition holds, or until the work stops for quietMillis; returns the condition. */
    boolean pumpUntil(BooleanSupplier condition, long quietMillis) {
        // A hard cap of 20 s, whatever quietMillis is.
        long deadline = System.currentTimeMillis() + 20000;
        long quietSince = System.currentTimeMillis();
        while (System.currentTimeMillis() < deadline) {
            // Runs posted main-looper work, such as broadcast deliveries, before the condition is
            // read.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return true;
            }
            Intent next = shadowOf(app).getNextStartedService();
            if (next != null) {
                deliver(next);
                // A delivery may start more work, so the quiet period starts over.
                quietSince = System.currentTimeMillis();
            } else if (System.currentTimeMillis() - quietSince > quietMillis) {
                return false;
            } else {
                try {
                    // A short sleep lets worker threads make progress.
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    // Restores the interrupt flag for the caller.
                    Thread.currentThread().interrupt();
                    return false;
                }
            }
        }
        // The deadline has passed, so this is a last check.
        return condition.getAsBoolean();
    }

    /** Waits (up to 20 s) for the condition, pumping meanwhile. */
    boolean await(BooleanSupplier condition) {
        // The quiet period equals the cap, so only the condition or the 20 s limit ends the wait.
        return pumpUntil(condition, 20000);
    }
}
