/*
 * Covers loading streams other than a plain VOD. The tests cover episodes chained by previous and
 * next, a live DVR stream and optional config carried into the media URL and request headers. They
 * also cover an ad tag with no ad server, a Google DAI live stream, ID3 metadata without DAI, and
 * a session cookie reused across players. Most tests build a player and wait for a listener event.
 * They then check the skin's views, or the requests, events and sessions that PlatformServer
 * recorded.
 */
package am.mediastre.mediastreamplatformsdkandroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import stubs.PlatformServer;

public class StreamsTest extends PlayerTestBase {

    @Test
    public void episodesLinkTheirNeighboursAndTheEndLoadsTheNext() {
        ExampleActivity activity = host();
        MediastreamPlayer player = firstEpisode(activity);
        Events events = events(player);
        View prev = activity.container.findViewById(R.id.vod_prev_btn);
        View next = activity.container.findViewById(R.id.vod_next_btn);
        // The first episode has a next neighbour but no previous one, so only the next button gets
        // a click listener.
        assertTrue(next.getVisibility() == View.VISIBLE && next.hasOnClickListeners());
        assertFalse(prev.hasOnClickListeners());

        // No click is made here: with loadNextAutomatically and autoplay set, the end of ep1 must
        // load ep2 by itself and raise onNext.
        events.waitFor("onNext");
        assertTrue(events.has("onNewSourceAdded"));
        assertEquals("ep2", player.getCurrentMediaConfig().id);
        // Once ep2 plays, previous gains a listener, and clicking it must take the player back to
        // ep1.
        assertTrue(prev.hasOnClickListeners());
        prev.performClick();
        assertTrue(events.has("onPrevious"));
        assertEquals("ep1", player.getCurrentMediaConfig().id);
    }

    @Test
    public void theNextEpisodeLoadedInFullscreenLeavesItCleanly() {
        ExampleActivity activity = host();
        MediastreamPlayer player = firstEpisode(activity);
        Events events = events(player);
        player.enterFullscreen();
        // The fullscreen dialog is captured before the next episode loads, so the test can check
        // that this same dialog closes afterwards.
        Dialog fullscreen = ShadowDialog.getLatestDialog();

        events.waitFor("onNext");
        // Leaving fullscreen after the switch must close the dialog that was opened while ep1
        // played.
        player.exitFullscreen();
        assertTrue(events.has("offFullscreen"));
        assertFalse(fullscreen.isShowing());
        activity.container.findViewById(R.id.vod_prev_btn).performClick();
        // After the fullscreen round trip, the title view must still follow the episode that is
        // loaded.
        assertEquals("Episode 1", ((TextView) activity.container.findViewById(R.id.vod_txt_title)).getText().toString());
    }

    @Test
    public void liveDvrShowsTheLiveSkinAndAsksForTheWindow() {
        MediastreamPlayerConfig config = config("live1", MediastreamPlayerConfig.VideoTypes.LIVE);
        config.dvr = true;
        // windowDvr, dvrStart and dvrEnd must reach the start query as dvrOffset=3600, start=100
        // and end=200, in that order.
        config.windowDvr = 3600;
        config.dvrStart = "100";
        config.dvrEnd = "200";
        ExampleActivity activity = host();
        // No wait comes between construction and the checks below, so the URL, the live skin and
        // the title must be in place when the constructor returns.
        MediastreamPlayer player = new MediastreamPlayer(activity, config, activity.container);
        FrameLayout skin = activity.container;

        assertTrue(player.getCurrentUrl().contains("dvrOffset=3600&start=100&end=200&"));
        assertEquals(View.VISIBLE, skin.findViewById(R.id.video_skin_live).getVisibility());
        assertEquals("Sample Live", ((TextView) skin.findViewById(R.id.live_txt_title)).getText().toString());
        assertEquals(View.GONE, skin.findViewById(R.id.video_skin_vod).getVisibility());
        assertEquals(View.VISIBLE, skin.findViewById(R.id.live_ic_live).getVisibility());
        assertEquals(View.VISIBLE, skin.findViewById(R.id.live_seek_bar_layout).getVisibility());
        events(player).waitFor("onReady");
    }

