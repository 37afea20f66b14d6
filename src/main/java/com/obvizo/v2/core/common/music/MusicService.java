/*
 * Plays the playlist from its start intent through one MediaPlayer at a time and mirrors it in a
 * media session. play swaps in a fresh player, publishes the item as session metadata and prepares
 * it asynchronously. updateState then publishes the state with the skip actions that fit the index
 * and, on buffering, has MusicNotificationManager post the notification for the item's section and
 * playlist. Notification buttons reach SessionCallback through the session, which pauses, resumes,
 * skips, stops or drops the player. mPlayer, mIndex, mPlaylist and mState are shared by all these
 * paths, and mPlayer is null before the first play and after a reset.
 */
package com.obvizo.v2.core.common.music;

import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.util.Log;

import com.obvizo.v2.core.common.music.utils.AlbumArtCache;
import com.obvizo.v2.core.common.utils.Utils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Plays a playlist and shows what plays in the media notification. Start it with an intent that
 * holds the playlist, each item a MediaMetadataCompat, and the position to start at.
 */
public class MusicService extends Service {

    public static final String EXTRA_PLAYLIST = "com.obvizo.v2.extra.PLAYLIST";
    public static final String EXTRA_POSITION = "com.obvizo.v2.extra.POSITION";

    private static final String TAG = "MusicService";

    private MediaSessionCompat mSession;
    private MusicNotificationManager mNotificationManager;
    private MediaPlayer mPlayer;
    private List<MediaMetadataCompat> mPlaylist = new ArrayList<>();
    /**
     * Index in mPlaylist of the loaded item; play sets it before anything reads it, and
     * updateState derives the skip actions from it.
     */
    private int mIndex;
    /**
     * The last state given to updateState; SessionCallback uses it to choose between pausing,
     * resuming and reloading.
     */
    private int mState = PlaybackStateCompat.STATE_NONE;

