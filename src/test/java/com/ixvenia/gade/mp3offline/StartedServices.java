package com.ixvenia.gade.mp3offline;

import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import static org.robolectric.Shadows.shadowOf;

/**
 * Test helper: runs the cache helper services that the code under test starts, as the system
 * would (one instance per class, each start its own start id), and keeps every other started
 * intent in {@link #others}.
 */
final class StartedServices {

    private static final List<Class<? extends Service>> HELPERS = new ArrayList<>();

    static {
        HELPERS.add(FileDownloader.class);
        HELPERS.add(AudioCacheLoader.class);
        HELPERS.add(AudioCacheSaver.class);
        HELPERS.add(AudioCacheUpdater.class);
    }

    final List<Intent> others = new ArrayList<>();
    private final Map<Class<?>, ServiceController<? extends Service>> running = new HashMap<>();
    private final Application application;
    private int startId;

    StartedServices(Application application) {
        this.application = application;
    }

    /** Starts every helper service started since the last call. */
    void runStarted() {
        for (Intent intent; (intent = shadowOf(application).getNextStartedService()) != null; ) {
            Class<? extends Service> type = null;
            for (Class<? extends Service> helper : HELPERS) {
                if (intent.getComponent() != null && helper.getName().equals(intent.getComponent().getClassName())) {
                    type = helper;
                }
            }
            if (type == null) {
                others.add(intent);
                continue;
            }
            ServiceController<? extends Service> controller = running.get(type);
            if (controller == null) {
                controller = Robolectric.buildService(type, intent).create();
                running.put(type, controller);
            }
            controller.withIntent(intent).startCommand(0, ++startId);
        }
    }

    /** Destroys the helper services it started. */
    void destroy() {
        for (ServiceController<? extends Service> controller : running.values()) {
            controller.destroy();
        }
    }

    /** Runs started services and the main looper until condition holds (at most 5 s). */
    void runUntil(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 500; i++) {
            runStarted();
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                runStarted();
                return;
            }
            Thread.sleep(10);
        }
        throw new AssertionError("condition not reached in 5 s");
    }
}
