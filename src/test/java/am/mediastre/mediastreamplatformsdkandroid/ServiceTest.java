/*
 * Checks that the player service, once set up with a config, the activity and its container, runs
 * in the foreground behind a notification whose middle action toggles play and pause. It also
 * checks that a stopforeground intent stops the service, even when no start came first.
 * Robolectric builds each service and drives it with intents whose action is the package name plus
 * ".action." and a verb.
 */
package am.mediastre.mediastreamplatformsdkandroid;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

public class ServiceTest extends PlayerTestBase {

    @Test
    public void theServicePlaysBehindANotificationWhoseActionsControlIt() throws Exception {
        ExampleActivity activity = host();
        Events events = new Events();
        MediastreamPlayerConfig config = config("vodhls", MediastreamPlayerConfig.VideoTypes.VOD);
        config.NotificationImageUrl = "https://media.video-cdn.example/slow/poster.png";
        MediastreamPlayerService.setupService(config, activity, activity.container, events);
        String actions = activity.getPackageName() + ".action.";
        long start = System.currentTimeMillis();
        ServiceController<MediastreamPlayerService> controller = Robolectric.buildService(MediastreamPlayerService.class,
                new Intent(actions + "startforeground")).create().startCommand(0, 1);
        // The elapsed time is measured from before the build, so 4000 ms or more means the start
        // waited for the notification image to load.
        assertTrue("the start waited for the image", System.currentTimeMillis() - start < 4000);

        Notification notification = shadowOf(controller.get()).getLastForegroundNotification();
        // Expected icons in action order: gray previous, pause in the middle, gray next.
        assertArrayEquals(new int[]{R.drawable.ic_previous_notification_gray, R.drawable.ic_pause_notification,
                R.drawable.ic_next_notification_gray}, icons(notification));
        // Waits for onReady before reading the service's player, so the actions below act on a
        // prepared player.
        events.waitFor("onReady");
        MediastreamPlayer player = MediastreamPlayerService.getMsPlayer();

        // The same middle action is sent twice: the first send must start playback and the second
        // must pause it, so it works as a toggle.
        notification.actions[1].actionIntent.send();
        idleUntil("play from the notification", player::isPlaying);
        notification.actions[1].actionIntent.send();
        idleUntil("pause from the notification", () -> !player.isPlaying());

        // Reusing the controller with a new intent and start id 2 delivers the stop to the same
        // service instance.
        controller.withIntent(new Intent(actions + "stopforeground")).startCommand(0, 2);
        assertTrue(shadowOf(controller.get()).isStoppedBySelf());
        // Both the self-stop and the removal of the foreground state are checked, since either one
        // could happen without the other.
        assertTrue(shadowOf(controller.get()).isForegroundStopped());
    }

    @Test
    public void aStopBeforeAnyStartStopsTheService() {
        ExampleActivity activity = host();
        MediastreamPlayerService.setupService(config("vod1", MediastreamPlayerConfig.VideoTypes.VOD), activity, activity.container);
        ServiceController<MediastreamPlayerService> controller = Robolectric.buildService(MediastreamPlayerService.class,
                new Intent(activity.getPackageName() + ".action.stopforeground")).create().startCommand(0, 1);
        assertTrue(shadowOf(controller.get()).isStoppedBySelf());
    }

    /**
     * Maps each action to its icon's resource id, in action order, so the whole set can be
     * compared at once; every action must carry a resource icon.
     */
    private static int[] icons(Notification notification) {
        int[] icons = new int[notification.actions.length];
        for (int i = 0; i < icons.length; i++) {
            icons[i] = notification.actions[i].getIcon().getResId();
        }
        return icons;
    }
}
