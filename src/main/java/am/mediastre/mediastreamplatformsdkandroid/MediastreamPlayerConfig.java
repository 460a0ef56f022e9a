package am.mediastre.mediastreamplatformsdkandroid;

import android.graphics.Color;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

/**
 * What MediastreamPlayer plays and how: a platform media id (with its type) or a direct src,
 * plus ads, DRM, tracking and notification settings. The player reads and writes the fields
 * directly.
 */
public class MediastreamPlayerConfig {

    public enum VideoTypes {
        VOD,
        LIVE,
        EPISODE
    }

    // toString is the key of the embed JSON "src" map and the extension of the default URL.
    public enum AudioVideoFormat {
        DEFAULT {
            @Override
            public String toString() {
                return "hls";
            }
        },
        DASH {
            @Override
            public String toString() {
                return "dash";
            }
        },
        MP4 {
            @Override
            public String toString() {
                return "mp4";
            }
        },
    }

    // toString is the embed host.
    public enum Environment {
        DEV {
            @Override
            public String toString() {
                return "https://dev-embed.video-cdn.example";
            }
        },
        PRODUCTION {
            @Override
            public String toString() {
                return "https://embed.video-cdn.example";
            }
        },
    }

    public enum PlayerType {
        VIDEO,
        AUDIO
    }

    public static class DrmData {
        public String drmUrl;
        public Map<String, String> drmHeaders;

        public DrmData(String drmUrl, Map<String, String> drmHeaders) {
            this.drmUrl = drmUrl;
            this.drmHeaders = drmHeaders;
        }
    }

    public String id;
    public String src;
    public String adURL;
    public String referer;
    public String playerId;
    public String customerID;
    public String appName;
    public String appVersion;
    public String accountID;
    public String accessToken;
    public String maxProfile;
    public String dvrStart;
    public String dvrEnd;
    public String distributorId;
    public String protocol = "https";
    public VideoTypes type = VideoTypes.VOD;
    public AudioVideoFormat videoFormat = AudioVideoFormat.DEFAULT;
    public AudioVideoFormat playlistVideoFormat;
    public Environment environment = Environment.PRODUCTION;
    public PlayerType playerType = PlayerType.VIDEO;
    public boolean autoplay = false;
    public boolean castAvailable = false;
    public boolean isDebug = false;
    public boolean needReload = false;
    public boolean denyAdaptativeMode = false;
    public boolean loadNextAutomatically = false;
    public boolean dvr = false;
    public boolean automaticallyReconect = false;
    public boolean showControls = true;
    public boolean subtitles = true;
    public boolean trackEnable = true;
    // Seconds
    public int startAt;
    public int windowDvr;
    /**
     * Milliseconds, 10 s unless set.
     */
    public long AdPreloadTimeoutMs = 10000;
    // Entry i goes to Youbora's setContentCustomDimension(i+1)
    public String[] youboraExtraParams = new String[10];
    public DrmData drmData;
    // Custom ad tag parameters, appended to the ad URL
    public Map<String, String> adQueryParams = new HashMap<>();

    /**
     * A colour int, black unless set.
     */
    public Integer NotificationColor = Color.BLACK;
    // A drawable id: the notification's small icon
    public int NotificationIconUrl = R.drawable.exo_notification_small_icon;
    public String NotificationImageUrl;
    public String NotificationAlbumName;
    public String NotificationSongName;
    public String NotificationDescription;

    /**
     * All fields keep the defaults above; set either id (with type) or src before passing this to
     * the player.
     */
    public MediastreamPlayerConfig() {
    }

    /**
     * Each pair becomes "&key=value", so the result goes after an existing query; an empty map
     * gives "". Only values are encoded, keys go in unchanged, and order follows HashMap
     * iteration. Example: section = "news & sports" gives "&section=news+%26+sports". A null value
     * throws NullPointerException.
     */
    public String getAdQueryString() {
        StringBuilder query = new StringBuilder();
        for (Map.Entry<String, String> param : adQueryParams.entrySet()) {
            try {
                query.append("&").append(param.getKey()).append("=").append(URLEncoder.encode(param.getValue(), "UTF-8"));
            } catch (UnsupportedEncodingException e) {
                // Java guarantees UTF-8 support, so this is not expected to run.
                throw new IllegalStateException(e);
            }
        }
        return query.toString();
    }
}
