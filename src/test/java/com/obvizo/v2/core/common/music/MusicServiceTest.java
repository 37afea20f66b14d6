/*
 * Runs MusicService under Robolectric, with the session shadows from the stubs folder passing
 * notification buttons to the service's session callback. Each test starts the service with a
 * playlist of items and runs the main looper. It then reads notification 103 from the shadow
 * NotificationManager and the state of the newest shadow MediaPlayer. Section ids choose behaviour
 * through the settings data: the tests expect "stream" and "radio" to be live, only "radio" to
 * drop its buffer on stop, and "silent" to post no notification.
 */
package com.obvizo.v2.core.common.music;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.graphics.Color;
import android.support.v4.media.MediaMetadataCompat;

import com.obvizo.v2.core.common.activities.SplashscreenActivity;
import com.obvizo.v2.core.common.music.utils.AlbumArtCache;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.State;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MusicServiceTest {

    private final Application mApp = RuntimeEnvironment.getApplication();
    private final List<ShadowMediaPlayer> mPlayers = new ArrayList<>();
    private ServiceController<MusicService> mService;

    @Before
    public void describeMedia() {
        // Players are recorded in creation order; since play makes a new one each time, the list
        // also counts the plays.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> mPlayers.add(shadow));
        for (String uri : new String[] {"http://media/1.mp3", "http://media/2.mp3", "http://media/live"}) {
            // ShadowMediaPlayer plays only sources with registered media info. Each source gets
            // 60000 ms of length and no preparation delay, so prepareAsync completes as soon as
            // the looper idles.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(uri), new ShadowMediaPlayer.MediaInfo(60000, 0));
        }
    }

    /**
     * The media id is the section id, which onPlayFromMediaId matches against; the item id goes
     * into __UNFORMATTED_ID__ and the titles.
     */
    private static MediaMetadataCompat item(String section, String id, String uri, String image) {
        return new MediaMetadataCompat.Builder()
                .putString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID, section)
                .putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_TITLE, "Title " + id)
                .putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_SUBTITLE, "Subtitle " + id)
                .putString(MediaMetadataCompat.METADATA_KEY_MEDIA_URI, uri)
                .putString("__SECTION_ID__", section)
                .putString("__PLAYLIST_ID__", "playlist-" + section)
                .putString("__UNFORMATTED_ID__", id)
                .putString("__LARGE_THUMBNAIL__", image)
                .build();
    }

    private static MediaMetadataCompat[] podcast() {
        return new MediaMetadataCompat[] {
                item("podcast", "1", "http://media/1.mp3", null),
                item("podcast", "2", "http://media/2.mp3", null)};
    }

    private void start(MediaMetadataCompat... playlist) {
        Intent intent = new Intent(mApp, MusicService.class)
                .putParcelableArrayListExtra(MusicService.EXTRA_PLAYLIST, new ArrayList<>(Arrays.asList(playlist)));
        // The service is created and given one start command with the playlist intent, flags 0 and
        // start id 1.
        mService = Robolectric.buildService(MusicService.class, intent).create().startCommand(0, 1);
        // Idling the main looper runs the player's prepared callback, so the item is playing when
        // start returns.
        shadowOf(getMainLooper()).idle();
    }

    private Notification notification() {
        // Returns null when no notification is posted under this id.
        return shadowOf(mApp.getSystemService(NotificationManager.class)).getNotification(103);
    }

    private List<String> actions() {
        List<String> labels = new ArrayList<>();
        for (Notification.Action action : notification().actions) {
            labels.add(action.title.toString());
        }
        return labels;
    }

    private void tap(String label) throws PendingIntent.CanceledException {
        // An unknown label gives index -1 and throws; after sending, the looper is idled so
        // whatever the intent sets off has run.
        notification().actions[actions().indexOf(label)].actionIntent.send();
        shadowOf(getMainLooper()).idle();
    }

    private State lastPlayerState() {
        // The newest shadow belongs to the player that play made last.
        return mPlayers.get(mPlayers.size() - 1).getState();
    }

    @Test
    public void playingItemIsShownWithItsControls() {
        // Index 0 of two items offers Pause and Next but no Previous; while playing, the
        // notification is ongoing and shows a chronometer.
        start(podcast());

        Notification notification = notification();
        assertEquals("media_channel", notification.getChannelId());
        assertEquals("Title 1", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Subtitle 1", notification.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(Arrays.asList("Pause", "Next"), actions());
        assertTrue((notification.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        assertTrue(notification.extras.getBoolean(Notification.EXTRA_SHOW_CHRONOMETER));
        // With no image URL the sampled pixel is 0xFF1565C0, unlike the white that a failed load
        // leaves.
        assertEquals(0xFF1565C0, largeIconColor());
        assertEquals(State.STARTED, lastPlayerState());
    }

    @Test
    public void buttonsDrivePlayback() throws Exception {
        start(podcast());

        // Pausing keeps the same player, now PAUSED, swaps Pause for Play and lets the
        // notification be dismissed.
        tap("Pause");
        assertEquals(State.PAUSED, lastPlayerState());
        assertEquals(Arrays.asList("Play", "Next"), actions());
        assertFalse((notification().flags & Notification.FLAG_ONGOING_EVENT) != 0);

        // Play resumes the first player rather than making a new one, as onPlayFromMediaId does
        // from PAUSED.
        tap("Play");
        assertEquals(State.STARTED, lastPlayerState());

        tap("Next");
        // The second player exists only because Next made one; the Play before it reused the
        // first.
        assertEquals(DataSource.toDataSource("http://media/2.mp3"), mPlayers.get(1).getDataSource());
        assertEquals("Title 2", notification().extras.getString(Notification.EXTRA_TITLE));
        // At the last index, Next gives way to Previous.
        assertEquals(Arrays.asList("Previous", "Pause"), actions());

        // Previous makes a third player, on item 1.
        tap("Previous");
        assertEquals("Title 1", notification().extras.getString(Notification.EXTRA_TITLE));
        assertEquals(State.STARTED, lastPlayerState());
    }

    @Test
    public void liveStopResetsOnlyWhenTheSectionKeepsNoBuffer() throws Exception {
        // A single live item shows no chronometer, and only Play remains after pausing.
        start(item("stream", "7", "http://media/live", null));
        assertFalse(notification().extras.getBoolean(Notification.EXTRA_SHOW_CHRONOMETER));
        tap("Pause");
        // For "stream", pause stops the player but keeps it, and the service leaves the
        // foreground.
        assertEquals(State.STOPPED, lastPlayerState());
        assertEquals(Arrays.asList("Play"), actions());
        assertTrue(shadowOf(mService.get()).isForegroundStopped());
        // The first service is destroyed before a second one is built for the next section.
        mService.destroy();

        start(item("radio", "8", "http://media/live", null));
        tap("Pause");
        // For "radio", pause releases the player (State.END), and Play then loads the stream again
        // on a new player.
        assertEquals(State.END, lastPlayerState());
        tap("Play");
        assertEquals(State.STARTED, lastPlayerState());
    }

    @Test
    public void notificationShowsTheImageOnceLoaded() throws Exception {
        // Images load from file URLs in the source tree, so the test expects the module root as
        // the working directory.
        start(item("podcast", "1", "http://media/1.mp3", fileUrl("src/main/res/drawable/ic_skip_next_white_24dp.png")));
        awaitImageLoads();
        // Once loaded, the fetched image replaces the large icon.
        assertEquals(0xFF4CAF50, largeIconColor());
    }

    @Test
    public void imageThatCannotBeLoadedLeavesThePlaceholder() throws Exception {
        start(item("podcast", "1", "http://media/1.mp3", fileUrl("missing.png")));
        awaitImageLoads();
        assertEquals(Color.WHITE, largeIconColor());
    }

    private static String fileUrl(String path) {
        return new File(path).toURI().toString();
    }

    /** Loads one more image and waits for it; the cache loads one image at a time, in order. */
    private void awaitImageLoads() throws InterruptedException {
        // The extra fetch queues behind the service's own on the single loader thread. When its
        // listener fires, the earlier load has finished and its listener, posted before, has run
        // too.
        boolean[] loaded = {false};
        AlbumArtCache.getInstance().fetch(fileUrl("src/main/res/drawable/icon.png"), url -> loaded[0] = true);
        // Waits at most 500 × 10 ms, five seconds, and returns without failing if the load never
        // completes; each pass idles the main looper to run the posted listeners.
        for (int i = 0; i < 500 && !loaded[0]; i++) {
            Thread.sleep(10);
            shadowOf(getMainLooper()).idle();
        }
    }

    private int largeIconColor() {
        // Samples one pixel of the large icon to tell the images apart.
        return notification().getLargeIcon().getBitmap().getPixel(12, 12);
    }

    @Test
    public void endOfServiceRemovesTheNotification() {
        start(podcast());
        // Destroying the service must remove the notification and leave no broadcast receiver
        // registered.
        mService.destroy();
        assertNull(notification());
        assertTrue(shadowOf(mApp).getRegisteredReceivers().isEmpty());
    }

    @Test
    public void tappingOpensTheSplashscreenWithALinkToTheItem() {
        start(podcast());
        // The content intent is read back from the PendingIntent's saved intent, without sending
        // it.
        Intent open = shadowOf(notification().contentIntent).getSavedIntent();
        assertEquals(SplashscreenActivity.class.getName(), open.getComponent().getClassName());
        // The link combines the scheme, the section id and the item id that item() stored.
        assertEquals("obvizo://#!section=podcast&item=1", open.getDataString());
    }

    @Test
    public void sectionWithTheNotificationPlayerOffPostsNothing() {
        start(item("silent", "9", "http://media/1.mp3", null));
        // A section with the notification player off still plays, but nothing is posted.
        assertEquals(State.STARTED, lastPlayerState());
        assertNull(notification());
    }
}
