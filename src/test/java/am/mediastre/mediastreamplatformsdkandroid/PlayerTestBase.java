/*
 * Shared harness for player tests under Robolectric: one stub platform server kept in a static
 * field for all subclasses, hosts built from ExampleActivity, and helpers that pump the paused
 * main looper until a condition holds. Tests drive time themselves. idleUntil advances the looper
 * clock in steps and sleeps briefly so work on other threads can finish, while settle runs only
 * what is due now. Events records callbacks as strings that tests check or wait on.
 */
package am.mediastre.mediastreamplatformsdkandroid;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubs.PlatformServer;

@RunWith(RobolectricTestRunner.class)
public abstract class PlayerTestBase {
    static PlatformServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        if (server == null) {
            // Started only while the static field is empty, so later test classes reuse the same
            // server.
            server = PlatformServer.start();
        }
    }

    @Before
    public void clearServer() {
        // Runs before every test method, so tests sharing the one server each start from its
        // cleared state.
        server.clear();
    }

    /** ExampleActivity started with the given extras, as name, value pairs. */
    static ExampleActivity host(String... extras) {
        Intent intent = new Intent();
        // Extras go in pairs, so an odd count fails with an index error on the last name.
        for (int i = 0; i < extras.length; i += 2) {
            intent.putExtra(extras[i], extras[i + 1]);
        }
        // setup runs create, start and resume; with no id or src extra, the activity builds no
        // player itself.
        return Robolectric.buildActivity(ExampleActivity.class, intent).setup().get();
    }

    static MediastreamPlayer play(MediastreamPlayerConfig config) {
        // Hosted with no extras, so the only player in the container is the one built here.
        ExampleActivity activity = host();
        return new MediastreamPlayer(activity, config, activity.container);
    }

    static MediastreamPlayerConfig config(String id, MediastreamPlayerConfig.VideoTypes type) {
        MediastreamPlayerConfig config = new MediastreamPlayerConfig();
        config.id = id;
        config.type = type;
        return config;
    }

    /** Runs the main looper, as the app's would run, until the condition holds. */
    static void idleUntil(String what, BooleanSupplier condition) {
        idleUntil(what, condition, Duration.ofMillis(10));
    }

    /** As above, moving the clock by the step each round: a zero step holds a stream's position. */
    static void idleUntil(String what, BooleanSupplier condition, Duration step) {
        // The 20 s deadline is wall-clock time, independent of the looper clock that idleFor
        // advances.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("Timed out waiting for " + what);
            }
            // Advances the main looper's clock by the step and runs the tasks that become due;
            // with a zero step, only tasks already due run.
            shadowOf(Looper.getMainLooper()).idleFor(step);
            // The short real sleep lets work on other threads post its results before the next
            // check.
            sleep(5);
        }
    }

    /**
     * Lets the tracking batches in flight get their answers without moving the clock: the player
     * drops events that are added while a batch waits for its answer.
     */
    static void settle() {
        for (int i = 0; i < 30; i++) {
            // idle runs what is due without moving the clock; 30 rounds of about 10 ms give other
            // threads roughly 300 ms of real time.
            shadowOf(Looper.getMainLooper()).idle();
            sleep(10);
        }
    }

    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            // Interruption becomes an unchecked failure, so the helpers need no throws clause.
            throw new IllegalStateException(e);
        }
    }

    static Events events(MediastreamPlayer player) {
        Events events = new Events();
        player.addPlayerCallback(events);
        return events;
    }

    /** Records each callback as its name, with the argument after a colon where it has one. */
    static class Events implements MediastreamPlayerCallback {
        /**
         * Copy-on-write, so the test thread can scan the list while callbacks append to it,
         * without extra locking.
         */
        final List<String> seen = new CopyOnWriteArrayList<>();

        boolean has(String event) {
            // Exact match, so an event with an argument must be named with it, e.g.
            // "onCastAvailable:true".
            return seen.contains(event);
        }

        void waitFor(String event) {
            // Uses the default 10 ms step, so waiting also moves the looper clock forward.
            idleUntil(event, () -> has(event));
        }

        @Override public void onPlay() { seen.add("onPlay"); }
        @Override public void onPause() { seen.add("onPause"); }
        @Override public void onEnd() { seen.add("onEnd"); }
        @Override public void onReady() { seen.add("onReady"); }
        @Override public void onBuffering() { seen.add("onBuffering"); }
        @Override public void onError(String error) { seen.add("onError:" + error); }
        @Override public void onNext() { seen.add("onNext"); }
        @Override public void onPrevious() { seen.add("onPrevious"); }
        @Override public void onFullscreen() { seen.add("onFullscreen"); }
        @Override public void offFullscreen() { seen.add("offFullscreen"); }
        @Override public void onNewSourceAdded() { seen.add("onNewSourceAdded"); }
        @Override public void onLocalSourceAdded() { seen.add("onLocalSourceAdded"); }
        @Override public void onAdPlay() { seen.add("onAdPlay"); }
        @Override public void onAdPause() { seen.add("onAdPause"); }
        @Override public void onAdLoaded() { seen.add("onAdLoaded"); }
        @Override public void onAdResume() { seen.add("onAdResume"); }
        @Override public void onAdEnded() { seen.add("onAdEnded"); }
        @Override public void onAdBuffering() { seen.add("onAdBuffering"); }
        @Override public void onAdError() { seen.add("onAdError"); }
        @Override public void onConfigChange(MediastreamMiniPlayerConfig config) { seen.add("onConfigChange"); }
        @Override public void onCastAvailable(Boolean availability) { seen.add("onCastAvailable:" + availability); }
        @Override public void onCastSessionStarting() { seen.add("onCastSessionStarting"); }
        @Override public void onCastSessionStarted() { seen.add("onCastSessionStarted"); }
        @Override public void onCastSessionStartFailed() { seen.add("onCastSessionStartFailed"); }
        @Override public void onCastSessionEnding() { seen.add("onCastSessionEnding"); }
        @Override public void onCastSessionEnded() { seen.add("onCastSessionEnded"); }
        @Override public void onCastSessionResuming() { seen.add("onCastSessionResuming"); }
        @Override public void onCastSessionResumed() { seen.add("onCastSessionResumed"); }
        @Override public void onCastSessionResumeFailed() { seen.add("onCastSessionResumeFailed"); }
        @Override public void onCastSessionSuspended() { seen.add("onCastSessionSuspended"); }
        @Override public void onPlaybackErrors(JSONObject error) { seen.add("onPlaybackErrors:" + error); }
        @Override public void onEmbedErrors(JSONObject error) { seen.add("onEmbedErrors:" + error); }
    }
}