    @Test
    public void optionalConfigReachesTheStartQueryAndTheReferrerHeaders() {
        MediastreamPlayerConfig config = config("vod1", MediastreamPlayerConfig.VideoTypes.VOD);
        config.appName = "app";
        config.appVersion = "1.0";
        config.customerID = "cust";
        config.accessToken = "tok";
        config.maxProfile = "720p";
        config.distributorId = "dist";
        config.dvr = true;
        config.windowDvr = 60;
        config.referer = "https://host.example/page";
        MediastreamPlayer player = play(config);
        events(player).waitFor("onReady");

        // Each optional field maps to one query key: appName to an, appVersion to av, customerID
        // to c, accessToken to access_token, maxProfile to max_profile, distributorId to ds. The
        // fixed tail follows. dvr and windowDvr add no dvrOffset here, because the type is VOD.
        assertEquals("https://media.video-cdn.example/media/tone.wav?uid=uid1&pid=pid1&sid=sid1&an=app&av=1.0"
                + "&c=cust&access_token=tok&max_profile=720p&ds=dist&proto=https&res=nullxnull&sdk=true"
                + "&at=android-app&dnt=true", player.getCurrentUrl());
        // The referer must reach the embed request as a referrer header with referrer-from-sdk set
        // to true, and must reach the media request as a referrer header.
        PlatformServer.Request embed = server.requestsTo("/video/vod1.json").get(0);
        assertEquals(config.referer, embed.header("referrer"));
        assertEquals("true", embed.header("referrer-from-sdk"));
        assertEquals(config.referer, server.requestsTo("/media/tone.wav").get(0).header("referrer"));
    }

    @Test
    public void anAdTagWithNoAdServerReportsAnAdErrorAndTheContentPlays() {
        MediastreamPlayerConfig config = config("vod1", MediastreamPlayerConfig.VideoTypes.VOD);
        config.adURL = "https://ads.video-cdn.example/vast.xml";
        config.autoplay = true;
        Events events = events(play(config));
        events.waitFor("onPlay");
        // Content still reaches onPlay, and by then onAdError must have arrived from ImaAdsLoader,
        // which here reports that no ads could load.
        assertTrue(events.has("onAdError"));
    }

    @Test
    public void googleDaiPlaysTheStreamManifestAndShowsTheClickerDuringTheAd() {
        MediastreamPlayerConfig config = config("dai1", MediastreamPlayerConfig.VideoTypes.LIVE);
        config.autoplay = true;
        ExampleActivity activity = host();
        MediastreamPlayer player = new MediastreamPlayer(activity, config, activity.container);
        // The URL is checked only once a video format has been picked, since that means the stream
        // was chosen.
        idleUntil("the DAI stream", () -> player.getCurrentVideoPlayingFormat() != null);
        // The URL must be the DAI master manifest for asset1, with a stream id path segment, and
        // must carry proto=https among its query parameters.
        assertTrue(player.getCurrentUrl().matches(
                "https://dai\\.google\\.com/linear/hls/event/asset1/stream/[^/]+/master\\.m3u8\\?.*proto=https.*"));

        // The clicker must turn visible during the ad. By then the stream metadata and one ad
        // media path have been requested; once it hides again at the ad's end, a second media path
        // must have been requested.
        idleUntil("the DAI clicker", () -> clicker(activity) != null && clicker(activity).getVisibility() == View.VISIBLE);
        assertTrue(server.requestsTo("/linear/hls/event/asset1/stream/").stream().anyMatch(r -> r.path.endsWith("/metadata")));
        assertTrue(server.requests.stream().anyMatch(r -> r.path.endsWith("/media/google_5555ad1")));
        idleUntil("the ad's end", () -> clicker(activity).getVisibility() == View.GONE);
        assertTrue(server.requests.stream().anyMatch(r -> r.path.endsWith("/media/google_6666ad1")));
    }

    @Test
    public void id3FramesInAStreamWithoutDaiDoNotStopIt() {
        MediastreamPlayerConfig config = config("vodid3", MediastreamPlayerConfig.VideoTypes.VOD);
        config.autoplay = true;
        // Only onEnd is awaited: the test stands on the stream playing through to its end despite
        // the ID3 frames.
        events(play(config)).waitFor("onEnd");
    }

    /** Episode ep1, which plays at once and loads its neighbours. */
    private static MediastreamPlayer firstEpisode(ExampleActivity activity) {
        MediastreamPlayerConfig config = config("ep1", MediastreamPlayerConfig.VideoTypes.EPISODE);
        config.loadNextAutomatically = true;
        config.autoplay = true;
        return new MediastreamPlayer(activity, config, activity.container);
    }

    /**
     * The clicker is looked up on every call and may be null before its layout exists, which is
     * why the first wait checks for null.
     */
    private static View clicker(ExampleActivity activity) {
        return activity.container.findViewById(R.id.dai_clicker_layout);
    }

    @Test
    public void theEmbedServersCookieIsSentByALaterPlayer() {
        events(play(config("vod1", MediastreamPlayerConfig.VideoTypes.VOD))).waitFor("onReady");
        // The first player's embed request makes the server issue exactly one session.
        assertEquals(1, server.issuedSessions.size());
        // Requests are cleared, so the embed list below holds only the second player's request.
        server.requests.clear();

        events(play(config("vod1", MediastreamPlayerConfig.VideoTypes.VOD))).waitFor("onReady");
        List<PlatformServer.Request> embeds = server.requestsTo("/video/vod1.json");
        // The second embed request must carry the first session as mdstrm_session, and the server
        // must issue no new one.
        assertTrue(embeds.get(0).header("Cookie").contains("mdstrm_session=" + server.issuedSessions.get(0)));
        assertEquals(1, server.issuedSessions.size());
    }
}