    @Override
    public void onCreate() {
        super.onCreate();
        // The session is set up before the notification manager is built, so getSessionToken
        // already works for any code that the manager's constructor runs.
        mSession = new MediaSessionCompat(this, TAG);
        mSession.setCallback(new SessionCallback());
        mSession.setActive(true);
        try {
            mNotificationManager = new MusicNotificationManager(this);
        } catch (RemoteException e) {
            // A RemoteException from the manager's constructor fails the service's creation.
            throw new IllegalStateException(e);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent, or one without a playlist, leaves whatever is playing unchanged.
        if (intent != null && intent.hasExtra(EXTRA_PLAYLIST)) {
            mPlaylist = intent.getParcelableArrayListExtra(EXTRA_PLAYLIST);
            // The position defaults to 0; a position outside the list makes play throw from
            // List.get.
            play(intent.getIntExtra(EXTRA_POSITION, 0));
        }
        // The system does not restart the service with a null intent after killing it.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is refused; clients drive playback through start intents and the media session.
        return null;
    }

    @Override
    public void onDestroy() {
        mNotificationManager.stopNotification();
        releasePlayer();
        mSession.release();
        super.onDestroy();
    }

    public MediaSessionCompat.Token getSessionToken() {
        return mSession.getSessionToken();
    }

    public void startForegroundForMusicService(int notificationId, Notification notification) {
        startForeground(notificationId, notification);
    }

    public void stopForegroundForMusicService(boolean removeNotification) {
        stopForeground(removeNotification);
    }

    /** Plays the playlist's item at this index from its start, and fetches its image if needed. */
    private void play(int index) {
        // Any earlier player is released first, so at most one player exists at a time.
        releasePlayer();
        mIndex = index;
        MediaMetadataCompat item = mPlaylist.get(index);
        // The metadata goes out before the buffering state, so the notification posted then shows
        // this item.
        mSession.setMetadata(item);
        mPlayer = new MediaPlayer();
        // Playback starts only once the player is prepared, and PLAYING is then published with the
        // player's real position.
        mPlayer.setOnPreparedListener(player -> {
            player.start();
            updateState(PlaybackStateCompat.STATE_PLAYING);
        });
        try {
            mPlayer.setDataSource(item.getString(MediaMetadataCompat.METADATA_KEY_MEDIA_URI));
            mPlayer.prepareAsync();
            // Buffering is published after prepareAsync returns, and updateState posts the
            // notification on this state.
            updateState(PlaybackStateCompat.STATE_BUFFERING);
        } catch (IOException e) {
            Log.e(TAG, "Cannot play " + item.getDescription().getMediaId(), e);
            // On a bad source the state is ERROR, and because only BUFFERING posts the
            // notification, none is started for this item.
            updateState(PlaybackStateCompat.STATE_ERROR);
        }
        String imageUrl = item.getString("__LARGE_THUMBNAIL__");
        // The image is loaded only when the URL is usable and not already cached; a cached image
        // needs no second pass.
        if (Utils.isStringValid(imageUrl) && AlbumArtCache.getInstance().getBigImage(imageUrl) == null) {
            // Setting the same metadata again reposts the notification, now with the image.
            AlbumArtCache.getInstance().fetch(imageUrl, url -> {
                // The item is compared by identity with what now plays, so an image that arrives
                // after a skip does not replace the newer item's metadata.
                if (mPlaylist.get(mIndex) == item) {
                    mSession.setMetadata(item);
                }
            });
        }
    }

    /**
     * Does nothing when there is no player, and leaves mPlayer null so the next play or stop sees
     * none.
     */
    private void releasePlayer() {
        if (mPlayer != null) {
            mPlayer.release();
            mPlayer = null;
        }
    }

    /**
     * Publishes the state, which the notification follows once shown, and posts the notification
     * when an item starts to load; resuming from pause keeps the service in foreground.
     */
    private void updateState(int state) {
        mState = state;
        // Play, pause, stop and play-from-id are always offered; the skips depend on the index.
        // With two items, index 0 adds only SKIP_TO_NEXT and index 1 adds only SKIP_TO_PREVIOUS.
        long actions = PlaybackStateCompat.ACTION_PLAY | PlaybackStateCompat.ACTION_PAUSE
                | PlaybackStateCompat.ACTION_STOP | PlaybackStateCompat.ACTION_PLAY_FROM_MEDIA_ID;
        if (mIndex > 0) {
            actions |= PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS;
        }
        if (mIndex < mPlaylist.size() - 1) {
            actions |= PlaybackStateCompat.ACTION_SKIP_TO_NEXT;
        }
        // The player is read only while playing; in other states it may be null, as after a reset,
        // so the position is reported as 0.
        long position = state == PlaybackStateCompat.STATE_PLAYING ? mPlayer.getCurrentPosition() : 0;
        mSession.setPlaybackState(new PlaybackStateCompat.Builder()
                .setActions(actions)
                .setState(state, position, 1f)
                .build());
        // Each item that starts loading posts the notification anew, keyed by the item's section
        // and playlist ids.
        if (state == PlaybackStateCompat.STATE_BUFFERING) {
            MediaMetadataCompat item = mPlaylist.get(mIndex);
            mNotificationManager.startNotification(item.getString("__SECTION_ID__"),
                    item.getString("__PLAYLIST_ID__"));
        }
    }

    private final class SessionCallback extends MediaSessionCompat.Callback {

        @Override
        public void onPause() {
            // A pause while buffering, stopped or in error is ignored.
            if (mState == PlaybackStateCompat.STATE_PLAYING) {
                mPlayer.pause();
                updateState(PlaybackStateCompat.STATE_PAUSED);
            }
        }

        @Override
        public void onPlayFromMediaId(String mediaId, Bundle extras) {
            // Only the loaded item's media id is honoured; any other id does nothing.
            if (!mediaId.equals(mPlaylist.get(mIndex).getDescription().getMediaId())) {
                return;
            }
            // A paused player resumes where it was. Any state other than playing, buffering
            // included, reloads the item from its start on a new player, since a stopped or
            // released player cannot start again.
            if (mState == PlaybackStateCompat.STATE_PAUSED) {
                mPlayer.start();
                updateState(PlaybackStateCompat.STATE_PLAYING);
            } else if (mState != PlaybackStateCompat.STATE_PLAYING) {
                play(mIndex);
            }
        }

        @Override
        public void onSkipToNext() {
            // At the last item the skip does nothing; updateState also stops offering it there.
            if (mIndex < mPlaylist.size() - 1) {
                play(mIndex + 1);
            }
        }

        @Override
        public void onSkipToPrevious() {
            if (mIndex > 0) {
                play(mIndex - 1);
            }
        }

        @Override
        public void onStop() {
            // mPlayer is null after a reset, so only an existing player is stopped; the state
            // becomes STOPPED either way.
            if (mPlayer != null) {
                mPlayer.stop();
            }
            updateState(PlaybackStateCompat.STATE_STOPPED);
        }

        @Override
        public void onCustomAction(String action, Bundle extras) {
            // Drops what the player holds, so that the next play starts the live stream afresh.
            if ("ACTION_RESET".equals(action)) {
                releasePlayer();
                updateState(PlaybackStateCompat.STATE_STOPPED);
            }
        }
    }
}
