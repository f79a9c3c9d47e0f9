package com.mivorio.dev230101.app279721;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowService;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.robolectric.Shadows.shadowOf;

/**
 * The device's part under Robolectric, which only records started services and hands a binder to
 * bindService only when one is registered. This runs each recorded start on the one instance of
 * its service, destroys a service that stopped itself and is not bound, registers the binders of
 * the services the screen binds, lets AsyncTasks run when asked and gives every media source one
 * second of sound, as the device would.
 */
public class Device {
    public final Application app = RuntimeEnvironment.getApplication();
    /**
     * Keyed by class name: there is one controller, and so one instance, per service class until
     * settle destroys it.
     */
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    /**
     * The id of each service's latest start; a stopSelf with this id means the service has
     * finished.
     */
    private final Map<String, Integer> lastStartIds = new HashMap<>();
    /**
     * Services the screen binds are never destroyed by settle, whatever they stop.
     */
    private final List<String> bound = new ArrayList<>();
    private final List<Intent.FilterComparison> bindIntents = new ArrayList<>();
    private final PausedExecutorService executor = new PausedExecutorService();
    /**
     * Start ids rise across all services and begin at 1.
     */
    private int startId;

    public Device() {
        // This must come before any service is created, or the services' receivers would sit on a
        // broadcast manager that is thrown away.
        freshProcess();
        // Every source reports a duration of 1000 ms and no preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        // AsyncTasks wait on this executor and run only inside settle.
        ShadowPausedAsyncTask.overrideExecutor(executor);
        SoundboardService soundboard = bindable(new Intent("com.mivorio.dev230101.app279721.soundboard.action.START", null, app, SoundboardService.class), SoundboardService.class);
        bindable(new Intent(app, AudioCacheService.class), AudioCacheService.class);
        // Any other bind (the screen's play intent) reaches the sound board service.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, SoundboardService.class), soundboard.onBind(null));
    }

    /**
     * A new device runs a new process of the app, so the app's static state (and the local
     * broadcast manager with the receivers of an earlier device's services) starts empty.
     */
    private static void freshProcess() {
        Audio30767_PlaylistManager.setCurrentPlaylist(null);
        AudioService.setLoadedPlaylist(null);
        AudioService.setExpandedPlaylist(null);
        try {
            // Both fields are static, so null is passed as the owner; a renamed field ends in
            // IllegalStateException.
            for (Field field : new Field[] {AudioCacheService.class.getDeclaredField("cacheMaps"),
                    LocalBroadcastManager.class.getDeclaredField("mInstance")}) {
                field.setAccessible(true);
                field.set(null, null);
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The one instance of a service, created on first use. */
    @SuppressWarnings("unchecked")
    public <T extends Service> T service(Class<T> type) {
        ServiceController<? extends Service> controller = services.get(type.getName());
        if (controller == null) {
            controller = Robolectric.buildService(type).create();
            services.put(type.getName(), controller);
        }
        return (T) controller.get();
    }

    private <T extends Service> T bindable(Intent intent, Class<T> type) {
        T service = service(type);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(), service.onBind(intent));
        bound.add(type.getName());
        bindIntents.add(new Intent.FilterComparison(intent));
        return service;
    }

    /** Hands one started intent to its service, as the system does. */
    public void deliver(Intent intent) {
        try {
            // The intent must name its component, and that class must be a Service.
            Class<? extends Service> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
            service(type).onStartCommand(intent, 0, ++startId);
            lastStartIds.put(type.getName(), startId);
        } catch (ClassNotFoundException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /**
     * Runs everything that is waiting: main-thread messages, AsyncTasks, started services and their
     * worker threads, until nothing more comes.
     */
    public void settle() {
        boolean worked = true;
        // Each pass may cause more work, so passes repeat until one does nothing.
        while (worked) {
            shadowOf(Looper.getMainLooper()).idle();
            worked = executor.runAll() > 0;
            Intent intent;
            while ((intent = shadowOf(app).getNextStartedService()) != null) {
                // Robolectric records a bind as a start too; a bind starts nothing.
                if (!bindIntents.contains(new Intent.FilterComparison(intent))) {
                    deliver(intent);
                }
                // Even a skipped bind counts as work, which costs at most one extra pass.
                worked = true;
            }
            // Iterates over a copy because destroyed services are removed from the map inside the
            // loop.
            for (ServiceController<? extends Service> controller : new ArrayList<>(services.values())) {
                Service service = controller.get();
                if (service instanceof IntentService) {
                    // The IntentService handles its intents on its own looper; idling it has them
                    // handled before the stop check below.
                    shadowOf(workerLooper((IntentService) service)).idle();
                }
                ShadowService shadow = shadowOf(service);
                String name = service.getClass().getName();
                Integer last = lastStartIds.get(name);
                // A service is destroyed only if it was started and then stopped itself fully or
                // with its latest start id; the null check comes first so the comparisons do not
                // unbox null.
                if (!bound.contains(name) && last != null
                        && (shadow.isStoppedBySelf() || shadow.getStopSelfId() == last || shadow.getStopSelfResultId() == last)) {
                    controller.destroy();
                    // A later start of this class builds a new instance.
                    services.remove(name);
                    lastStartIds.remove(name);
                    worked = true;
                }
            }
            // onDestroy or worker threads may have posted to the main thread, which needs another
            // pass.
            worked |= !shadowOf(Looper.getMainLooper()).isIdle();
        }
    }

    private static Looper workerLooper(IntentService service) {
        try {
            Field field = IntentService.class.getDeclaredField("mServiceLooper");
            field.setAccessible(true);
            return (Looper) field.get(service);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
