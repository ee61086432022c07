package com.dorvezo.everglow.adios;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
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

    /** Runs stubs/RadioServer on port 8000, where the screens' track arrays point, for a test class. */
    static ExternalResource radio() {
        return new ExternalResource() {
            private java.lang.Process radio;

            @Override
            protected void before() throws Throwable {
                radio = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
                        "stubs/RadioServer.java", "8000").redirectErrorStream(true).start();
                String line = new BufferedReader(new InputStreamReader(radio.getInputStream())).readLine();
                if (line == null || !line.startsWith("RadioServer listening")) {
                    after();
                    throw new IllegalStateException("RadioServer did not start: " + line);
                }
            }

            @Override
            protected void after() {
                radio.destroy();
                try {
                    radio.waitFor();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
        };
    }

    /** The screen's track list, laid out as on a phone screen. */
    static RecyclerView list(Activity screen) {
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 1600);
        return list;
    }

    /** Builds a track's context menu as a long press does, and picks the entry of the group. */
    <T extends Activity & PlaylistAdapter.OnTrackMenuListener> void chooseFromTrackMenu(T screen, int position, int group) {
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        screen.onCreateTrackContextMenu(menu, position);
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (item.getGroupId() == group) {
                screen.onContextItemSelected(item);
                settle();
                return;
            }
        }
        throw new AssertionError("no entry of group " + group);
    }

    /** Waits for the track-info dialog and returns the text of one of its fields. */
    String trackInfo(int id) throws InterruptedException {
        await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(R.id.scrollview) != null);
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(id)).getText().toString();
    }
}
