/*
 * Unit checks of the SDK's standalone rules, each without a player: the per-track-type default
 * buffer sizes, the remote load control's size and duration limits, the ad query string encoding,
 * cookie persistence across store instances, and the custom timer's fresh task per start.
 * Robolectric supplies the application context for the renderers and SharedPreferences.
 */
package am.mediastre.mediastreamplatformsdkandroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.os.Handler;
import android.os.Looper;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.DefaultRenderersFactory;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.Renderer;
import com.google.android.exoplayer2.audio.AudioRendererEventListener;
import com.google.android.exoplayer2.source.TrackGroup;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.text.TextOutput;
import com.google.android.exoplayer2.trackselection.ExoTrackSelection;
import com.google.android.exoplayer2.trackselection.FixedTrackSelection;
import com.google.android.exoplayer2.upstream.Allocator;
import com.google.android.exoplayer2.video.VideoRendererEventListener;

import java.net.HttpCookie;
import java.net.URI;
import java.util.List;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RulesTest {

    @Test
    public void defaultBufferSizesFollowTheTrackType() {
        // Pairs of track type and expected bytes; the no-track type maps to 0.
        int[][] sizes = {{C.TRACK_TYPE_DEFAULT, 16777216}, {C.TRACK_TYPE_AUDIO, 3538944}, {C.TRACK_TYPE_VIDEO, 13107200},
                {C.TRACK_TYPE_TEXT, 131072}, {C.TRACK_TYPE_METADATA, 131072}, {C.TRACK_TYPE_CAMERA_MOTION, 131072},
                {C.TRACK_TYPE_NONE, 0}};
        for (int[] size : sizes) {
            assertEquals(size[1], Util.getDefaultBufferSize(size[0]));
        }
        // A type outside the table must be rejected rather than given a size.
        assertThrows(IllegalArgumentException.class, () -> Util.getDefaultBufferSize(4));
    }

    @Test
    public void loadControlLoadsUpToTheSelectedTracksSizeAndStartsAfterItsDurations() {
        // Real default renderers with no-op listeners, so onTracksSelected sees genuine track
        // types.
        Renderer[] renderers = new DefaultRenderersFactory(RuntimeEnvironment.getApplication()).createRenderers(
                new Handler(Looper.getMainLooper()), new VideoRendererEventListener() {}, new AudioRendererEventListener() {},
                (TextOutput) cues -> {}, metadata -> {});
        ExoTrackSelection[] selections = new ExoTrackSelection[renderers.length];
        for (int i = 0; i < renderers.length; i++) {
            // Only audio and text get a selection, so the target is 3,538,944 + 131,072 =
            // 3,670,016 bytes.
            if (renderers[i].getTrackType() == C.TRACK_TYPE_AUDIO || renderers[i].getTrackType() == C.TRACK_TYPE_TEXT) {
                selections[i] = new FixedTrackSelection(new TrackGroup(new Format.Builder().build()), 0);
            }
        }
        MediastreamPlayerLoadControl loadControl = new MediastreamPlayerLoadControl();
        loadControl.onPrepared();
        loadControl.onTracksSelected(renderers, TrackGroupArray.EMPTY, selections);

        Allocator allocator = loadControl.getAllocator();
        int target = Util.getDefaultBufferSize(C.TRACK_TYPE_AUDIO) + Util.getDefaultBufferSize(C.TRACK_TYPE_TEXT);
        // With 65,536-byte segments, this loop stops at 55 segments, 3,604,480 bytes, one segment
        // short of the target.
        while (allocator.getTotalBytesAllocated() + allocator.getIndividualAllocationLength() < target) {
            allocator.allocate();
        }
        assertTrue(loadControl.shouldContinueLoading(0, 1_000_000, 1f));
        // 50 s reaches the minimum duration, so loading stops even though the size is not reached.
        assertFalse(loadControl.shouldContinueLoading(0, 50_000_000, 1f));
        // The 56th segment brings the total to exactly 3,670,016, which is not below the target.
        allocator.allocate();
        assertFalse(loadControl.shouldContinueLoading(0, 1_000_000, 1f));

        // Start thresholds are inclusive: 2.5 s normally and 5 s after a rebuffer; one microsecond
        // less fails.
        assertFalse(loadControl.shouldStartPlayback(2_499_999, 1f, false, C.TIME_UNSET));
        assertTrue(loadControl.shouldStartPlayback(2_500_000, 1f, false, C.TIME_UNSET));
        assertFalse(loadControl.shouldStartPlayback(4_999_999, 1f, true, C.TIME_UNSET));
        assertTrue(loadControl.shouldStartPlayback(5_000_000, 1f, true, C.TIME_UNSET));
    }

    @Test
    public void adQueryStringEncodesTheCallersParameters() {
        MediastreamPlayerConfig config = new MediastreamPlayerConfig();
        assertEquals("", config.getAdQueryString());
        config.adQueryParams.put("section", "news & sports");
        // URLEncoder form encoding turns the space into + and & into %26; the key is not encoded.
        assertEquals("&section=news+%26+sports", config.getAdQueryString());
    }

    @Test
    public void savedCookiesOutliveTheStoreButNotTheirExpiryOrRemoveAll() throws Exception {
        URI embed = URI.create("https://embed.video-cdn.example/video/vod1.json");
        HttpCookie session = new HttpCookie("session", "s1");
        session.setMaxAge(3600);
        HttpCookie shortLived = new HttpCookie("short", "s2");
        // One second of max-age, so the 1.1 s sleep below puts its saved expiry in the past.
        shortLived.setMaxAge(1);
        MediastreamPersistentCookieStore store = new MediastreamPersistentCookieStore(RuntimeEnvironment.getApplication());
        store.add(embed, session);
        store.add(embed, shortLived);
        Thread.sleep(1100);

        // A new store on the same application reloads from SharedPreferences and deletes the
        // expired entry while loading.
        MediastreamPersistentCookieStore later = new MediastreamPersistentCookieStore(RuntimeEnvironment.getApplication());
        // HttpCookie.equals compares name, domain and path, so this checks which cookie came back,
        // not its value.
        assertEquals(List.of(session), later.get(embed));
        later.removeAll();
        // Yet another store must find nothing to load after removeAll cleared the file.
        assertTrue(new MediastreamPersistentCookieStore(RuntimeEnvironment.getApplication()).getCookies().isEmpty());
    }

    @Test
    public void customTimerRunsAFreshTaskAtEachStart() throws Exception {
        AtomicInteger runs = new AtomicInteger();
        MediastreamCustomTimer timer = new MediastreamCustomTimer(() -> new TimerTask() {
            @Override
            public void run() {
                runs.incrementAndGet();
            }
        }, true);
        timer.startTimer();
        Thread.sleep(200);
        timer.endTimer();
        assertEquals(1, runs.get());
        // Restarting works because the factory supplies a new task; a task already scheduled once
        // cannot be scheduled again.
        timer.startTimer();
        Thread.sleep(200);
        timer.endTimer();
        assertEquals(2, runs.get());
    }
}
