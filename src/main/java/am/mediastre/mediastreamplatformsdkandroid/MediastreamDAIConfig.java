package am.mediastre.mediastreamplatformsdkandroid;

/**
 * The Google DAI linear stream that MediastreamPlayer's setup asked for: the asset and the
 * stream endpoint's answer.
 */
public class MediastreamDAIConfig {
    public enum Environment {
        PRODUCTION,
        DEV
    }

    public String id;
    public String assetKey;
    /**
     * The controller appends the start query to this to build the URL to play.
     */
    public String stream_manifest;
    /**
     * Each ID3 media id is appended to this and fetched to report it.
     */
    public String media_verification_url;
    public String metadata_url;
    public String stream_id;
    public String session_update_url;
    // Seconds
    public int polling_frequency;
    public Environment environment = Environment.PRODUCTION;
}
