/*
 * Runs a music player as a foreground service that shows playback controls in a notification. The
 * static setupService overloads store the context, config, container and optional callback, and
 * they must run before the service is created, because onCreate builds the MediastreamPlayer from
 * those static fields and takes a wake lock. A start intent with the package-prefixed
 * startforeground action posts the notification and, on the first start only, adds a player
 * callback that redraws the notification when playback changes. Notification buttons send
 * broadcasts carrying the ACTION_* strings, and broadcastReceiver turns the "actionname" extra
 * into player calls. The stopforeground action unregisters that receiver and stops the service.
 */
package am.mediastre.mediastreamplatformsdkandroid;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;
import android.support.v4.media.session.MediaSessionCompat;
import android.util.Log;
import android.widget.FrameLayout;

import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/**
 * Every notification uses id 1, so each post replaces the one shown by startForeground instead of
 * adding a second one.
 */
public class MediastreamPlayerService extends Service {

    private static final String TAG = "MSPlayerService";

    /**
     * onBind returns this binder, and its getService gives bound clients direct access to the
     * running instance.
     */
    private final IBinder mBinder = new MediastreamPlayerBinder();
    /**
     * Taken in onCreate with no timeout and released only in onDestroy, so the CPU stays awake for
     * the whole life of the service.
     */
    private PowerManager.WakeLock wakeLock;



    public class MediastreamPlayerBinder extends Binder {
        MediastreamPlayerService getService() { // Return this instance so clients can call public methods
            return MediastreamPlayerService.this;
        }
    }

    private MediaSessionCompat mediaSessionCompat;

    /**
     * These static fields are written by setupService before the service exists and read by
     * onCreate and by the static notification methods, which have no service instance of their
     * own.
     */
    private static Context msContext;
    /**
     * Set by onCreate, or first by the deprecated setupService. The static notification methods
     * dereference it without a check, so they need onCreate to have run.
     */
    private static MediastreamPlayer msPlayer;

    private static MediastreamPlayerConfig msConfig;
    private static FrameLayout msContainer;

    //Notification Items

    private static NotificationCompat.Builder mBuilder;

    /**
     * The same id names the channel created in onStartCommand and the channel that
     * buildNotification posts to, so the two must stay equal.
     */
    static String channelId = "miniplayer-channel-01";
    static String channelName = "miniplayer channel";
    private static Bitmap bitmap;

    /**
     * These strings are set as actions on the PendingIntents built in buildNotification, and
     * broadcastReceiver matches them against the "actionname" extra.
     */
    public static final String ACTION_PLAY = "actionplay";
    public static final String ACTION_NEXT = "actionnext";
    public static final String ACTION_PREVIOUS = "actionprevious";
    private static NotificationManager notificationManager;
    /**
     * Set in onCreate; a notification built while it is still null has no tap action.
     */
    private static PendingIntent contentIntent = null;
    /**
     * Has one thread, so image loads and the notify calls after them run in the order they were
     * queued.
     */
    private static final Executor notificationExecutor = Executors.newSingleThreadExecutor();

    private static String packageName;

    /**
     * Set to true once onCreate has built the player. The start branch of onStartCommand clears it
     * after its first use, so later starts only refresh the notification.
     */
    private boolean serviceInit = false;

    /**
     * If set, it is attached to the new player in onCreate, before the service adds its own
     * notification callback.
     */
    private static MediastreamPlayerCallback mediastreamPlayerCallback = null;



    /**
     * Sets msPlayer directly, but onCreate later replaces it with a player built from msConfig and
     * msContainer, which this overload does not set.
     */
    @Deprecated
    public static void setupService(MediastreamPlayer player){
        msPlayer = player;
        msContext = msPlayer.getPlayerContext();


    }

    /**
     * Must be called before the service is started; onCreate reads these fields to build the
     * player.
     */
    public static void setupService(MediastreamPlayerConfig config, Context context, FrameLayout container) {
        msContext = context;
        msConfig = config;
        msContainer = container;
    }

    /**
     * Same as the three-argument overload; the callback is also registered on the player that
     * onCreate builds.
     */
    public static void setupService(MediastreamPlayerConfig config, Context context, FrameLayout container, MediastreamPlayerCallback mediastreamCallback) {
        msContext = context;
        msConfig = config;
        msContainer = container;
        mediastreamPlayerCallback = mediastreamCallback;
    }

