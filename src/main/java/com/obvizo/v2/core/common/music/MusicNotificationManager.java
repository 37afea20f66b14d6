/*
 * Builds and keeps up to date the media notification for the music service's session, and turns
 * taps on its buttons back into transport-control calls. The constructor binds a
 * MediaControllerCompat to the service's session token and prepares one broadcast PendingIntent
 * per button. startNotification takes the controller's current metadata and playback state, builds
 * the notification, registers the controller callback and this receiver, and puts the service in
 * the foreground. After that, the callback rebuilds and re-posts the notification on each metadata
 * or playback change, and onReceive maps the broadcasts to pause, play, next, previous or stop.
 * mNotificationDisplayed is the shared flag that guards both the registrations and their undoing
 * in stopNotification.
 */
package com.obvizo.v2.core.common.music;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.RemoteException;
import android.support.v4.media.MediaDescriptionCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.text.TextUtils;
import android.view.KeyEvent;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;
import androidx.media.app.NotificationCompat.MediaStyle;

import com.obvizo.v2.CommonConstants;
import com.obvizo.v2.GBApplication;
import com.obvizo.v2.R;
import com.obvizo.v2.core.common.activities.SplashscreenActivity;
import com.obvizo.v2.core.common.music.utils.AlbumArtCache;
import com.obvizo.v2.core.common.utils.IntentUtils;
import com.obvizo.v2.core.common.utils.Utils;
import com.obvizo.v2.data.Settings;
import com.obvizo.v2.data.SettingsConstants;

/**
 * Keeps track of a notification and updates it automatically for a given
 * MediaSession.
 */
public class MusicNotificationManager extends BroadcastReceiver {

    /**
     * Owning service, also used as the Context for intents, resources, receiver registration and
     * foreground changes.
     */
    private MusicService mMusicService;

    /**
     * Token the controller is bound to; updateSessionToken compares it with the service's current
     * token to notice a replaced session.
     */
    private MediaSessionCompat.Token mSessionToken;
    private MediaControllerCompat mController;
    private MediaControllerCompat.TransportControls mTransportControls;

    /**
     * Latest snapshots from the controller; createNotification returns null while either of these
     * is null.
     */
    private PlaybackStateCompat mPlaybackState;
    private MediaMetadataCompat mMetadata;

    private NotificationManagerCompat mNotificationManager;

    /**
     * Broadcasts delivered back to this receiver. They all use request code 100 but differ by
     * action, so the system keeps them as separate PendingIntents.
     */
    private final PendingIntent mPauseIntent;
    private final PendingIntent mPlayIntent;
    private final PendingIntent mNextIntent;
    private final PendingIntent mPreviousIntent;
    private final PendingIntent mStopIntent;

    private final int mNotificationColor;

    /**
     * True from a successful startNotification until stopNotification, or as forced by setStarted;
     * it decides whether callbacks get registered and whether there is anything to undo.
     */
    private boolean mNotificationDisplayed;
    /**
     * Refreshed by each createNotification from the metadata; mSectionId selects the stop
     * behaviour in onReceive and mPlaylistId is compared in startNotification.
     */
    private String mSectionId;
    private String mPlaylistId;
    private boolean mIsLiveStream;

    public MusicNotificationManager(MusicService service) throws RemoteException {
        mMusicService = service;

        // Runs while mSessionToken and mController are still null, so a controller is created here
        // if the service already has a token.
        updateSessionToken();
        mNotificationColor = Color.DKGRAY;

        mNotificationManager = NotificationManagerCompat.from(mMusicService);

        String pkg = mMusicService.getPackageName();
        // FLAG_CANCEL_CURRENT cancels any existing PendingIntent with the same request code and
        // action, so only the ones created here stay valid.
        int pendingFlags = IntentUtils.getPendingIntentFlags(PendingIntent.FLAG_CANCEL_CURRENT);
        mPauseIntent = PendingIntent.getBroadcast(mMusicService, 100,
                                                  new Intent("com.example.radioapp.pause").setPackage(pkg),
                                                  pendingFlags);
        mPlayIntent = PendingIntent.getBroadcast(mMusicService, 100,
                                                 new Intent("com.example.radioapp.play").setPackage(pkg),
                                                 pendingFlags);
        mStopIntent = PendingIntent.getBroadcast(mMusicService, 100,
                                                 new Intent("com.example.radioapp.stop").setPackage(pkg),
                                                 pendingFlags);
        mPreviousIntent = PendingIntent.getBroadcast(mMusicService, 100,
                                                     new Intent("com.example.radioapp.prev").setPackage(pkg),
                                                     pendingFlags);
        mNextIntent = PendingIntent.getBroadcast(mMusicService, 100,
                                                 new Intent("com.example.radioapp.next").setPackage(pkg),
                                                 pendingFlags);

        // Removes every notification this app currently has posted, so nothing earlier stays
        // visible next to the new one.
        mNotificationManager.cancelAll();
    }

