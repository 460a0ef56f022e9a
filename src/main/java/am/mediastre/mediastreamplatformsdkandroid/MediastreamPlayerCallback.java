/*
 * Declares the player's playback, ad, fullscreen, source, notification-config and cast-session
 * events as abstract methods without defaults. Any implementer, such as the tests' recorder, must
 * therefore define all of them, even those it ignores. Most carry no data; errors arrive as a
 * String or a JSONObject, and cast availability as a possibly null Boolean.
 */
package am.mediastre.mediastreamplatformsdkandroid;

import org.json.JSONObject;

/**
 * Player events, delivered to every callback added with MediastreamPlayer.addPlayerCallback.
 */
public interface MediastreamPlayerCallback {
    void onPlay();

    void onPause();

    void onEnd();

    void onReady();

    void onBuffering();

    void onError(String error);

    void onNext();

    void onPrevious();

    void onFullscreen();

    void offFullscreen();

    void onNewSourceAdded();

    void onLocalSourceAdded();

    void onAdPlay();

    void onAdPause();

    void onAdLoaded();

    void onAdResume();

    void onAdEnded();

    void onAdBuffering();

    void onAdError();

    void onConfigChange(MediastreamMiniPlayerConfig config);

    void onCastAvailable(Boolean availability);

    void onCastSessionStarting();

    void onCastSessionStarted();

    void onCastSessionStartFailed();

    void onCastSessionEnding();

    void onCastSessionEnded();

    void onCastSessionResuming();

    void onCastSessionResumed();

    void onCastSessionResumeFailed();

    void onCastSessionSuspended();

    void onPlaybackErrors(JSONObject error);

    void onEmbedErrors(JSONObject error);
}
