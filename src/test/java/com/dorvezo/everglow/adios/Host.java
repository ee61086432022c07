package com.dorvezo.everglow.adios;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;

/**
 * What Android does for the app in tests: binds the bound services to real instances, and runs
 * each started service's intent (an IntentService's on its handler, as its worker would).
 */
final class Host {
    final Application app = RuntimeEnvironment.getApplication();
    final ShadowApplication shadowApp = shadowOf(app);
    final Map<Class<?>, Service> running = new HashMap<Class<?>, Service>();
    private int startId;

    Host() {
        // Every media source lasts 5 s and prepares in 10 ms.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(5000, 10));
        // The screens bind the cache service with a plain intent for its class; any other bind
        // is the audio service's.
        Service cache = start(AudioCacheService.class);
        shadowApp.setComponentNameAndServiceForBindServiceForIntent(new Intent(app, AudioCacheService.class),
                new ComponentName(app, AudioCacheService.class), cache.onBind(null));
        shadowApp.setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
                start(AudioService.class).onBind(null));
    }

    <T extends Service> T service(Class<T> type) {
        return type.cast(running.get(type));
    }

    private Service start(Class<? extends Service> type) {
        Service service = Robolectric.buildService(type).create().get();
        running.put(type, service);
        return service;
    }

    /** Runs the main looper and the started services until nothing is left to do. */
    void settle() {
        for (int round = 0; round < 50; round++) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent intent = shadowApp.getNextStartedService();
            if (intent == null) {
                return;
            }
            // Robolectric records a bind as a start too; the cache service is bound with no action.
            if (intent.getAction() == null && AudioCacheService.class.getName().equals(intent.getComponent().getClassName())) {
                continue;
            }
            try {
                Class<?> type = Class.forName(intent.getComponent().getClassName());
                if (IntentService.class.isAssignableFrom(type)) {
                    Robolectric.buildIntentService(type.asSubclass(IntentService.class), intent)
                            .create().handleIntent().destroy();
                } else {
                    Service service = running.get(type);
                    if (service == null) {
                        service = Robolectric.buildService(type.asSubclass(Service.class), intent).create().get();
                        running.put(type, service);
                    }
                    service.onStartCommand(intent, 0, ++startId);
                }
            } catch (ClassNotFoundException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Lets background work (AsyncTasks) finish and its results reach the main thread. */
    void await(java.util.function.BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            settle();
        }
    }

    /** Starts stubs/RadioServer on port 8000, where the screens' track arrays point. */
    static Process startRadio() throws Exception {
        Process radio = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
                "stubs/RadioServer.java", "8000").redirectErrorStream(true).start();
        String line = new BufferedReader(new InputStreamReader(radio.getInputStream())).readLine();
        if (line == null || !line.startsWith("RadioServer listening")) {
            radio.destroy();
            throw new IllegalStateException("RadioServer did not start: " + line);
        }
        return radio;
    }
}
