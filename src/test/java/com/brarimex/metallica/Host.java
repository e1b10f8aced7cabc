/*
 * Resets the static state that tests share, as at a new process start, and keeps one started
 * Robolectric controller per service class. Intents the app passes to startService are queued by
 * Robolectric until runUntil or deliverNext hands them to those controllers. A service that
 * stopped itself after its latest start is destroyed and forgotten, so a later start builds a new
 * instance. Tests create a Host, register listeners with listen, send intents, then call runUntil
 * with the condition they wait for.
 */
package com.brarimex.metallica;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowService;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

/**
 * Does for the app what Android does, under Robolectric: a new process's state, one instance of
 * each service, started by the intents the app sends and destroyed once it stops itself, and
 * bindings that reach it. Background threads run freely; the main looper runs in runUntil.
 */
final class Host {
    final Application app = RuntimeEnvironment.getApplication();
    /**
     * Keyed by service class name; an entry is removed once its service is destroyed.
     */
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    /**
     * The id of each service's latest start, compared with the id it passes to stopSelf.
     */
    private final Map<String, Integer> lastStartIds = new HashMap<>();
    /**
     * One counter for all services, raised before each start, so the first start id is 1 and ids
     * never repeat.
     */
    private int startId;

    Host() throws Exception {
        // As at a process start: no static state, and java.io.tmpdir in the app's cache folder
        Audio171054_PlaylistManager.setLastPlaylist(null);
        AudioService.playlist = null;
        Field caches = AudioCacheService.class.getDeclaredField("caches");
        caches.setAccessible(true);
        caches.set(null, null);
        // Clearing the LocalBroadcastManager singleton makes getInstance build a new one, so
        // receivers registered by an earlier test no longer get broadcasts.
        Field broadcasts = LocalBroadcastManager.class.getDeclaredField("mInstance");
        broadcasts.setAccessible(true);
        broadcasts.set(null, null);
        System.setProperty("java.io.tmpdir", app.getCacheDir().getPath());
        // Bindings to the cache service reach its one instance
        AudioCacheService cache = service(AudioCacheService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, AudioCacheService.class), cache.onBind(null));
    }

    @SuppressWarnings("unchecked")
    <T extends Service> T service(Class<T> type) {
        return (T) controller(type.getName()).get();
    }

    @SuppressWarnings("unchecked")
    private ServiceController<? extends Service> controller(String className) {
        // create() runs onCreate only when the class name is first seen; an unknown name becomes
        // an IllegalArgumentException.
        return services.computeIfAbsent(className, name -> {
            try {
                return Robolectric.buildService((Class<? extends Service>) Class.forName(name)).create();
            } catch (ClassNotFoundException e) {
                throw new IllegalArgumentException(e);
            }
        });
    }

    // Records the local broadcasts of the given actions
    List<Intent> listen(String... actions) {
        // The test thread reads this list while receivers add to it, so a copy-on-write list
        // avoids concurrent modification during iteration.
        final List<Intent> received = new CopyOnWriteArrayList<>();
        IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction(action);
        }
        // An intent's categories must all be in the filter, so this lets broadcasts that carry the
        // default category match too.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, filter);
        return received;
    }

    // Delivers the intents the app sent to services and runs the main looper until done holds
    void runUntil(BooleanSupplier done) throws InterruptedException {
        // The condition has 20 seconds of wall time to hold.
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            // Runs the tasks posted to the main looper, such as the receivers of local broadcasts.
            shadowOf(Looper.getMainLooper()).idle();
            while (deliverNext()) {
                // each intent that the app sent, in turn
            }
            // A service that stopped itself after its last start is destroyed
            services.entrySet().removeIf(entry -> {
                ShadowService shadow = shadowOf(entry.getValue().get());
                // A service started with ids 3 and then 5 that calls stopSelf(3) stays alive,
                // because 3 is not its last start id; stopSelf(5) destroys it.
                boolean stopped = shadow.isStoppedBySelf()
                        && shadow.getStopSelfId() == lastStartIds.getOrDefault(entry.getKey(), -1);
                if (stopped) {
                    entry.getValue().destroy();
                }
                return stopped;
            });
            // Checked only after delivery and destruction, so the condition sees their effects.
            if (done.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("Timed out");
            }
            // The pause lets background threads progress between passes.
            Thread.sleep(5);
        }
    }

    // Delivers the next intent that the app sent to a service, if any
    boolean deliverNext() {
        // Takes the intent off Robolectric's queue, so each one is handled once.
        Intent intent = shadowOf(app).getNextStartedService();
        if (intent != null) {
            String name = intent.getComponent().getClassName();
            // Robolectric lists a bind with the starts: Android doesn't start the service for it
            if (intent.getAction() != null || !name.equals(AudioCacheService.class.getName())) {
                lastStartIds.put(name, ++startId);
                controller(name).withIntent(intent).startCommand(0, startId);
            }
        }
        // True even for a skipped bind, so the caller keeps draining the queue.
        return intent != null;
    }

    // The first of the received broadcasts with the given action, or null
    static Intent first(List<Intent> received, String action) {
        // Linear scan in arrival order.
        for (Intent intent : received) {
            if (action.equals(intent.getAction())) {
                return intent;
            }
        }
        return null;
    }
}
