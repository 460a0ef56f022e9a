/*
 * Keeps a DAI stream's ad state in step with playback. startPoller refreshes the tags and ads maps
 * from the metadata URL on a timer thread. Each media event from addMediaEventToQueue is reported
 * to the verification URL on one worker thread; when its id matches a tag, it switches the
 * player's click overlay and the clickthrough URL that the player reads back. The maps are swapped
 * and read under the instance lock, and events handled while no player is set change only the URL.
 */
package am.mediastre.mediastreamplatformsdkandroid;

import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Iterator;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Drives a Google DAI linear stream: polls the stream's ad metadata, reports each ID3 media id
 * of the stream to the DAI server and shows the player's click overlay while an ad plays.
 */
public class MediastreamDAIController {
    private static final String TAG = "MSDAIController";
    private static final int DEFAULT_POLLING_SECONDS = 10;
    private final MediastreamDAIConfig config;
    /**
     * One thread, so media events are handled one at a time in arrival order and their HTTP calls
     * stay off the caller's thread.
     */
    private final ExecutorService eventQueue = Executors.newSingleThreadExecutor();
    private MediastreamPlayer player;
    private Timer poller;
    private JSONObject tags = new JSONObject();
    private JSONObject ads = new JSONObject();
    /**
     * Written on the event thread and read through getClickthroughUrl from other threads; it is
     * empty when no started ad supplied one.
     */
    private volatile String clickthroughUrl = "";

    public MediastreamDAIController(MediastreamDAIConfig config) {
        this.config = config;
    }

    public String getFixedUrl(String startQuery) {
        return config.stream_manifest + startQuery;
    }

    public void setMediastreamPlayer(MediastreamPlayer player) {
        this.player = player;
    }

    public synchronized void startPoller() {
        if (poller != null) {
            return;
        }
        // A zero or negative frequency falls back to 10 s: 0 gives a 10,000 ms period and 5 gives
        // 5,000 ms; the first fetch runs at once.
        int seconds = config.polling_frequency > 0 ? config.polling_frequency : DEFAULT_POLLING_SECONDS;
        poller = new Timer();
        poller.schedule(new TimerTask() {
            @Override
            public void run() {
                fetchMetadata();
            }
        }, 0, seconds * 1000L);
    }

    public void addMediaEventToQueue(JSONObject mediaEvent) {
        eventQueue.execute(() -> handleMediaEvent(mediaEvent));
    }

    public String getClickthroughUrl() {
        return clickthroughUrl;
    }

    private void handleMediaEvent(JSONObject mediaEvent) {
        try {
            // The id is reported to the verification URL before the tag lookup, so an HTTP error
            // there throws past it and the event changes no overlay state.
            String mediaId = mediaEvent.getString("mediaId");
            get(config.media_verification_url + mediaId);
            JSONObject tag = findTag(mediaId);
            if (tag == null) {
                return;
            }
            String type = tag.optString("type");
            if (type.equals("start")) {
                // The start tag's ad field names an entry in the ads map; without that entry the
                // URL becomes empty, yet the overlay is still shown.
                JSONObject ad = getAds().optJSONObject(tag.optString("ad"));
                clickthroughUrl = ad != null ? ad.optString("clickthrough_url") : "";
                if (player != null) {
                    player.showDaiClickerView(true);
                }
            } else if (type.equals("complete")) {
                clickthroughUrl = "";
                if (player != null) {
                    player.showDaiClickerView(false);
                }
            }
        } catch (IOException | JSONException e) {
            Log.e(TAG, "Media event dropped: " + e);
        }
    }

    private synchronized JSONObject findTag(String mediaId) {
        for (Iterator<String> keys = tags.keys(); keys.hasNext(); ) {
            String key = keys.next();
            // Tags are keyed by id prefix; the first key, in JSONObject iteration order, that
            // mediaId starts with wins.
            if (mediaId.startsWith(key)) {
                return tags.optJSONObject(key);
            }
        }
        return null;
    }

    private synchronized JSONObject getAds() {
        return ads;
    }

    private void fetchMetadata() {
        try {
            JSONObject metadata = new JSONObject(get(config.metadata_url));
            // Only the swap is locked, so the network fetch never blocks findTag; a response
            // missing tags or ads keeps the previous map.
            synchronized (this) {
                if (metadata.has("tags")) {
                    tags = metadata.getJSONObject("tags");
                }
                if (metadata.has("ads")) {
                    ads = metadata.getJSONObject("ads");
                }
            }
        } catch (IOException | JSONException e) {
            Log.e(TAG, "Metadata not fetched: " + e);
        }
    }

    private static String get(String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            // Any status of 400 or more fails as an IOException, which both callers log and drop.
            if (connection.getResponseCode() >= 400) {
                throw new IOException("HTTP " + connection.getResponseCode() + " for " + url);
            }
            StringBuilder body = new StringBuilder();
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream()))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    body.append(line);
                }
            }
            return body.toString();
        } finally {
            connection.disconnect();
        }
    }
}
