/*
 * Wraps one ExoPlayer with its skin, ads, casting, audio focus, youbora tracking and an analytics
 * collector, for one media item at a time. Construction calls setup. For a local src, setup builds
 * the item at once; otherwise it fetches the item's embed JSON synchronously through
 * GetMediaInfoTask and, for a DAI asset, asks for a DAI stream before building a MediaItem and
 * calling preparePlayer. The first preparePlayer creates the player, skin, handler and listeners;
 * later items come through reloadPlayer with needReload set and reuse them. Listener callbacks
 * update shared state such as playerCurrentTime, isPlaying and isBuffering, notify every
 * registered MediastreamPlayerCallback, and feed the inner collector, which batches events and
 * posts them on a ten-second timer through msHandler. releasePlayer tears down ads, cast
 * listeners, timers and the player in that order.
 */
package am.mediastre.mediastreamplatformsdkandroid;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.view.ContextThemeWrapper;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.mediarouter.app.MediaRouteButton;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.google.ads.interactivemedia.v3.api.AdErrorEvent;
import com.google.ads.interactivemedia.v3.api.AdEvent;
import com.google.ads.interactivemedia.v3.api.player.VideoAdPlayer;
import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.PlaybackException;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.ext.ima.ImaAdsLoader;
import com.google.android.exoplayer2.metadata.Metadata;
import com.google.android.exoplayer2.metadata.emsg.EventMessage;
import com.google.android.exoplayer2.metadata.id3.TextInformationFrame;
import com.google.android.exoplayer2.source.DefaultMediaSourceFactory;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.source.ads.AdsLoader;
import com.google.android.exoplayer2.source.dash.DashMediaSource;
import com.google.android.exoplayer2.source.hls.HlsMediaSource;
import com.google.android.exoplayer2.source.smoothstreaming.DefaultSsChunkSource;
import com.google.android.exoplayer2.source.smoothstreaming.SsMediaSource;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.MappingTrackSelector;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.exoplayer2.ui.TrackSelectionDialogBuilder;
import com.google.android.exoplayer2.upstream.BandwidthMeter;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource;
import com.google.android.exoplayer2.upstream.LoadErrorHandlingPolicy;
import com.google.android.exoplayer2.util.MimeTypes;
import com.google.android.exoplayer2.util.Util;
import com.google.android.exoplayer2.video.VideoSize;
import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaMetadata;
import com.google.android.gms.cast.framework.CastButtonFactory;
import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.CastSession;
import com.google.android.gms.cast.framework.CastState;
import com.google.android.gms.cast.framework.CastStateListener;
import com.google.android.gms.cast.framework.SessionManagerListener;
import com.google.android.gms.cast.framework.media.RemoteMediaClient;
import com.google.android.gms.common.images.WebImage;
import com.npaw.youbora.lib6.exoplayer2.Exoplayer2Adapter;
import com.npaw.youbora.lib6.plugin.Options;
import com.npaw.youbora.lib6.plugin.Plugin;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.CookieStore;
import java.net.HttpCookie;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Each instance owns one ExoPlayer, held in msPlayer from the first preparePlayer until
 * releasePlayer sets it to null. The play, pause, seek and getter methods catch exceptions, so
 * calls made while msPlayer is null either do nothing or return 0.
 */
public class MediastreamPlayer {
    /**
     * Scheme name given to Util.getDrmUuid, which maps it to the Widevine UUID used in each item's
     * DRM configuration.
     */
    final String DRM_SCHEME_EXTRA = "widevine";
    String TAG = "MSPlayer";
    /**
     * CreateMediaItem sets this to dash, hls, ss or other from the URL's inferred content type. It
     * is left unchanged for a local src, because that item is built without type inference.
     * getCurrentVideoPlayingFormat returns it.
     */
    public String formatType;
    private Context msContext;
    private MediastreamPlayerConfig msConfig;
    /**
     * Media info of the current item. Each setup path assigns it just before preparePlayer, so
     * setSkin can read its subtitle list and getCurrentUrl its URL.
     */
    private MediaInfoConfig internalMediaInfoConfig;
    private FrameLayout msContainer;
    private DataSource.Factory msDefaultDataSourceFactory;
    private DefaultMediaSourceFactory msDataSourceFactory;
    private BandwidthMeter msBandWidthMeter;
    private DefaultTrackSelector msTrackSelector;
    private MediastreamPlayerLoadControl msLoadControl;
    /**
     * A single IMA ads loader, built lazily by getAdsLoader and shared by later items until
     * releaseAdsLoader releases it and sets the field back to null.
     */
    private AdsLoader msAdsLoader = null;
    /**
     * Callbacks are notified in registration order. The list is not checked for duplicates, so a
     * callback added twice hears every event twice.
     */
    private List<MediastreamPlayerCallback> msCallbacks = new ArrayList<>();
    /**
     * Created in the first preparePlayer on the looper of the calling thread. Remote players are
     * built on this looper, and the timers post their player reads and UI work to it, so that work
     * runs on that thread.
     */
    private Handler msHandler;
    private AudioManager msAudioManager;
    private PlayerView msplayerView;
    public ExoPlayer msPlayer;
    /**
     * Starts from the config's autoplay. The first STATE_READY applies it and then clears it. A
     * reload sets it to true, so reloaded items start playing.
     */
    public Boolean autoplay = false;
    /**
     * Copy of castAvailable from the latest setup. releasePlayer removes the cast listeners only
     * when this is true.
     */
    public Boolean castEnable = false;
    /**
     * Set to true when a transient focus loss paused media that was set to play, so the next focus
     * gain resumes it. A focus gain or a permanent loss clears it.
     */
    private Boolean msPlayOnAudioFocus;
    public MediastreamPlayerConfig.AudioVideoFormat playlistType;
    /**
     * Configs of the neighbouring episodes. They come from the embed JSON's next and prev ids when
     * loadNextAutomatically is set, or from SetNextActionConfig and SetPrevActionConfig. Both are
     * cleared at the start of each remote setup, before the fetch.
     */
    private MediastreamPlayerConfig nextEpisodeConfig;
    private MediastreamPlayerConfig prevEpisodeConfig;
    private Dialog msFullscreenDialog;
    /**
     * Ids read from the embed JSON. getStartQueryString sends them as uid, sid and pid, and
     * fillBasicData adds them to every collector event as unique_id, session_id and playback_id.
     */
    public String MDSTRMUID;
    public String MDSTRMSID;
    public String MDSTRMPID;
    /**
     * Moment the current prepare started. The first STATE_READY subtracts it from the current time
     * to report the player load time.
     */
    public Date initPreparePlayerTimestamp;
    /**
     * True while msplayerView sits in the fullscreen dialog. setSkin, preparePlayer and the
     * fullscreen buttons check it before they move or recreate views.
     */
    public boolean isOnFullscreen = false;
    /**
     * True when config.src names a local source. Such sources skip the embed fetch and youbora,
     * and the collector records no events for them.
     */
    private boolean isPlayingLocal = false;
    private JSONObject mediaInfo;
    private MediastreamPlayerCollector collector = null;
    /**
     * previousCurrentTime is the position of the last playing event or seek target, and it is the
     * base for relative_streamed_time. playerCurrentTime, on the next line, is the latest position
     * sampled by the current-time timer, or the duration once content ends.
     */
    private Long previousCurrentTime = Long.valueOf(0);
    private Long playerCurrentTime = Long.valueOf(0);
    /**
     * Wall-clock milliseconds when the open buffering span began. STATE_READY measures the span's
     * end from it, and each collector ping measures from it and then moves it forward.
     */
    private Long bufferingInit;
    private Boolean isPlaying = false;
    private Boolean isBuffering = false;
    /**
     * Set by a seek, so that the play resuming right after it adds no separate play event.
     */
    private Boolean isFromSeek = false;
    /**
     * True from creation until the first play or pause change. While it is true, STATE_READY
     * records the player load event and starts the DAI poller.
     */
    private boolean firstPlay = true;
    /**
     * A reused Timeline.Period, handed out by getPeriod, into which live position calculations
     * read the period's window offset.
     */
    private Timeline.Period period = new Timeline.Period();
    private MediastreamCustomTimer currentTimeTimer;
    private String mediaTitle = "";
    private String mediaPoster = "";
    /**
     * URL sent to a cast receiver: the local src, or the embed source URL with the start query
     * string appended.
     */
    private String castUrl;
    /**
     * Latest video size from onVideoSizeChanged. Both fields are null until the first size
     * arrives, and getResolution then reads nullxnull.
     */
    private Integer widthResolution;
    private Integer heightResolution;
    private MediaSource msMediaSource;
    /**
     * The item the next prepare loads. setup fills it through CreateMediaItem before every
     * preparePlayer call.
     */
    private MediaItem msMediaItem;
    private MediaRouteButton mediaRouteButton;
    private CastContext castContext;
    private CastSession msCastSession;
    /**
     * Cast state shared by setSkin's listeners and LoadRemoteMedia. The listener fields are kept
     * so that the next setSkin or releasePlayer can unregister them.
     */
    MediaMetadata movieMetadata;
    CastStateListener castStateListener;
    SessionManagerListener<CastSession> sessionSessionManagerListener;
    RemoteMediaClient msRemoteMediaClient;
    private RelativeLayout loadingSpinner;
    private VideoAdPlayer.VideoAdPlayerCallback msAdsPlayerCallback = null;
    private View mainSkin;
    private String currentMediaType;
    /**
     * GetMediaInfoTask fills these options when the embed JSON enables youbora. The plugin is
     * built from them once, in the first remote preparePlayer, and is not rebuilt on reloads.
     */
    Options youboraOptions;
    Plugin youboraPlugin;
    /**
     * Error text and embed-error JSON from a setup that could not notify anyone yet. The
     * constructor runs setup before any callback can be registered, so addPlayerCallback delivers
     * these later and clears them.
     */
    private String pendingError;
    private JSONObject pendingEmbedError;
    private Boolean needsPrepare = true;
    /**
     * Seconds between reconnect attempts. The retry timer uses 2 * 1000 = 2000 ms as both its
     * first delay and its period.
     */
    private int RETRY_FREQUENCY = 2;
    private Timer retryTimer;
    /**
     * True while a retry timer runs, so startRetryPing starts at most one. stopRetryPing clears
     * it.
     */
    private Boolean retryInit = false;
    /**
     * Mini-player data that GetMediaInfoTask builds from the config's notification fields and the
     * embed JSON. OverrideCurrentMiniplayerConfig can replace it, and GetCurrentNotificationData
     * returns it.
     */
    private MediastreamMiniPlayerConfig currentNotificationPlayerConfig;
    private MediastreamMiniPlayerConfig userCustomNotificationPlayerConfig;
    /**
     * Template for the DAI stream request. setup replaces {event_id} with the asset key from the
     * embed JSON before the POST.
     */
    private String liveDAIURL = "https://dai.google.com/linear/v1/hls/event/{event_id}/stream";
    /**
     * Volley queue for DAI requests, created on first use and then reused. The collector keeps a
     * separate queue of its own.
     */
    private RequestQueue requestQueue;
    /**
     * Set only when a DAI response carries a stream manifest. When present, it adds the click
     * overlay, starts polling at the first ready, and receives TXXX metadata.
     */
    private MediastreamDAIController daiController;
    /**
     * The delayed end scheduled by a buffering near the end of a VOD, and whether onEnd has
     * already fired for the current item. A new prepare or a seek resets the flag, so onEnd fires
     * once per item, or once more after a seek.
     */
    private Runnable contentEndCallback;
    private Boolean contentEndReported = false;

    String TAGDEBUG = "MP-Debug";


    /**
     * Delegates to the three-argument constructor, whose setup runs in full first, and then stores
     * the given view only if it is not null.
     */
    public MediastreamPlayer(Context context, Activity activity, PlayerView playerView, MediastreamPlayerConfig config,FrameLayout container){
        this(context, config, container);
        setPlayerView(playerView);
    }

    /**
     * Same order as the constructor above: setup runs first, then setPlayerView.
     */
    public MediastreamPlayer(Context context, MediastreamPlayerConfig config,FrameLayout container,PlayerView playerView){
        this(context, config, container);
        setPlayerView(playerView);
    }

