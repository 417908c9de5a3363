// Stand-in for the support library's LocalBroadcastManager (not served here): delivers an intent
// to the receivers registered in this process for its action, on the main thread.
package android.support.v4.content;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class LocalBroadcastManager {
    private static LocalBroadcastManager instance;

    private final Context context;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final List<BroadcastReceiver> receivers = new ArrayList<>();
    private final List<IntentFilter> filters = new ArrayList<>();

    private LocalBroadcastManager(Context context) {
        this.context = context;
    }

    public static synchronized LocalBroadcastManager getInstance(Context context) {
        if (instance == null) {
            instance = new LocalBroadcastManager(context.getApplicationContext());
        }
        return instance;
    }

    public synchronized void registerReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        receivers.add(receiver);
        filters.add(filter);
    }

    public synchronized void unregisterReceiver(BroadcastReceiver receiver) {
        int index;
        while ((index = receivers.indexOf(receiver)) >= 0) {
            receivers.remove(index);
            filters.remove(index);
        }
    }

    /**
     * True when a registered receiver takes the intent.
     */
    public synchronized boolean sendBroadcast(final Intent intent) {
        boolean taken = false;
        for (int i = 0; i < receivers.size(); i++) {
            // Only the action is compared in this stub, unlike the support library, which also
            // checks the filter's data type, scheme and categories through IntentFilter.match.
            if (filters.get(i).hasAction(intent.getAction())) {
                final BroadcastReceiver receiver = receivers.get(i);
                main.post(() -> receiver.onReceive(context, intent));
                taken = true;
            }
        }
        return taken;
    }
}
