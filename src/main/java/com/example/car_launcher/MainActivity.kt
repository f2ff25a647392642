/*
 * Hosts the Flutter UI of a home-screen app and answers its platform calls. Android Q through
 * Tiramisu are handled, with a different helper for some releases. configureFlutterEngine creates
 * the helpers: app package handling, virtual display views, connectivity, time and doze receivers,
 * event streams and the hotspot holder. It binds them to named channels on the engine's messenger,
 * and onMethodCall routes each call by name to one of them or to a system service, answering
 * through the reply. The lifecycle callbacks start and stop these helpers in pairs and report a
 * state number on the ActivityState stream. Media session trackers are kept per session id in a
 * map that mediaStart fills, mediaStop empties and onDestroy clears.
 */
package com.example.car_launcher

import android.annotation.SuppressLint
import android.app.ActivityManager
import android.app.PendingIntent
import android.app.UiModeManager
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Rect
import android.media.AudioManager
import android.media.session.MediaController
import android.media.session.MediaSessionManager
import android.net.Uri
import android.net.wifi.WifiManager
import android.os.Build
import android.os.Bundle
import android.os.StrictMode
import android.os.SystemClock
import android.os.UserManager
import android.provider.Settings
import android.util.DisplayMetrics
import android.util.Log
import android.view.KeyEvent
import android.view.WindowManager
import androidx.core.splashscreen.SplashScreen.Companion.installSplashScreen
import androidx.lifecycle.lifecycleScope
import io.flutter.plugin.common.MethodCall
import compat.SharedAdapter
import app.icon.AppPackageManager
import app.icon.DozeExitReceiver
import components.EventStream
import app.icon.HotspotCallback
import app.channel.HandlerChannel
import app.icon.ConnectivityPlugin
import app.icon.HotspotChannel
import app.icon.MainActivityCallback
import app.icon.TextureHelper
import app.view.SurfaceViewHolder
import callbacks.ActionReply
import io.flutter.embedding.android.FlutterSurfaceView
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodChannel
import virtualdisplay.VirtualDisplayPlatformViews
import components.MediaSessionTracker
import components.MediaSupport
import components.ProgressTask
import components.ShareLogsReceiver
import app.icon.SystemEventReceiver
import connectivity.ConnectionManager
import virtualdisplay.VirtualDisplayController
import io.flutter.embedding.android.FlutterActivity
import extensions.requireArgument
import java.io.File
import java.util.Timer
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import app.view.HomeRoleHandler
import app.view.HotspotController
import app.network.NetworkStatusHandler
import app.view.WindowCallbacks
import support.CrashTask
import support.DeferredAction
import hotspot.HotspotState

/**
 * Acts as both the activity and the handler for the Main method channel. The lateinit helpers
 * below are all assigned in configureFlutterEngine, so that must run before any lifecycle callback
 * or method call reads them.
 */
@SuppressLint("MissingPermission")
class MainActivity : FlutterActivity(), MethodChannel.MethodCallHandler {
    /**
     * Chosen when the object is constructed, by exact SDK level: Q, R, S, S_V2 and Tiramisu each
     * map to a helper, and S and S_V2 share one. Any other level, older or newer, throws before
     * onCreate runs.
     */
    private val windowController: WindowCallbacks = 
        when (Build.VERSION.SDK_INT) {
            Build.VERSION_CODES.Q -> SharedAdapter(this, MainActivityCallback(this, 0))
            Build.VERSION_CODES.R -> app.tethering.FullscreenWindowController(this, MainActivityCallback(this, 1))
            Build.VERSION_CODES.S -> app.display.WindowRotationSetup(this, MainActivityCallback(this, 2))
            Build.VERSION_CODES.S_V2 -> app.display.WindowRotationSetup(this, MainActivityCallback(this, 2))
            Build.VERSION_CODES.TIRAMISU -> app.display2.ImmersiveWindowHelper(this, MainActivityCallback(this, 3))
            else -> throw RuntimeException("Unsupported Android version: ${Build.VERSION.SDK_INT}")
        }