    /**
     * Returns null until onCreate or the deprecated setupService has set the player.
     */
    public static MediastreamPlayer getMsPlayer(){
        try{
            return msPlayer;
        }catch (Exception e){
            return null;
        }
    }

    /**
     * Shows the pause icon while playing (tapping it pauses) and the play icon otherwise; does
     * nothing when the player has no notification data.
     */
    public static void refreshNotification() {
        if (msPlayer.GetCurrentNotificationData() != null){
            int playButton;
            if(msPlayer.isPlaying()){
                playButton = R.drawable.ic_pause_notification;
            }else{
                playButton = R.drawable.ic_play_notification;
            }

            showNotification(msPlayer.GetCurrentNotificationData(), playButton);
        }
    }

    /**
     * Changes the notification data object that the player holds, so later redraws from the player
     * callbacks also use the new color.
     */
    public static void updateNotificationColor(Integer newColor){
        if (msPlayer.GetCurrentNotificationData() != null){
            //Set new color
            msPlayer.GetCurrentNotificationData().setColor(newColor);

            int playButton;
            if(msPlayer.isPlaying()){
                playButton = R.drawable.ic_pause_notification;
            }else{
                playButton = R.drawable.ic_play_notification;
            }

            showNotification(msPlayer.GetCurrentNotificationData(), playButton);
        }
    }

    /**
     * Stores the URL in the player's notification data; showNotification then downloads that image
     * off the main thread before it posts.
     */
    public static void updateNotificationImageURL(String newImageURL){
        if (msPlayer.GetCurrentNotificationData() != null){
            //Set new image URL
            msPlayer.GetCurrentNotificationData().setImageUrl(newImageURL);

            int playButton;
            if(msPlayer.isPlaying()){
                playButton = R.drawable.ic_pause_notification;
            }else{
                playButton = R.drawable.ic_play_notification;
            }

            showNotification(msPlayer.GetCurrentNotificationData(), playButton);
        }
    }

    @Override
    public void onCreate() {
        try{
            Log.d(TAG, "onCreate");
            super.onCreate();

            // Kept in a static field.
            packageName = getPackageName();

            PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);
            // A partial wake lock keeps only the CPU running, which lets playback continue while
            // the screen is off.
            wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "MSPlayerService:Wakelock");
            wakeLock.acquire();
            Log.d(TAG, "Wakelock acquire");

            //Init Player
            Log.d(TAG, "Init Player");
            // Built from the values stored by setupService, so it reflects whichever overload ran
            // last.
            msPlayer = new MediastreamPlayer(msContext, msConfig, msContainer);

            if(mediastreamPlayerCallback != null)
                msPlayer.addPlayerCallback(mediastreamPlayerCallback);


            // Set only after the player exists, so onStartCommand adds its callback and starts the
            // foreground notification once per created service.
            serviceInit = true;


