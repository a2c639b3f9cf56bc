/*
 * Forwards every broadcast it receives to one listener, passing on only the intent; the listener
 * must not be null.
 */
package app.feed.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/** Hands the sync broadcast to its listener. */
public class SyncReceiver extends BroadcastReceiver {
    private final SyncReceiverListener listener;

    public SyncReceiver(SyncReceiverListener listener) {
        this.listener = listener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        listener.onSyncReceived(intent);
    }
}
