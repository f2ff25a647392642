// Stand-in for the system's package installer where Robolectric's leaves it out: a committed
// session's APK is installed (see Apps) on the installer's own thread, the session finishes and
// leaves the list, and the status goes to the committer's IntentSender, as the system's installer
// sends it. Sessions keep their install reason, and their installer is the app that opened them.
// The set-up methods play another installer (an app store) running a session.
package standin;

import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.RemoteException;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import org.json.JSONException;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowPackageInstaller;

@Implements(value = PackageInstaller.class, minSdk = 29)
public class PackageInstallerStandIn extends ShadowPackageInstaller {
    private final Map<PackageInstaller.SessionCallback, Handler> callbacks = new ConcurrentHashMap<>();
    private final Map<Integer, SessionStandIn> sessions = new ConcurrentHashMap<>();
    private final Set<Integer> finished = ConcurrentHashMap.newKeySet();

    /**
     * Another installer (installer: an installed package) opens a session for an app (the keys of
     * Apps.install; userRequested: the user asked for it, true when absent) and writes its APK;
     * gives the session id.
     */
    public static Object session(Map<String, Object> args) throws IOException {
        PackageInstaller installer = installer();
        PackageInstaller.SessionParams params =
                new PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL);
        params.setAppPackageName((String) args.get("packageName"));
        params.setAppLabel((String) args.get("label"));
        if (args.get("icon") != null) {
            params.setAppIcon(Apps.bitmap(args.get("icon"), 96));
        }
        params.setInstallReason(Boolean.FALSE.equals(args.get("userRequested"))
                ? PackageManager.INSTALL_REASON_UNKNOWN
                : PackageManager.INSTALL_REASON_USER);
        params.installerPackageName = (String) args.get("installer");
        int sessionId = installer.createSession(params);
        Map<String, Object> app = new HashMap<>(args);
        app.remove("installer");
        app.remove("userRequested");
        try (OutputStream out = installer.openSession(sessionId).openWrite("base.apk", 0, -1)) {
            out.write(Apps.apkOf(app));
        }
        return sessionId;
    }

    /** The installer reports progress (0 to 1) on sessionId. */
    public static Object progress(Map<String, Object> args) {
        PackageInstallerStandIn installer = Shadow.extract(installer());
        installer.setSessionProgress(((Number) args.get("sessionId")).intValue(), ((Number) args.get("progress")).floatValue());
        return null;
    }

    /** The installer lets go of sessionId without committing it: the session is no longer active. */
    public static Object close(Map<String, Object> args) {
        int sessionId = ((Number) args.get("sessionId")).intValue();
        PackageInstallerStandIn installer = Shadow.extract(installer());
        installer.getSessionInfo(sessionId).active = false;
        installer.setSessionActiveState(sessionId, false);
        return null;
    }

    /** The installer commits sessionId (the system's work done at once): gives whether its APK was installed. */
    public static Object commit(Map<String, Object> args) {
        PackageInstallerStandIn installer = Shadow.extract(installer());
        return installer.finish(((Number) args.get("sessionId")).intValue(), null);
    }

    @Implementation
    protected int createSession(PackageInstaller.SessionParams params) throws IOException {
        int sessionId = super.createSession(params);
        PackageInstaller.SessionInfo info = super.getSessionInfo(sessionId);
        info.installReason = params.installReason;
        if (info.installerPackageName == null) {
            info.installerPackageName = RuntimeEnvironment.getApplication().getPackageName();
        }
        return sessionId;
    }

    @Implementation
    protected PackageInstaller.Session openSession(int sessionId) throws IOException {
        PackageInstaller.Session session = super.openSession(sessionId);
        SessionStandIn shadow = Shadow.extract(session);
        shadow.sessionId = sessionId;
        shadow.installer = this;
        sessions.put(sessionId, shadow);
        return session;
    }

    @Implementation
    protected List<PackageInstaller.SessionInfo> getAllSessions() {
        List<PackageInstaller.SessionInfo> sessions = new ArrayList<>();
        for (PackageInstaller.SessionInfo info : super.getAllSessions()) {
            if (!finished.contains(info.sessionId)) {
                sessions.add(info);
            }
        }
        return sessions;
    }

    @Implementation
    protected PackageInstaller.SessionInfo getSessionInfo(int sessionId) {
        return finished.contains(sessionId) ? null : super.getSessionInfo(sessionId);
    }

    @Implementation
    protected void registerSessionCallback(PackageInstaller.SessionCallback callback, Handler handler) {
        super.registerSessionCallback(callback, handler);
        callbacks.put(callback, handler);
    }

    @Implementation
    protected void unregisterSessionCallback(PackageInstaller.SessionCallback callback) {
        super.unregisterSessionCallback(callback);
        callbacks.remove(callback);
    }

    /**
     * Installs what sessionId's APK holds, ends the session and sends the status to statusReceiver
     * (none: nobody waits for it); gives whether the APK was installed.
     */
    boolean finish(int sessionId, IntentSender statusReceiver) {
        Intent status = new Intent();
        status.putExtra(PackageInstaller.EXTRA_SESSION_ID, sessionId);
        try {
            status.putExtra(PackageInstaller.EXTRA_PACKAGE_NAME, Apps.installApk(sessions.get(sessionId).apk.toByteArray()));
            status.putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_SUCCESS);
            status.putExtra(PackageInstaller.EXTRA_STATUS_MESSAGE, "INSTALL_SUCCEEDED");
        } catch (JSONException e) {
            status.putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE_INVALID);
            status.putExtra(PackageInstaller.EXTRA_STATUS_MESSAGE, "INSTALL_PARSE_FAILED_NOT_APK: " + e.getMessage());
        }
        boolean installed = status.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE)
                == PackageInstaller.STATUS_SUCCESS;
        finished.add(sessionId);
        callbacks.forEach((callback, handler) -> handler.post(() -> callback.onFinished(sessionId, installed)));
        if (statusReceiver != null) {
            try {
                statusReceiver.getTarget().send(0, status, null, null, null, null, null);
            } catch (RemoteException e) {
                throw new RuntimeException(e);
            }
        }
        return installed;
    }

    private static PackageInstaller installer() {
        return RuntimeEnvironment.getApplication().getPackageManager().getPackageInstaller();
    }

    /** A session: keeps what is written to it; a commit hands it to the installer's thread. */
    @Implements(value = PackageInstaller.Session.class, minSdk = 29)
    public static class SessionStandIn extends ShadowPackageInstaller.ShadowSession {
        int sessionId;
        PackageInstallerStandIn installer;
        final ByteArrayOutputStream apk = new ByteArrayOutputStream();

        @Implementation
        protected OutputStream openWrite(String name, long offsetBytes, long lengthBytes) {
            return apk;
        }

        @Implementation
        protected void commit(IntentSender statusReceiver) {
            // As the system does, it refuses a session that was abandoned or has finished.
            if (installer.getSessionInfo(sessionId) == null) throw new SecurityException("Session " + sessionId + " is gone");
            new Thread(() -> installer.finish(sessionId, statusReceiver), "PackageInstaller").start();
        }
    }
}