    /**
     * Uses the same exact-level table as windowController, so it supports the same levels.
     * setIsDefault and getIsDefault go through it.
     */
    private val defaultAppController: HomeRoleHandler = 
        when (Build.VERSION.SDK_INT) {
            Build.VERSION_CODES.Q -> app.device.HomeRoleManager(this)
            Build.VERSION_CODES.R -> app.tethering.HomeRoleController(this)
            Build.VERSION_CODES.S -> app.display.HomeRoleController(this)
            Build.VERSION_CODES.S_V2 -> app.display.HomeRoleController(this)
            Build.VERSION_CODES.TIRAMISU -> app.display2.RoleHomeController(this)
            else -> throw RuntimeException("Unsupported Android version: ${Build.VERSION.SDK_INT}")
        }
    /**
     * Its target is set in configureFlutterEngine, and its two channels are attached there too.
     * Every hotspot call and onStart/onStop cast that target to HotspotController.
     */
    private val hotspotHolder = HotspotState(12)
    lateinit var connManager: ConnectionManager
    lateinit var vdViews: VirtualDisplayController
    lateinit var appManager: AppPackageManager
    lateinit var uiModeManager: UiModeManager
    lateinit var shareLogs: ShareLogsReceiver
    /**
     * onNewIntent pushes a null event here when an intent with CATEGORY_HOME arrives.
     */
    lateinit var homeButton: EventStream
    /**
     * Carries lifecycle numbers: 0 after onStart, 1 after onStop, 2 after onResume and 3 after
     * onPause.
     */
    lateinit var activityObserver: EventStream
    lateinit var timeManager: SystemEventReceiver
    /**
     * Serves as the stream handler of the MediaSession event channel, and every
     * MediaSessionTracker made in mediaStart is handed it.
     */
    lateinit var mediaSessionEvents: HotspotState
    /**
     * setup and start are called on it in every onStart, not only the first.
     */
    private val bootManager: BootManager = BootManager()
    /**
     * Registered in onResume and unregistered in onPause, so it only receives broadcasts while the
     * activity is resumed.
     */
    lateinit var dozeManager: DozeExitReceiver

    /**
     * Keyed by the sessionId that Dart passes. An entry exists from mediaStart until mediaStop or
     * onDestroy.
     */
    private val mediaSessions = HashMap<Int, MediaSessionTracker>()
    private val sessionHelper = MediaSupport()

    /**
     * Posts a CrashTask with the process name and display id to the main thread handler. It then
     * runs on the UI thread after the current message, whichever thread calls this.
     */
    fun postOnMainThread(processName: String, displayId: Int) {
        getMainThreadHandler().post(CrashTask(this, processName, displayId))
    }