    /**
     * Rejects a null context, a context that is not an Activity, and a null config. The Activity
     * check lets later code cast msContext to Activity for the youbora plugin, and show dialogs
     * and start activities from it.
     */
    public MediastreamPlayer(Context context, MediastreamPlayerConfig config,FrameLayout container) {
        if(context == null){throw  new IllegalArgumentException("MediastreamPlayer constructor - Context can't be null");}
        if(!(context instanceof Activity)){throw new IllegalArgumentException("MediastreamPlayer constructor - Context must be an instance of Activity");}
        if(config == null){throw new IllegalArgumentException("MediastreamPlayer constructor - MediastreamPlayerConfig can't be null");}
        msContext = context;
        msConfig = config;
        msContainer = container;
        // Installing this cookie manager as the process-wide default makes HttpURLConnection
        // requests anywhere in the app read and write cookies through the persistent store. Only
        // cookies from the original server are accepted.
        cookieStore = new MediastreamPersistentCookieStore(context);
        CookieManager cookieManager = new CookieManager(cookieStore, CookiePolicy.ACCEPT_ORIGINAL_SERVER);
        CookieHandler.setDefault(cookieManager);
        // setup runs before the constructor returns, so no callback is registered yet. Any error
        // it finds waits in the pending fields.
        setup(msConfig);

    }
    /**
     * True only when an active network exists and reports itself connected. With no active
     * network, the first test short-circuits to false.
     */
    public boolean isNetworkAvailable(final Context context) {
        final ConnectivityManager connectivityManager = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE));
        return connectivityManager.getActiveNetworkInfo() != null && connectivityManager.getActiveNetworkInfo().isConnected();
    }
    /**
     * A null view keeps whatever msplayerView already holds.
     */
    private void setPlayerView(PlayerView playerView){
        if(playerView != null){
            msplayerView = playerView;
        }
    }
    /**
     * Attaches the shared skin to the container and wires its controls for the config's type. VOD
     * and EPISODE use the vod section and LIVE uses the live section; any other type leaves the
     * skin untouched. Outside fullscreen, msplayerView becomes the section view itself, so
     * findViewById with the section id returns that view and the buttons are found among its
     * descendants. This runs on every prepare, so click listeners are set again each time, and the
     * cast listeners of the previous call are unregistered first.
     */
    private void setSkin(MediastreamPlayerConfig config){
        try{

            Integer live_vod_skin = null;
            ImageButton backTenButton = null;
            ImageButton soundOnButton = null;
            ImageButton soundOffButton = null;
            ImageButton settingsButton = null;
            ImageButton fullscreenOn = null;
            ImageButton fullscreenOff = null;
            ImageButton liveButton = null;
            ImageButton closeCaption = null;
            TextView textTitle = null;
            LinearLayout seekBar = null;

            // The skin is inflated once and reused for every later item.
            if(mainSkin == null){
                mainSkin = View.inflate(msContext,R.layout.skin_player,null);
            }
            if(config.type == MediastreamPlayerConfig.VideoTypes.VOD || config.type == MediastreamPlayerConfig.VideoTypes.EPISODE ){
                live_vod_skin = R.id.video_skin_vod;
            }else if(config.type == MediastreamPlayerConfig.VideoTypes.LIVE ){
                live_vod_skin = R.id.video_skin_live;
            }

            if(live_vod_skin != null){
                // In fullscreen the player view stands in the dialog, out of mainSkin, and stays in
                // use.
                if(!isOnFullscreen){
                    msplayerView = mainSkin.findViewById(live_vod_skin);
                }
                // Removing the skin before adding it avoids the exception addView throws for a
                // view that already has a parent. It also leaves the skin as the container's
                // topmost child.
                msContainer.removeView(mainSkin);
                msContainer.addView(mainSkin);
                textTitle = msplayerView.findViewById(live_vod_skin).findViewById(config.type == MediastreamPlayerConfig.VideoTypes.LIVE ? R.id.live_txt_title: R.id.vod_txt_title);
                soundOnButton = msplayerView.findViewById(live_vod_skin).findViewById(config.type == MediastreamPlayerConfig.VideoTypes.LIVE ? R.id.live_btn_volume_on: R.id.vod_btn_volume_on);
                soundOffButton = msplayerView.findViewById(live_vod_skin).findViewById(config.type == MediastreamPlayerConfig.VideoTypes.LIVE ? R.id.live_btn_volume_off: R.id.vod_btn_volume_off);
                settingsButton = msplayerView.findViewById(live_vod_skin).findViewById(config.type == MediastreamPlayerConfig.VideoTypes.LIVE ? R.id.live_btn_settings: R.id.vod_btn_settings);
                fullscreenOn = msplayerView.findViewById(live_vod_skin).findViewById(config.type == MediastreamPlayerConfig.VideoTypes.LIVE ? R.id.live_btn_fullscreen_on: R.id.vod_btn_fullscreen_on);
                fullscreenOff = msplayerView.findViewById(live_vod_skin).findViewById(config.type == MediastreamPlayerConfig.VideoTypes.LIVE ? R.id.live_btn_fullscreen_off: R.id.vod_btn_fullscreen_off);
                if(live_vod_skin == R.id.video_skin_vod ){
                    backTenButton = msplayerView.findViewById(live_vod_skin).findViewById(R.id.vod_btn_backward);
                    closeCaption = msplayerView.findViewById(live_vod_skin).findViewById(R.id.vod_btn_subtitles_on);
                    // The subtitle button shows only when the embed JSON listed subtitles and the
                    // config enables them. A local source has an empty list, so it never shows for
                    // local sources.
                    if(internalMediaInfoConfig.subtitleArrayList.size() > 0 && config.subtitles){
                        closeCaption.setVisibility(View.VISIBLE);
                    }
                    // Episode navigation. A missing neighbour still shows its button, grayed, and
                    // no click listener is attached for it in this call.
                    if(config.type == MediastreamPlayerConfig.VideoTypes.EPISODE && config.loadNextAutomatically ){
                        Boolean hasPrev = prevEpisodeConfig != null;
                        Boolean hasNext = nextEpisodeConfig != null;
                        if(hasPrev){
                            ImageButton btn_prev = msplayerView.findViewById(live_vod_skin).findViewById(R.id.vod_prev_btn);
                            btn_prev.setVisibility(View.VISIBLE);
                            btn_prev.setEnabled(true);
                            btn_prev.setColorFilter(Color.WHITE);
                            btn_prev.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    if(msPlayer != null){
                                        playPrev();
                                    }
                                }
                            });
                        }else{
                            ImageButton btn_prev = msplayerView.findViewById(live_vod_skin).findViewById(R.id.vod_prev_btn);
                            btn_prev.setVisibility(View.VISIBLE);
                            btn_prev.setColorFilter(Color.GRAY);
                        }
                        if(hasNext){
                            ImageButton btn_next = msplayerView.findViewById(live_vod_skin).findViewById(R.id.vod_next_btn);
                            btn_next.setVisibility(View.VISIBLE);
                            btn_next.setEnabled(true);
                            btn_next.setColorFilter(Color.WHITE);
                            btn_next.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    if(msPlayer != null){
                                        playNext();
                                    }
                                }
                            });
                        }else{
                            ImageButton btn_next = msplayerView.findViewById(live_vod_skin).findViewById(R.id.vod_next_btn);
                            btn_next.setVisibility(View.VISIBLE);
                            btn_next.setColorFilter(Color.GRAY);
                        }
                    }
                }else if(live_vod_skin == R.id.video_skin_live ){
                    seekBar = msplayerView.findViewById(live_vod_skin).findViewById(R.id.live_seek_bar_layout);
                    // The DVR seek bar and the live button appear only when DVR is on and the
                    // window is positive. Otherwise the seek bar is removed from the layout.
                    if(config.dvr && config.windowDvr > 0){
                        liveButton = msplayerView.findViewById(live_vod_skin).findViewById(R.id.live_ic_live);
                        liveButton.setVisibility(View.VISIBLE);
                        seekBar.setVisibility(View.VISIBLE);
                    }else{
                        seekBar.setVisibility(View.GONE);
                    }
                }
                if(textTitle != null){
                    textTitle.setText(mediaTitle);
                }

                if(backTenButton != null ){
                    backTenButton.setOnClickListener(v -> {
                        if(msPlayer != null){
                            // Steps back 10000 ms, clamped at zero. At position 4000 the target is
                            // -6000, which becomes 0.
                            Long seekPosition = msPlayer.getCurrentPosition() - 10000;
                            if(seekPosition < 0){
                                seekPosition = Long.valueOf(0);
                            }
                            msPlayer.seekTo(seekPosition);
                        }
                    });
                }

                // Effectively final copies for the lambdas. A sound-on click mutes to volume 0 and
                // shows the sound-off button; a sound-off click restores volume 1 and shows the
                // sound-on button.
                ImageButton finalSoundOffButton = soundOffButton;
                ImageButton finalSoundOnButton = soundOnButton;
                if(soundOnButton != null ){
                    soundOnButton.setOnClickListener(v -> {
                        finalSoundOffButton.setVisibility(View.VISIBLE);
                        finalSoundOnButton.setVisibility(View.GONE);
                        if(msPlayer != null){
                            msPlayer.setVolume(0f);
                        }
                    });
                }

                if(soundOffButton != null ){
                    soundOffButton.setOnClickListener(v -> {
                        finalSoundOffButton.setVisibility(View.GONE);
                        finalSoundOnButton.setVisibility(View.VISIBLE);
                        if(msPlayer != null){
                            msPlayer.setVolume(1f);
                        }
                    });
                }
                if(settingsButton != null ){
                    settingsButton.setOnClickListener(v -> {
                        // Opens the track dialog for renderer index 0, which showSelectorDialog
                        // titles Quality.
                        showSettingsMenu();
                    });
                }

                if(closeCaption != null ){
                    closeCaption.setOnClickListener(v -> {
                        // Renderer index 2 gets the Subtitle title and a disable option in
                        // showSelectorDialog.
                        showSelectorDialog(2);
                    });
                }

                ImageButton finalFullscreenOn = fullscreenOn;
                ImageButton finalFullscreenOff = fullscreenOff;
                if(fullscreenOn != null ){
                    // Each fullscreen button acts only in the matching state, then swaps which of
                    // the pair is visible.
                    fullscreenOn.setOnClickListener(v -> {
                       if(isOnFullscreen == false){
                           enterFullscreen();
                           finalFullscreenOn.setVisibility(View.GONE);
                           finalFullscreenOff.setVisibility(View.VISIBLE);
                        }
                    });
                }
                if(fullscreenOff != null ){
                    fullscreenOff.setOnClickListener(v -> {
                        if(isOnFullscreen == true){
                            exitFullscreen();
                            finalFullscreenOn.setVisibility(View.VISIBLE);
                            finalFullscreenOff.setVisibility(View.GONE);
                        }
                    });
                }
                if(liveButton != null ){
                    liveButton.setOnClickListener(v -> {
                        if(msPlayer != null){
                              // Seeking to the duration moves a live DVR stream to the end of its
                              // window.
                              msPlayer.seekTo(msPlayer.getDuration());
                        }
                    });
                }
                // Configure chromecast
                if(config.castAvailable){
                    try{
                        // The themed context resolves the media router's default remote-indicator
                        // drawable, which is tinted white before it goes on the skin's cast
                        // button.
                        Context themedContext = new ContextThemeWrapper(msContext, androidx.mediarouter.R.style.Theme_MediaRouter);

                        Drawable drawable = null;

                        TypedArray a = themedContext.obtainStyledAttributes(null, androidx.mediarouter.R.styleable.MediaRouteButton,
                                androidx.mediarouter.R.attr.mediaRouteButtonStyle, 0);
                        drawable = a.getDrawable(androidx.mediarouter.R.styleable.MediaRouteButton_externalRouteEnabledDrawable);
                        a.recycle();
                        DrawableCompat.setTint(drawable, Color.WHITE);

                        // The cast button lives inside msplayerView. It is brought to the front so
                        // the player surface does not cover it, then CastButtonFactory links it to
                        // the shared cast context.
                        mediaRouteButton = msplayerView.findViewById(R.id.media_route_button);
                        mediaRouteButton.setRemoteIndicatorDrawable(drawable);
                        mediaRouteButton.bringToFront();
                        CastButtonFactory.setUpMediaRouteButton(msContext,mediaRouteButton);

                        // Add chromecast session listener
                        castContext = CastContext.getSharedInstance(msContext);
                        if( castContext != null ){
                            // The listeners of an earlier setSkin give way to the new ones.
                            castContext.getSessionManager().removeSessionManagerListener(sessionSessionManagerListener, CastSession.class);
                            castContext.removeCastStateListener(castStateListener);
                            // Every session phase is forwarded to the callbacks. Only a started
                            // session also moves playback to the receiver.
                            sessionSessionManagerListener  = new SessionManagerListener<CastSession>() {
                                @Override
                                public void onSessionStarting(CastSession castSession) {
                                    for (MediastreamPlayerCallback cb: msCallbacks ) {
                                        cb.onCastSessionStarting();
                                    }
                                }

                                @Override
                                public void onSessionStarted(CastSession castSession, String s) {
                                    for (MediastreamPlayerCallback cb: msCallbacks ) {
                                        cb.onCastSessionStarted();
                                    }
                                    // A started session loads the current item on the receiver at
                                    // the local position, then pauses local playback.
                                    onCastApplicationConnected(castSession);
                                    pause();
                                }

                                @Override
                                public void onSessionStartFailed(CastSession castSession, int i) {
                                    for (MediastreamPlayerCallback cb: msCallbacks ) {
                                        cb.onCastSessionStartFailed();
                                    }
                                }

                                @Override
                                public void onSessionEnding(CastSession castSession) {
                                    for (MediastreamPlayerCallback cb: msCallbacks ) {
                                        cb.onCastSessionEnding();
                                    }
                                }

                                @Override
                                public void onSessionEnded(CastSession castSession, int i) {
                                    for (MediastreamPlayerCallback cb: msCallbacks ) {
                                        cb.onCastSessionEnded();
                                    }
                                }

                                @Override
                                public void onSessionResuming(CastSession castSession, String s) {
                                    for (MediastreamPlayerCallback cb: msCallbacks ) {
                                        cb.onCastSessionResuming();
                                    }
                                }

                                @Override
                                public void onSessionResumed(CastSession castSession, boolean b) {
                                    for (MediastreamPlayerCallback cb: msCallbacks ) {
                                        cb.onCastSessionResumed();
                                    }
                                }

                                @Override
                                public void onSessionResumeFailed(CastSession castSession, int i) {
                                    for (MediastreamPlayerCallback cb: msCallbacks ) {
                                        cb.onCastSessionResumeFailed();
                                    }
                                }

                                @Override
                                public void onSessionSuspended(CastSession castSession, int i) {
                                    for (MediastreamPlayerCallback cb: msCallbacks ) {
                                        cb.onCastSessionSuspended();
                                    }
                                }
                            };
                            castContext.getSessionManager().addSessionManagerListener(sessionSessionManagerListener, CastSession.class);
                            // The initial visibility follows the current cast state. With devices
                            // present, the button shows and callbacks hear onCastAvailable(true).
                            if(castContext.getCastState() ==  CastState.NO_DEVICES_AVAILABLE){
                                // no devices
                            }else{
                                mediaRouteButton.setVisibility(View.VISIBLE);
                                for (MediastreamPlayerCallback cb: msCallbacks ) {
                                    cb.onCastAvailable(true);
                                }
                            }
                            // Keeps the button in step with later changes: no devices hides it and
                            // reports false, and any other state shows it.
                            castStateListener = new CastStateListener() {
                                @Override
                                public void onCastStateChanged(int i) {
                                    if( i == CastState.NO_DEVICES_AVAILABLE ){
                                        mediaRouteButton.setVisibility(View.GONE);
                                        for (MediastreamPlayerCallback cb: msCallbacks ) {
                                            cb.onCastAvailable(false);
                                        }
                                    }else {
                                        // onCastAvailable(true) fires only when the button goes
                                        // from gone to visible, not on every state change.
                                        if(mediaRouteButton.getVisibility() == View.GONE){
                                            mediaRouteButton.setVisibility(View.VISIBLE);
                                            for (MediastreamPlayerCallback cb: msCallbacks ) {
                                                cb.onCastAvailable(true);
                                            }
                                        }
                                    }
                                }

                            };
                            castContext.addCastStateListener(castStateListener);
                        }
                    }catch (Exception e){
                    }
                }
            }
        }catch (Exception e){
        }
    }
    /**
     * Loads config as the current item. A local src goes straight to CreateMediaItem and
     * preparePlayer. Otherwise the embed JSON is fetched synchronously, errors are shown or
     * stored, and the item is prepared either at once or, for a DAI asset outside DVR, from the
     * DAI request's callbacks, so setup can return before the player is prepared. Without a src
     * and without a network, it only shows a dialog whose Retry button calls setup again with the
     * same config.
     */
    private void setup(MediastreamPlayerConfig config) {
        try{
            if(config.src == null && !isNetworkAvailable(msContext)){
                AlertDialog alertDialog = new AlertDialog.Builder(msContext).create();
                alertDialog.setTitle("Network Error");
                alertDialog.setMessage("Unable to access the network");
                alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "Retry",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                setup(config);
                            }
                        });
                alertDialog.show();
                return;
            }
            // Neighbour episodes are cleared, so only the new embed JSON or later SetNext and
            // SetPrev calls define them.
            nextEpisodeConfig = null;
            prevEpisodeConfig = null;
            msConfig = config;
            autoplay = config.autoplay;
            castEnable = config.castAvailable;
            // A local src skips the embed fetch. Its MediaInfoConfig carries only the default URL
            // and an empty subtitle list, which setSkin reads.
            if(config.src != null){
                isPlayingLocal = true;
                castUrl = config.src;
                for (MediastreamPlayerCallback cb: msCallbacks ) {
                    cb.onLocalSourceAdded();
                }
                MediaInfoConfig mediaInfoConfig = new MediaInfoConfig(config.id,config.type,config.videoFormat);
                internalMediaInfoConfig = mediaInfoConfig;
                msMediaItem = CreateMediaItem(config,null);
                setAudioManager(config);
                preparePlayer(config);
                return;
            }else{
                isPlayingLocal = false;
                // EMBED_HOST is static, so the environment of the latest setup applies to every
                // instance, including URLs built later by MediaInfoConfig.
                EMBED_HOST = config.environment.toString();
                STATIC_URL = MediastreamPlayer.StaticUrl.PRODUCTION.toString();
                if(config.environment == MediastreamPlayerConfig.Environment.DEV){
                    STATIC_URL = MediastreamPlayer.StaticUrl.DEV.toString();
                }
                // An id is required to build both the embed JSON URL and the default media URL.
                if(config.id == null){throw  new IllegalArgumentException("MediastreamPlayer setup - Id cannot be null");}
                MediaInfoConfig mediaInfoConfig = new MediaInfoConfig(config.id,config.type,config.videoFormat);
                try{
                    // get() blocks the calling thread until the background fetch finishes. Before
                    // it returns, the task has also written the title, poster, ids, neighbours,
                    // notification data and youbora options into this object.
                    mediaInfoConfig = new GetMediaInfoTask().execute(config).get();
                    // Embed errors reach the callbacks now only on a reload. On a first load they
                    // wait in pendingEmbedError for addPlayerCallback.
                    if(mediaInfoConfig.embedErrors != null){
                        pendingEmbedError = mediaInfoConfig.embedErrors;
                        if(msConfig.needReload){
                            for (MediastreamPlayerCallback cb: msCallbacks ) {
                                cb.onEmbedErrors(pendingEmbedError);
                            }
                            pendingEmbedError = null;
                        }
                    }
                    if(mediaInfoConfig.errorMessage != null){
                        pendingError = mediaInfoConfig.errorMessage.toString();

                        // With controls on, a message layout is inflated into the container to
                        // show the error text.
                        if(msConfig.showControls){
                            LayoutInflater msInflater = (LayoutInflater)getPlayerContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                            View msLayout = msInflater.inflate(R.layout.messages, null);
                            msContainer.addView(msLayout);
                            if(msContainer.findViewById(R.id.message_layout) != null ){
                                msContainer.findViewById(R.id.message_layout).setVisibility(View.VISIBLE);
                                TextView textView = msContainer.findViewById(R.id.message_text_view);
                                textView.setText(mediaInfoConfig.errorMessage);
                            }
                        }
                        if(msConfig.needReload){
                            for (MediastreamPlayerCallback cb: msCallbacks ) {
                                cb.onError(pendingError);
                            }
                            pendingError = null;
                        }
                        // Writes the text again into whatever message layout the container holds,
                        // including one added by an earlier setup while controls are off.
                        if(msContainer.findViewById(R.id.message_layout) != null ){
                            msContainer.findViewById(R.id.message_layout).setVisibility(View.VISIBLE);
                            TextView textView = msContainer.findViewById(R.id.message_text_view);
                            textView.setText(mediaInfoConfig.errorMessage);
                        }
                        // No player is prepared when the embed returned an error message.
                        return;
                    }else{
                        if(mediaInfoConfig.error != null){
                            throw mediaInfoConfig.error;
                        }else{
                            // If Google DAI is enabled and is not DVR Live
                            if(mediaInfoConfig.google_dai_assetKey != null && !msConfig.dvr){
                                try{
                                    // The Volley queue is created once and reused for later DAI
                                    // requests.
                                    if(requestQueue == null){
                                        requestQueue = Volley.newRequestQueue(msContext);
                                    }
                                    // The asset key replaces {event_id} in the path: asset key K
                                    // gives a URL ending in /event/K/stream. The POST carries no
                                    // body.
                                    String replaceDAI = liveDAIURL.replace("{event_id}",mediaInfoConfig.google_dai_assetKey);
                                    MediaInfoConfig finalMediaInfoConfig = mediaInfoConfig;
                                    MediastreamDAIConfig daiConfig = new MediastreamDAIConfig();
                                    daiConfig.id = msConfig.id;
                                    daiConfig.assetKey = mediaInfoConfig.google_dai_assetKey;
                                    if(msConfig.environment == MediastreamPlayerConfig.Environment.DEV) {
                                        daiConfig.environment = MediastreamDAIConfig.Environment.DEV;
                                    }
                                    // Volley calls these listeners later, so the player is
                                    // prepared after setup returns. Success, a malformed response
                                    // and a failed request all end in preparePlayer; only the URL
                                    // differs.
                                    JsonObjectRequest jsonObjectRequest = new JsonObjectRequest
                                            (Request.Method.POST, replaceDAI, null, new Response.Listener<JSONObject>()
                                            {
                                                @Override
                                                public void onResponse(JSONObject response) {
                                                    try {
                                                        // Each DAI field is copied only when the response
                                                        // has it. Missing fields keep daiConfig's defaults.
                                                        if(response.has("stream_manifest")){
                                                            daiConfig.stream_manifest = response.getString("stream_manifest");
                                                        }
                                                        if(response.has("polling_frequency")){
                                                            daiConfig.polling_frequency = response.getInt("polling_frequency");
                                                        }
                                                        if(response.has("media_verification_url")){
                                                            daiConfig.media_verification_url = response.getString("media_verification_url");
                                                        }
                                                        if(response.has("metadata_url")){
                                                            daiConfig.metadata_url = response.getString("metadata_url");
                                                        }
                                                        if(response.has("stream_id")){
                                                            daiConfig.stream_id = response.getString("stream_id");
                                                        }
                                                        if(response.has("session_update_url")){
                                                            daiConfig.session_update_url = response.getString("session_update_url");
                                                        }

                                                        // With a manifest, the DAI controller supplies the
                                                        // playback URL, built with the same start query
                                                        // string. Without one, the embed URL is kept and no
                                                        // controller is created.
                                                        if(daiConfig.stream_manifest != null){
                                                            daiController = new MediastreamDAIController(daiConfig);
                                                            finalMediaInfoConfig.url = daiController.getFixedUrl(getStartQueryString());
                                                            msMediaItem = CreateMediaItem(config, finalMediaInfoConfig);
                                                            setAudioManager(config);
                                                            internalMediaInfoConfig = finalMediaInfoConfig;
                                                            preparePlayer(config);
                                                        }else{
                                                            if(finalMediaInfoConfig.url != null){
                                                                msMediaItem = CreateMediaItem(config, finalMediaInfoConfig);
                                                            }
                                                            setAudioManager(config);
                                                            internalMediaInfoConfig = finalMediaInfoConfig;
                                                            preparePlayer(config);
                                                        }

                                                    } catch (JSONException e) {
                                                        // A malformed DAI response falls back to the embed
                                                        // URL.
                                                        e.printStackTrace();
                                                        if(finalMediaInfoConfig.url != null){
                                                            msMediaItem = CreateMediaItem(config, finalMediaInfoConfig);
                                                        }
                                                        setAudioManager(config);
                                                        internalMediaInfoConfig = finalMediaInfoConfig;
                                                        preparePlayer(config);
                                                    }
                                                }
                                            }, new Response.ErrorListener() {
                                                @Override
                                                public void onErrorResponse(VolleyError error) {
                                                    Log.e(TAG,error.toString());
                                                    if(finalMediaInfoConfig.url != null){
                                                        msMediaItem = CreateMediaItem(config, finalMediaInfoConfig);
                                                    }
                                                    setAudioManager(config);
                                                    internalMediaInfoConfig = finalMediaInfoConfig;
                                                    preparePlayer(config);
                                                }
                                            });

                                    requestQueue.add(jsonObjectRequest);

                                }catch (Exception e){
                                    Log.e(TAG,e.toString());
                                    if(mediaInfoConfig.url != null){
                                        msMediaItem = CreateMediaItem(config, mediaInfoConfig);
                                    }
                                    setAudioManager(config);
                                    internalMediaInfoConfig = mediaInfoConfig;
                                    preparePlayer(config);
                                }
                            }else{
                                // The plain path serves items without a DAI asset and live items
                                // with DVR, which skip DAI even when the JSON has an asset key.
                                if(mediaInfoConfig.url != null){
                                    msMediaItem = CreateMediaItem(config, mediaInfoConfig);
                                    setAudioManager(config);
                                    internalMediaInfoConfig = mediaInfoConfig;
                                    preparePlayer(config);
                                }else{
                                    throw new Error(TAG+": NOT_URL_PROVIDED");
                                }
                            }
                        }
                    }
                }catch (Exception e){
                    // Error is not an Exception, so wrapping the failure carries it past the outer
                    // catch to setup's caller, which for a first load is the constructor.
                    throw new Error(e);
                }
            }

        }catch (Exception e){
            e.printStackTrace();
        }

    }
    /**
     * Builds the MediaItem for the current item. A local src returns a bare item from its URI.
     * Otherwise the content type is inferred from the URL, and ads, subtitles and DRM are
     * attached. msDefaultDataSourceFactory is also rebuilt with the referrer and Range headers;
     * the first preparePlayer wraps that factory in its media source factory.
     */
    private MediaItem CreateMediaItem(MediastreamPlayerConfig playerConfig, MediaInfoConfig embedConfig){
        MediaItem mediaItem = null;
        if(playerConfig.src!= null){
            mediaItem = MediaItem.fromUri(playerConfig.src);
            return mediaItem;
        }else{
            // inferContentType maps .mpd to DASH, .m3u8 to HLS, .ism to SmoothStreaming, and
            // anything else to TYPE_OTHER.
            @C.ContentType int type = Util.inferContentType(Uri.parse(embedConfig.url));

            // Ads come from the player config or the embed JSON; an empty string counts as absent.
            // Example: an empty adURL with an embed adUrl of X gives X followed by the config's ad
            // query string.
            boolean hasAds = (playerConfig.adURL != null && !playerConfig.adURL.isEmpty()) || (embedConfig != null && embedConfig.adUrl != null && !embedConfig.adUrl.isEmpty());
            if(playerConfig.isDebug){
                if(embedConfig != null){
                    Log.d(TAGDEBUG,"CurrentItem: "+ Uri.parse(embedConfig.url));
                }
                Log.d(TAGDEBUG,"hasAds: "+hasAds);
            }
            String adsURL = null;
            if (hasAds) {
                // A non-empty player-config ad URL takes precedence over the one from the embed
                // JSON. The ad query string is always appended to the chosen URL.
                adsURL = playerConfig.adURL;
                if((adsURL == null || adsURL.isEmpty()) && embedConfig != null){
                    adsURL = embedConfig.adUrl;
                }
                adsURL += playerConfig.getAdQueryString() ;
            } else {
                // With no ad URL, the shared ads loader is released, so the next item with ads
                // builds a fresh one.
                releaseAdsLoader();
            }
            MediaItem.Builder mediaItemBuilder = new MediaItem.Builder();
            if(playerConfig.src != null){
                mediaItemBuilder.setUri(playerConfig.src);
            }else if(embedConfig != null){
                mediaItemBuilder.setUri(embedConfig.url);
            }
            if (hasAds && adsURL != null) {
                Log.d(TAGDEBUG,"adUrl: "+Uri.parse(adsURL));
                mediaItemBuilder.setAdsConfiguration(new MediaItem.AdsConfiguration.Builder(Uri.parse(adsURL)).build());
            }

            // Subtitle side-loads come from the embed JSON's list.
            if(embedConfig != null && embedConfig.subtitleArrayList.size() > 0 ){
                mediaItemBuilder.setSubtitleConfigurations(embedConfig.subtitleArrayList);
            }

            // DRM takes the license URL and request headers from the config.
            if(playerConfig.drmData != null){
                mediaItemBuilder.setDrmConfiguration(new MediaItem.DrmConfiguration.Builder(Util.getDrmUuid(DRM_SCHEME_EXTRA)).setLicenseUri(playerConfig.drmData.drmUrl).setLicenseRequestHeaders(playerConfig.drmData.drmHeaders).build());
            }

            Map<String,String> customHeaderRequests = null;

            // Header map for the HTTP data source. The referrer header carries the config's
            // referer.
            if(msConfig.referer != null){
                customHeaderRequests = new HashMap<>();
                customHeaderRequests.put("referrer",msConfig.referer);
            }

            // Progressive sources also ask for a byte range from 0. Example: a .mp4 URL with
            // referer R sends referrer R and Range bytes=0-.
            if (type == C.TYPE_OTHER ) {
                if(customHeaderRequests != null){
                    customHeaderRequests.put("Range","bytes=0-");
                }else{
                    customHeaderRequests = new HashMap<>();
                    customHeaderRequests.put("Range","bytes=0-");
                }
            }
            if(customHeaderRequests != null){
                msDefaultDataSourceFactory =  new DefaultHttpDataSource.Factory().setDefaultRequestProperties(customHeaderRequests);
            }else{
                msDefaultDataSourceFactory =  new DefaultHttpDataSource.Factory();
            }
            // The MIME type set here selects which source DefaultMediaSourceFactory builds.
            // Example: an .m3u8 URL sets formatType to hls and the M3U8 MIME type.
            switch (type) {
                case C.TYPE_DASH:
                    formatType = "dash";
                    mediaItem = mediaItemBuilder.setMimeType(MimeTypes.APPLICATION_MPD).build();
                    break;
                case C.TYPE_HLS:
                    formatType = "hls";
                    mediaItem = mediaItemBuilder.setMimeType(MimeTypes.APPLICATION_M3U8).build();
                    break;
                case C.TYPE_SS:
                    formatType = "ss";
                    mediaItem = mediaItemBuilder.setMimeType(MimeTypes.APPLICATION_SS).build();
                    break;
                case C.TYPE_OTHER:
                    formatType = "other";
                    mediaItem = mediaItemBuilder.setMimeType(MimeTypes.BASE_TYPE_APPLICATION).build();
                    break;
                // Any type outside these four throws.
                default: {
                    throw new IllegalStateException("Unsupported type: " + type);
                }
            }
        }
        return mediaItem;
    }
    /**
     * Builds a MediaSource directly, with the same ads, subtitle, DRM and header rules as
     * CreateMediaItem. By inferred type it picks the DASH, HLS, SmoothStreaming or progressive
     * factory.
     */
    private MediaSource CreateMediaSource(MediastreamPlayerConfig playerConfig, MediaInfoConfig embedConfig){
        MediaSource mediaSource = null;
        int type;
        // Unlike CreateMediaItem, a local src goes through type inference too.
        if(playerConfig.src!= null){
            type = Util.inferContentType(Uri.parse(playerConfig.src));
        }else{
            type = Util.inferContentType(Uri.parse(embedConfig.url));
        }
        boolean hasAds = (playerConfig.adURL != null && !playerConfig.adURL.isEmpty()) || (embedConfig != null && embedConfig.adUrl != null && !embedConfig.adUrl.isEmpty());
        if(playerConfig.isDebug){
            if(embedConfig != null){
                Log.d(TAGDEBUG,"CurrentSource: "+ Uri.parse(embedConfig.url));
            }
            Log.d(TAGDEBUG,"hasAds: "+hasAds);
        }

        String adsURL = null;
        if (hasAds) {
            adsURL = playerConfig.adURL;
            if((adsURL == null || adsURL.isEmpty()) && embedConfig != null){
                adsURL = embedConfig.adUrl;
            }
            adsURL += playerConfig.getAdQueryString();
        } else {
            releaseAdsLoader();
        }
        MediaItem.Builder mediaItemBuilder = new MediaItem.Builder();
        if(playerConfig.src != null){
            mediaItemBuilder.setUri(playerConfig.src);
        }else if(embedConfig != null){
            mediaItemBuilder.setUri(embedConfig.url);
        }

        if (hasAds && adsURL != null) {
            Log.d(TAGDEBUG,"adUrl: "+Uri.parse(adsURL));
            mediaItemBuilder.setAdsConfiguration(new MediaItem.AdsConfiguration.Builder(Uri.parse(adsURL)).build());
        }
        if(embedConfig != null && embedConfig.subtitleArrayList.size() > 0 ){
            mediaItemBuilder.setSubtitleConfigurations(embedConfig.subtitleArrayList);
        }
        if(playerConfig.drmData != null){
            mediaItemBuilder.setDrmConfiguration(new MediaItem.DrmConfiguration.Builder(Util.getDrmUuid(DRM_SCHEME_EXTRA)).setLicenseUri(playerConfig.drmData.drmUrl).setLicenseRequestHeaders(playerConfig.drmData.drmHeaders).build());
        }
        Map<String,String> customHeaderRequests = null;
        DataSource.Factory mediaDataSourceFactory;
        if(msConfig.referer != null){
            customHeaderRequests = new HashMap<>();
            customHeaderRequests.put("referrer",msConfig.referer);
        }

        if (type == C.TYPE_OTHER ) {
            if(customHeaderRequests != null){
                customHeaderRequests.put("Range","bytes=0-");
            }else{
                customHeaderRequests = new HashMap<>();
                customHeaderRequests.put("Range","bytes=0-");
            }
        }
        // Two factories with the same headers. mediaDataSourceFactory feeds DASH, the
        // SmoothStreaming manifest and remote progressive loads. msDefaultDataSourceFactory feeds
        // HLS, SmoothStreaming chunks and local progressive loads.
        if(customHeaderRequests != null){
            mediaDataSourceFactory =  new DefaultHttpDataSource.Factory().setDefaultRequestProperties(customHeaderRequests);
            msDefaultDataSourceFactory =  new DefaultHttpDataSource.Factory().setDefaultRequestProperties(customHeaderRequests);
        }else{
            mediaDataSourceFactory =  new DefaultHttpDataSource.Factory();
            msDefaultDataSourceFactory =  new DefaultHttpDataSource.Factory();
        }
        switch (type) {
            case C.TYPE_DASH:
                formatType = "dash";
                mediaSource = new DashMediaSource.Factory(mediaDataSourceFactory)
                        .createMediaSource(mediaItemBuilder.build());
                break;
            case C.TYPE_HLS:
                formatType = "hls";
                mediaSource = new HlsMediaSource.Factory(msDefaultDataSourceFactory).createMediaSource(mediaItemBuilder.build());
                break;
            case C.TYPE_SS:
                formatType = "ss";
                mediaSource = new SsMediaSource.Factory(new DefaultSsChunkSource.Factory(msDefaultDataSourceFactory), mediaDataSourceFactory).createMediaSource(mediaItemBuilder.build());
                break;
            case C.TYPE_OTHER:
                formatType = "other";
                // Local progressive sources keep the factory's default load error handling.
                if(isPlayingLocal){
                    mediaSource = new ProgressiveMediaSource.Factory(msDefaultDataSourceFactory).createMediaSource(mediaItemBuilder.build());
                }else {
                    // Remote progressive loads use a policy with no fallback, a retry delay of 0
                    // ms and at least 10 retries per load.
                    mediaSource = new ProgressiveMediaSource.Factory(mediaDataSourceFactory).setLoadErrorHandlingPolicy(new LoadErrorHandlingPolicy() {
                        @Nullable
                        @Override
                        public FallbackSelection getFallbackSelectionFor(FallbackOptions fallbackOptions, LoadErrorInfo loadErrorInfo) {
                            return null;
                        }

                        @Override
                        public long getRetryDelayMsFor(LoadErrorInfo loadErrorInfo) {
                            return 0;
                        }

                        @Override
                        public int getMinimumLoadableRetryCount(int dataType) {
                            return 10;
                        }
                    }).createMediaSource(mediaItemBuilder.build());
                }
                break;
            default: {
                throw new IllegalStateException("Unsupported type: " + type);
            }
        }
        return mediaSource;
    }
    /**
     * Provider given to DefaultMediaSourceFactory for items that carry an ads configuration. It
     * builds the IMA loader once, with the config's preload timeout, forwards ad events and ad
     * errors to every callback, and binds the loader to the current player on each call.
     */
    private AdsLoader getAdsLoader(MediaItem.AdsConfiguration adsConfiguration) {
        // The ads loader is reused for multiple playbacks.
        Log.d(TAGDEBUG,"ADLOADER");
        if (msAdsLoader == null) {
            msAdsLoader = new ImaAdsLoader.Builder(msContext)
                    .setAdEventListener(new AdEvent.AdEventListener() {
                        @Override
                        public void onAdEvent(AdEvent adEvent) {
                            // Only LOADED, STARTED, PAUSED, RESUMED, COMPLETED and AD_BUFFERING
                            // reach the callbacks. Other IMA event types are dropped.
                            switch (adEvent.getType()) {
                                case LOADED:
                                    for (MediastreamPlayerCallback cb: msCallbacks ) {
                                        cb.onAdLoaded();
                                    }
                                    break;
                                case STARTED:
                                    for (MediastreamPlayerCallback cb: msCallbacks ) {
                                        cb.onAdPlay();
                                    }
                                    break;
                                case PAUSED:
                                    for (MediastreamPlayerCallback cb: msCallbacks ) {
                                        cb.onAdPause();
                                    }
                                    break;
                                case RESUMED:
                                    for (MediastreamPlayerCallback cb: msCallbacks ) {
                                        cb.onAdResume();
                                    }
                                    break;
                                case COMPLETED:
                                    for (MediastreamPlayerCallback cb: msCallbacks ) {
                                        cb.onAdEnded();
                                    }
                                    break;
                                case AD_BUFFERING:
                                    for (MediastreamPlayerCallback cb: msCallbacks ) {
                                        cb.onAdBuffering();
                                    }
                                    break;
                                default:
                                    break;

                            }
                        }
                    })
                    .setAdErrorListener(new AdErrorEvent.AdErrorListener() {
                        @Override
                        public void onAdError(AdErrorEvent adErrorEvent) {
                            for (MediastreamPlayerCallback cb: msCallbacks ) {
                                cb.onAdError();
                            }
                        }

                    })
                    .setAdPreloadTimeoutMs(msConfig.AdPreloadTimeoutMs)
                    .build();
        }
        // Binding on every call keeps the loader on msPlayer even if a different player exists
        // than when the loader was built.
        msAdsLoader.setPlayer(msPlayer);
        return msAdsLoader;
    }
    /**
     * Prepares the item held in msMediaItem. With needReload set, the existing player, listeners
     * and collector are reused: the item is swapped, playback is forced on, and the collector gets
     * the new config. Otherwise the collector, handler, bandwidth meter, track selector, load
     * control, player, listener and optional youbora plugin are created. Both paths then apply the
     * controller and spinner settings, and create a new fullscreen dialog unless in fullscreen.
     */
    private void preparePlayer(MediastreamPlayerConfig config)  {
        try{
            // A new item has not ended yet, and an end scheduled for the previous one is dropped.
            contentEndReported = false;
            if(msHandler != null){
                msHandler.removeCallbacks(contentEndCallback);
            }
            // Reload path. msPlayer must already exist; the new item starts at position 0, before
            // any startAt seek.
            if(config.needReload){
                setSkin(config);
                msPlayer.setMediaItem(msMediaItem,0);
                msPlayer.prepare();
                // startAt is in seconds: 90 seeks to 90000 ms.
                if(config.startAt >0){
                    msPlayer.seekTo(config.startAt*1000);
                }
                needsPrepare = false;
                // A reloaded item always starts playing, whatever the config's autoplay says.
                autoplay = true;
                msPlayer.setPlayWhenReady(autoplay);
                initPreparePlayerTimestamp = new Date();
                if(collector != null){
                    collector.setNewConfig(config);
                }

            }    else{
                // The collector outlives reloads; only its config is swapped.
                if(collector == null){
                  collector = new MediastreamPlayerCollector(this,config);
                }else{
                   collector.setNewConfig(config);
                }
                setSkin(config);
                // The handler binds to the looper of the thread running this first prepare. Timer
                // work and delayed ends posted to it run on that thread.
                msHandler = new Handler();
                msBandWidthMeter = new DefaultBandwidthMeter.Builder(msContext).build();
                msTrackSelector = new DefaultTrackSelector(msContext);
                msLoadControl = new MediastreamPlayerLoadControl();
                // Wraps the data source factory that CreateMediaItem just built, supplies ads
                // through getAdsLoader, and draws the ad UI in msplayerView.
                DefaultMediaSourceFactory factory = new DefaultMediaSourceFactory(msDefaultDataSourceFactory).setAdsLoaderProvider(this::getAdsLoader).setAdViewProvider(msplayerView);

                // For a DAI stream, a click overlay opens the controller's clickthrough URL in a
                // browser activity, and the controller is handed this player.
                if(daiController != null){
                    LayoutInflater msInflater = (LayoutInflater)msContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    View msLayout = msInflater.inflate(R.layout.dai_clicker, null);
                    msLayout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            if(daiController != null) {
                                String clickthrough_url = daiController.getClickthroughUrl();
                                if(clickthrough_url != ""){
                                    Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(clickthrough_url));
                                    msContext.startActivity(browserIntent);
                                }
                            }
                        }
                    });
                    msplayerView.addView(msLayout);
                    daiController.setMediastreamPlayer(this);
                }

                // A local source gets a default player without the custom factory, load control or
                // track selector, so no ad loader is involved. Remote players run on msHandler's
                // looper.
                if(isPlayingLocal) {
                    msPlayer = new ExoPlayer.Builder(msContext)
                            .build();
                }else{
                    // denyAdaptativeMode hands the shared bandwidth meter to the builder.
                    // Otherwise the player keeps its default meter, and getBandwidth reads a meter
                    // the player does not feed.
                    if(msConfig.denyAdaptativeMode){
                        msPlayer = new ExoPlayer.Builder(msContext).setLooper(msHandler.getLooper()).setBandwidthMeter(msBandWidthMeter).setLoadControl(msLoadControl).setMediaSourceFactory(factory).setTrackSelector(msTrackSelector).build();
                    }else{
                        msPlayer = new ExoPlayer.Builder(msContext).setLooper(msHandler.getLooper()).setMediaSourceFactory(factory).setLoadControl(msLoadControl).setTrackSelector(msTrackSelector).build();
                    }
                }
                // startCollector does nothing while the collector's timer already runs, as it does
                // after the collector's constructor.
                collector.startCollector();
                msPlayer.setMediaItem(msMediaItem,0);
                initPreparePlayerTimestamp =  new Date();
                msplayerView.setPlayer(msPlayer);
                msplayerView.setVisibility(View.VISIBLE);
                // The config's autoplay decides whether playback starts once the player is ready.
                msPlayer.setPlayWhenReady(autoplay);
                msPlayer.addListener(new Player.Listener() {
                    @Override
                    public void onPlaybackStateChanged(int i) {
                        // State changes that arrive after release, when msPlayer is null, are
                        // ignored.
                        if(msPlayer != null){
                            switch (i) {
                                case ExoPlayer.STATE_ENDED:
                                    // The end scheduled by a buffering in the last second is
                                    // dropped, and an end already reported is not reported again.
                                    msHandler.removeCallbacks(contentEndCallback);
                                    if(contentEndReported){
                                        break;
                                    }
                                    contentEndReported = true;
                                    for (MediastreamPlayerCallback cb: msCallbacks ) {
                                        cb.onEnd();
                                    }
                                    // After onEnd, the collector records a final playing event and
                                    // content_end at the duration, stops its timer and sends the
                                    // batch.
                                    long currentDuration = msPlayer.getDuration();
                                    playerCurrentTime = currentDuration;
                                    collector.addPlayingEvent(currentDuration);
                                    collector.addContentEndEvent(currentDuration);
                                    isPlaying = false;
                                    collector.stopCollector();
                                    collector.track();
                                    // Auto-advance needs loadNextAutomatically and a next config,
                                    // from the JSON or from SetNextActionConfig.
                                    if(msConfig.loadNextAutomatically && nextEpisodeConfig != null ){
                                        playNext();
                                    }
                                    break;
                                case ExoPlayer.STATE_READY:
                                    // Closes a buffering span. Example: a span started at T and
                                    // ready at T+1200 adds a 1200 ms buffering event at the
                                    // current position.
                                    if(isBuffering){
                                        long bufferingStop = System.currentTimeMillis();
                                        long bufferingTime = bufferingStop - bufferingInit;
                                        collector.addBufferingEvent(msPlayer.getCurrentPosition(),bufferingTime);
                                        isBuffering = false;
                                    }
                                    // firstPlay is set true only at creation, so the load event
                                    // and the DAI poller start belong to the first item only.
                                    // Example: ready 1500 ms after prepare records
                                    // player_loading_time 1500 and sends it at once.
                                    if(firstPlay){
                                        collector.addPlayerLoadEvent(new Date().getTime() - initPreparePlayerTimestamp.getTime());
                                        collector.track();
                                        if(daiController != null){
                                            daiController.startPoller();
                                        }
                                    }
                                    // onReady fires on every ready state, including the one after
                                    // each buffering or seek.
                                    for (MediastreamPlayerCallback cb: msCallbacks ) {
                                        cb.onReady();
                                    }
                                    // autoplay is applied at the first ready after it was set,
                                    // then cleared.
                                    if(autoplay){
                                        msPlayer.setPlayWhenReady(autoplay);
                                        autoplay = false;
                                    }
                                    break;
                                case ExoPlayer.STATE_BUFFERING:
                                    // Near the end of a VOD (within the last second of the
                                    // duration), a buffering state is treated as the content
                                    // ending rather than as a stall. The end is scheduled for when
                                    // the remaining time has elapsed, so callbacks see onEnd even
                                    // if STATE_ENDED never arrives, and once if it does. A
                                    // later buffering replaces the end still pending.
                                    if(playerCurrentTime >= msPlayer.getDuration() -1000 && config.type == MediastreamPlayerConfig.VideoTypes.VOD ){
                                        msHandler.removeCallbacks(contentEndCallback);
                                        contentEndCallback = new Runnable() {
                                            @Override
                                            public void run() {
                                                // An ad may have started during the delay; in that
                                                // case the scheduled end is dropped so ad playback
                                                // does not fire content end events. So is an end
                                                // already reported.
                                                if(msPlayer.isPlayingAd() || contentEndReported){
                                                   return;
                                                }
                                                contentEndReported = true;
                                                for (MediastreamPlayerCallback cb: msCallbacks ) {
                                                    cb.onEnd();
                                                }
                                                playerCurrentTime = msPlayer.getDuration();
                                                collector.addPlayingEvent(msPlayer.getDuration());
                                                collector.addContentEndEvent(msPlayer.getDuration());
                                                isPlaying = false;
                                                collector.stopCollector();
                                                collector.track();
                                                if(msConfig.loadNextAutomatically && nextEpisodeConfig != null ){
                                                    playNext();
                                                }
                                            }
                                        };
                                        msHandler.postDelayed(contentEndCallback, msPlayer.getDuration() - playerCurrentTime );
                                    }else {
                                        // Ordinary buffering opens a span that STATE_READY or a
                                        // collector ping later measures.
                                        bufferingInit = System.currentTimeMillis();
                                        isBuffering = true;
                                        for (MediastreamPlayerCallback cb: msCallbacks ) {
                                            cb.onBuffering();
                                        }
                                    }
                                    // Retries start only when the network is down,
                                    // automaticallyReconect is set, and no retry timer already
                                    // runs.
                                    if(!isNetworkAvailable(msContext) && msConfig.automaticallyReconect && !retryInit ){
                                        /* Retry connection */
                                        startRetryConnection();
                                    }
                                    break;
                            }
                        }
                    }

                    @Override
                    public void onIsPlayingChanged(boolean isPlayingData) {
                        // A stop caused by buffering is ignored, because the buffering state
                        // already reported it.
                        if (!isPlayingData) {
                            if(isBuffering){
                                return;
                            }
                            if(firstPlay){
                                firstPlay = false;
                            }
                            for (MediastreamPlayerCallback cb: msCallbacks ) {
                                cb.onPause();
                            }
                            // On pause: stop sampling the position, stop the ping timer, log
                            // playing time up to the last sample, add a pause at the current
                            // position, then send at once.
                            stopStreamCurrentTime();
                            collector.stopCollector();
                            collector.addPlayingEvent(playerCurrentTime);
                            collector.addPauseEvent(msPlayer.getCurrentPosition());
                            isPlaying = false;
                            collector.track();
                        }else {
                            // With automaticallyReconect set, a retry timer is started here too,
                            // unless one runs. It re-prepares the player every two seconds until
                            // releasePlayer stops it.
                            if(msConfig.automaticallyReconect){
                                startRetryConnection();
                            }
                            if(firstPlay){
                                firstPlay = false;
                            }
                            for (MediastreamPlayerCallback cb: msCallbacks ) {
                                cb.onPlay();
                            }
                            // Restarting the position timer and the collector aligns both to the
                            // moment playback resumed; the first ping then comes 10 s later.
                            stopStreamCurrentTime();
                            startStreamCurrentTime();
                            isPlaying = true;
                            // A resume right after a seek was already logged as a seek, so no play
                            // event is added; the flag is then cleared.
                            if(!isFromSeek){
                                collector.addPlayEvent(msPlayer.getCurrentPosition());
                            }
                            isFromSeek = false;
                            collector.stopCollector();
                            collector.startCollector();
                        }
                    }

                    @Override
                    public void onPlayerError(PlaybackException error) {
                        try {

                            // The error is read as an ExoPlaybackException to branch on its type.
                            // A failed cast falls to the generic catch, and nothing is reported.
                            ExoPlaybackException exp = (ExoPlaybackException) error;
                            // Every branch puts ERROR_TYPE and MESSAGE, for example ERROR_TYPE
                            // SOURCE with the source exception's text. The collector and the
                            // callbacks receive the same object.
                            JSONObject dataError = new JSONObject();
                            switch (exp.type){
                                case ExoPlaybackException.TYPE_SOURCE:
                                    Log.d(TAG,"TYPE_SOURCE: "+exp.getSourceException().toString());
                                    dataError.put("ERROR_TYPE","SOURCE");
                                    dataError.put("MESSAGE",exp.getSourceException().toString());
                                    break;
                                case ExoPlaybackException.TYPE_RENDERER:
                                    Log.d(TAG,"TYPE_RENDERER: "+exp.getRendererException().getMessage());
                                    dataError.put("ERROR_TYPE","RENDERER");
                                    dataError.put("MESSAGE",exp.getRendererException().toString());
                                    break;
                                case ExoPlaybackException.TYPE_UNEXPECTED:
                                    Log.d(TAG,"TYPE_UNEXPECTED: "+exp.getUnexpectedException().getMessage());
                                    dataError.put("ERROR_TYPE","UNEXPECTED");
                                    dataError.put("TYPE_UNEXPECTED",exp.getUnexpectedException().toString());
                                    dataError.put("MESSAGE",exp.getUnexpectedException().toString());
                                    break;
                                default:
                                    dataError.put("ERROR_TYPE","OTHER");
                                    dataError.put("ERROR",exp.toString());
                                    dataError.put("MESSAGE",exp.toString());
                                    break;
                            }
                            if(collector != null){
                                collector.addErrorEvent(dataError);
                            }

                            for (MediastreamPlayerCallback cb: msCallbacks ) {
                                cb.onPlaybackErrors(dataError);
                            }
                            // As on buffering, reconnect starts only without a network and when no
                            // retry timer runs.
                            if(!isNetworkAvailable(msContext) && msConfig.automaticallyReconect && !retryInit ){
                                    /* Retry connection */
                                startRetryConnection();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }catch (Exception e){
                            e.printStackTrace();
                        }
                    }
                    @Override
                    public void onPositionDiscontinuity(Player.PositionInfo oldPosition, Player.PositionInfo newPosition, int reason) {
                        // Only seeks count. Other discontinuities, such as transitions into or out
                        // of ads, are ignored here.
                        if (reason == Player.DISCONTINUITY_REASON_SEEK) {
                            isFromSeek = true;
                            // Example: a seek from 30000 to 90000 logs playing up to 30000, then a
                            // seek event with position 90000 from 30000. 90000 becomes the base
                            // for the next relative streamed time.
                            collector.addPlayingEvent(oldPosition.positionMs);
                            collector.addSeekEvent(newPosition.positionMs,oldPosition.positionMs);
                            previousCurrentTime = newPosition.positionMs;
                            // A seek leaves the end, which may be reached and reported again.
                            contentEndReported = false;
                        }
                    }

                    @Override
                    public void onVolumeChanged(float volume) {
                        // Not considering volume on or off
                    }

                    @Override
                    public void onVideoSizeChanged(VideoSize videoSize) {
                        // Feeds getResolution, for example 1920x1080, which goes into the start
                        // query string and into playing events.
                        widthResolution = videoSize.width;
                        heightResolution = videoSize.height;
                    }

                    @Override
                    public void onMetadata(Metadata metadata) {
                        // Entries are checked one by one; a single metadata block can carry
                        // several frames.
                        for (int i = 0; i < metadata.length(); i++) {
                            Metadata.Entry entry = metadata.get(i);
                            if (entry instanceof TextInformationFrame) {
                                TextInformationFrame textFrame = (TextInformationFrame) entry;
                                // TXXX frames carry DAI media ids; a stream without DAI has no
                                // controller for them.
                                if ("TXXX".equals(textFrame.id) && daiController != null) {
                                    // The queued payload pairs the frame's value, as mediaId, with
                                    // the playback position in milliseconds.
                                    JSONObject payloadID3 = new JSONObject();
                                    try {
                                        payloadID3.put("mediaId",textFrame.value);
                                        payloadID3.put("timestamp",msPlayer.getCurrentPosition());
                                        daiController.addMediaEventToQueue(payloadID3);

                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }

                                }
                            }else if (entry instanceof EventMessage) {
                                EventMessage eventMessage = (EventMessage) entry;
                                // Event message data is decoded with the platform's default
                                // charset and only printed.
                                String decodedString = new String(eventMessage.messageData);
                                System.out.println(decodedString);
                            }
                        }
                    }
                });
                // Adding Youbora if exists

                if(youboraOptions != null && youboraPlugin == null && !isPlayingLocal){
                    // The plugin is created once per instance, for remote sources whose embed JSON
                    // enabled youbora. It follows this player through an adapter that also gets
                    // the track selector and the bandwidth meter.
                    try{
                        youboraPlugin = new Plugin(youboraOptions,msContext);
                        youboraPlugin.setActivity((Activity) msContext);
                        Exoplayer2Adapter adapter = new Exoplayer2Adapter(msPlayer);
                        if(msTrackSelector != null){
                            adapter.setCustomEventLogger(msTrackSelector);
                        }
                        if(msBandWidthMeter != null){
                            adapter.setBandwidthMeter(msBandWidthMeter);
                        }
                        youboraPlugin.setAdapter(adapter);

                    }catch (Exception e){
                        e.printStackTrace();
                    }
                }

                // prepare runs after the listener is attached, so the first state changes reach
                // it.
                msPlayer.prepare();
                if(config.startAt >0){
                    msPlayer.seekTo(config.startAt*1000);
                }
                needsPrepare = false;
            }
            // showControls decides both whether the controller is used and the buffering spinner's
            // color: white when controls show, transparent otherwise.
            msplayerView.setUseController(config.showControls);
            msplayerView.setShowBuffering(PlayerView.SHOW_BUFFERING_ALWAYS);
            ProgressBar loading = msplayerView.findViewById(R.id.exo_buffering);
            if(msConfig.showControls){
                loading.getIndeterminateDrawable().setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);
            }else{
                loading.getIndeterminateDrawable().setColorFilter(Color.TRANSPARENT, PorterDuff.Mode.SRC_IN);
            }
            // A new fullscreen dialog is created on every prepare, unless the current one is
            // showing.
            if(!isOnFullscreen){
                setFullscreenDialog();
            }
        }catch (Exception e){

        }
    }

    /**
     * Stores the new session and loads the current item on it.
     */
    private void onCastApplicationConnected(CastSession castSession) {
        msCastSession = castSession;
        LoadRemoteMedia();
    }

    /**
     * Loads the current item on the receiver with autoplay, at the local position, so casting
     * continues from where local playback was. Without a session it does nothing; without a remote
     * media client it only prints a note.
     */
    private void LoadRemoteMedia(){

        if(msCastSession != null ){
            msRemoteMediaClient = msCastSession.getRemoteMediaClient();
            if(msRemoteMediaClient != null ){
                msRemoteMediaClient.load(BuildMediaInfo(), true, getCurrentPosition());
            }else{
                System.out.println("No Remote Media Client Found");
            }
        }
    }
    /**
     * Sends the current item to the active cast session again; it does nothing without one.
     */
    public void SendCurrentItemToCast(){
       LoadRemoteMedia();
    }
    /* Public function to access current session for chromecast */
    public RemoteMediaClient currentRemoteMediaClient(){
       // Null until LoadRemoteMedia has run on a session that had a remote media client.
       return  msRemoteMediaClient;
    }
    /**
     * Builds cast metadata from the title and the poster, with a default image when the poster is
     * empty. The stream is declared as buffered, with an unspecific video content type.
     */
    private MediaInfo BuildMediaInfo() {
        String imageUrl = this.getMediaPoster().equals("") ? "https://assets.video-cdn.example/sources/default-cast.png" : this.getMediaPoster();
        movieMetadata = new MediaMetadata(MediaMetadata.MEDIA_TYPE_MOVIE);
        movieMetadata.putString(MediaMetadata.KEY_TITLE, this.getMediaTitle());
        movieMetadata.addImage(new WebImage(Uri.parse(imageUrl)));
        // The cast URL is the one built from the embed JSON with its query string, or the src of a
        // local source.
        return new MediaInfo.Builder(castUrl)
                .setStreamType(MediaInfo.STREAM_TYPE_BUFFERED)
                .setContentType("video/x-unknown")
                .setMetadata(movieMetadata)
                .build();
    }
    /**
     * Needs the cast button that setSkin finds, which happens only when castAvailable was set.
     */
    public void showChromeCastDialog() {
       mediaRouteButton.showDialog();
    }
    /**
     * Requests audio focus once per instance and reacts to focus changes. A permanent loss
     * abandons focus and pauses. A transient loss pauses and marks playback to resume on gain. A
     * loss where ducking is allowed also pauses. API 26 and later use an AudioFocusRequest with
     * movie or music attributes that accepts delayed gain.
     */
    private void setAudioManager(MediastreamPlayerConfig config) {
        /* Do not init audio manager twice */
        if(msAudioManager != null){return;}
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            msAudioManager = (AudioManager) msContext.getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
            AudioAttributes playbackAttributes = new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(config.playerType == MediastreamPlayerConfig.PlayerType.VIDEO ?  AudioAttributes.CONTENT_TYPE_MOVIE : AudioAttributes.CONTENT_TYPE_MUSIC )
                    .build();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                AudioFocusRequest msAudioFocusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                        .setAudioAttributes(playbackAttributes)
                        .setAcceptsDelayedFocusGain(true)
                        .setOnAudioFocusChangeListener(
                                new AudioManager.OnAudioFocusChangeListener() {
                                    @Override
                                    public void onAudioFocusChange(int focusChange) {
                                        if (msPlayer != null) {
                                            switch (focusChange) {
                                                // A gain resumes only when a transient loss paused
                                                // the media; the flag is cleared on every gain.
                                                case AudioManager.AUDIOFOCUS_GAIN:
                                                    try {
                                                         if (msPlayOnAudioFocus && !msPlayer.getPlayWhenReady()) {
                                                        play();
                                                    } else if (msPlayer.getPlayWhenReady()) {
                                                        pause();
                                                    }
                                                    msPlayOnAudioFocus = false;
                                                    } catch (Exception e) {
                                                    }
                                                    break;
                                                // A permanent loss gives up focus and pauses,
                                                // without marking playback for resume.
                                                case AudioManager.AUDIOFOCUS_LOSS:
                                                    msAudioManager.abandonAudioFocus(this);
                                                    msPlayOnAudioFocus = false;
                                                    pause();
                                                    break;
                                                // A transient loss pauses only media that was set to
                                                // play, and marks it for resume.
                                                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                                                    try {
                                                        if (msPlayer.getPlayWhenReady()) {
                                                            msPlayOnAudioFocus = true;
                                                            pause();
                                                        }
                                                    } catch (Exception e) {
                                                    }
                                                    break;
                                                // A loss that allows ducking pauses too, without
                                                // marking for resume.
                                                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                                                    pause();
                                                    break;
                                            }
                                        }
                                    }
                                })
                        .build();
                int res = msAudioManager.requestAudioFocus(msAudioFocusRequest);
                switch (res) {
                    case AudioManager.AUDIOFOCUS_REQUEST_FAILED:
                    case AudioManager.AUDIOFOCUS_REQUEST_GRANTED:
                }
            }
        } else {
            // Before API 26 the same policy runs through the stream-based request; the usage and
            // content-type attributes are not passed.
            msAudioManager = (AudioManager) msContext.getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
            int result = msAudioManager.requestAudioFocus(
                    new AudioManager.OnAudioFocusChangeListener() {
                        @Override
                        public void onAudioFocusChange(int focusChange) {
                            if (msPlayer != null) {
                                switch (focusChange) {
                                    case AudioManager.AUDIOFOCUS_GAIN:
                                        try {
                                            if (msPlayOnAudioFocus && !msPlayer.getPlayWhenReady()) {
                                                play();
                                            } else if (msPlayer.getPlayWhenReady()) {
                                                pause();
                                            }
                                            msPlayOnAudioFocus = false;
                                        } catch (Exception e) {
                                        }
                                        break;
                                    case AudioManager.AUDIOFOCUS_LOSS:
                                        msAudioManager.abandonAudioFocus(this);
                                        msPlayOnAudioFocus = false;
                                        pause();
                                        break;
                                    case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                                        try {
                                            if (msPlayer.getPlayWhenReady()) {
                                                msPlayOnAudioFocus = true;
                                                pause();
                                            }
                                        } catch (Exception e) {
                                        }
                                        break;
                                    case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                                        pause();
                                        break;
                                }
                            }
                        }
                    },
                    AudioManager.USE_DEFAULT_STREAM_TYPE,
                    AudioManager.AUDIOFOCUS_GAIN
            );
        }
    }
    /* Private Inner Classes & Enums */
    private class MediaInfoConfig{
        /**
         * Result of one embed fetch: the playback URL, the error message or error JSON, the ad
         * URL, subtitles and the DAI asset key. url starts as the default built in the
         * constructor, and is replaced when the JSON's src has the chosen format.
         */
        String url;
        String hostname;
        String errorMessage;
        JSONObject embedErrors;
        String adUrl;
        boolean showTitle = false;
        String title;
        Map<String,String> subtitlesTracks = new HashMap<>();
        List<MediaItem.SubtitleConfiguration> subtitleArrayList = new ArrayList<>();
        Exception error;
        String google_dai_assetKey;

        /**
         * Example: id abc, with a type whose toString is T and a format whose toString is F, gives
         * EMBED_HOST/T/abc.F. EMBED_HOST is read now, so it reflects the latest setup.
         */
        public MediaInfoConfig(String id, MediastreamPlayerConfig.VideoTypes type, MediastreamPlayerConfig.AudioVideoFormat format) {
            url = EMBED_HOST  + "/" + type.toString() + "/" + id + "." + format.toString();
        }
    }
    /**
     * Fetches and parses the embed JSON on a background thread while setup waits on get(). Besides
     * returning the MediaInfoConfig, it writes player fields: mediaInfo, the three ids, title,
     * poster, the notification config, youbora options, the neighbour configs, msConfig's account
     * and, for episodes, its id, and castUrl. On any failure it reads the error body instead.
     */
    private class GetMediaInfoTask extends AsyncTask<MediastreamPlayerConfig,Void, MediaInfoConfig> {
        @Override
        protected MediaInfoConfig doInBackground(MediastreamPlayerConfig... config) {
            MediastreamPlayerConfig currentConfig = config[0];
            MediaInfoConfig mediaInfoConfig = new MediaInfoConfig(currentConfig.id,currentConfig.type, currentConfig.videoFormat);
            HttpURLConnection urlConnection = null;
            InputStream inputStream = null;
            // Path segment per type: live-stream for LIVE, episode for EPISODE, video for
            // everything else.
            String currentType = "video";

            if(currentConfig.type == MediastreamPlayerConfig.VideoTypes.LIVE){
                currentType = "live-stream";
            }else if(currentConfig.type == MediastreamPlayerConfig.VideoTypes.EPISODE){
                currentType = "episode";
            }
            // Example: a LIVE item abc with playerId p1 fetches
            // EMBED_HOST/live-stream/abc.json?player=p1.
            String urlInfo = EMBED_HOST  + "/"+ currentType +"/" + currentConfig.id + ".json";

            if(currentConfig.playerId != null) {
                urlInfo += "?player="+currentConfig.playerId;
            }
            if(currentConfig.isDebug){
                Log.d(TAGDEBUG,"JSON Config: "+urlInfo);
            }
            try{
                URL jsonURL = new URL(urlInfo);
                urlConnection = (HttpURLConnection)jsonURL.openConnection();
                // Set cookie for player context
                List<HttpCookie> listCookies = cookieStore.getCookies();
                // The stored cookies are also sent explicitly, joined with semicolons, in a Cookie
                // header.
                urlConnection.setRequestProperty("Cookie",TextUtils.join(";",listCookies));

                if(currentConfig.isDebug){
                    Log.d(TAGDEBUG,"Config Referer: "+currentConfig.referer);
                }

                if(currentConfig.referer != null){
                    if(currentConfig.isDebug){
                        Log.d(TAGDEBUG,"Setting referer to request headers: "+currentConfig.referer);
                    }
                    // The referrer header, plus a flag header marking the request as coming from
                    // the SDK.
                    urlConnection.setRequestProperty("referrer",currentConfig.referer);
                    urlConnection.setRequestProperty("referrer-from-sdk","true");
                }

                // For an error status of 400 or above, getInputStream throws, which leads to the
                // error-body branch below.
                BufferedReader reader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
                String line;
                String result = "";
                // Lines are joined without separators; the JSON parse does not depend on them.
                while ((line = reader.readLine()) != null) {
                    result += line;
                }
                // A body that is not a JSON object fails the cast and ends in the error branch.
                mediaInfo = (JSONObject) new JSONTokener(result).nextValue();
                // Notification data starts from the config's notification fields; values from the
                // JSON fill only what the config left empty.
                currentNotificationPlayerConfig = new MediastreamMiniPlayerConfig();
                currentNotificationPlayerConfig.setColor(currentConfig.NotificationColor);
                currentNotificationPlayerConfig.setImageUrl(currentConfig.NotificationImageUrl);
                currentNotificationPlayerConfig.setImageIconUrl(currentConfig.NotificationIconUrl);
                currentNotificationPlayerConfig.setAlbumName(currentConfig.NotificationAlbumName);
                currentNotificationPlayerConfig.setSongName(currentConfig.NotificationSongName);

                // Live items start without next and previous notification actions.
                if(currentConfig.type == MediastreamPlayerConfig.VideoTypes.LIVE){
                    currentNotificationPlayerConfig.setHasNext(false);
                    currentNotificationPlayerConfig.setHasPrevious(false);
                }

                // Youbora is configured only when player.tracking.youbora.enabled is true and
                // account_code is present.
                if(mediaInfo.has("player") && mediaInfo.getJSONObject("player").has("tracking") && mediaInfo.getJSONObject("player").getJSONObject("tracking").has("youbora") && mediaInfo.getJSONObject("player").getJSONObject("tracking").getJSONObject("youbora").has("enabled") && mediaInfo.getJSONObject("player").getJSONObject("tracking").getJSONObject("youbora").getBoolean("enabled") && mediaInfo.getJSONObject("player").getJSONObject("tracking").getJSONObject("youbora").has("account_code") ){
                    youboraOptions = new Options();
                    youboraOptions.setAccountCode(mediaInfo.getJSONObject("player").getJSONObject("tracking").getJSONObject("youbora").getString("account_code"));
                    if(currentConfig.customerID != null){
                        youboraOptions.setUsername(currentConfig.customerID);
                    }
                    if(currentConfig.type == MediastreamPlayerConfig.VideoTypes.LIVE){
                        youboraOptions.setContentIsLive(true);
                    }else{
                        youboraOptions.setContentIsLive(false);
                    }
                    if(currentConfig.appName != null){
                        youboraOptions.setAppName(currentConfig.appName);
                    }
                    if(currentConfig.appVersion != null){
                        youboraOptions.setAppReleaseVersion(currentConfig.appVersion);
                    }
                    // Extra params map by position to custom dimensions: index 0 calls
                    // setContentCustomDimension1, index 2 calls setContentCustomDimension3. Null
                    // entries are skipped.
                    for (int i = 0; i < currentConfig.youboraExtraParams.length; i++) {
                        if(currentConfig.youboraExtraParams[i] != null){
                            String functionToCall = "setContentCustomDimension"+(i+1);
                            Method setCustomDimension = youboraOptions.getClass().getMethod(functionToCall, String.class);
                            setCustomDimension.invoke(youboraOptions,currentConfig.youboraExtraParams[i]);
                        }
                    }
                }

                if(mediaInfo.has("account")){
                    // The account id is written into the live msConfig, which the collector reads
                    // for account_id.
                    msConfig.accountID = mediaInfo.getString("account");
                }

                // The ids are read before the source URL, so getStartQueryString below includes
                // them.
                if(mediaInfo.has("MDSTRMUID")){
                    MDSTRMUID = mediaInfo.getString("MDSTRMUID");
                }

                if(mediaInfo.has("MDSTRMSID")){
                    MDSTRMSID = mediaInfo.getString("MDSTRMSID");
                }

                if(mediaInfo.has("MDSTRMPID")){
                    MDSTRMPID = mediaInfo.getString("MDSTRMPID");
                }

                if(mediaInfo.has("title")){
                    mediaTitle = mediaInfo.getString("title");
                    // The title becomes the notification's song name when none was configured, and
                    // it is also youbora's content title.
                    if(currentNotificationPlayerConfig.getSongName() == null || currentNotificationPlayerConfig.getSongName().isEmpty() || currentNotificationPlayerConfig.getSongName().equals("") ){
                        currentNotificationPlayerConfig.setSongName(mediaTitle);
                    }
                    if(youboraOptions != null){
                        youboraOptions.setContentTitle(mediaTitle);
                    }
                }
                if(mediaInfo.has("poster")){
                    mediaPoster = mediaInfo.getString("poster");
                    // Episode posters get an https: prefix; other types use the value as is. An
                    // image URL that was configured is kept in both cases.
                    if(currentConfig.type == MediastreamPlayerConfig.VideoTypes.EPISODE){
                        if(currentNotificationPlayerConfig.getImageUrl() == null){
                            currentNotificationPlayerConfig.setImageUrl("https:"+mediaPoster);
                        }
                    }else{
                        if(currentNotificationPlayerConfig.getImageUrl() == null){
                            currentNotificationPlayerConfig.setImageUrl(mediaPoster);
                        }
                    }
                }else{
                    // Without a poster, a default image is used unless one was configured.
                    if(currentNotificationPlayerConfig.getImageUrl() == null){
                        currentNotificationPlayerConfig.setImageUrl("https://assets.video-cdn.example/img/default-audio.jpg");
                    }
                }

                // Neighbour episodes are built only with loadNextAutomatically set. They inherit
                // environment, debug flag and notification color, and use playlistVideoFormat when
                // it is set, otherwise videoFormat.
                if(msConfig.loadNextAutomatically){
                    // A prev value builds an EPISODE config with that id. An absent key clears the
                    // neighbour and the notification's previous action; next, below, follows the
                    // same rule.
                    if(mediaInfo.has("prev")){
                        if(mediaInfo.getString("prev") == "null"){
                            prevEpisodeConfig = null;
                            currentNotificationPlayerConfig.setHasPrevious(false);
                        }else{
                            currentNotificationPlayerConfig.setHasPrevious(true);
                            prevEpisodeConfig = new MediastreamPlayerConfig();
                            prevEpisodeConfig.id = mediaInfo.getString("prev");
                            prevEpisodeConfig.type = MediastreamPlayerConfig.VideoTypes.EPISODE;
                            prevEpisodeConfig.environment = msConfig.environment;
                            prevEpisodeConfig.isDebug = msConfig.isDebug;
                            prevEpisodeConfig.NotificationColor = msConfig.NotificationColor;
                            prevEpisodeConfig.loadNextAutomatically = true;
                            if(msConfig.playlistVideoFormat != null){
                                prevEpisodeConfig.videoFormat = msConfig.playlistVideoFormat;
                            }else{
                                prevEpisodeConfig.videoFormat = msConfig.videoFormat;
                            }
                        }
                    }else{
                        currentNotificationPlayerConfig.setHasPrevious(false);
                        prevEpisodeConfig = null;
                    }
                    if(mediaInfo.has("next")){
                        if(mediaInfo.getString("next") == "null"){
                            nextEpisodeConfig = null;
                            currentNotificationPlayerConfig.setHasNext(false);
                        }else{
                            currentNotificationPlayerConfig.setHasNext(true);
                            nextEpisodeConfig = new MediastreamPlayerConfig();
                            nextEpisodeConfig.id = mediaInfo.getString("next");
                            nextEpisodeConfig.type = MediastreamPlayerConfig.VideoTypes.EPISODE;
                            nextEpisodeConfig.isDebug = msConfig.isDebug;
                            nextEpisodeConfig.environment = msConfig.environment;
                            nextEpisodeConfig.NotificationColor = msConfig.NotificationColor;
                            nextEpisodeConfig.loadNextAutomatically = true;
                            if(msConfig.playlistVideoFormat != null){
                                nextEpisodeConfig.videoFormat = msConfig.playlistVideoFormat;
                            }else{
                                nextEpisodeConfig.videoFormat = msConfig.videoFormat;
                            }
                        }
                    }else{
                        nextEpisodeConfig = null;
                        currentNotificationPlayerConfig.setHasNext(false);
                    }
                }

                // Format choice: playlistVideoFormat if set; otherwise the config's format if src
                // has it; otherwise DEFAULT. A chosen key that src lacks leaves the default URL.
                if(mediaInfo.has("src")){
                    JSONObject srcObj = mediaInfo.getJSONObject("src");
                    String formatSelected;
                    if(currentConfig.playlistVideoFormat != null){
                        formatSelected = currentConfig.playlistVideoFormat.toString();
                    }else{
                        formatSelected = srcObj.has(currentConfig.videoFormat.toString()) ? currentConfig.videoFormat.toString() :  MediastreamPlayerConfig.AudioVideoFormat.DEFAULT.toString();
                    }

                    if(srcObj.has(formatSelected) ){
                        // For episodes, the last 24-character alphanumeric run in the source URL
                        // becomes msConfig.id, and so the collector's content_id.
                        if(currentType == "episode"){
                            String urlPattern = srcObj.getString(formatSelected);
                            Pattern p = Pattern.compile("[0-9a-zA-Z]{24}");
                            Matcher m = p.matcher(urlPattern);
                            while (m.find()) msConfig.id = m.group();
                        }

                        if(youboraOptions != null){
                            youboraOptions.setContentResource(mediaInfoConfig.url);
                        }

                        // The start query string is appended: a source URL S becomes S followed by
                        // ?uid=… and the other pairs.
                        String fixedUrl = srcObj.getString(formatSelected).concat(getStartQueryString());
                        mediaInfoConfig.url = fixedUrl;
                        // castUrl gets the same URL, so the receiver loads what the local player
                        // loads. For a DAI stream, setup later replaces only the local URL.
                        castUrl = fixedUrl;
                    }
                }

                // ads.map becomes the embed ad URL. CreateMediaItem prefers the player config's
                // own ad URL when that is non-empty.
                if(mediaInfo.has("ads") && mediaInfo.getJSONObject("ads").has("map")){
                    mediaInfoConfig.adUrl = mediaInfo.getJSONObject("ads").getString("map");
                    if(youboraOptions != null){
                        youboraOptions.setAdResource(mediaInfoConfig.adUrl);
                    }
                }

                if(mediaInfo.has("subtitles")){
                    JSONArray subtitles = mediaInfo.getJSONArray("subtitles");
                    if(subtitles.length() > 0){
                        int size = subtitles.length();
                        for(int i=0; i < size; i++) {
                           JSONObject currentSubtitle = subtitles.getJSONObject(i);
                           MediaItem.SubtitleConfiguration subtitleItem = new MediaItem.SubtitleConfiguration.Builder(Uri.parse("https://"+currentSubtitle.getString("file"))).setMimeType(MimeTypes.TEXT_VTT).setLanguage(currentSubtitle.getString("language_name")).build();
                           mediaInfoConfig.subtitleArrayList.add(subtitleItem);
                        }
                    }
                }
                // Add additional metric
                if(mediaInfo.has("show_info") && youboraOptions != null){
                    // Show, season and episode titles come from show_info; youbora_customs below
                    // can override them.
                    if(mediaInfo.getJSONObject("show_info").has("showId") && mediaInfo.getJSONObject("show_info").getJSONObject("showId").has("title") ){
                        youboraOptions.setContentTvShow( mediaInfo.getJSONObject("show_info").getJSONObject("showId").getString("title"));
                    }
                    if(mediaInfo.getJSONObject("show_info").has("seasonId") && mediaInfo.getJSONObject("show_info").getJSONObject("seasonId").has("title") ){
                        youboraOptions.setContentSeason( mediaInfo.getJSONObject("show_info").getJSONObject("seasonId").getString("title"));
                    }
                    if(mediaInfo.getJSONObject("show_info").has("episodeId") && mediaInfo.getJSONObject("show_info").getJSONObject("episodeId").has("title") ){
                        youboraOptions.setContentEpisodeTitle( mediaInfo.getJSONObject("show_info").getJSONObject("episodeId").getString("title"));
                    }
                }
                // Each youbora_customs key that is present sets the matching youbora option,
                // overriding earlier values such as the title and the show fields.
                if(mediaInfo.has("youbora_customs") && youboraOptions != null){
                    if(mediaInfo.getJSONObject("youbora_customs").has("title") ){
                        youboraOptions.setContentTitle( mediaInfo.getJSONObject("youbora_customs").getString("title"));
                    }
                    if(mediaInfo.getJSONObject("youbora_customs").has("program") ){
                        youboraOptions.setProgram( mediaInfo.getJSONObject("youbora_customs").getString("program"));
                    }
                    if(mediaInfo.getJSONObject("youbora_customs").has("package") ){
                        youboraOptions.setContentPackage( mediaInfo.getJSONObject("youbora_customs").getString("package"));
                    }
                    if(mediaInfo.getJSONObject("youbora_customs").has("saga") ){
                        youboraOptions.setContentSaga( mediaInfo.getJSONObject("youbora_customs").getString("saga"));
                    }
                    if(mediaInfo.getJSONObject("youbora_customs").has("tvShow") ){
                        youboraOptions.setContentTvShow( mediaInfo.getJSONObject("youbora_customs").getString("tvShow"));
                    }
                    if(mediaInfo.getJSONObject("youbora_customs").has("season") ){
                        youboraOptions.setContentSeason( mediaInfo.getJSONObject("youbora_customs").getString("season"));
                    }
                    if(mediaInfo.getJSONObject("youbora_customs").has("episodeTitle") ){
                        youboraOptions.setContentEpisodeTitle( mediaInfo.getJSONObject("youbora_customs").getString("episodeTitle"));
                    }
                    if(mediaInfo.getJSONObject("youbora_customs").has("channel") ){
                        youboraOptions.setContentChannel( mediaInfo.getJSONObject("youbora_customs").getString("channel"));
                    }
                    if(mediaInfo.getJSONObject("youbora_customs").has("imdbId") ){
                        youboraOptions.setContentImdbId( mediaInfo.getJSONObject("youbora_customs").getString("imdbId"));
                    }
                    if(mediaInfo.getJSONObject("youbora_customs").has("gracenoteId") ){
                        youboraOptions.setContentGracenoteId( mediaInfo.getJSONObject("youbora_customs").getString("gracenoteId"));
                    }
                    if(mediaInfo.getJSONObject("youbora_customs").has("genre") ){
                        youboraOptions.setContentGenre( mediaInfo.getJSONObject("youbora_customs").getString("genre"));
                    }
                    if(mediaInfo.getJSONObject("youbora_customs").has("language") ){
                        youboraOptions.setContentLanguage( mediaInfo.getJSONObject("youbora_customs").getString("language"));
                    }
                    if(mediaInfo.getJSONObject("youbora_customs").has("cost") ){
                        youboraOptions.setContentCost( mediaInfo.getJSONObject("youbora_customs").getString("cost"));
                    }
                    if(mediaInfo.getJSONObject("youbora_customs").has("price") ){
                        youboraOptions.setContentPrice( mediaInfo.getJSONObject("youbora_customs").getString("price"));
                    }
                }

                // DAI is marked only when ad_insertion_google is enabled and has an asset_key.
                if(mediaInfo.has("ad_insertion_google") && mediaInfo.getJSONObject("ad_insertion_google").has("enabled")  &&  mediaInfo.getJSONObject("ad_insertion_google").getBoolean("enabled")     &&    mediaInfo.getJSONObject("ad_insertion_google").has("asset_key") &&   mediaInfo.getJSONObject("ad_insertion_google").getString("asset_key") != null ){
                    mediaInfoConfig.google_dai_assetKey = mediaInfo.getJSONObject("ad_insertion_google").getString("asset_key");
                }
            }catch (Exception e){
                // On failure, an error body is parsed as JSON: the whole object becomes
                // embedErrors, and its message becomes errorMessage when present.
                try {
                    if(urlConnection.getErrorStream() != null){
                        BufferedReader reader = new BufferedReader(new InputStreamReader(urlConnection.getErrorStream()));
                        String line;
                        String result = "";
                        while ((line = reader.readLine()) != null) {
                            result += line;
                        }
                        try {
                            JSONObject errorJSON = new JSONObject(result);
                            mediaInfoConfig.embedErrors = errorJSON;
                            if(errorJSON.has("message")){
                                mediaInfoConfig.errorMessage = errorJSON.getString("message");
                            }
                        } catch (JSONException e1) {
                            // An error body that is not JSON yields the generic message and no
                            // embedErrors.
                            mediaInfoConfig.errorMessage = "There was an error processing your request";
                            e1.printStackTrace();
                        }
                    }else{
                        // Without an error body, the generic message is set.
                        mediaInfoConfig.errorMessage = "There was an error processing your request";
                    }
                } catch (IOException e1) {
                    mediaInfoConfig.errorMessage = "There was an error processing your request";
                    e1.printStackTrace();
                }
            }finally{
                if (inputStream != null) {
                    try {
                        inputStream.close();
                    } catch (IOException e) {
                        // Ignore
                    }
                }
                // The connection is disconnected whether the fetch succeeded or failed.
                if (urlConnection != null)
                    urlConnection.disconnect();
            }
            return mediaInfoConfig;
        }
    }
    /**
     * Each constant's toString returns the static host for its environment. setup stores DEV's
     * value for DEV configs and PRODUCTION's for all others.
     */
    private enum StaticUrl {
        DEV {
            @Override
            public String toString() {
                return "https://dev.video-cdn.example";
            }
        },
        PRODUCTION {
            @Override
            public String toString() {
                return "https://static.video-cdn.example";
            }
        },
    }

    /* Public Player Methods */
    // Add player callback
    public void addPlayerCallback(MediastreamPlayerCallback callBack){
        // A callback added late still receives an error stored from an earlier setup; every
        // registered callback gets it once, then the pending value is cleared.
        msCallbacks.add(callBack);
        // Pending values go to every registered callback, including ones added earlier. Duplicates
        // are not filtered from the list.
        if(pendingError != null ){
            for (MediastreamPlayerCallback cb: msCallbacks ) {
                cb.onError(pendingError);
            }
            pendingError = null;
        }
        if(pendingEmbedError != null) {
            for (MediastreamPlayerCallback cb: msCallbacks ) {
                cb.onEmbedErrors(pendingEmbedError);
            }
            pendingEmbedError = null;
        }
    }
    // Public function to return player callbacks
    public List<MediastreamPlayerCallback> getMediastreamCallbacks(){
        // Returns the live list, so changes made through it change who is notified.
        return msCallbacks;
    }
    // Play video
    public void play(){
        // For remote sources without a network, every callback gets a Network Error and playback
        // is not touched; local sources play offline. A null msPlayer throws inside the try, and
        // the call does nothing.
        try{
            if(!isNetworkAvailable(msContext) && msConfig.src == null){
                for (MediastreamPlayerCallback cb: msCallbacks ) {
                    cb.onError("Network Error");
                }
            }else{
                msPlayer.setPlayWhenReady(true);
            }
        }catch (Exception e){

        }
    }
    // Pause video
    public void pause(){
        // Same network rule as play; also called by cast session start and by audio focus changes.
        try{
            if(!isNetworkAvailable(msContext) && msConfig.src == null){
                for (MediastreamPlayerCallback cb: msCallbacks ) {
                    cb.onError("Network Error");
                }
            }else{
                msPlayer.setPlayWhenReady(false);
            }
        }catch (Exception e){

        }
    }

    // Forward video by amount in milliseconds
    public void forward(long amount) {
        try{
            if(!isNetworkAvailable(msContext) && msConfig.src == null){
                for (MediastreamPlayerCallback cb: msCallbacks ) {
                    cb.onError("Network Error");
                }
            }else{
                // Clamped at the duration: 55000 + 10000 with a duration of 60000 seeks to 60000.
                long position = msPlayer.getCurrentPosition() + amount;
                if(position > msPlayer.getDuration()){
                    position = msPlayer.getDuration();
                }
                msPlayer.seekTo(position);
            }
        }catch (Exception e){

        }
    }
    // Backward video by amount in milliseconds
    public void backward(long amount) {
        try{
            if(!isNetworkAvailable(msContext) && msConfig.src == null ){
                for (MediastreamPlayerCallback cb: msCallbacks ) {
                    cb.onError("Network Error");
                }
            }else{
                // Clamped at zero: 3000 - 5000 seeks to 0.
                long position = msPlayer.getCurrentPosition() - amount;
                if(position < 0){
                    position = 0;
                }
                msPlayer.seekTo(position);
            }
        }catch (Exception e){

        }
    }
    //Seek to position in milliseconds
    public void seekTo(long position)  {
        try{
            if(!isNetworkAvailable(msContext) && msConfig.src == null){
                for (MediastreamPlayerCallback cb: msCallbacks ) {
                    cb.onError("Network Error");
                }
            }else{
                msPlayer.seekTo(position);
            }
        }catch (Exception e){

        }
    }
    // Notify next action to callbacks
    public void next()  {
        // Only notifies. Changing the item is done by playNext and playPrev.
        for (MediastreamPlayerCallback cb: msCallbacks ) {
            cb.onNext();
        }
    }
    // Notify previous action to callbacks
    public void previous()  {
        for (MediastreamPlayerCallback cb: msCallbacks ) {
            cb.onPrevious();
        }
    }
    // reload Player
    public void reloadPlayer(MediastreamPlayerConfig config)  {
        // Loads a new config into the existing player. It notifies onNewSourceAdded, releases the
        // ads loader so the new item's ads get a fresh one, and sets needReload on the passed
        // config so setup and preparePlayer take the reuse path.
        try{
            for (MediastreamPlayerCallback cb: msCallbacks ) {
                cb.onNewSourceAdded();
            }
            releaseAdsLoader();
            config.needReload = true;
            setup(config);
            // Overwrites the timestamp set by preparePlayer, or sets it first when a DAI request
            // prepares later.
            initPreparePlayerTimestamp = new Date();
        }catch (Exception e){

        }
    }
    // Return current video height
    public int getHeight() {
        try{
            // Returns 0 when no video format is selected yet or the player is gone.
            return(msPlayer.getVideoFormat() != null) ? msPlayer.getVideoFormat().height : 0;
        }catch (Exception e){
            return 0;
        }

    }
    // Return current video bitrate
    public int getBitrate() {
        try{
            return (msPlayer.getVideoFormat() != null ) ?  msPlayer.getVideoFormat().bitrate: 0;
        }catch (Exception e){
            return 0;
        }
    }
    // Return current video bandwidth
    public long getBandwidth() {
       try{
           // Bits per second estimated by the meter created in the first prepare; returns 0 before
           // it exists.
           return msBandWidthMeter.getBitrateEstimate();
       }catch (Exception e){
           return 0;
       }
    }
    // Return current video position
    public long getCurrentPosition() {
        try{
           return msPlayer.getCurrentPosition();
        }catch (Exception e){
            return 0;
        }

    }
    //Return current video duration
    public long getDuration(){
        try{
            return msPlayer.getDuration();
        }catch (Exception e){
            return 0;
        }
    }
    // Destroy ad player
    public void releaseAdsLoader() {
        // Releases the IMA loader, sets it to null, and clears the overlay views used by the ad
        // UI, so the next item with ads starts fresh.
        try{
            if (msAdsLoader != null) {
                msAdsLoader.release();
                msAdsLoader = null;
                msplayerView.getOverlayFrameLayout().removeAllViews();
            }
        }catch (Exception e){
        }

    }
    // Destroy player
    public void releasePlayer() {
        try{
            // The ads loader is released with the player. The collector sends its queued events
            // once more before its timer stops.
            releaseAdsLoader();
            if(collector != null){
                collector.track();
                collector.stopCollector();
            }
            // Cast listeners are removed only when the latest setup enabled casting.
            if(castEnable && castContext != null){
                castContext.getSessionManager().removeSessionManagerListener(sessionSessionManagerListener,CastSession.class);
                castContext.removeCastStateListener(castStateListener);
            }
            stopStreamCurrentTime();
            stopRetryConnection();
            // A pending delayed end is dropped, so onEnd cannot fire after release.
            msHandler.removeCallbacks(contentEndCallback);
            // msPlayer becomes null, after which the play, pause and seek calls do nothing.
            msPlayer.release();
            msPlayer = null;
        }catch (Exception e){

        }
    }
    // Show track selector dialog
    private void showSelectorDialog(int rendererIndex) {
        // Shows the track dialog for one renderer index: 0 is titled Quality, 1 Audio, 2 Subtitle,
        // others a generic title. The mapped info is null before tracks are known, and then
        // nothing is shown.
        MappingTrackSelector.MappedTrackInfo mappedTrackInfo = msTrackSelector.getCurrentMappedTrackInfo();
        if (mappedTrackInfo != null) {
            CharSequence title = "Select an option";

            switch(rendererIndex){
                case 0:
                    title = "Quality";
                    break;
                case 1:
                    title = "Audio";
                    break;
                case 2:
                    title = "Subtitle";
                    break;
            }

            int trackType = mappedTrackInfo.getRendererType(rendererIndex);
            // Adaptive selection is offered for video, and for audio only when no video renderer
            // has tracks, as in audio-only streams.
            boolean allowAdaptiveSelections =
                    trackType == C.TRACK_TYPE_VIDEO
                            || (trackType == C.TRACK_TYPE_AUDIO
                            && mappedTrackInfo.getTypeSupport(C.TRACK_TYPE_VIDEO)
                            == MappingTrackSelector.MappedTrackInfo.RENDERER_SUPPORT_NO_TRACKS);
            TrackSelectionDialogBuilder builder = new TrackSelectionDialogBuilder(msContext, title, msPlayer, trackType);
            builder.setAllowAdaptiveSelections(allowAdaptiveSelections);
            // Only the subtitle dialog offers turning the track off.
            if(rendererIndex == 2 ){
                builder.setShowDisableOption(true);
            }
            Dialog dialog = builder.build();
            dialog.show();
        }
    }
    // Open quality selector
    public void showSettingsMenu() {
        // Quality uses renderer index 0.
        showSelectorDialog(0);
    }
    /**
     * Public access to any renderer index, with the titles above.
     */
    public void showSelectorPopup(int rendererIndex) {
        showSelectorDialog(rendererIndex);
    }
    // Fullscreen
    private void setFullscreenDialog() {
        // A fullscreen dialog whose back press leaves fullscreen through closeFullscreenDialog, so
        // the player view returns to the skin instead of being dismissed with the dialog.
        msFullscreenDialog =
                new Dialog(
                        msContext,
                        android.R.style.Theme_Black_NoTitleBar_Fullscreen) {
                    @Override
                    public void onBackPressed() {
                        if (isOnFullscreen) {
                            closeFullscreenDialog();
                        }
                    }
                };
    }
    // Open fullscreen dialog
    private void openFullscreenDialog() {
        ((ViewGroup) msplayerView.getParent()).removeView(msplayerView);
        // The view is first detached from its parent, since a view can have only one, and then
        // fills the dialog.
        msFullscreenDialog.addContentView(
                msplayerView,
                new ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT));
        isOnFullscreen = true;
        msFullscreenDialog.show();
        for (MediastreamPlayerCallback cb: msCallbacks ) {
            cb.onFullscreen();
        }

    }
    // Close fullscreen dialog
    private void closeFullscreenDialog() {
        ((ViewGroup) msplayerView.getParent()).removeView(msplayerView);
        ((ViewGroup) mainSkin).addView(msplayerView);
        // With the view back in mainSkin as its last child, the flag and the dialog are reset and
        // callbacks hear offFullscreen.
        isOnFullscreen = false;
        msFullscreenDialog.dismiss();
        for (MediastreamPlayerCallback cb: msCallbacks ) {
            cb.offFullscreen();
        }
    }
    /**
     * Static and shared by all instances, so the environment set by the latest setup applies to
     * every one. MediaInfoConfig and GetMediaInfoTask build their URLs from it.
     */
    private static String EMBED_HOST = "";
    private static String STATIC_URL;
    /**
     * Persistent store given to the default cookie manager in the constructor; GetMediaInfoTask
     * also reads it to build its Cookie header.
     */
    private CookieStore cookieStore;

    /**
     * Builds the query string appended to playback URLs. Optional pairs appear only when set, and
     * the DVR pairs only for live DVR; proto, res, sdk, at and dnt are always added. Example: uid
     * u1, appName A, protocol P and a 1280x720 video give
     * ?uid=u1&an=A&proto=P&res=1280x720&sdk=true&at=android-app&dnt=true. Any exception, such as a
     * null protocol in concat, returns an empty string, and the URL is used bare.
     */
    private String getStartQueryString(){
        try{
            String queryString = "";
            ArrayList<String> query = new ArrayList<String>();

            if( MDSTRMUID != null){
                query.add("uid="+MDSTRMUID);
            }
            if( MDSTRMPID != null){
                query.add("pid="+MDSTRMPID);
            }
            if( MDSTRMSID != null){
                query.add("sid="+MDSTRMSID);
            }
            if(msConfig.appName != null){
                query.add("an="+msConfig.appName);
            }
            if(msConfig.appVersion != null){
                query.add("av="+msConfig.appVersion);
            }
            if(msConfig.customerID != null){
                query.add("c="+msConfig.customerID);
            }
            if(msConfig.accessToken != null){
                query.add("access_token="+msConfig.accessToken);
            }
            if(msConfig.maxProfile != null){
                query.add("max_profile="+msConfig.maxProfile);
            }
            if(msConfig.type == MediastreamPlayerConfig.VideoTypes.LIVE && msConfig.dvr && msConfig.windowDvr > 0){
                query.add("dvrOffset="+String.valueOf(msConfig.windowDvr));
            }
            if(msConfig.type == MediastreamPlayerConfig.VideoTypes.LIVE  && msConfig.dvr && msConfig.dvrStart != null){
                query.add("start="+msConfig.dvrStart);
            }
            if(msConfig.type ==  MediastreamPlayerConfig.VideoTypes.LIVE && msConfig.dvr && msConfig.dvrEnd != null){
                query.add("end="+msConfig.dvrEnd);
            }
            if(msConfig.distributorId != null){
                query.add("ds="+msConfig.distributorId);
            }
            query.add("proto=".concat(msConfig.protocol));
            query.add("res="+getResolution());
            query.add("sdk="+"true");
            query.add("at="+"android-app");
            query.add("dnt="+"true");
            queryString = TextUtils.join("&",query);

            return "?"+queryString;
        }catch (Exception e){
            return "";
        }
    }
    /**
     * Physical screen size from the system display metrics, for example 1080x2400.
     */
    public String getScreenResolution(){
        int parentWidth = Resources.getSystem().getDisplayMetrics().widthPixels;
        int parentHeight = Resources.getSystem().getDisplayMetrics().heightPixels;
        return "".concat(String.valueOf(parentWidth)).concat("x").concat(String.valueOf(parentHeight));
    }
    /**
     * Current video size as width x height, or nullxnull before the first size arrives.
     */
    public String getResolution(){
        return "".concat(String.valueOf(widthResolution)).concat("x").concat(String.valueOf(heightResolution));
    }
    public void enterFullscreen(){
        openFullscreenDialog();
    }
    public void exitFullscreen(){
        closeFullscreenDialog();
    }
    public Context getPlayerContext(){
        return msContext;
    }
    /**
     * internalMediaInfoConfig is set just before each prepare. For a local source it holds the
     * default embed-style URL, not src.
     */
    public String getCurrentUrl(){
        return internalMediaInfoConfig.url;
    }
    public String getCurrentVideoPlayingFormat(){
        return formatType;
    }
    public MediastreamPlayerConfig getCurrentMediaConfig(){
        return msConfig;
    }
    public CookieStore getCookieStore(){
        return cookieStore;
    }
    public String getPBId(){
        return MDSTRMPID;
    }
    public String getSId(){
        return MDSTRMSID;
    }
    public String getUId(){
        return MDSTRMUID;
    }
    public Boolean isPlayingLocalSource(){
        return isPlayingLocal;
    }
    /**
     * Reloads the next episode, then notifies onNext. Without a next config nothing happens.
     */
    public void playNext(){
        if(nextEpisodeConfig != null ){
            reloadPlayer(nextEpisodeConfig);
            for (MediastreamPlayerCallback cb: msCallbacks ) {
             cb.onNext();
           }
        }
    }
    public void playPrev(){
        if(prevEpisodeConfig != null ){
            reloadPlayer(prevEpisodeConfig);
            for (MediastreamPlayerCallback cb: msCallbacks ) {
                cb.onPrevious();
            }
        }
    }
    public Long getFixedCurrentTime(){
        // Last sampled position; returns 0 only if the field was never set.
        if(playerCurrentTime != null){
            return playerCurrentTime;
        }else{
            return Long.valueOf(0);
        }
    }
    public Boolean isPlaying(){
        return isPlaying;
    }
    public Boolean isBuffering(){
        return isBuffering;
    }
    public Long getPreviousCurrentTime(){
        return previousCurrentTime;
    }
    public Long getBufferingInit(){
        return bufferingInit;
    }
    public void setBufferingInit(Long time){
        bufferingInit = time;
    }
    public void setPreviousCurrentTime(Long currentTime){
        previousCurrentTime = currentTime;
    }
    public Timeline.Period getPeriod(){
        return period;
    }
    public String getMediaTitle(){
        return  mediaTitle;
    }
    public String getMediaPoster(){
        return  mediaPoster;
    }
    // Custom Current Time Timer
    private void startStreamCurrentTime(){
        // Starts a timer whose task samples playerCurrentTime. Callers stop the previous timer
        // first, so only one samples at a time.
        try {
            currentTimeTimer = new MediastreamCustomTimer(new GetCurrentTimeTask(), true);
            currentTimeTimer.startTimer();
        } catch ( Exception e ) {
            Log.e(TAG,e.toString());
        }
    }
    private void stopStreamCurrentTime(){
        // Safe before the first start: with no timer there is nothing to end.
        if(currentTimeTimer != null){
            currentTimeTimer.endTimer();
        }
    }
    /**
     * Gives the custom timer a new TimerTask on each call, since a java.util.TimerTask can be
     * scheduled only once. Each run posts the actual read to msHandler, so the player is read on
     * its own thread.
     */
    private class GetCurrentTimeTask implements MediastreamICustomTaskFactory {
        Runnable getPlayerCurrentTimeCallback;
        @Override
        public TimerTask getNewTask (){
            return new TimerTask() {
                @Override
                public void run() {
                    try{
                        if(msHandler != null){
                            getPlayerCurrentTimeCallback = new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        // For live, the position is made relative to the period: a
                                        // position of 30000 minus a period offset of -120000 gives
                                        // 150000. An empty timeline keeps the last value.
                                        if(getCurrentMediaConfig().type == MediastreamPlayerConfig.VideoTypes.LIVE){
                                            long currentTime = getCurrentPosition();
                                            Timeline timeline = msPlayer.getCurrentTimeline();
                                            if (!timeline.isEmpty()) {
                                                currentTime -= timeline.getPeriod(msPlayer.getCurrentPeriodIndex(),getPeriod()).getPositionInWindowMs();
                                                playerCurrentTime = currentTime;
                                            }
                                        }else{
                                            playerCurrentTime = getCurrentPosition();
                                        }
                                        msHandler.removeCallbacks(getPlayerCurrentTimeCallback);
                                    } catch (Exception e) {

                                    }
                                }
                            };
                            msHandler.post(getPlayerCurrentTimeCallback);
                        }
                    }catch ( Exception e ) {
                        Log.e(TAG,e.toString());
                        playerCurrentTime = Long.valueOf(0);
                    }
                }
            };
        }
    }
    public Runnable showDaiClickerViewCallbak;
    /**
     * Posts a visibility change of the DAI click overlay to msHandler's thread; without a handler
     * it does nothing. Showing also brings the overlay in front of the player's other views.
     */
    public void showDaiClickerView(Boolean show){
        if (msHandler != null) {
           showDaiClickerViewCallbak = new Runnable() {
              @Override
               public void run() {
                   if(msplayerView.findViewById(R.id.dai_clicker_layout) != null ){
                       if(show) {
                           msplayerView.findViewById(R.id.dai_clicker_layout).setVisibility(View.VISIBLE);
                           msplayerView.findViewById(R.id.dai_clicker_layout).bringToFront();
                       }else {
                           msplayerView.findViewById(R.id.dai_clicker_layout).setVisibility(View.GONE);
                       }
                    }else{
                       System.out.println("Google DAI - NUll view");
                   }
                  msHandler.removeCallbacks(showDaiClickerViewCallbak);
               }
           };
           msHandler.post(showDaiClickerViewCallbak);
        }
    }
    public String getVersion(){
        return "8.0.3";
    }
    /**
     * Reconnect is a timer that re-prepares the player every two seconds.
     */
    private void startRetryConnection(){
        startRetryPing();
    }
    private void stopRetryConnection(){
        stopRetryPing();
    }
    /**
     * Each tick posts prepare to msHandler, so the player is touched on its own thread. With the
     * player released, the tick does nothing.
     */
    private class RetryTask extends TimerTask {
        Runnable retryConnectCallback;
        @Override
        public void run() {
            try {
                if(msHandler != null){
                    retryConnectCallback = new Runnable() {
                        @Override
                        public void run() {
                            if(msPlayer != null){
                              msPlayer.prepare();
                           }
                           msHandler.removeCallbacks(retryConnectCallback);
                        }
                    };
                    msHandler.post(retryConnectCallback);
                }
            } catch (Exception e) {

                Log.e(TAG,e.toString());
            }
        }
    }
    private void startRetryPing() {
        try {
            // Only one retry timer runs: the call is ignored while one exists or retryInit is set.
            if (retryTimer == null && !retryInit) {
                retryInit = true;
                retryTimer = new Timer();
                retryTimer.schedule(new RetryTask(), RETRY_FREQUENCY * 1000, RETRY_FREQUENCY * 1000);
            }
        } catch (Exception e) {
            Log.e(TAG,e.toString());
        }
    }
    private void stopRetryPing() {
        try {
            // Cancels the timer, sets it to null and clears retryInit, so a later start can create
            // a new one.
            if (retryTimer != null) {
                retryTimer.cancel();
                retryTimer.purge();
                retryTimer = null;
                retryInit = false;
            }
        } catch (Exception e) {
            Log.e(TAG,e.toString());
        }
    }
    /**
     * Re-prepares the current item once, on the caller's thread.
     */
    public void RetryNetworkConnection(){
        try{
                if(msPlayer != null){
                    msPlayer.prepare();
                }
        }catch ( Exception e ) {
            Log.e(TAG,e.toString());
        }
    }
    /**
     * Null until the first embed fetch; local sources do not create it.
     */
    public MediastreamMiniPlayerConfig GetCurrentNotificationData(){
        return  currentNotificationPlayerConfig;
    }
    public void OverrideCurrentMiniplayerConfig(MediastreamMiniPlayerConfig overConfig){
        currentNotificationPlayerConfig = overConfig;
    }
    /**
     * A config with neither id nor src is ignored. Otherwise it becomes the next item, and the
     * notification data shows a next action.
     */
    public void SetNextActionConfig(MediastreamPlayerConfig config){
        if(config.id != null || config.src != null){
            nextEpisodeConfig = config;
            currentNotificationPlayerConfig.setHasNext(true);
        }
    }
    public void SetPrevActionConfig(MediastreamPlayerConfig config){
        if(config.id != null || config.src != null){
            prevEpisodeConfig = config;
            currentNotificationPlayerConfig.setHasPrevious(true);
        }
    }
    /**
     * Null until the first preparePlayer.
     */
    public Handler getCurrentHandler(){
        return  msHandler;
    }
    /**
     * Queues playback analytics as JSON events and posts them in batches. Each add method builds
     * an object with name, data, date, account_id and content_id, where data holds the event
     * fields plus a timestamp and the three ids. Local sources add nothing. A 10 s timer posts
     * track to msHandler; track adds periodic playing and buffering events and sends the queue,
     * and a successful post empties it.
     */
    private class MediastreamPlayerCollector {
        private String TRACK_HOST = "";
        private String TRACK_HOST_PROD = "https://metrics.video-cdn.example/inbound/v1/event/register/";
        private String TRACK_HOST_DEV = "https://metrics-dev.video-cdn.example/inbound/v1/event/register/";
        /**
         * 10 s between pings, scheduled as 10 * 1000 = 10000 ms for both the first delay and the
         * period.
         */
        private Integer PING_INTERVAL_SECONDS = 10;
        private Timer collectorTimer;
        private JSONArray eventsJsonArray = new JSONArray();
        private String TAG = "SDK-Collector";
        private MediastreamPlayer mdstrm;
        private MediastreamPlayerConfig config;
        private RequestQueue requestQueue;
        public Runnable addPlayingEventCallback;
        public Runnable addLivePlayingEventCallback;
        private Runnable sendDataCallback;

        /**
         * Picks the dev or production host from the config and starts the timer at once.
         */
        public MediastreamPlayerCollector(MediastreamPlayer player,MediastreamPlayerConfig playerConfig){
            mdstrm = player;
            config = playerConfig;
            // Setup Environment
            if(playerConfig.environment == MediastreamPlayerConfig.Environment.DEV){
                TRACK_HOST = TRACK_HOST_DEV;
            }else{
                TRACK_HOST = TRACK_HOST_PROD;
            }
            startCollector();
        }
        /**
         * Later events use the new config's account, content id and local-source check. The
         * tracking host stays as chosen at construction.
         */
        public void setNewConfig(MediastreamPlayerConfig playerConfig){
            config = playerConfig;
        }
        ///  Public function to add player load event
        public void addPlayerLoadEvent(Long time) {
            try {
                if(isLocalSource()){return;}
                JSONObject call = new JSONObject();
                JSONObject data = new JSONObject();
                data = fillBasicData(data);
                data.put("player_loading_time",time);
                call.put("name","player_loaded");
                call.put("data",data);
                addDateAndAccount(call);
                eventsJsonArray.put(call);

            } catch ( JSONException je) {
                Log.e(TAG,je.toString());
            }
        }
        ///  Public function to add error event
        public void addErrorEvent(JSONObject errorData) {
            try {
                if(isLocalSource()){return;}
                JSONObject call = new JSONObject();
                JSONObject data = new JSONObject();
                data = fillBasicData(data);
                String errorType = errorData.getString("ERROR_TYPE");
                data.put("type",errorType);
                data.put("detail",errorData.getString("MESSAGE"));
                // fatal is a string set from the error type: true for SOURCE, false for the
                // others.
                if(errorType == "SOURCE"){
                    data.put("fatal","true");
                }else{
                    data.put("fatal","false");
                }
                call.put("name","error");
                call.put("data",data);
                addDateAndAccount(call);
                eventsJsonArray.put(call);

            } catch ( JSONException je) {
                Log.e(TAG,je.toString());
            }
        }
        ///  Public function to add restriction event
        public void addRestrictionEvent(JSONObject restrictionData) {
            try {
                if(isLocalSource()){return;}
                JSONObject call = new JSONObject();
                JSONObject data = new JSONObject();
                data = fillBasicData(data);
                data.put("type",restrictionData.getString("data"));
                call.put("name","restriction");
                call.put("data",data);
                addDateAndAccount(call);
                eventsJsonArray.put(call);

            } catch ( JSONException je) {
                Log.e(TAG,je.toString());
            }
        }
        ///  Public function to add play event
        public void addPlayEvent(Long currentPosition){
            try {
                if(isLocalSource()){return;}
                JSONObject call = new JSONObject();
                JSONObject data = new JSONObject();
                data = fillBasicData(data);
                // Negative positions are reported as 0.
                if(currentPosition < 0){
                    currentPosition = 0l;
                }
                data.put("position",currentPosition);
                call.put("name","play");
                call.put("data",data);
                addDateAndAccount(call);
                eventsJsonArray.put(call);

            } catch ( JSONException je) {
                Log.e(TAG,je.toString());
            }
        }
        ///  Public function to add pause event
        public void addPauseEvent(Long currentPosition){
            try {
                if(isLocalSource()){return;}
                JSONObject call = new JSONObject();
                JSONObject data = new JSONObject();
                data = fillBasicData(data);
                if(currentPosition < 0){
                    currentPosition = 0l;
                }
                data.put("position",currentPosition);
                call.put("name","pause");
                call.put("data",data);
                addDateAndAccount(call);
                eventsJsonArray.put(call);

            } catch ( JSONException je) {
                Log.e(TAG,je.toString());
            }
        }
        ///  Public function to add content end event
        public void addContentEndEvent(Long currentPosition) {
            try {
                if(isLocalSource()){return;}
                JSONObject call = new JSONObject();
                JSONObject data = new JSONObject();
                data = fillBasicData(data);
                data.put("position",currentPosition);
                call.put("name","content_end");
                call.put("data",data);
                addDateAndAccount(call);
                eventsJsonArray.put(call);
            } catch (JSONException je) {
                Log.e(TAG,je.toString());
            }
        }
        ///  Public function to add playing event
        public void addPlayingEvent(Long currentTime) {
            // Posted to msHandler because it reads the player. Ads, a released player and local
            // sources add nothing. VOD events carry the sampled position, the time streamed since
            // the previous playing event or seek, the duration and the resolutions. Example: with
            // a previous time of 20000 and currentTime 30000, relative_streamed_time is 10000, and
            // 30000 becomes the new base. Live events use the period-relative position and leave
            // out the position fields on an empty timeline.
            if (msHandler != null) {
                addPlayingEventCallback = new Runnable() {
                    @Override
                    public void run() {
                        try {
                            if(isLocalSource()){
                                return;
                            }
                            if(msPlayer == null){
                               return;
                            }
                            if(msPlayer.isPlayingAd()){
                                return;
                            }
                            JSONObject call = new JSONObject();
                            JSONObject data = new JSONObject();
                            data = fillBasicData(data);

                            if(getCurrentMediaConfig().type == MediastreamPlayerConfig.VideoTypes.VOD){
                                Long currentPosition = getFixedCurrentTime();
                                data.put("position",currentPosition);
                                Long timeStreamed = currentTime - getPreviousCurrentTime();
                                setPreviousCurrentTime(currentTime);
                                data.put("relative_streamed_time", timeStreamed);
                                data.put("duration", msPlayer.getDuration());
                                data.put("content_resolution",getResolution());
                                data.put("screen_resolution",getScreenResolution());
                            }else if(getCurrentMediaConfig().type == MediastreamPlayerConfig.VideoTypes.LIVE) {
                                long livePosition = msPlayer.getCurrentPosition();
                                Timeline timeline = msPlayer.getCurrentTimeline();
                                if (!timeline.isEmpty()) {
                                    livePosition -= timeline.getPeriod(msPlayer.getCurrentPeriodIndex(), getPeriod()).getPositionInWindowMs();
                                    data.put("position",livePosition);
                                    Long timeStreamed = currentTime - getPreviousCurrentTime();
                                    setPreviousCurrentTime(currentTime);
                                    data.put("relative_streamed_time", timeStreamed);
                                    data.put("content_resolution",getResolution());
                                    data.put("screen_resolution",getScreenResolution());
                                }
                            }

                            // Audio players report the bitrate under the audio key; the others use
                            // the video key.
                            if(getCurrentMediaConfig().playerType == MediastreamPlayerConfig.PlayerType.AUDIO){
                                data.put("content_audio_bitrate",getBitrate());
                            }else{
                                data.put("content_video_bitrate",getBitrate());
                            }

                            data.put("bandwidth",getBandwidth());


                            call.put("name","playing");
                            call.put("data",data);
                            addDateAndAccount(call);
                            eventsJsonArray.put(call);

                        } catch (JSONException je) {
                            Log.e(TAG,je.toString());
                        }
                        msHandler.removeCallbacks(addPlayingEventCallback);
                    }
                };
                msHandler.post(addPlayingEventCallback);
            }
        }

        // Live playing event
        public void addLivePlayingEvent() {
            // Computes the period-relative live position on msHandler's thread and hands it to
            // addPlayingEvent, which posts once more. An empty timeline adds nothing.
            if (msHandler != null) {
                addLivePlayingEventCallback = new Runnable() {
                    @Override
                    public void run() {
                        try {
                            long currentTime = msPlayer.getCurrentPosition();
                            Timeline timeline = 	msPlayer.getCurrentTimeline();
                            if (!timeline.isEmpty()) {
                                currentTime -= timeline.getPeriod(msPlayer.getCurrentPeriodIndex(),getPeriod()).getPositionInWindowMs();
                                addPlayingEvent(currentTime);
                            }
                            msHandler.removeCallbacks(addLivePlayingEventCallback);
                        } catch (Exception e) {
                        }
                    }
                };
                msHandler.post(addLivePlayingEventCallback);
            }
        }
        ///  Public function to add buffering event
        public void addBufferingEvent(Long position, Long bufferingTime) {
            try {
                if(isLocalSource()){return;}
                JSONObject call = new JSONObject();
                JSONObject data = new JSONObject();
                data = fillBasicData(data);
                data.put("position",position);
                data.put("buffering_time",bufferingTime);
                call.put("name","buffering");
                call.put("data",data);
                addDateAndAccount(call);
                eventsJsonArray.put(call);
            } catch (JSONException je) {
                Log.e(TAG,je.toString());
            }
        }
        ///  Public function to add seek event
        public void addSeekEvent(Long currentPosition,Long fromPosition) {
            try {
                if(isLocalSource()){return;}
                JSONObject call = new JSONObject();
                JSONObject data = new JSONObject();
                data = fillBasicData(data);
                data.put("position",currentPosition);
                data.put("from_position",fromPosition);
                call.put("name","seek");
                call.put("data",data);
                addDateAndAccount(call);
                eventsJsonArray.put(call);
            } catch (JSONException je) {
                Log.e(TAG,je.toString());
            }
        }
        ///  Public function to start collector
        public void startCollector(){
            startCollectorPing();
        }
        ///  Public function to stop collector
        public void stopCollector(){
            stopCollectorPing();
        }
        ///  Private function to fill common player data
        private JSONObject fillBasicData (JSONObject data) {
            // Adds a UTC timestamp and the playback, session and unique ids. Ids that are null are
            // left out, because JSONObject.put with a null value stores no mapping.
            try {
                data.put("timestamp",getFormattedCurrentDate());
                data.put("playback_id",getPBId());
                data.put("session_id",getSId());
                data.put("unique_id",getUId());
            } catch (JSONException je) {
                Log.e(TAG,je.toString());
            }
            return data;
        }
        ///  Private function to add common player data
        private void addDateAndAccount(JSONObject data) {
            // Adds date, account and content id at the event's top level, from the collector's
            // config.
            try {
                data.put("date",getFormattedCurrentDate());
                data.put("account_id",config.accountID);
                data.put("content_id",config.id);
            } catch (JSONException je) {
                Log.e(TAG,je.toString());
            }
        }
        ///  Private function to get formatted current date
        String getFormattedCurrentDate(){
            // The pattern yyyy-MM-dd'T'HH:mm:ssZ in UTC ends in +0000. A new formatter is built on
            // each call.
            Date date = Calendar.getInstance().getTime();
            SimpleDateFormat formatter = new SimpleDateFormat( "yyyy-MM-dd'T'HH:mm:ssZ");
            formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
            return formatter.format(date);
        }
        ///  Private function to start timed collector service
        private void startCollectorPing() {
            try {
                // A second start is ignored while the timer exists.
                if (collectorTimer == null) {
                    collectorTimer = new Timer();
                    collectorTimer.schedule(new CollectorTask(), PING_INTERVAL_SECONDS * 1000, PING_INTERVAL_SECONDS * 1000);
                }
            } catch (Exception e) {
                Log.e(TAG,e.toString());
            }
        }
        ///  Private function to stop timed collector service
        private void stopCollectorPing() {
            try {
                if (collectorTimer != null) {
                    collectorTimer.cancel();
                    collectorTimer.purge();
                    collectorTimer = null;
                }
            } catch (Exception e) {
                Log.e(TAG,e.toString());
            }
        }
        ///  Private function to check network
        private boolean isNetworkAvailable(final Context context) {
            final ConnectivityManager connectivityManager = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE));
            return connectivityManager.getActiveNetworkInfo() != null && connectivityManager.getActiveNetworkInfo().isConnected();
        }
        ///  Private function to check if is local source
        private boolean isLocalSource(){
            // A src in the collector's config marks a local source, for which each add method
            // returns without queueing.
            if(config.src != null ){
                return true;
            }
            return false;
        }
        ///  Task to fill eventsJsonArray
        private class CollectorTask extends TimerTask {
            @Override
            public void run() {
                // track reads the player and the event queue, which belong to msHandler's thread.
                if(msHandler != null){
                    msHandler.post(MediastreamPlayerCollector.this::track);
                }
            }
        }
        ///  Public track function to add periodic events
        public final void track() {
            try {
                // Nothing is tracked when the config disables tracking or the source is local.
                if(!config.trackEnable || isLocalSource() ){
                   return;
                }
                // Playing events repeat while playing: VOD with the sampled position, live through
                // addLivePlayingEvent.
                if(isPlaying()){
                    if(getCurrentMediaConfig().type == MediastreamPlayerConfig.VideoTypes.VOD ){
                        addPlayingEvent(getFixedCurrentTime());
                    }else if(getCurrentMediaConfig().type == MediastreamPlayerConfig.VideoTypes.LIVE){
                        addLivePlayingEvent();
                    }
                }
                if(isBuffering()){
                    // Open buffering is reported in slices. A span that started 4000 ms ago adds a
                    // 4000 ms event and restarts the span now, so STATE_READY later reports only
                    // the remainder.
                    Long bufferingTime = System.currentTimeMillis() - getBufferingInit();
                    addBufferingEvent(getCurrentPosition(), bufferingTime);
                    setBufferingInit(System.currentTimeMillis());
                }
                // Handler tasks run in order, so a VOD playing event posted above is queued before
                // this send runs. A live one is posted one step later, after the send has been
                // queued.
                sendData();
            } catch ( Exception e ) {
                Log.e(TAG,e.toString());
            }
        }
        ///  Private function to send data
        private void sendData() {
            // Posts one batch, shaped as data holding the array of events, to the tracking host
            // when events are queued and the network is up.
            try{
               if(msHandler != null){
                    sendDataCallback = new Runnable() {
                        @Override
                        public void run() {
                            // Needs queued events and a connected network; otherwise nothing is
                            // sent, and the events wait for the next ping.
                            if (eventsJsonArray.length() > 0 && isNetworkAvailable(getPlayerContext())) {
                                try {
                                    JSONObject data = new JSONObject();
                                    data.put("data", eventsJsonArray);
                                    Log.d(TAG,"Tracking: "+data.toString());
                                    // The Volley queue is created on the first send and reused
                                    // after that.
                                    if (requestQueue == null) {
                                        requestQueue = Volley.newRequestQueue(getPlayerContext());
                                    }
                                    JsonObjectRequest jsonObjectRequest = new JsonObjectRequest
                                            (Request.Method.POST, TRACK_HOST, data, new Response.Listener<JSONObject>() {
                                                @Override
                                                public void onResponse(JSONObject response) {
                                                    Log.d(TAG,response.toString());
                                                    // Success starts a new, empty queue.
                                                    eventsJsonArray = new JSONArray();
                                                }
                                            }, new Response.ErrorListener() {
                                                @Override
                                                public void onErrorResponse(VolleyError error) {
                                                    // An error leaves the queue as it is, so its events
                                                    // go out again with the next batch.
                                                    Log.e(TAG,error.toString());
                                                }
                                            });

                                    requestQueue.add(jsonObjectRequest);
                                } catch (JSONException e) {
                                }
                                msHandler.removeCallbacks(sendDataCallback);
                            }
                        }
                    };
                    msHandler.post(sendDataCallback);
                }
            }catch ( Exception e ) {
                Log.e(TAG,e.toString());
            }
        }
    }
}
