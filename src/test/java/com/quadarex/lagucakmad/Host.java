package com.quadarex.lagucakmad;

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

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

/**
 * Plays the host's part under Robolectric: starts each service that the app starts (one instance
 * a class, as Android keeps it), answers binds to AudioCacheService with its binder, and runs the
 * main looper so that local broadcasts and posted work arrive.
 */
final class Host {
    final Application app = RuntimeEnvironment.getApplication();
    final Map<Class<?>, Service> services = new HashMap<>();
    /**
     * Created after app and services, which its creation uses, so the field order matters.
     */
    final AudioCacheService cacheService = service(AudioCacheService.class);
    private int startId;

    Host() {
        // a new process has no cache maps registered
        AudioCacheService.registerCache(AudioplayerActivity.CACHE_FILENAME, null);
        // Every bind to AudioCacheService gets this instance's binder, so all clients share
        // cacheService.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioCacheService.class), cacheService.onBind(null));
    }

    @SuppressWarnings("unchecked")
    <T extends Service> T service(Class<T> serviceClass) {
        // One instance per class, created on first use.
        return (T) services.computeIfAbsent(serviceClass, c -> Robolectric.buildService(serviceClass).create().get());
    }

    /** The local broadcasts of {@code actions} from now on, in the order they arrive. */
    List<Intent> record(String... actions) {
        final List<Intent> broadcasts = new ArrayList<>();
        IntentFilter filter = new IntentFilter();

        for (String action : actions) {
            filter.addAction(action);
        }
        // An intent carrying CATEGORY_DEFAULT matches only a filter that lists it.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
        return broadcasts;
    }

    /** Starts each service started since the last call with its intent; returns the last intent. */
    @SuppressWarnings("unchecked")
    Intent startServices() {
        Intent intent;
        Intent last = null;

        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            try {
                // Start ids keep counting across calls, as the platform hands them out.
                service((Class<? extends Service>) Class.forName(intent.getComponent().getClassName())).onStartCommand(intent, 0, ++startId);
            } catch (ClassNotFoundException e) {
                // A started class that cannot be found fails the test.
                throw new AssertionError(e);
            }
            last = intent;
        }
        return last;
    }

    /** Plays the host until {@code condition} holds; fails after ten seconds. */
    void runUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;

        while (true) {
            // Starts run first, so the idle below runs any work they post.
            startServices();
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            // Checked after the condition, so the last pass can still succeed.
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            try {
                // A short pause lets background threads move between passes.
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
