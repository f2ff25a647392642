/*
 * Watches package installer sessions and forwards them to a Flutter event stream as maps with a
 * sessionId, a numeric type, an optional promise and an optional active flag. The types used are 0
 * created, 1 active changed, 2 progress, 3 badging and 4 finished. A session passes verifySession
 * only when its installer is an installed, enabled app, and that result is cached per package
 * name. buildPromise turns a session into a SessionPromise with a 180-pixel icon. activeSessionIds
 * and sessionPromises track sessions until they turn inactive or finish, and events are dropped
 * while no sink is listening.
 */
package app.icon

import model.SessionPromise
import util.BitmapUtils
import io.flutter.plugin.common.EventChannel
import android.content.Context
import android.content.pm.ApplicationInfo
import android.content.pm.LauncherApps
import android.content.pm.PackageInstaller
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Rect
import android.os.RemoteException
import android.os.UserHandle
import android.text.TextUtils
import android.util.Log
import java.util.concurrent.ConcurrentHashMap

class InstallerSessionObserver(private val context: Context, private val iconRenderer: IconRenderer) : PackageInstaller.SessionCallback(),
  EventChannel.StreamHandler {

  private val packageInstaller: PackageInstaller = context.packageManager.packageInstaller
  /**
   * Maps each installer package name to whether it was found installed and enabled; the lookup
   * runs once per name.
   */
  private val trustedInstallers = ConcurrentHashMap<String, Boolean>()
  private val activeSessionIds = LinkedHashSet<Int>()
  /**
   * Holds the last promise built for each session; entries are removed when a session turns
   * inactive or finishes.
   */
  private val sessionPromises = LinkedHashMap<Int, SessionPromise>()

  private var eventSink: EventChannel.EventSink? = null

  /**
   * Emits a created event for every verified session that LauncherApps reports and that is not
   * already tracked as active.
   */
  fun reportExistingSessions() {
    val launcherApps = context.getSystemService(LauncherApps::class.java)!!
    val sessions = launcherApps.allPackageInstallerSessions.mapNotNull { session -> verifySession(session) }
    for (session in sessions) {
      // Skip sessions already known as active.
      if (activeSessionIds.contains(session.sessionId)) {
        continue
      }
      onCreated(session.sessionId)
    }
  }

  /**
   * Re-reports the given sessions: unverified ones are skipped, inactive ones are reported as
   * finished with success false, and active ones as a progress event with their current progress
   * and active set to false.
   */
  fun reportSessions(sessionIds: List<Int>) {
    for (sessionId in sessionIds) {
      val session = verifySession(packageInstaller.getSessionInfo(sessionId)) ?: continue
      if (!session.isActive) {
        onFinished(sessionId, false)
      } else {
        val promise = buildPromise(sessionId, session.progress)
        eventSink?.success(
          mapOf(
            "sessionId" to sessionId,
            "type" to 2,
            "promise" to promise?.toMap(),
            "active" to false,
          )
        )
      }
    }
  }

  override fun onCreated(sessionId: Int) {
    Log.d(TAG, "onCreated: sessionId=$sessionId")
    eventSink?.success(
      mapOf(
        "sessionId" to sessionId,
        "type" to 0,
        "promise" to null,
        "active" to null,
      )
    )
  }

  override fun onBadgingChanged(sessionId: Int) {
    // This promise goes through the full checks in buildPromise, so it is null when the session no
    // longer qualifies.
    val promise = buildPromise(sessionId);
    Log.d(TAG, "onBadgingChanged: sessionId=$sessionId, promise=${promise?.toMap()}")
    eventSink?.success(
      mapOf(
        "sessionId" to sessionId,
        "type" to 3,
        "promise" to promise?.toMap(),
        "active" to null,
      )
    )
  }

  override fun onActiveChanged(sessionId: Int, active: Boolean) {
    Log.d(TAG, "onActiveChanged: sessionId=$sessionId, active=$active")
    eventSink?.success(
      mapOf(
        "sessionId" to sessionId,
        "type" to 1,
        "promise" to null,
        "active" to active,
      )
    )
    // Local state changes only after emitting.
    if (active) {
      activeSessionIds.add(sessionId)
    } else {
      activeSessionIds.remove(sessionId)
      sessionPromises.remove(sessionId)
    }
  }

  override fun onProgressChanged(sessionId: Int, progress: Float) {
    // Progress events skip the checks in buildPromise, so a promise is built whenever the session
    // info still exists.
    val promise = buildPromise(sessionId, progress, true)
    Log.d(TAG, "onProgressChanged: sessionId=$sessionId, progress=$progress, promise=${promise?.toMap()}}")
    eventSink?.success(
      mapOf(
        "sessionId" to sessionId,
        "type" to 2,
        "promise" to promise?.toMap(),
        "active" to null,
      )
    )
  }

  override fun onFinished(sessionId: Int, success: Boolean) {
    // The promise is built before the entries are removed below; the verified session is looked up
    // only for the log line.
    val promise = buildPromise(sessionId)
    val session = verifySession(packageInstaller.getSessionInfo(sessionId))
    Log.d(TAG, "onFinished: sessionId=${sessionId}, session=${session}, success=$success, promise=${promise?.toMap()}")
    eventSink?.success(
      mapOf(
        "sessionId" to sessionId,
        "type" to 4,
        "promise" to promise?.toMap(),
        "active" to null,
      )
    )
    activeSessionIds.remove(sessionId)
    sessionPromises.remove(sessionId)
  }

  override fun onListen(arguments: Any?, sink: EventChannel.EventSink?) {
    // Events are sent only while a sink is set; onCancel clears it.
    eventSink = sink
  }

  override fun onCancel(arguments: Any?) {
    eventSink = null
  }

  /**
   * Returns the session only if it exists, names an installer, names a non-empty app package and
   * has a trusted installer; otherwise it returns null and logs the reason.
   */
  private fun verifySession(session: PackageInstaller.SessionInfo?): PackageInstaller.SessionInfo? {
    if (session == null) {
      Log.d(TAG, "verify session: session is null")
      return null
    }
    if (session.installerPackageName == null) {
      Log.d(TAG, "verify session ${session.sessionId}: session.installerPackageName is null")
      return null
    }
    if (TextUtils.isEmpty(session.appPackageName)) {
      Log.d(TAG, "verify session ${session.sessionId}: session.appPackageName is empty")
      return null
    }
    if (!isTrustedPackage(session.installerPackageName, session.user)) {
      Log.d(TAG, "verify session ${session.sessionId}: ${session.installerPackageName} is not trusted package")
      return null
    }
    return session
  }

  private fun isTrustedPackage(packageName: String, user: UserHandle): Boolean {
    if (!trustedInstallers.containsKey(packageName)) {
      // A package counts as trusted when LauncherApps finds it installed and enabled for the
      // session's user; a negative result is cached as well.
      val appInfo = getTrustedApplicationInfo(packageName, 1, user)
      Log.d(TAG, "isTrustedPackage: appInfo=${appInfo}, hasSystemFlag=${appInfo != null}")
      trustedInstallers[packageName] = appInfo != null
    }
    return trustedInstallers[packageName] == true
  }

  private fun getTrustedApplicationInfo(packageName: String?, extraFlags: Int, user: UserHandle): ApplicationInfo? {
    if (packageName != null) {
      return try {
        val launcherApps = context.getSystemService(LauncherApps::class.java)!!
        val appInfo = launcherApps.getApplicationInfo(packageName, extraFlags, user);
        // Both FLAG_INSTALLED and enabled are required; a missing package yields null through the
        // NameNotFoundException catch.
        if ((appInfo.flags and ApplicationInfo.FLAG_INSTALLED) != 0 && appInfo.enabled) appInfo else null
      } catch (e: PackageManager.NameNotFoundException) {
        null
      }
    }
    return null
  }

  private fun buildPromise(sessionId: Int, precomputedProgress: Float? = null, progressEvent: Boolean = false): SessionPromise? {
    val session = packageInstaller.getSessionInfo(sessionId)
    Log.d(TAG, "maybeQueuePromise: session=${session}")
    // Only non-progress events require a user-requested install, an icon, a label and a target
    // package that is not yet installed.
    if (!progressEvent) {
      val updatedSession = verifySession(session) ?: return null
      val isUserRequested = updatedSession.installReason == PackageManager.INSTALL_REASON_USER
      val hasIcon = updatedSession.appIcon != null
      val hasLabel = !TextUtils.isEmpty(updatedSession.appLabel)
      val isNotInstalled = getTrustedApplicationInfo(updatedSession.appPackageName, 0, updatedSession.user) == null
      Log.d(
        TAG, "verifySessionInfo:" +
          "\n  installReasonUser=${isUserRequested}, installReason=${updatedSession.installReason}" +
          "\n  iconNotNull=${hasIcon}, labelNotEmpty=${hasLabel}" +
          "\n  appInfoNotNull=${isNotInstalled}, packageName=${updatedSession.appPackageName}"
      )
      if (!isUserRequested || !hasIcon || !hasLabel || !isNotInstalled) {
        return null
      }
    }
    return if (session != null) {
      // A RemoteException while reading the icon leaves the promise without one.
      val icon: Bitmap? = try {
        session.appIcon
      } catch (e: RemoteException) {
        null
      }
      var iconBytes: ByteArray? = null
      if (icon != null && !icon.isRecycled) {
        // The session bitmap is copied as mutable ARGB_8888, then stretched to ICON_SIZE over
        // white with maskPaint; the aspect ratio is not kept, so 96 by 48 becomes 180 by 180.
        val iconCopy = icon.copy(Bitmap.Config.ARGB_8888, true)
        val iconBitmap = Bitmap.createBitmap(ICON_SIZE, ICON_SIZE, Bitmap.Config.ARGB_8888);
        val canvas = Canvas(iconBitmap)
        canvas.drawPaint(IconRenderer.backgroundPaint.value)
        canvas.drawBitmap(iconCopy, Rect(0, 0, iconCopy.width, iconCopy.height), Rect(0, 0, ICON_SIZE, ICON_SIZE), IconRenderer.maskPaint.value)
        iconBytes = BitmapUtils.toByteArray(iconBitmap)
      }
      val sessionPromise = SessionPromise(session.appPackageName, session.appLabel, iconBytes, precomputedProgress)
      // Replaces any earlier promise for this session.
      sessionPromises[sessionId] = sessionPromise
      return sessionPromise
    } else null
  }

  companion object {
    private const val TAG = "InstallerSessionObserver"
  }
}
