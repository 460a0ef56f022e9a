/*
 * Checks the VOD path end to end. A media fetched by id plays to its end and is tracked, while a
 * direct source skips embed and tracking. An unknown id or a missing network reports errors, and
 * both constructors that take a PlayerView work. Reloads and 404 media raise errors, a second run
 * to the end gives a second onEnd, and release stops the player and its reconnect timers. Tests
 * drive the player through the base class helpers, then check listener events, skin views and what
 * PlatformServer received.
 */
package am.mediastre.mediastreamplatformsdkandroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.ui.PlayerView;

import java.time.Duration;
import java.util.List;
import java.util.Set;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

public class VodPlaybackTest extends PlayerTestBase {

    @Test
    public void vodByIdFetchesItsEmbedJsonPlaysToTheEndAndIsTracked() {
        ExampleActivity activity = host("id", "vodhls", "type", "VOD");
        MediastreamPlayer player = activity.player;
        Events events = events(player);
        settle();
        player.play();

        // The media URL carries uid, pid and sid, then proto, res, sdk, at and dnt, with none of
        // the optional keys such as an or c.
        assertEquals("https://media.video-cdn.example/media/hls/index.m3u8?uid=uid1&pid=pid1&sid=sid1"
                + "&proto=https&res=nullxnull&sdk=true&at=android-app&dnt=true", player.getCurrentUrl());
        TextView title = activity.container.findViewById(R.id.vod_txt_title);
        assertEquals("Sample HLS VOD", title.getText().toString());
        assertEquals(View.VISIBLE, activity.container.findViewById(R.id.video_skin_vod).getVisibility());

        events.waitFor("onEnd");
        // content_end may be tracked after onEnd fires, so it is awaited before the whole set is
        // checked.
        idleUntil("content_end tracked", () -> server.eventNames().contains("content_end"));
        assertTrue(server.eventNames().containsAll(List.of("player_loaded", "play", "content_end")));
        // The first tracked event must carry the account id acc1.
        assertEquals("acc1", server.events.get(0).optString("account_id"));
    }

    @Test
    public void directSourcePlaysWithoutEmbedOrTracking() {
        ExampleActivity activity = host("src", "https://media.video-cdn.example/media/tone.wav");
        Events events = events(activity.player);
        activity.player.play();
        events.waitFor("onEnd");
        assertTrue(activity.player.isPlayingLocalSource());

        MediastreamPlayerConfig next = new MediastreamPlayerConfig();
        next.src = "https://media.video-cdn.example/media/tone.wav";
        // Reloading with another src must raise both onNewSourceAdded and onLocalSourceAdded.
        activity.player.reloadPlayer(next);
        assertTrue(events.has("onNewSourceAdded") && events.has("onLocalSourceAdded"));
        // seen is emptied, so the onEnd waited for next must come from the reloaded source.
        events.seen.clear();
        events.waitFor("onEnd");
        // Neither source may cause a request to the embed path or the tracking path.
        assertTrue(server.requestsTo("/video/").isEmpty());
        assertTrue(server.requestsTo("/inbound/").isEmpty());
    }

    @Test
    public void unknownIdShowsTheServersMessageAndReportsItToLateCallbacks() {
        ExampleActivity activity = host("id", "nope", "type", "VOD");
        String message = "The video nope does not exist";
        // The server's error text is shown in the skin's message layout.
        assertEquals(View.VISIBLE, activity.container.findViewById(R.id.message_layout).getVisibility());
        assertEquals(message, ((TextView) activity.container.findViewById(R.id.message_text_view)).getText().toString());

        // The listener is attached after the failure, yet it must still receive onError and
        // onEmbedErrors with the message as JSON.
        Events events = events(activity.player);
        assertTrue(events.has("onError:" + message));
        assertTrue(events.seen.contains("onEmbedErrors:{\"message\":\"" + message + "\"}"));
    }

    @Test
    public void withoutNetworkARetryDialogShowsAndCommandsReportNetworkError() {
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo online = connectivity.getActiveNetworkInfo();
        // The active network is removed before the player is built; it is kept in online so the
        // retry below can restore it.
        shadowOf(connectivity).setActiveNetworkInfo(null);

        ExampleActivity activity = host("id", "vod1", "type", "VOD");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Network Error", shadowOf(dialog).getTitle().toString());
        assertEquals("Retry", dialog.getButton(AlertDialog.BUTTON_NEUTRAL).getText().toString());
        Events events = events(activity.player);
        activity.player.play();
        // A command given while offline reports onError with the dialog's Network Error text.
        assertTrue(events.has("onError:Network Error"));

        shadowOf(connectivity).setActiveNetworkInfo(online);
        // Restoring the network and pressing Retry must load the media through to onReady.
        dialog.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        events.waitFor("onReady");
    }