    /**
     * The start: builds the level's parts and registers them and this activity's method channel on
     * the engine's messenger.
     */
    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        // dartExecutor is the messenger for every channel created below, so all of them are tied
        // to this engine.
        val messenger = flutterEngine.dartExecutor
        MethodChannel(messenger, "com.example.car_launcher/Main").setMethodCallHandler(this)
        appManager = AppPackageManager(this, messenger)
        // Device-protected storage can be read before the user unlocks the device.
        // setNewEngineEnabled and setImpellerEnabled write to this same "mainActivity" file, and
        // isNewEngineEnabled reads from it.
        val preferences = createDeviceProtectedStorageContext().getSharedPreferences("mainActivity", Context.MODE_PRIVATE)
        // The new engine shows apps through Flutter textures; without it they are SurfaceViews.
        val useHybrid = preferences.getBoolean("imageEngineEnabled", true)
        // The flag is read only here, so a value written by setNewEngineEnabled takes effect only
        // the next time the engine is configured.
        vdViews = VirtualDisplayController(this, TextureHelper(messenger), flutterEngine.renderer, useHybrid)
        // Platform view requests from Dart are served by the virtual display controller built
        // above.
        flutterEngine.platformViewsChannel.setPlatformViewsHandler(VirtualDisplayPlatformViews(vdViews))
        connManager = ConnectionManager(this, messenger)
        timeManager = SystemEventReceiver(this, messenger)
        // Receives ACTION_TIME_CHANGED broadcasts. onDestroy unregisters it through the receiver's
        // own context field.
        registerReceiver(timeManager, IntentFilter(Intent.ACTION_TIME_CHANGED))
        dozeManager = DozeExitReceiver(this, messenger)
        shareLogs = ShareLogsReceiver()
        // The context must be set before registering, because onDestroy unregisters through
        // shareLogs.context.
        shareLogs.context = this
        registerReceiver(shareLogs, IntentFilter())
        homeButton = EventStream(messenger, "com.example.car_launcher/HomeButton")
        activityObserver = EventStream(messenger, "com.example.car_launcher/ActivityState")
        // A second HotspotState, built with 13 instead of 12, serves as the MediaSession stream
        // handler.
        mediaSessionEvents = HotspotState(13)
        EventChannel(messenger, "com.example.car_launcher/MediaSession").setStreamHandler(mediaSessionEvents)
        uiModeManager = getSystemService(UiModeManager::class.java)
        // Unlike the window and role tables, this one has an else branch, so Tiramisu and any
        // later level get the display2 controller.
        hotspotHolder.target = when (Build.VERSION.SDK_INT) {
            Build.VERSION_CODES.Q -> app.device.TetheringController(this)
            Build.VERSION_CODES.R -> app.tethering.TetherController(this)
            Build.VERSION_CODES.S, Build.VERSION_CODES.S_V2 -> app.display.TetheringController(this)
            else -> app.display2.HotspotController(this)
        }
        // Two HotspotChannel objects share the same messenger and are told apart only by the 0 and
        // 1 passed in.
        hotspotHolder.hotspotAvailableChannel = HotspotChannel(this, messenger, 0)
        hotspotHolder.hotspotStatusChannel = HotspotChannel(this, messenger, 1)
        // One ConnectivityPlugin answers the LogMonitor method channel. Two of its fields, cast to
        // HandlerChannel, feed the LogMonitorLines and LogDumpLines event streams.
        val logMonitor = ConnectivityPlugin()
        MethodChannel(messenger, "com.example.car_launcher/LogMonitor").setMethodCallHandler(logMonitor)
        EventChannel(messenger, "com.example.car_launcher/LogMonitorLines")
            .setStreamHandler(logMonitor.wifiStateReceiver as HandlerChannel)
        EventChannel(messenger, "com.example.car_launcher/LogDumpLines")
            .setStreamHandler(logMonitor.networkCallback as HandlerChannel)
    }

    /**
     * Synchronous form of getAppInfo. The method channel uses the overload that takes a reply
     * instead.
     */
    fun loadAppInfo(packageName: String): Map<String, Any?>? = appManager.getAppInfo(packageName)

    /**
     * The map is only retyped, not copied or checked, so its keys are taken to be strings as
     * updatedApps receives them.
     */
    @Suppress("UNCHECKED_CAST")
    fun loadApps(lastUpdateTimes: Map<*, *>): List<Map<String, Any?>> =
        appManager.updatedApps(lastUpdateTimes as Map<String, Any?>)

    /** The listed packages that are installed, each with its app info. */
    fun loadAppsInfo(packageNames: List<*>): Map<String, Map<String, Any?>> =
        packageNames.filterIsInstance<String>()
            .mapNotNull { name -> appManager.getAppInfo(name)?.let { name to it } }
            .toMap()

    /** Platform views are shown beside the surface view Flutter draws into, in its FlutterView. */
    override fun onFlutterSurfaceViewCreated(flutterSurfaceView: FlutterSurfaceView) {
        // Replaced each time Flutter creates a new surface view, so the controller always holds
        // the current one.
        vdViews.mSurfaceViewHolder = SurfaceViewHolder(flutterSurfaceView)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // The chooser started by the shareLogs call comes back here under
        // ShareLogsReceiver.REQUEST_CODE. The receiver is given every result, whatever its request
        // code.
        shareLogs.onActivityResult(requestCode, resultCode, data)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // The AndroidX splash screen has to be installed before super.onCreate.
        installSplashScreen()

        super.onCreate(savedInstanceState)
        // By this point super.onCreate has built the window, and FlutterActivity has configured
        // the engine.
        windowController.create(window)

        // Construction already fails below Q, so this check always passes. The whole real screen
        // is excluded from system edge gestures, so swipes there reach the app.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            val wm = getSystemService(WindowManager::class.java)
            val disp = DisplayMetrics()
            // getRealMetrics includes the system bars, so on a 1920x720 screen the rectangle is
            // 0,0 to 1920,720.
            wm.defaultDisplay.getRealMetrics(disp)
            window.decorView.setSystemGestureExclusionRects(
                listOf(Rect(0, 0, disp.widthPixels, disp.heightPixels))
            )
        }
    }

    override fun onDestroy() {
        // Undoes the window setup and the registrations made in configureFlutterEngine.
        super.onDestroy()
        windowController.destroy(window)
        shareLogs.context.unregisterReceiver(shareLogs)
        // The time receiver is unregistered from the context it holds, cast to Context.
        val time = timeManager
        (time.context as Context).unregisterReceiver(time)
        // Media sessions that were never stopped end with the activity.
        for (session in mediaSessions.values) {
            session.controller?.unregisterCallback(session.controllerCallback)
            session.sessionManager.removeOnActiveSessionsChangedListener(session.sessionsListener)
            session.timer?.cancel()
        }
        mediaSessions.clear()
    }

    override fun onMethodCall(call: MethodCall, reply: MethodChannel.Result) {
        // Branches read arguments with requireArgument, which is given the reply. When it returns
        // null, the branch returns at once and sends nothing further itself.
        when (call.method) {
            "launchApp" -> {
                val pkg = call.requireArgument<String>(reply, "packageName") ?: return
                // Blank names such as "  " are rejected with error code 2 before any work is done.
                // launchAppInView and killApp use the same check.
                if (pkg.trim().isEmpty()) {
                    reply.error("2", "packageName is empty", null)
                    return
                }
                // Replies success right after asking the controller to start the app, without
                // waiting for the launch to finish.
                vdViews.startAppOnDisplay(pkg)
                reply.success(null)
            }

            "launchAppInView" -> {
                val viewId = call.requireArgument<Int>(reply, "viewId") ?: return
                val pkg = call.requireArgument<String>(reply, "packageName") ?: return
                if (pkg.trim().isEmpty()) {
                    reply.error("2", "packageName is empty", null)
                    return
                }
                // The viewId picks which platform view's display the registry launches into.
                vdViews.displayRegistry.launchInView(viewId, pkg)
                reply.success(null)
            }

            "killApp" -> {
                val pkg = call.requireArgument<String>(reply, "packageName") ?: return
                if (pkg.trim().isEmpty()) {
                    reply.error("2", "packageName is empty", null)
                    return
                }
                val am = getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
                am.forceStopPackage(pkg)
                reply.success(null)
            }

            "installApp" -> {
                val file = call.requireArgument<String>(reply, "filepath") ?: return
                // The reply carries whatever installApk returns, and it is sent synchronously.
                reply.success(appManager.installApk(file))
            }

            "getInstalledApps" -> lifecycleScope.launch(Dispatchers.Main) {
                // Runs on the main dispatcher in the activity's lifecycle scope, so it is
                // cancelled if the activity is destroyed first. The reply is passed on and
                // answered there.
                appManager.getInstalledApps(reply)
            }

            "deleteApp" -> {
                val pkg = call.requireArgument<String>(reply, "packageName") ?: return
                // No reply is sent here. The answer goes through the ActionReply wrapper passed to
                // deletePackage.
                AppPackageManager.deletePackage(pkg, ActionReply(reply))
            }

            "toggleSim" -> {
                reply.success(true)
            }

            "restart" -> {
                // The DeferredAction runs about one second later on the main thread. By then
                // success(0) has already gone back to Dart.
                getMainThreadHandler().postDelayed(DeferredAction(9, this), 1000)
                reply.success(0)
            }

            "setNewEngineEnabled" -> {
                val isOn = call.requireArgument<Boolean>(reply, "enabled") ?: return
                val preferencesContext = createDeviceProtectedStorageContext()
                val sharedPreferences = preferencesContext.getSharedPreferences("mainActivity", Context.MODE_PRIVATE)
                // apply writes in the background. configureFlutterEngine reads the new value next
                // time, and isNewEngineEnabled reads it right away.
                sharedPreferences?.edit()?.putBoolean("imageEngineEnabled", isOn)?.apply()
                reply.success(null)
            }

            "setImpellerEnabled" -> {
                val isOn = call.requireArgument<Boolean>(reply, "enabled") ?: return
                val preferencesContext = createDeviceProtectedStorageContext()
                val sharedPreferences = preferencesContext.getSharedPreferences("mainActivity", Context.MODE_PRIVATE)
                sharedPreferences?.edit()?.putBoolean("impellerEnabled", isOn)?.apply()
                reply.success(null)
            }

            "isNewEngineEnabled" -> {
                val preferencesContext = createDeviceProtectedStorageContext()
                val sharedPreferences = preferencesContext.getSharedPreferences("mainActivity", Context.MODE_PRIVATE)
                // Defaults to true when unset, the same default configureFlutterEngine uses.
                val isOn = sharedPreferences?.getBoolean("imageEngineEnabled", true) ?: true
                reply.success(isOn)
            }

            "setIsDefault" -> {
                // Replies null without waiting for the request's outcome. Dart has to ask
                // getIsDefault to learn the result.
                defaultAppController.requestHomeRole()
                reply.success(null)
            }

            "getIsDefault" -> {
                val isDefault = defaultAppController.isHomeRoleSatisfied()
                reply.success(isDefault)
            }

            "setTime24" -> {
                val is24 = call.requireArgument<Boolean>(reply, "is24") ?: return
                // time_12_24 is the system clock-format setting and holds "12" or "24". Writing it
                // needs the WRITE_SETTINGS permission.
                Settings.System.putString(
                    (timeManager.context as Context).contentResolver,
                    "time_12_24",
                    if (is24) "24" else "12"
                )
                reply.success(null)
            }

            "getTime24" -> {
                // Any value other than "24", including an unset null, reads as 12-hour and gives
                // false.
                val is24 = Settings.System.getString(
                    (timeManager.context as Context).contentResolver,
                    "time_12_24"
                ) == "24"
                reply.success(is24)
            }

            "setHotspotEnabled" -> {
                val enabled = call.requireArgument<Boolean>(reply, "enabled") ?: return
                // This argument is optional. It is applied only when turning the hotspot on, and
                // before enable runs; when it is missing, the compatibility setting is left
                // unchanged.
                val maxCompat = call.argument<Boolean>("maxCompatibility")
                if (maxCompat != null && enabled) {
                    (hotspotHolder.target as HotspotController).setMaxCompatibility(maxCompat)
                }
                val hs = hotspotHolder.target as HotspotController
                if (enabled) {
                    hs.enable()
                } else {
                    hs.disable()
                }
                reply.success(null)
            }

            "getHotspotEnabled" -> {
                val f = (hotspotHolder.target as HotspotController).isEnabled()
                reply.success(f)
            }

            "setHotspotMaxCompatibility" -> {
                val maxCompat = call.requireArgument<Boolean>(reply, "maxCompatibility") ?: return
                (hotspotHolder.target as HotspotController).setMaxCompatibility(maxCompat)
                reply.success(null)
            }

            "hotspotAvailable" -> {
                val f = (hotspotHolder.target as HotspotController).isAvailable()
                reply.success(f)
            }

            "getHotspotCredentials" -> {
                // Both values are read from the current controller at the time of the call.
                val creds = mapOf(
                    "ssid" to (hotspotHolder.target as HotspotController).currentSsid(),
                    "password" to (hotspotHolder.target as HotspotController).currentPassword()
                )
                reply.success(creds)
            }

            "updateHotspotCredentials" -> {
                val creds = call.requireArgument<Map<String, String>>(reply, "credentials") ?: return
                val hs = hotspotHolder.target as HotspotController
                hs.setSsid(creds["ssid"]!!)
                hs.setPassword(creds["password"]!!)
                reply.success(null)
            }

            "getAppInfo" -> {
                val pkg = call.requireArgument<String>(reply, "packageName") ?: return
                // As with getInstalledApps, this runs in the lifecycle scope, and appManager is
                // handed the reply to answer.
                lifecycleScope.launch(Dispatchers.Main) {
                    appManager.getAppInfo(pkg, reply)
                }
            }

            "validateApps" -> {
                val laps = call.requireArgument<Map<String, Long>>(reply, "lastUpdateTimes") ?: return
                lifecycleScope.launch(Dispatchers.Main) {
                    appManager.validateApps(laps, reply)
                }
            }

            "validateMinimumRequiredApps" -> {
                val list = call.requireArgument<List<String>>(reply, "packageNames") ?: return
                lifecycleScope.launch(Dispatchers.Main) {
                    appManager.validateMinimumRequiredApps(list, reply)
                }
            }

            "toggleWifi" -> {
                // From Tiramisu on, a DISALLOW_CHANGE_WIFI_STATE user restriction ends the call
                // with a null reply before any change is attempted.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    val umanager = getSystemService(UserManager::class.java)
                    if (umanager?.hasUserRestriction(UserManager.DISALLOW_CHANGE_WIFI_STATE) == true) {
                        reply.success(null)
                        return
                    }
                }
                val wm = getSystemService(WifiManager::class.java)
                // The target is the opposite of the current state. A missing WifiManager counts as
                // off, so the target becomes on.
                val state = !(wm?.isWifiEnabled ?: false)
                // When setWifiEnabled returns false, or there is no manager, the reply is null. On
                // success the new state is sent back, for example true when Wi-Fi was off.
                if (getSystemService(WifiManager::class.java)?.setWifiEnabled(state) ?: false) {
                    reply.success(state)
                } else {
                    reply.success(null)
                }
            }

            "toggleDarkMode" -> {
                val isEnabled = call.requireArgument<Boolean>(reply, "isOn") ?: return
                // setNightModeActivated exists only from R, so on Q the night mode is set with
                // MODE_NIGHT_YES or MODE_NIGHT_NO instead.
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.Q) {
                    uiModeManager.setNightModeActivated(isEnabled)
                } else {
                    uiModeManager.setNightMode(if (isEnabled) UiModeManager.MODE_NIGHT_YES else UiModeManager.MODE_NIGHT_NO)
                }
                reply.success(null)
            }

            "openSettings" -> {
                startActivity(Intent(Settings.ACTION_SETTINGS))
                reply.success(null)
            }

            "playButton" -> {
                val packageName = call.requireArgument<String>(reply, "packageName") ?: return
                // Only packages the display registry allows get a play request, but every call
                // still gets a null reply.
                if (vdViews.displayRegistry.isPackageAllowed(packageName)) {
                    val manager = getSystemService(MediaSessionManager::class.java)
                    // getActiveSessions(null) lists the active sessions of all packages. The first
                    // one owned by this package, if there is one, is told to play.
                    val mediaController: MediaController? = manager!!.getActiveSessions(null)
                            .filter {
                                it.packageName == packageName
                            }
                            .getOrNull(0)
                    mediaController?.transportControls?.play()

                    // A down and an up MEDIA_PLAY key event with the same timestamp are also
                    // broadcast as ACTION_MEDIA_BUTTON, sent only to this package. This covers
                    // apps that react to media buttons rather than to session controls.
                    val eventTime = SystemClock.uptimeMillis()
                    var keyEvent = KeyEvent(eventTime, eventTime, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PLAY, 0)
                    sendOrderedBroadcast(Intent(Intent.ACTION_MEDIA_BUTTON, null).also {
                        it.setPackage(packageName)
                        it.putExtra(Intent.EXTRA_KEY_EVENT, keyEvent)
                    }, null)
                    keyEvent = KeyEvent(eventTime, eventTime, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MEDIA_PLAY, 0)
                    sendOrderedBroadcast(Intent(Intent.ACTION_MEDIA_BUTTON, null).also {
                        it.setPackage(packageName)
                        it.putExtra(Intent.EXTRA_KEY_EVENT, keyEvent)
                    }, null)
                }
                reply.success(null)
            }

            "playButtonAlt" -> {
                val packageName = call.requireArgument<String>(reply, "packageName") ?: return
                if (vdViews.displayRegistry.isPackageAllowed(packageName)) {
                    // Same flow as playButton, except the key pair goes through
                    // AudioManager.dispatchMediaKeyEvent instead of being broadcast to the
                    // package.
                    val audioManager = getSystemService(Context.AUDIO_SERVICE) as AudioManager
                    val manager = getSystemService(MediaSessionManager::class.java)
                    val mediaController: MediaController? = manager!!.getActiveSessions(null)
                            .filter {
                                it.packageName == packageName
                            }
                            .getOrNull(0)
                    mediaController?.transportControls?.play()

                    val eventTime = SystemClock.uptimeMillis()
                    audioManager.dispatchMediaKeyEvent(
                        KeyEvent(eventTime, eventTime, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PLAY, 0)
                    )
                    audioManager.dispatchMediaKeyEvent(
                        KeyEvent(eventTime, eventTime, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MEDIA_PLAY, 0)
                    )
                }
                reply.success(null)
            }

            "checkInstallerSessions" -> {
                val sessions = call.requireArgument<List<List<Int>>>(reply, "sessions") ?: return
                // Only the first number of each inner list is passed on: [[5, 1], [7]] gives [5,
                // 7]. An empty inner list makes first() throw NoSuchElementException.
                appManager.sessionCallback.reportSessions(sessions.map { it.first() })
                reply.success(null)
            }

            "shareLogs" -> {
                // This branch never replies itself. The reply is left with the receiver, and it is
                // stored before the argument check.
                shareLogs.pendingResult = reply
                val logsPath = call.requireArgument<String>(reply, "logsPath") ?: return
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    StrictMode.disableDeathOnFileUriExposure()
                }
                val intent = Intent(
                    Intent.ACTION_SEND,
                    Uri.fromFile(File(logsPath))
                )
                intent.type = "application/zip"
                intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(File(logsPath)))
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                // When the user picks a target, the chooser fires this IntentSender, which sends a
                // broadcast to ShareLogsReceiver. FLAG_IMMUTABLE stops the PendingIntent's intent
                // from being changed by whoever fills it in.
                val selector = Intent.createChooser(
                    intent,
                    null,
                    PendingIntent.getBroadcast(
                        this,
                        0,
                        Intent(this, ShareLogsReceiver::class.java),
                        PendingIntent.FLAG_UPDATE_CURRENT
                                or PendingIntent.FLAG_IMMUTABLE
                    ).intentSender
                )
                // The chooser's result comes back through onActivityResult under
                // ShareLogsReceiver.REQUEST_CODE.
                startActivityForResult(selector, ShareLogsReceiver.REQUEST_CODE)
            }

            "startService" -> {
                val action = call.requireArgument<String>(reply, "action") ?: return
                val pkgName = call.requireArgument<String>(reply, "packageName") ?: return
                val className = call.requireArgument<String>(reply, "className") ?: return
                // Packages that are not allowed get false without any start attempt.
                if (vdViews.displayRegistry.isPackageAllowed(pkgName)) {
                    val intent =  Intent(action)
                    try {
                        intent.setClassName(pkgName, className)
                        startService(intent)
                    } catch (e: Exception) {
                        // Starting failed; report whether the service is already running
                        val manager = this.getSystemService(ACTIVITY_SERVICE) as ActivityManager
                        // If starting throws, the reply is true when any running service has the
                        // same class name. The match is on class name only, not on package.
                        val services = manager.getRunningServices(Integer.MAX_VALUE)
                        reply.success(services.any {
                            it.service.className == className
                        })
                        return
                    }
                    reply.success(true)
                } else {
                    reply.success(false)
                }
            }

            "virtualDisplayOn" -> {
                val viewId = call.requireArgument<Int>(reply, "viewId") ?: return
                // An unknown viewId does nothing and still replies null. virtualDisplayOff and
                // performBackPress behave the same way.
                vdViews.displayViews[viewId]?.show()
                reply.success(null)
            }

            "virtualDisplayOff" -> {
                val viewId = call.requireArgument<Int>(reply, "viewId") ?: return
                vdViews.displayViews[viewId]?.hide()
                reply.success(null)
            }

            "performBackPress" -> {
                val viewId = call.requireArgument<Int>(reply, "viewId") ?: return
                vdViews.displayViews[viewId]?.sendKeyPress()
                reply.success(null)
            }

            "mediaStart" -> {
                val sessionId = call.requireArgument<Int>(reply, "sessionId") ?: return
                val pkgName = call.argument<String>("packageName")
                // An existing tracker for this id is reused. A new one is stored in the map only
                // at the end, once it has been started.
                var session = mediaSessions[sessionId]
                if (session == null) {
                    session = MediaSessionTracker(this, sessionId, mediaSessionEvents)
                }
                val listener = session.sessionsListener
                val manager = session.sessionManager
                // An already running session is stopped before it is started again
                if (session.active) {
                    session.controller?.unregisterCallback(session.controllerCallback)
                    session.controller = null
                    session.metadata = null
                    session.packageName = null
                    manager.removeOnActiveSessionsChangedListener(listener)
                    session.timer?.cancel()
                    session.timer = null
                    session.active = false
                }
                // packageName is null when Dart leaves it out, and connect receives it either way.
                session.packageName = pkgName
                // Any earlier registration of this listener was removed above, so a restarted
                // session does not hold it twice.
                manager.addOnActiveSessionsChangedListener(listener, null)
                session.connect(session.packageName, null)
                // A restart cancels and nulls the timer above, so a fresh one is made here.
                // ProgressTask first runs after 1000 ms and then every 1000 ms, on the Timer's own
                // thread rather than the main thread.
                if (session.timer == null) {
                    session.timer = Timer().also {
                        it.schedule(ProgressTask(session), 1000L, 1000L)
                    }
                }
                session.active = true
                mediaSessions[sessionId] = session
                reply.success(null)
            }

            "mediaStop" -> {
                val sessionId = call.requireArgument<Int>(reply, "sessionId") ?: return
                // An unknown id is accepted: nothing is torn down, and the reply is still null.
                val session = mediaSessions[sessionId]
                if (session != null) {
                    session.controller?.unregisterCallback(session.controllerCallback)
                    session.controller = null
                    session.metadata = null
                    session.packageName = null
                    session.sessionManager.removeOnActiveSessionsChangedListener(session.sessionsListener)
                    session.timer?.cancel()
                    session.timer = null
                    session.active = false
                }
                mediaSessions.remove(sessionId)
                reply.success(null)
            }

            "mediaSendCommand" -> {
                val sessionId = call.requireArgument<Int>(reply, "sessionId") ?: return
                val command = call.requireArgument<Int>(reply, "command") ?: return
                val session = mediaSessions[sessionId]
                if (session != null) {
                    val controls = session.controller?.transportControls
                    // Command codes are 0 play, 1 pause, 2 previous, 3 next and 4 seek to "pos" in
                    // milliseconds; anything else fails with code 4. With no tracker for the id,
                    // the command is never checked, so even a bad code gets success.
                    when (command) {
                        0 -> controls?.play()
                        1 -> controls?.pause()
                        2 -> controls?.skipToPrevious()
                        3 -> controls?.skipToNext()
                        4 -> {
                            val pos = call.requireArgument<Int>(reply, "pos") ?: return
                            controls?.seekTo(pos.toLong())
                        }
                        else -> {
                            reply.error("4", "bad param \"command\"", null)
                            return
                        }
                    }
                }
                reply.success(null)
            }

            "mediaSendCustomAction" -> {
                val sessionId = call.requireArgument<Int>(reply, "sessionId") ?: return
                val customAction = call.requireArgument<String>(reply, "customAction") ?: return
                val session = mediaSessions[sessionId]
                // A missing tracker or controller skips the action without notice, and the reply
                // is still null.
                val controls = session?.controller?.transportControls
                controls?.sendCustomAction(customAction, null)
                reply.success(null)
            }

            else -> {
                reply.notImplemented()
            }
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        val button = homeButton
        // Only intents carrying CATEGORY_HOME, such as a Home press delivered while this activity
        // is running, send an event on the HomeButton stream.
        if (intent.categories != null && intent.categories.contains(Intent.CATEGORY_HOME)) {
            button.sink?.success(null)
        }
    }

    override fun onPause() {
        super.onPause()
        windowController.pause(window)
        activityObserver.sink?.success(3)
        // Unregistering a receiver that is not registered throws IllegalArgumentException. Here
        // that is only logged, so onPause carries on.
        val receiver = dozeManager
        try {
            unregisterReceiver(receiver)
        } catch (e: IllegalArgumentException) {
            Log.w("Broadcast", "Receiver already unregistered", e)
        } catch (e: Exception) {
            Log.e("Broadcast", "Unexpected error while unregistering receiver", e)
        }
    }

    override fun onResume() {
        super.onResume()
        windowController.resume(window)
        activityObserver.sink?.success(2)
        // Uses the filter DozeExitReceiver provides, and onPause removes it again.
        registerReceiver(dozeManager, DozeExitReceiver.intentFilter)
    }

    override fun onStart() {
        super.onStart()
        val displays = vdViews
        // Every display view is shown before the registry starts. onStop reverses this, stopping
        // the registry before hiding the views.
        for (entry in displays.displayViews.entries) {
            entry.value.show()
        }
        displays.displayRegistry.start()

        val apps = appManager
        val filter = IntentFilter()
        filter.addAction(Intent.ACTION_PACKAGE_ADDED)
        filter.addAction(Intent.ACTION_PACKAGE_REMOVED)
        filter.addAction(Intent.ACTION_PACKAGE_CHANGED)
        // Package broadcasts carry a package: Uri, so without this scheme the filter would match
        // none of them.
        filter.addDataScheme("package")
        val context = apps.context
        context.registerReceiver(apps.packageReceiver, filter)
        val packageInstaller = context.packageManager.packageInstaller
        val sessionCallback = apps.sessionCallback
        // The callback is registered before existing sessions are reported, so a session started
        // between the two steps is still seen by the callback.
        packageInstaller.registerSessionCallback(sessionCallback)
        sessionCallback.reportExistingSessions()

        val connections = connManager
        // The adapter, built from 15 and the connection manager, is handed to the network
        // monitor's onListen. onStop calls onCancel on the same monitor.
        val adapter = SharedAdapter(15, connections)
        (connections.monitor as NetworkStatusHandler).onListen(adapter)

        val hotspot = hotspotHolder.target as HotspotController
        // The hotspot is started before its state and config listeners are attached. onStop stops
        // it and then clears both listeners by passing null.
        hotspot.start()
        hotspot.setStateListener(HotspotCallback(hotspotHolder, 0))
        hotspot.setConfigListener(HotspotCallback(hotspotHolder, 1))

        bootManager.setup(this)
        bootManager.start(this)
        windowController.start(window)
        activityObserver.sink?.success(0)
    }

    override fun onStop() {
        super.onStop()
        val hotspot = hotspotHolder.target as HotspotController
        hotspot.stop()
        hotspot.setStateListener(null)
        hotspot.setConfigListener(null)

        (connManager.monitor as NetworkStatusHandler).onCancel()

        val apps = appManager
        val context = apps.context
        context.unregisterReceiver(apps.packageReceiver)
        context.packageManager.packageInstaller.unregisterSessionCallback(apps.sessionCallback)

        val displays = vdViews
        displays.displayRegistry.stop()
        for (entry in displays.displayViews.entries) {
            entry.value.hide()
        }
        windowController.stop(window)
        activityObserver.sink?.success(1)
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        // Here the window helper runs before the superclass handles the focus change. In the other
        // callbacks super runs first.
        windowController.focusChanged(window)
        super.onWindowFocusChanged(hasFocus)
    }

    companion object {
        @JvmField
        val initialFlag: Int = 0
    }
}