    /**
     * Posts the notification and starts tracking the session to keep it
     * updated.
     */
    public void startNotification(String sectionId, String playlistId) {
        // Nothing is posted when either id is missing or the section's settings disable the
        // notification player.
        if (sectionId == null || null == playlistId || Settings.getGbsettingsSectionsDisablenotificationplayer(sectionId)) {
            return;
        }
        // Read straight from the controller, because the callback that keeps these fields current
        // may not be registered yet.
        mMetadata = mController.getMetadata();
        mPlaybackState = mController.getPlaybackState();

        Notification notification = createNotification();
        // mPlaylistId was just refreshed by createNotification, so this compares against the
        // current metadata's playlist. Example: already displayed, metadata playlist "p1",
        // argument "p2" gives a new registration.
        if ((!mNotificationDisplayed || !playlistId.equals(mPlaylistId)) && null != notification) {
            mController.registerCallback(mCb);
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.example.radioapp.next");
            // Only one of stop and pause is listened for, chosen by the mIsLiveStream value that
            // createNotification has just set; this matches the button addPlayPauseAction added.
            filter.addAction(mIsLiveStream ? "com.example.radioapp.stop" : "com.example.radioapp.pause");
            filter.addAction("com.example.radioapp.play");
            filter.addAction("com.example.radioapp.prev");
            // Not exported, and each action intent names this package, so only this app's
            // broadcasts reach onReceive.
            ContextCompat.registerReceiver(mMusicService, this, filter, ContextCompat.RECEIVER_NOT_EXPORTED);
        }
        if (null != notification) {
            mNotificationDisplayed = true;
            // Id 103 is shared with notify() in the session callbacks and with cancel() in
            // stopNotification; all must stay the same.
            mMusicService.startForegroundForMusicService(103, notification);
        }
    }

    /**
     * IMPORTANCE_NONE with private lock-screen visibility; creating a channel whose id already
     * exists reuses it, so calling this on every rebuild is fine.
     */
    private String createNotificationChannel(String channelId, String channelName){
        NotificationChannel chan = new NotificationChannel(channelId,
                channelName, NotificationManager.IMPORTANCE_NONE);
        chan.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
        NotificationManager service = (NotificationManager) GBApplication.getAppContext().getSystemService(Context.NOTIFICATION_SERVICE);
        service.createNotificationChannel(chan);
        return channelId;
    }

    /**
     * Removes the notification and stops tracking the session.
     */
    public void stopNotification() {
        // Only undoes what startNotification set up; a second call does nothing.
        if (mNotificationDisplayed) {
            mNotificationDisplayed = false;
            mController.unregisterCallback(mCb);
            // Leaves the foreground and drops its notification; cancel(103) below also removes a
            // copy posted through notify() after foreground was left.
            mMusicService.stopForegroundForMusicService(true /* removeNotification */);
            try {
                mNotificationManager.cancel(103);
                // unregisterReceiver throws IllegalArgumentException when this receiver is not
                // registered, which is caught below.
                mMusicService.unregisterReceiver(this);
            } catch (IllegalArgumentException ex) {
                // ignore if the receiver is not registered.
            }
        }
    }

    /**
     * Changes only the flag and registers or unregisters nothing, so the flag can stop matching
     * the actual registrations.
     */
    public void setStarted(boolean started){
        mNotificationDisplayed = started;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (action == null) {
            return;
        }
        switch (action) {
            case "com.example.radioapp.pause":
                mTransportControls.pause();
                break;
            case "com.example.radioapp.play":
                // Play starts the media id from the last metadata again rather than resuming, and
                // does nothing when Utils.isStringValid rejects that id.
                String mediaId = mMetadata.getDescription().getMediaId();
                if (Utils.isStringValid(mediaId)) {
                    mTransportControls.playFromMediaId(mediaId, null);
                }
                break;
            case "com.example.radioapp.next":
                mTransportControls.skipToNext();
                break;
            case "com.example.radioapp.prev":
                mTransportControls.skipToPrevious();
                break;
            case "com.example.radioapp.stop":
                // A section setting chooses between the session's custom "ACTION_RESET" action and
                // a plain stop; the session decides what the custom action does.
                if (Settings.getGbsettingsSectionsLivenobufferwhenstopped(mSectionId)) {
                    mTransportControls.sendCustomAction("ACTION_RESET", null);
                } else {
                    mTransportControls.stop();
                }
                break;
        }
    }