    @Test
    public void playersBuiltWithAGivenPlayerViewAnswerThemselves() {
        // Runs once for each constructor that takes a PlayerView: 0 picks the five-argument one
        // and 1 the four-argument one.
        for (int constructor = 0; constructor < 2; constructor++) {
            ExampleActivity activity = host();
            PlayerView view = new PlayerView(activity);
            FrameLayout container = activity.container;
            MediastreamPlayerConfig config = config("vod1", MediastreamPlayerConfig.VideoTypes.VOD);
            MediastreamPlayer player = constructor == 0
                    ? new MediastreamPlayer(activity, activity, view, config, container)
                    : new MediastreamPlayer(activity, config, container, view);
            Events events = events(player);
            events.waitFor("onReady");
            // Either player must read back the 2000 ms duration of vod1.
            assertEquals(2000, player.getDuration());
        }
    }

    @Test
    public void everyCallbackHearsAnEmbedErrorOnReload() {
        MediastreamPlayer player = play(config("vod1", MediastreamPlayerConfig.VideoTypes.VOD));
        Events first = events(player);
        // Two listeners sit on the same player, and the error from reloading to an unknown id must
        // reach both of them.
        Events second = events(player);
        first.waitFor("onReady");

        player.reloadPlayer(config("nope", MediastreamPlayerConfig.VideoTypes.VOD));
        for (Events events : List.of(first, second)) {
            assertTrue(events.has("onError:The video nope does not exist"));
            assertTrue(events.seen.stream().anyMatch(e -> e.startsWith("onEmbedErrors:")));
        }
    }

    @Test
    public void aMediaThatAnswers404IsTrackedAsAFatalError() throws Exception {
        MediastreamPlayer player = play(config("vod404", MediastreamPlayerConfig.VideoTypes.VOD));
        Events events = events(player);
        idleUntil("a playback error", () -> events.seen.stream().anyMatch(e -> e.startsWith("onPlaybackErrors:")));
        // The tracked error is looked for only after release, so releasing must not drop it.
        player.releasePlayer();

        idleUntil("the error tracked", () -> server.eventNames().contains("error"));
        // The data of the first tracked error must mark a SOURCE error as fatal, with the flag
        // sent as the string "true".
        JSONObject error = server.events.get(server.eventNames().indexOf("error")).getJSONObject("data");
        assertEquals("SOURCE", error.getString("type"));
        assertEquals("true", error.getString("fatal"));
    }

    @Test
    public void aBufferingInTheLastSecondEndsTheVodOnce() {
        MediastreamPlayer player = play(config("vod1", MediastreamPlayerConfig.VideoTypes.VOD));
        Events events = events(player);
        events.waitFor("onReady");
        player.play();
        events.waitFor("onEnd");

        // The time stands at the end now, so the seek's buffering falls in the last second.
        player.seekTo(1500);
        // Idling the main looper for 2 s runs any delayed end handling, so a third onEnd would be
        // counted; exactly one onEnd per run is expected.
        idleUntil("the second run ended", () -> player.msPlayer.getPlaybackState() == Player.STATE_ENDED);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(2, events.seen.stream().filter("onEnd"::equals).count());

        // A seek followed at once by release, then 2 s of idling: delayed work left by the seek
        // must not throw once the player is gone.
        player.seekTo(1500);
        player.releasePlayer();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }

    @Test
    public void releaseStopsThePlayerAndItsReconnectPingsWithCastOn() throws Exception {
        MediastreamPlayerConfig config = config("vod1", MediastreamPlayerConfig.VideoTypes.VOD);
        config.automaticallyReconect = true;
        config.castAvailable = true;
        config.autoplay = true;
        // Threads that exist before the player is built are recorded, so only new threads named
        // Timer-, the java.util.Timer default, are checked.
        Set<Thread> before = Thread.getAllStackTraces().keySet();
        MediastreamPlayer player = play(config);
        events(player).waitFor("onPlay");

        player.releasePlayer();
        assertNull(player.msPlayer);
        // Each new timer thread gets up to 2 s to end after release and must no longer be alive.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (!before.contains(thread) && thread.getName().startsWith("Timer-")) {
                thread.join(2000);
                assertFalse(thread.getName() + " still runs", thread.isAlive());
            }
        }
    }
}