            if (msPlayer != null){
                // Created on the context given to setupService, not on the service, and released
                // in onDestroy.
                mediaSessionCompat = new MediaSessionCompat(msContext, "MSPlayerService");


                //Intent that reopens the app from the notification
                Intent notificationIntent = new Intent(this, msContext.getClass());
                // The intent targets the class of the context passed to setupService. It is
                // launched like a launcher entry, with a new task because it is sent through a
                // PendingIntent.
                notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                notificationIntent.setAction(Intent.ACTION_MAIN);
                notificationIntent.addCategory(Intent.CATEGORY_LAUNCHER);
                contentIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);
            }


        }catch (Exception e){
            // Any failure above, including a failed player construction, ends up here.
            e.printStackTrace();
            // Without its player the service has nothing to play or show.
            stopSelf();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d(TAG, "onDestroy");
        // Balances the acquire in onCreate.
        wakeLock.release();
        Log.d(TAG, "Wakelock released");
        if (mediaSessionCompat != null){
            mediaSessionCompat.release();
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d(TAG, "onStartCommand");
        try{

            // A null intent arrives when the system restarts a sticky service. There is then no
            // action to run, and START_NOT_STICKY keeps the system from restarting it again.
            if (intent == null) {
                return START_NOT_STICKY;
            }

            // Both commands use actions prefixed with the app's package name, so they must be sent
            // with the same prefix.
            if (intent.getAction().equals(getPackageName() + ".action.startforeground")) {
                //immediatly create the notification

                NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    NotificationChannel mChannel = new NotificationChannel(
                    channelId, channelName, NotificationManager.IMPORTANCE_DEFAULT);

                    // Clears the channel sound so that the frequent redraws on play, pause and
                    // track changes make no sound.
                    mChannel.setSound(null, null);

                    // The receiver is registered only on Android O and above; the stop branch
                    // stops the service whether or not it was registered.
                    registerReceiver(broadcastReceiver, new IntentFilter("MINIPLAYER_TRACK"));

                    notificationManager.createNotificationChannel(mChannel);
                }

                // The notification data comes from the player's current media config, or from
                // fixed defaults when the player has none.
                MediastreamMiniPlayerConfig currentMediaConfig = new MediastreamMiniPlayerConfig();

                MediastreamPlayerConfig msPlayerConfig = msPlayer.getCurrentMediaConfig();

                if (msPlayerConfig != null){

                    currentMediaConfig.setAlbumName(msPlayerConfig.NotificationAlbumName);
                    currentMediaConfig.setDescription(msPlayerConfig.NotificationDescription);
                    currentMediaConfig.setColor(msPlayerConfig.NotificationColor);
                    currentMediaConfig.setImageIconUrl(msPlayerConfig.NotificationIconUrl);
                    currentMediaConfig.setImageUrl(msPlayerConfig.NotificationImageUrl);
                    currentMediaConfig.setSongName(msPlayerConfig.NotificationSongName);

                }else{
                    // Fallback values: empty texts, a black color, the bundled small icon and a
                    // default image URL.
                    currentMediaConfig.setAlbumName("");
                    currentMediaConfig.setDescription("");
                    currentMediaConfig.setColor(Color.BLACK);
                    currentMediaConfig.setImageIconUrl(R.drawable.exo_notification_small_icon);
                    currentMediaConfig.setImageUrl("https://media.example/img/default-audio.jpg");
                    currentMediaConfig.setSongName("");
                }

                // True only on the first start after onCreate, so the callback below is added only
                // once, even if the start action is sent many times.
                if(serviceInit){
                    // Puts the service in the foreground with the pause icon and then queues the
                    // posting of the downloaded image.
                    showControlNotification(currentMediaConfig, R.drawable.ic_pause_notification);

                    // Keeps the middle button in step with playback. Play shows pause, while
                    // pause, ready and both error kinds show play. Next and previous pick the icon
                    // from isPlaying. Each handler redraws only when the player has notification
                    // data.
                    msPlayer.addPlayerCallback(new MediastreamPlayerCallback() {
                        @Override
                        public void onPlay() {

                            if (msPlayer.GetCurrentNotificationData() != null) {
                                showNotification(msPlayer.GetCurrentNotificationData(), R.drawable.ic_pause_notification);
                            }

                        }

                        @Override
                        public void onPause() {
                            if (msPlayer.GetCurrentNotificationData() != null) {
                                showNotification(msPlayer.GetCurrentNotificationData(), R.drawable.ic_play_notification);
                            }


                        }

                        @Override
                        public void onEnd() {

                        }

                        @Override
                        public void onReady() {
                            // Ready means loaded but not yet playing, so the button offers play.
                            if (msPlayer.GetCurrentNotificationData() != null) {
                                showNotification(msPlayer.GetCurrentNotificationData(), R.drawable.ic_play_notification);
                            }
                        }

                        @Override
                        public void onBuffering() {

                        }

                        @Override
                        public void onError(String error) {

                        }

                        @Override
                        public void onNext() {
                            if (msPlayer.GetCurrentNotificationData() != null) {
                                int playButton;
                                if(msPlayer.isPlaying()){
                                    playButton = R.drawable.ic_pause_notification;
                                }else{
                                    playButton = R.drawable.ic_play_notification;
                                }

                                showNotification(msPlayer.GetCurrentNotificationData(), playButton);
                            }
                        }

                        @Override
                        public void onPrevious() {
                            if (msPlayer.GetCurrentNotificationData() != null) {
                                int playButton;
                                if(msPlayer.isPlaying()){
                                    playButton = R.drawable.ic_pause_notification;
                                }else{
                                    playButton = R.drawable.ic_play_notification;
                                }

                                showNotification(msPlayer.GetCurrentNotificationData(), playButton);
                            }
                        }

                        @Override
                        public void onFullscreen() {

                        }

                        @Override
                        public void offFullscreen() {

                        }

                        @Override
                        public void onNewSourceAdded() {

                        }

                        @Override
                        public void onLocalSourceAdded() {

                        }

                        @Override
                        public void onAdPlay() {

                        }

                        @Override
                        public void onAdPause() {

                        }

                        @Override
                        public void onAdLoaded() {

                        }

                        @Override
                        public void onAdResume() {

                        }

                        @Override
                        public void onAdEnded() {

                        }

                        @Override
                        public void onAdBuffering() {

                        }

                        @Override
                        public void onAdError() {

                        }

                        @Override
                        public void onConfigChange(MediastreamMiniPlayerConfig config) {

                        }

                        @Override
                        public void onCastAvailable(Boolean availability) {

                        }

                        @Override
                        public void onCastSessionStarting() {

                        }

                        @Override
                        public void onCastSessionStarted() {

                        }

                        @Override
                        public void onCastSessionStartFailed() {

                        }

                        @Override
                        public void onCastSessionEnding() {

                        }

                        @Override
                        public void onCastSessionEnded() {

                        }

                        @Override
                        public void onCastSessionResuming() {

                        }

                        @Override
                        public void onCastSessionResumed() {

                        }

                        @Override
                        public void onCastSessionResumeFailed() {

                        }

                        @Override
                        public void onCastSessionSuspended() {

                        }

                        @Override
                        public void onPlaybackErrors(JSONObject error) {
                            if (msPlayer.GetCurrentNotificationData() != null) {
                                showNotification(msPlayer.GetCurrentNotificationData(), R.drawable.ic_play_notification);
                            }
                        }

                        @Override
                        public void onEmbedErrors(JSONObject error) {
                            if (msPlayer.GetCurrentNotificationData() != null) {
                                showNotification(msPlayer.GetCurrentNotificationData(), R.drawable.ic_play_notification);
                            }
                        }
                    });

                    // Later starts take the else branch, which only reposts the notification and
                    // so avoids registering a duplicate callback.
                    serviceInit = false;
                }else{
                    // On later starts the service is already in the foreground, so only the
                    // notification content is replaced.
                    showNotification(currentMediaConfig, R.drawable.ic_pause_notification);
                }

            } else if (intent.getAction().equals(getPackageName() + ".action.stopforeground")) {
                try{
                    unregisterReceiver(broadcastReceiver);
                }catch (IllegalArgumentException e){
                    // Not registered: below Android O, or no start came first.
                }
                // Passing true also removes the notification.
                stopForeground(true);
                stopSelf();
            }
            // START_STICKY asks the system to recreate the service after it is killed; the
            // recreated service receives the null intent handled above.
            return START_STICKY;
        }catch (Exception e){
            e.printStackTrace();
            return START_NOT_STICKY;
        }
    }


    /**
     * Below Android O nothing is posted and startForeground is never called.
     */
    public void showControlNotification(MediastreamMiniPlayerConfig msMiniPlayerConf, int playButton) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The notification shows at once with the bundled default image; showNotification
            // swaps in the image from the URL when its download finishes.
            Bitmap mainImage = BitmapFactory.decodeResource(msContext.getResources(), R.drawable.default_audio_01);
            // The notification is posted synchronously here with the bundled image, before any
            // download, so startForeground gets a notification at once.
            startForeground(1, buildNotification(msMiniPlayerConf, mainImage, playButton));
            showNotification(msMiniPlayerConf, playButton);
        }
    }

    private static void showNotification(MediastreamMiniPlayerConfig msMiniPlayerConf, int playButton){
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The image is downloaded off the main thread, one notification at a time so that
            // they are posted in order; if loading fails, the bundled default image is used.
            new GetImageFromUrl() {
                @Override
                protected void onPostExecute(Bitmap mainImage) {
                    // Runs on the main thread once the download or its fallback has produced a
                    // bitmap.
                    NotificationManager notificationManager = (NotificationManager) msContext.getSystemService(Context.NOTIFICATION_SERVICE);
                    notificationManager.notify(1, buildNotification(msMiniPlayerConf, mainImage, playButton));
                }
            }.executeOnExecutor(notificationExecutor, msMiniPlayerConf.getImageUrl());
        }
    }

    /**
     * Previous and next get a gray icon and no PendingIntent when the config says there is no such
     * track. Play gets an intent only when a player exists. The actions are added as previous,
     * play, next, so compact view indices 0, 1 and 2 show all three.
     */
    private static Notification buildNotification(MediastreamMiniPlayerConfig msMiniPlayerConf, Bitmap largeImage, int playButton) {

        int drw_previous;
        PendingIntent pendingIntentPrevious;
        if (msMiniPlayerConf.getHasPrevious()==false) {
            drw_previous = R.drawable.ic_previous_notification_gray;
            pendingIntentPrevious = null;
        } else {
            drw_previous = R.drawable.ic_previous_notification;
            Intent intentPrevious = new Intent(msContext, MediastreamActionService.class)
                    .setAction(ACTION_PREVIOUS);
            // All three broadcasts use request code 0, but their actions differ, so the intents do
            // not compare as equal and each keeps its own PendingIntent.
            pendingIntentPrevious = PendingIntent.getBroadcast(msContext, 0,
                    intentPrevious, PendingIntent.FLAG_UPDATE_CURRENT);
        }

        int drw_next;
        PendingIntent pendingIntentNext;
        if (msMiniPlayerConf.getHasNext()==false) {
            drw_next = R.drawable.ic_next_notification_gray;
            pendingIntentNext = null;
        } else {
            drw_next = R.drawable.ic_next_notification;
            Intent intentNext = new Intent(msContext, MediastreamActionService.class)
                    .setAction(ACTION_NEXT);
            pendingIntentNext = PendingIntent.getBroadcast(msContext, 0,
                    intentNext, PendingIntent.FLAG_UPDATE_CURRENT);
        }


        PendingIntent pendingIntentPlay = null;
        if (msPlayer != null){
            Intent intentPlay = new Intent(msContext, MediastreamActionService.class)
            .setAction(ACTION_PLAY);
            pendingIntentPlay = PendingIntent.getBroadcast(msContext, 0,
                    intentPlay, PendingIntent.FLAG_UPDATE_CURRENT);
        }



        // The small icon comes from getImageIconUrl, which is used here as a drawable resource id,
        // as in the fallback values of onStartCommand.
        return new NotificationCompat.Builder(msContext, channelId)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setColorized(true)
                .setContentIntent(contentIntent)
                .setSmallIcon(msMiniPlayerConf.getImageIconUrl())

                .addAction(drw_previous, "Previous", pendingIntentPrevious)
                .setColor(msMiniPlayerConf.getColor())
                .addAction(playButton, "Play", pendingIntentPlay)
                .addAction(drw_next, "Next", pendingIntentNext)

                .setStyle(new androidx.media.app.NotificationCompat.MediaStyle()
                        .setShowActionsInCompactView(0, 1, 2))
                .setContentTitle(msMiniPlayerConf.getSongName())
                .setContentText(msMiniPlayerConf.getDescription())
                .setLargeIcon(largeImage)
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .build();
    }


    /**
     * Loads url[0] over the network. On an IOException it returns the bundled default image;
     * decodeStream returns null for data it cannot decode, and the notification then has no large
     * icon.
     */
    public static class GetImageFromUrl extends AsyncTask<String, Void, Bitmap> {


        @Override
        protected Bitmap doInBackground(String... url) {
            String stringUrl = url[0];
            // The result passes through a shared static field, reset at the start of each load.
            bitmap = null;
            try (InputStream inputStream = new URL(stringUrl).openStream()) {
                bitmap = BitmapFactory.decodeStream(inputStream);
            } catch (IOException e) {
                e.printStackTrace();
                // Falls back to the same bundled image that showControlNotification uses.
                bitmap = BitmapFactory.decodeResource(msContext.getResources(), R.drawable.default_audio_01);
            }

            return bitmap;
        }
    }

    /**
     * Reads the "actionname" extra. A broadcast without extras, or without that key, throws inside
     * the try and is only logged.
     */
    BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try{
                String action = intent.getExtras().getString("actionname");

                switch (action) {
                    case ACTION_PREVIOUS:
                        if (msPlayer != null){
                            msPlayer.playPrev();
                        }
                        break;
                    case ACTION_PLAY:
                        if (msPlayer != null){
                            // The one play button toggles: it pauses while playing and plays
                            // otherwise.
                            if (msPlayer.isPlaying()){
                                msPlayer.pause();
                            }else{
                                msPlayer.play();
                            }
                        }
                        break;
                    case ACTION_NEXT:
                        if (msPlayer != null){
                            msPlayer.playNext();
                        }
                        break;
                }
            }catch (Exception e){
                e.printStackTrace();
            }

        }
    };

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // Every bind returns the same binder instance.
        return mBinder;
    }
}