    /**
     * Rebinds only when the token changed, either from null to a token or to a different token;
     * the same token leaves everything as is. The callback moves to the new controller only while
     * the notification is displayed.
     */
    private void updateSessionToken() throws RemoteException {
        MediaSessionCompat.Token freshToken = mMusicService.getSessionToken();
        if ((mSessionToken == null && freshToken != null) ||
                (mSessionToken != null && !mSessionToken.equals(freshToken))) {
            if (mController != null) {
                mController.unregisterCallback(mCb);
            }
            mSessionToken = freshToken;
            if (mSessionToken != null) {
                mController = new MediaControllerCompat(mMusicService, mSessionToken);
                mTransportControls = mController.getTransportControls();
                if (mNotificationDisplayed) {
                    mController.registerCallback(mCb);
                }
            }
        }
    }

    /**
     * SINGLE_TOP reuses the activity when it is already on top. The data Uri is part of intent
     * identity, so each distinct link gets its own PendingIntent, and an unchanged link updates
     * the existing one.
     */
    private PendingIntent createContentIntent(MediaDescriptionCompat description) {
        Intent openUI = new Intent(mMusicService, SplashscreenActivity.class);
        openUI.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        openUI.setData(Uri.parse(createInternalLink(description)));
        return PendingIntent.getActivity(mMusicService, 100, openUI,
                IntentUtils.getPendingIntentFlags(PendingIntent.FLAG_UPDATE_CURRENT));
    }

    /**
     * Example: media id "s1" and unformatted id "42" give the custom scheme followed by
     * "#!section=s1&item=42"; if either is empty, an empty string is returned.
     */
    private String createInternalLink(MediaDescriptionCompat description){
        String sectionId = description.getMediaId();
        String itemId = mMetadata.getString("__UNFORMATTED_ID__");
        if (!TextUtils.isEmpty(sectionId) && !TextUtils.isEmpty(itemId)) {
            return String.format(CommonConstants.DEEP_LINKING_CUSTOM_SCHEME + "#!section=%s&item=%s", sectionId, itemId);
        }
        return "";
    }

    private final MediaControllerCompat.Callback mCb =
            new MediaControllerCompat.Callback() {
                @Override
                public void onPlaybackStateChanged(PlaybackStateCompat state) {
                    // Stopping only leaves foreground and keeps the notification, so the user can
                    // still see and dismiss it. The notification is rebuilt for the new state.
                    mPlaybackState = state;
                    if (state.getState() == PlaybackStateCompat.STATE_STOPPED ||
                            state.getState() == PlaybackStateCompat.STATE_NONE) {
                        mMusicService.stopForegroundForMusicService(false);
                    }
                    Notification notification = createNotification();
                    if (null != notification) {
                        mNotificationManager.notify(103, notification);
                    }
                }

                @Override
                public void onMetadataChanged(MediaMetadataCompat metadata) {
                    // Rebuilding also refreshes the section, playlist and live flags from the new
                    // metadata.
                    mMetadata = metadata;
                    Notification notification = createNotification();
                    if (null != notification) {
                        mNotificationManager.notify(103, notification);
                    }
                }

                @Override
                public void onSessionDestroyed() {
                    super.onSessionDestroyed();
                    try {
                        // Picks up a new session if the service now exposes one; on
                        // RemoteException the old controller is kept.
                        updateSessionToken();
                    } catch (RemoteException e) {

                    }
                }
            };

    private Notification createNotification() {
        if (mMetadata == null || mPlaybackState == null) {
            return null;
        }
        // Side effect: these fields and mIsLiveStream are recomputed on every build, and
        // startNotification and onReceive read them afterwards.
        mSectionId = mMetadata.getString("__SECTION_ID__");
        mPlaylistId = mMetadata.getString("__PLAYLIST_ID__");
        // String.valueOf turns a missing section id into the text "null", so the settings lookup
        // never receives null.
        mIsLiveStream = Settings.getGbsettingsSectionsType(String.valueOf(mSectionId)) == SettingsConstants.ModuleType.LIVE;
        String notificationChannelId = "media_channel";
        // Channels exist only from API 26; on older releases the channel id is passed to the
        // builder but unused.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notificationChannelId = createNotificationChannel("media_channel", "gb_media_channel");
        }
        NotificationCompat.Builder notificationBuilder =
                new NotificationCompat.Builder(mMusicService, notificationChannelId);

        // Index of the play/pause action in the list of actions, needed for the compact view.
        int playPauseButtonPosition = 0;

        MediaDescriptionCompat description = mMetadata.getDescription();

        String bigImageUrl = mMetadata.getString("__LARGE_THUMBNAIL__");

        Bitmap artworkBitmap;

        // Artwork is the cached large image, or a placeholder on a cache miss (nothing is fetched
        // here), or the app icon when there is no URL.
        if (bigImageUrl != null && !bigImageUrl.isEmpty()) {
            // Load the bitmap from cache firstly
            artworkBitmap = AlbumArtCache.getInstance().getBigImage(bigImageUrl);

            // If the bitmap is not available in cache, show the placeholder
            if (artworkBitmap == null) {
                artworkBitmap = BitmapFactory.decodeResource(mMusicService.getResources(),
                        R.drawable.ic_audiotrack_white_24dp);
            }
        } else {
            artworkBitmap = BitmapFactory.decodeResource(mMusicService.getResources(),
                    R.drawable.icon);
        }

