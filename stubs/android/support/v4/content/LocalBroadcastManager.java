/*
 * Stand-in for the support library's LocalBroadcastManager, whose version the app uses is not
 * served: delivers broadcasts within the process, on the main thread, to each receiver whose
 * filter matches.
 */
package android.support.v4.content;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public final class LocalBroadcastManager {
    private static LocalBroadcastManager instance;

    private final Context context;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<BroadcastReceiver> receivers = new ArrayList<>();
    private final List<IntentFilter> filters = new ArrayList<>();

    private LocalBroadcastManager(Context context) {
        this.context = context;
    }

    public static synchronized LocalBroadcastManager getInstance(Context context) {
        Context appContext = context.getApplicationContext();

        // A new instance replaces the old one whenever the application context differs, which
        // drops the receivers registered under the earlier context. The support library keeps its
        // first instance for the life of the process.
        if ((instance == null) || (instance.context != appContext)) {
            instance = new LocalBroadcastManager(appContext);
        }
        return instance;
    }

    public synchronized void registerReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        receivers.add(receiver);
        filters.add(filter);
    }

    public synchronized void unregisterReceiver(BroadcastReceiver receiver) {
        for (int i = receivers.size() - 1; i >= 0; i--) {
            if (receivers.get(i) == receiver) {
                receivers.remove(i);
                filters.remove(i);
            }
        }
    }

    public synchronized boolean sendBroadcast(final Intent intent) {
        final List<BroadcastReceiver> matched = new ArrayList<>();

        for (int i = 0; i < receivers.size(); i++) {
            if (filters.get(i).match(context.getContentResolver(), intent, false, "LocalBroadcastManager") >= 0) {
                matched.add(receivers.get(i));
            }
        }
        if (matched.isEmpty()) {
            return false;
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                for (BroadcastReceiver receiver : matched) {
                    if (isRegistered(receiver)) {
                        receiver.onReceive(context, intent);
                    }
                }
            }
        });
        return true;
    }

    private synchronized boolean isRegistered(BroadcastReceiver receiver) {
        return receivers.contains(receiver);
    }
}
