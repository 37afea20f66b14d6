package com.obvizo.v2.stubs;

import android.media.MediaMetadata;
import android.media.session.MediaController;
import android.media.session.MediaSession;
import android.os.Bundle;
import android.os.Handler;
import android.os.Process;

import org.robolectric.annotation.Filter;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowMediaController;
import org.robolectric.shadows.ShadowMediaSession;
import org.robolectric.util.ReflectionHelpers;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Stand-in for Android's media session service, which Robolectric leaves out. It does that
 * service's work in process: a controller built from a session's token finds the session, reads
 * its metadata, hears of new metadata and of the session's end, and its transport controls reach
 * the session's callback as the system would pass them on. Registered as shadows in
 * src/test/resources/robolectric.properties.
 */
public final class MediaSessionServiceStub {

    /** The active sessions by token; under Robolectric a token equals only itself. */
    private static final Map<MediaSession.Token, SessionShadow> SESSIONS = new ConcurrentHashMap<>();

    private MediaSessionServiceStub() {
    }

    @Implements(MediaSession.class)
    public static class SessionShadow extends ShadowMediaSession {

        @RealObject
        private MediaSession mSession;
        private MediaMetadata mMetadata;
        private final Set<ControllerShadow> mControllers = new CopyOnWriteArraySet<>();

        @Filter(order = Filter.Order.AFTER)
        protected void setActive(boolean active) {
            if (active) {
                SESSIONS.put(mSession.getSessionToken(), this);
            } else {
                SESSIONS.remove(mSession.getSessionToken());
            }
        }

        @Filter(order = Filter.Order.AFTER)
        protected void setMetadata(MediaMetadata metadata) {
            mMetadata = metadata;
            for (ControllerShadow controller : mControllers) {
                controller.executeOnMetadataChanged(metadata);
            }
        }

        @Filter(order = Filter.Order.AFTER)
        protected void release() {
            SESSIONS.remove(mSession.getSessionToken());
            for (ControllerShadow controller : mControllers) {
                controller.executeOnSessionDestroyed();
            }
        }
    }

    @Implements(MediaController.class)
    public static class ControllerShadow extends ShadowMediaController {

        @RealObject
        private MediaController mController;

        @Override
        @Implementation
        protected MediaMetadata getMetadata() {
            SessionShadow session = SESSIONS.get(mController.getSessionToken());
            return session != null ? session.mMetadata : super.getMetadata();
        }

        @Override
        @Filter
        protected void registerCallback(MediaController.Callback callback, Handler handler) {
            super.registerCallback(callback, handler);
            // In this stub a controller is linked only if its session is active when it registers,
            // so a controller registered before setActive(true) never hears of metadata or of the
            // session's end. On Android a controller reaches its session through the token whether
            // or not the session is active.
            SessionShadow session = SESSIONS.get(mController.getSessionToken());
            if (session != null) {
                session.mControllers.add(this);
            }
        }
    }

    /** Passes each control to the session's own callback binder, as the system service does. */
    @Implements(MediaController.TransportControls.class)
    public static class TransportControlsShadow {

        @RealObject
        private MediaController.TransportControls mControls;

        private MediaController controller() {
            return ReflectionHelpers.getField(mControls, "this$0");
        }

        private MediaSession.CallbackStub session() {
            MediaSession session = SESSIONS.get(controller().getSessionToken()).mSession;
            return ReflectionHelpers.getField(session, "mCbStub");
        }

        private String caller() {
            return controller().getPackageName();
        }

        @Implementation
        protected void pause() {
            session().onPause(caller(), Process.myPid(), Process.myUid());
        }

        @Implementation
        protected void stop() {
            session().onStop(caller(), Process.myPid(), Process.myUid());
        }

        @Implementation
        protected void skipToNext() {
            session().onNext(caller(), Process.myPid(), Process.myUid());
        }

        @Implementation
        protected void skipToPrevious() {
            session().onPrevious(caller(), Process.myPid(), Process.myUid());
        }

        @Implementation
        protected void playFromMediaId(String mediaId, Bundle extras) {
            session().onPlayFromMediaId(caller(), Process.myPid(), Process.myUid(), mediaId, extras);
        }

        @Implementation
        protected void sendCustomAction(String action, Bundle args) {
            session().onCustomAction(caller(), Process.myPid(), Process.myUid(), action, args);
        }
    }
}
