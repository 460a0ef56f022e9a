/*
 * Exercises the player's own controls. The tests cover seeks clamped to the start and end of the
 * media and reported to the tracking server, and the position sampled while playing. They also
 * cover the skin's mute, fullscreen and settings buttons, and pausing on a transient audio focus
 * loss with resuming when focus returns. Each test builds a player through the base class helpers,
 * then waits on listener events or on the idle main looper.
 */
package am.mediastre.mediastreamplatformsdkandroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.media.AudioManager;
import android.view.View;
import android.widget.FrameLayout;

import com.google.android.exoplayer2.Player;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

public class SkinAndControlsTest extends PlayerTestBase {

    @Test
    public void seeksStopAtTheEdgesAreTrackedAndThePositionIsSampled() {
        MediastreamPlayer player = play(config("vodhls", MediastreamPlayerConfig.VideoTypes.VOD));
        Events events = events(player);
        events.waitFor("onReady");

        // From position 0, a 10 s rewind would go negative, so the player must clamp it to 0.
        player.backward(10000);
        assertEquals(0, player.getCurrentPosition());
        player.seekTo(1000);
        player.play();
        events.waitFor("onPlay");
        idleUntil("a sampled position", () -> player.getFixedCurrentTime() > 0, Duration.ZERO);
        // After a seek to 1000 ms and play, the sample must fall from 1000 up to, but not
        // including, 2000.
        assertTrue("sampled " + player.getFixedCurrentTime(), player.getFixedCurrentTime() >= 1000 && player.getFixedCurrentTime() < 2000);
        settle();
        // A 60 s forward from about 1 s overshoots, so the position must stop at the duration,
        // within 1 ms.
        player.forward(60000);
        assertEquals(player.getDuration(), player.getCurrentPosition(), 1);

        // The tracked seek must report the clamped end position, at least 1999, not the 61000 ms
        // that was asked for.
        idleUntil("the forward seek tracked", () -> server.events.stream().anyMatch(event -> event.optString("name").equals("seek")
                && event.optJSONObject("data").optLong("position") >= 1999));
    }

    @Test
    public void skinButtonsMuteGoFullscreenAndOpenTheTrackDialog() {
        ExampleActivity activity = host("id", "vod1", "type", "VOD");
        MediastreamPlayer player = activity.player;
        Events events = events(player);
        // Readiness is read straight from the ExoPlayer state, not from an onReady event.
        idleUntil("the player ready", () -> player.msPlayer.getPlaybackState() == Player.STATE_READY);
        FrameLayout skin = activity.container;
        View volumeOn = skin.findViewById(R.id.vod_btn_volume_on);
        View volumeOff = skin.findViewById(R.id.vod_btn_volume_off);

        // Muting swaps the two buttons and sets the volume to 0; unmuting shows the on button
        // again and restores 1.
        volumeOn.performClick();
        assertEquals(View.GONE, volumeOn.getVisibility());
        assertEquals(View.VISIBLE, volumeOff.getVisibility());
        assertEquals(0f, player.msPlayer.getVolume(), 0f);
        volumeOff.performClick();
        assertEquals(View.VISIBLE, volumeOn.getVisibility());
        assertEquals(1f, player.msPlayer.getVolume(), 0f);

        View fullscreenOff = skin.findViewById(R.id.vod_btn_fullscreen_off);
        skin.findViewById(R.id.vod_btn_fullscreen_on).performClick();
        // The latest dialog is the one the fullscreen button just opened.
        Dialog fullscreen = ShadowDialog.getLatestDialog();
        assertTrue(events.has("onFullscreen") && fullscreen.isShowing() && player.isOnFullscreen);
        fullscreenOff.performClick();
        assertTrue(events.has("offFullscreen"));
        // Leaving fullscreen must both dismiss that dialog and clear the player's flag.
        assertFalse(fullscreen.isShowing() || player.isOnFullscreen);

        activity.container.findViewById(R.id.vod_btn_settings).performClick();
        // The settings button must open a new dialog, not the fullscreen one that was just closed.
        assertNotSame(fullscreen, ShadowDialog.getLatestDialog());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void aTransientFocusLossPausesAndTheGainResumes() {
        MediastreamPlayerConfig config = config("vod1", MediastreamPlayerConfig.VideoTypes.VOD);
        config.autoplay = true;
        MediastreamPlayer player = play(config);
        Events events = events(player);
        events.waitFor("onPlay");

        AudioManager audio = (AudioManager) RuntimeEnvironment.getApplication().getSystemService(Context.AUDIO_SERVICE);
        // The listener comes from the player's last audio focus request, so the test calls exactly
        // what the system would.
        AudioManager.OnAudioFocusChangeListener focus = shadowOf(audio).getLastAudioFocusRequest().listener;
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        events.waitFor("onPause");
        assertFalse(player.msPlayer.getPlayWhenReady());
        // Earlier events are cleared, so whatever is recorded from here on comes from the focus
        // gain.
        events.seen.clear();
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        // A gain after a transient loss must restore playWhenReady, so playback resumes without a
        // user action.
        assertTrue(player.msPlayer.getPlayWhenReady());
    }
}
