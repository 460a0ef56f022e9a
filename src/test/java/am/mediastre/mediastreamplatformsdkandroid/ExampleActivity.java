package am.mediastre.mediastreamplatformsdkandroid;

import android.app.Activity;
import android.os.Bundle;
import android.widget.FrameLayout;

/**
 * The README's example host: a platform media (extras "id" and "type") or a direct source
 * (extra "src") played in a FrameLayout.
 */
public class ExampleActivity extends Activity {
    FrameLayout container;
    MediastreamPlayer player;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Set before super.onCreate so it applies to every view created afterwards.
        setTheme(androidx.appcompat.R.style.Theme_AppCompat);
        super.onCreate(savedInstanceState);
        container = new FrameLayout(this);
        setContentView(container);

        MediastreamPlayerConfig config = new MediastreamPlayerConfig();
        config.id = getIntent().getStringExtra("id");
        config.src = getIntent().getStringExtra("src");
        if (getIntent().hasExtra("type")) {
            // Must be an exact VideoTypes name such as "LIVE"; anything else throws
            // IllegalArgumentException.
            config.type = MediastreamPlayerConfig.VideoTypes.valueOf(getIntent().getStringExtra("type"));
        }
        // With neither extra, no player is created, so PlayerTestBase.play can put its own player
        // in the container.
        if (config.id != null || config.src != null) {
            player = new MediastreamPlayer(this, config, container);
        }
    }
}
