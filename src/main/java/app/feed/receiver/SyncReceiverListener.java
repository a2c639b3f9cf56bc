/*
 * The single callback that SyncReceiver passes its broadcast intent to.
 */
package app.feed.receiver;

import android.content.Intent;

/** Told when a sync has finished (the ApplicationContext's syncRefreshAction broadcast). */
public interface SyncReceiverListener {
    void onSyncReceived(Intent intent);
}
