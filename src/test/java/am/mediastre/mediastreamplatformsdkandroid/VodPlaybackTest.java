package am.mediastre.mediastreamplatformsdkandroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import org.junit.Test;

public class VodPlaybackTest extends PlayerTestBase {

    @Test
    public void vodByIdFetchesItsEmbedJsonPlaysToTheEndAndIsTracked() {
        ExampleActivity activity = host("id", "vod1", "type", "VOD");
        MediastreamPlayer player = activity.player;
        Events events = events(player);
        player.play();

        assertEquals("https://media.video-cdn.example/media/tone.wav?uid=uid1&pid=pid1&sid=sid1"
                + "&proto=https&res=nullxnull&sdk=true&at=android-app&dnt=true", player.getCurrentUrl());
        TextView title = activity.container.findViewById(R.id.vod_txt_title);
        assertEquals("Sample VOD", title.getText().toString());
        assertEquals(View.VISIBLE, activity.container.findViewById(R.id.video_skin_vod).getVisibility());

        events.waitFor("onEnd");
        idleUntil("content_end tracked", () -> server.eventNames().contains("content_end"));
        assertTrue(server.eventNames().containsAll(java.util.List.of("player_loaded", "play", "content_end")));
        assertEquals("acc1", server.events.get(0).optString("account_id"));
    }
}
