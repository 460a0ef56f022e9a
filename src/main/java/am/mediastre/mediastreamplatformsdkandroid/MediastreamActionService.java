package am.mediastre.mediastreamplatformsdkandroid;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives the notification's previous, play and next actions and relays each to
 * MediastreamPlayerService's receiver as a "MINIPLAYER_TRACK" broadcast.
 */
public class MediastreamActionService extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // Only the incoming action's name is relayed; any extras on the incoming intent are not
        // copied.
        context.sendBroadcast(new Intent("MINIPLAYER_TRACK").putExtra("actionname", intent.getAction()));
    }
}
