// Stand-in for another app's media session, as the system's session manager lists it to a
// controller app: a player (packageName) with a queue of tracks, whose session acts on the
// transport controls a controller sends it (play, pause, stop, previous, next, seek; custom actions
// it only notes) and tells the callbacks that controllers registered with it each new playback
// state and track. The list of active sessions and its listeners are Robolectric's
// (ShadowMediaSessionManager), and so is the controller's copy of the state (ShadowMediaController).
// Set-up: start (a session becomes active), received (prints what a session was sent).
package standin;

import android.app.Application;
import android.media.MediaMetadata;
import android.media.session.ISessionController;
import android.media.session.ISessionControllerCallback;
import android.media.session.MediaController;
import android.media.session.MediaSession;
import android.media.session.MediaSessionManager;
import android.media.session.PlaybackState;
import android.os.Binder;
import android.os.Process;
import android.os.RemoteException;
import android.os.SystemClock;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowMediaController;
import org.robolectric.shadows.ShadowMediaSessionManager;

public final class Media implements InvocationHandler {
    private final String packageName;
    private final List<Map<String, Object>> tracks;
    private final List<String> received = new ArrayList<>();
    private final List<ISessionControllerCallback> callbacks = new ArrayList<>();
    private final Binder binder = new Binder();
    private MediaController controller;
    private int track;

    private Media(String packageName, List<Map<String, Object>> tracks) {
        this.packageName = packageName;
        this.tracks = tracks;
    }

    /**
     * Starts an active session of packageName that holds "tracks" (each with title, artist, album
     * and duration in ms) at the first, paused at position 0, or playing when "playing" is true.
     */
    @SuppressWarnings("unchecked")
    public static Object start(Map<String, Object> args) {
        Application app = RuntimeEnvironment.getApplication();
        Media session = new Media((String) args.get("packageName"), (List<Map<String, Object>>) args.get("tracks"));
        Object binder = Proxy.newProxyInstance(Media.class.getClassLoader(),
                new Class<?>[] {ISessionController.class}, session);
        session.controller = new MediaController(app, new MediaSession.Token(Process.myUid(),
                (ISessionController) binder));
        ShadowMediaController shadow = Shadow.extract(session.controller);
        shadow.setPackageName(session.packageName);
        shadow.setMetadata(session.metadata());
        shadow.setPlaybackState(state(Boolean.TRUE.equals(args.get("playing"))
                ? PlaybackState.STATE_PLAYING : PlaybackState.STATE_PAUSED, 0));
        ShadowMediaSessionManager sessions = Shadow.extract(app.getSystemService(MediaSessionManager.class));
        sessions.addController(session.controller);
        return null;
    }

    /** What the session of packageName was sent, oldest first ("play", "seekTo 5000", "customAction like"...). */
    public static Object received(Map<String, Object> args) {
        for (MediaController c : RuntimeEnvironment.getApplication().getSystemService(MediaSessionManager.class).getActiveSessions(null)) {
            Object binder = c.getSessionToken().getBinder();
            if (c.getPackageName().equals(args.get("packageName")) && Proxy.isProxyClass(binder.getClass())) {
                return new ArrayList<>(((Media) Proxy.getInvocationHandler(binder)).received);
            }
        }
        return null;
    }

    @Override
    public Object invoke(Object proxy, Method method, Object[] args) {
        switch (method.getName()) {
            case "asBinder": return binder;
            case "registerCallback": callbacks.add((ISessionControllerCallback) args[1]); break;
            case "unregisterCallback": callbacks.remove(args[0]); break;
            case "equals": return proxy == args[0];
            case "hashCode": return System.identityHashCode(proxy);
            case "toString": return "session of " + packageName;
            case "play": act("play", PlaybackState.STATE_PLAYING, position()); break;
            case "pause": act("pause", PlaybackState.STATE_PAUSED, position()); break;
            case "stop": act("stop", PlaybackState.STATE_STOPPED, 0); break;
            case "seekTo": act("seekTo " + args[1], playbackState().getState(), (Long) args[1]); break;
            case "next": changeTrack("next", Math.min(track + 1, tracks.size() - 1)); break;
            case "previous": changeTrack("previous", Math.max(track - 1, 0)); break;
            case "sendCustomAction": received.add("customAction " + args[1]); break;
            default: break;
        }
        Class<?> type = method.getReturnType();
        if (type == boolean.class) return false;
        if (type == long.class) return 0L;
        if (type == int.class) return 0;
        return null;
    }

    private void changeTrack(String command, int to) {
        track = to;
        MediaMetadata metadata = metadata();
        ((ShadowMediaController) Shadow.extract(controller)).setMetadata(metadata);
        for (ISessionControllerCallback callback : new ArrayList<>(callbacks)) {
            try {
                callback.onMetadataChanged(metadata);
            } catch (RemoteException e) {
                callbacks.remove(callback);
            }
        }
        act(command, playbackState().getState(), 0);
    }

    /** Notes the command and moves to state at position, telling the callbacks. */
    private void act(String command, int state, long position) {
        received.add(command);
        PlaybackState next = state(state, position);
        ((ShadowMediaController) Shadow.extract(controller)).setPlaybackState(next);
        for (ISessionControllerCallback callback : new ArrayList<>(callbacks)) {
            try {
                callback.onPlaybackStateChanged(next);
            } catch (RemoteException e) {
                callbacks.remove(callback);
            }
        }
    }

    private PlaybackState playbackState() {
        return controller.getPlaybackState();
    }

    /** Where the track is now: its last position, moved on by the time it has played since. */
    private long position() {
        PlaybackState last = playbackState();
        long played = last.getState() == PlaybackState.STATE_PLAYING
                ? (long) ((SystemClock.elapsedRealtime() - last.getLastPositionUpdateTime()) * last.getPlaybackSpeed()) : 0;
        return last.getPosition() + played;
    }

    private static PlaybackState state(int state, long position) {
        return new PlaybackState.Builder()
                .setState(state, position, state == PlaybackState.STATE_PLAYING ? 1f : 0f)
                .build();
    }

    private MediaMetadata metadata() {
        Map<String, Object> t = tracks.get(track);
        return new MediaMetadata.Builder()
                .putString(MediaMetadata.METADATA_KEY_TITLE, (String) t.get("title"))
                .putString(MediaMetadata.METADATA_KEY_ARTIST, (String) t.get("artist"))
                .putString(MediaMetadata.METADATA_KEY_ALBUM, (String) t.get("album"))
                .putLong(MediaMetadata.METADATA_KEY_DURATION, ((Number) t.getOrDefault("duration", 0)).longValue())
                .build();
    }
}