        // If skip to previous action is enabled
        if ((mPlaybackState.getActions() & PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS) != 0) {
            notificationBuilder.addAction(R.drawable.ic_skip_previous_white_24dp,
                    mMusicService.getString(R.string.label_previous), mPreviousIntent);

            // If there is a "skip to previous" button, the play/pause button will
            // be the second one. We need to keep track of it, because the MediaStyle notification
            // requires to specify the index of the buttons (actions) that should be visible
            // when in compact view.
            playPauseButtonPosition = 1;
        }

        // Always added, so the compact-view index stays valid whether or not the previous or next
        // actions are present.
        addPlayPauseAction(notificationBuilder);

        // If skip to next action is enabled
        if ((mPlaybackState.getActions() & PlaybackStateCompat.ACTION_SKIP_TO_NEXT) != 0) {
            notificationBuilder.addAction(R.drawable.ic_skip_next_white_24dp,
                    mMusicService.getString(R.string.label_next), mNextIntent);

        }
        notificationBuilder.setColorized(true);
        // Linking the session token lets system media controls act on the same session; the cancel
        // button sends a MEDIA_BUTTON broadcast carrying KEYCODE_UNKNOWN.
        notificationBuilder.setStyle(new MediaStyle()
                .setShowActionsInCompactView(playPauseButtonPosition)
                .setMediaSession(mSessionToken)
                .setShowCancelButton(true)
                .setCancelButtonIntent(createActionIntent()))
                .setColor(mNotificationColor)
                .setSmallIcon(R.drawable.ic_audiotrack_white_24dp)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setContentIntent(createContentIntent(description))
                .setContentTitle(description.getTitle())
                .setContentText(description.getSubtitle())
                .setLargeIcon(artworkBitmap);
        // Live streams get no chronometer; setNotificationPlaybackState turns it off again when
        // not playing.
        if (!mIsLiveStream) {
            notificationBuilder.setUsesChronometer(true);
        }
        setNotificationPlaybackState(notificationBuilder);
        return notificationBuilder.build();
    }

    private PendingIntent createActionIntent(){
        Intent intent = new Intent(Intent.ACTION_MEDIA_BUTTON);
        intent.setPackage(mMusicService.getPackageName());
        intent.putExtra(Intent.EXTRA_KEY_EVENT,
                new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_UNKNOWN));
        // Request code 0 with no base flags, so this PendingIntent is reused unchanged on each
        // rebuild.
        return PendingIntent.getBroadcast(mMusicService, 0, intent,
                IntentUtils.getPendingIntentFlags(0));
    }

    private void addPlayPauseAction(NotificationCompat.Builder builder) {
        int icon;
        String label;
        PendingIntent intent;
        // While playing, the label is always "pause", but live streams get the stop icon and the
        // stop broadcast; in every other state the play action is shown.
        if (mPlaybackState.getState() == PlaybackStateCompat.STATE_PLAYING) {
            label = mMusicService.getString(R.string.label_pause);
            icon = mIsLiveStream ? R.drawable.ic_stop_white_24dp : R.drawable.ic_pause_white_24dp;
            intent = mIsLiveStream ? mStopIntent : mPauseIntent;
        } else {
            label = mMusicService.getString(R.string.label_play);
            icon = R.drawable.ic_play_arrow_white_24dp;
            intent = mPlayIntent;
        }
        builder.addAction(new NotificationCompat.Action(icon, label, intent));
    }

    private void setNotificationPlaybackState(NotificationCompat.Builder builder) {
        // When not displayed, this leaves the foreground but keeps the notification, and the
        // builder is returned without timing settings.
        if (mPlaybackState == null || !mNotificationDisplayed) {
            mMusicService.stopForegroundForMusicService(false);
            return;
        }
        if (mPlaybackState.getState() == PlaybackStateCompat.STATE_PLAYING
                && mPlaybackState.getPosition() >= 0) {
            // Backdating the timestamp by the position makes the chronometer show the elapsed
            // time: at a position of 30000 ms it starts at 0:30 and counts up.
            builder.setWhen(System.currentTimeMillis() - mPlaybackState.getPosition()).setShowWhen(true);
            if (!mIsLiveStream) {
                builder.setUsesChronometer(true);
            }
        } else {
            builder.setWhen(0)
                   .setShowWhen(false)
                   .setUsesChronometer(false);
        }
        // Make sure that the notification can be dismissed by the user when we are not playing:
        builder.setOngoing(mPlaybackState.getState() == PlaybackStateCompat.STATE_PLAYING);
    }
}
