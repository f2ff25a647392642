/*
 * Bridges installed-app data and installs to Flutter, registering at construction two event
 * channels served by the package broadcast receiver and the installer session observer.
 * buildAppInfo turns an ApplicationInfo into a map with label, deletability, last update time and
 * rendered icon. getAppInfo and updatedApps feed it from LauncherApps lookups and launchableApps.
 * installApk streams an APK file into a PackageInstaller session and commits it, and deletePackage
 * removes a package for all users.
 */
package app.icon

import android.app.ActivityManager
import android.app.ActivityThread
import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.LauncherApps
import android.content.pm.PackageInstaller
import android.content.pm.PackageManager
import android.content.pm.VersionedPackage
import android.os.Build
import android.os.Process
import android.util.Log

import callbacks.ActionReply
import com.example.car_launcher.MainActivity
import io.flutter.plugin.common.EventChannel
import support.DeferredAction
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodChannel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import java.io.File
import java.io.FileInputStream
import java.io.InputStream
import java.io.OutputStream

class AppPackageManager(activity: MainActivity, messenger: BinaryMessenger) {
    private val iconLoader = IconRenderer(activity)
    /**
     * Gets this manager so that package broadcasts can look up the changed app through getAppInfo.
     */
    val packageReceiver: SystemEventReceiver = SystemEventReceiver(this)
    val sessionCallback = InstallerSessionObserver(activity, iconLoader)
    val context: Context = activity
    private val activity = activity

    /**
     * Runs after the property initializers above, so both stream handlers already exist when their
     * channels are registered.
     */
    init {
        EventChannel(
            messenger,
            "com.example.car_launcher/Packages"
        ).setStreamHandler(packageReceiver)
        EventChannel(
            messenger,
            "com.example.car_launcher/InstallerSession"
        ).setStreamHandler(sessionCallback)

    }
    /**
     * Returns null when getResourcesForApplication or getPackageInfo cannot find the package, for
     * example one uninstalled between listing and lookup.
     */
    fun buildAppInfo(it: ApplicationInfo): Map<String, Any?>? {
        return try {
            val appR = context.packageManager.getResourcesForApplication(it)
            val pkg = context.packageManager.getPackageInfo(it.packageName, 0)
            var intent = Intent(Intent.ACTION_MAIN)
            intent.addCategory(Intent.CATEGORY_LAUNCHER)
            // Queries the launcher activities of every package and keeps the first one from this
            // package that has its own icon, so the whole query repeats for each app built.
            val activities = context.packageManager.queryIntentActivities(intent, 64)
            val app = activities.find { info ->
                info.componentInfo.packageName == it.packageName
                        && info.componentInfo.icon != 0
            }
            // Without such an activity the application's iconRes is used, so an app whose launcher
            // activity declares no icon shows its application icon.
            val iconId = app?.resolveIconResId() ?: it.iconRes


            mapOf(
                "packageName" to it.packageName,
                "label" to context.packageManager.getApplicationLabel(it),
                "canDelete" to !it.isSystemApp,
                "lastUpdateTime" to pkg.lastUpdateTime,
                "icon" to iconLoader.renderIcon(    appR, iconId)
            )
        } catch (e: PackageManager.NameNotFoundException) {
            null
        }
    }

    fun getAppInfo(packageName: String): Map<String, Any?>? {
        val launcherApps = context.getSystemService(LauncherApps::class.java)!!
        return try {
            val app = launcherApps.getApplicationInfo(packageName, 0, Process.myUserHandle())!!
            buildAppInfo(app)
        } catch (e: PackageManager.NameNotFoundException) {
            null
        }
    }

    /**
     * Maps package name to ApplicationInfo for each package with a launcher activity, leaving out
     * this app and com.android.launcher3. Entries are first keyed by ComponentKey, then mapKeysTo
     * keeps one per package. The order follows hash map iteration, not any sort.
     */
    val launchableApps: LinkedHashMap<String, ApplicationInfo>
        get() {
            val user = Process.myUserHandle()
            val activities = context.getSystemService(LauncherApps::class.java)!!
                .getActivityList(null, user)
            val apps = HashMap<ComponentKey, ApplicationInfo>()
            for (info in activities) {
                val packageName = info.componentName.packageName
                // Skip packages without a launcher entry point
                val launcherActivities = context.getSystemService(LauncherApps::class.java)!!
                    .getActivityList(packageName, context.user)
                val launchIntent = if (!launcherActivities.isNullOrEmpty()) {
                    Intent(Intent.ACTION_MAIN)
                        .addCategory(Intent.CATEGORY_LAUNCHER)
                        .setComponent(launcherActivities[0].componentName)
                } else {
                    null
                }
                if (launchIntent == null) {
                    continue
                }
                apps[ComponentKey(info.componentName, user)] = info.applicationInfo
            }
            return apps.filter {
                it.value.packageName != context.packageName &&
                        it.value.packageName != "com.android.launcher3"
            }.mapKeysTo(LinkedHashMap<String, ApplicationInfo>()) { it.value.packageName }
    }


    /**
     * Returns true only when the committed session reports STATUS_SUCCESS; a copy error, missing
     * extras or any other status gives false.
     */
    fun installApk(apk: String): Boolean {
        val session = context.packageManager.packageInstaller.let {
            val params = PackageInstaller.SessionParams(
                PackageInstaller.SessionParams.MODE_FULL_INSTALL
            )
            // Hidden install flags
            params.installFlags = params.installFlags or 0x1002
            // Both setters exist from API 31, so older releases keep the default user-action and
            // install-scenario behaviour.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                params.setRequireUserAction(PackageInstaller.SessionParams.USER_ACTION_NOT_REQUIRED)
                params.setInstallScenario(PackageManager.INSTALL_SCENARIO_FAST)
            }
            val session = it.let { it.openSession(it.createSession(params)) }
            val file = File(apk)
            var writer: OutputStream? = null
            var reader: InputStream? = null
            try {
                writer = session.openWrite("Package", 0, file.length())
                reader = FileInputStream(file)

                val expected = file.length()
                val buf = ByteArray(1024)
                var n = 0L
                // Copies in 1024-byte chunks until end of file or until the expected length is
                // reached; a 2500-byte file takes reads of 1024, 1024 and 452 before read returns
                // -1, with n at 2500.
                while (true) {
                    val c = reader.read(buf)
                    if (c == -1 || (expected >= 0 && n >= expected)) {
                        break
                    }
                    writer.write(buf, 0, c)
                    n += c
                }
                // A mismatch throws into the catch, which abandons and closes the session; an
                // expected length of 0 skips the check.
                if (expected > 0 && expected != n) {
                    throw IllegalStateException("expected != total")
                }
                session.fsync(writer)
            } catch (e: Exception) {
                Log.e("AppManager", e.toString())
                session.abandon()
                session.close()
                return false
            } finally {
                writer?.close()
                reader?.close()
            }
            session
        }
        // The commit outcome comes back as an intent through the holder's sender, with the install
        // status in its extras.
        val result = IntentSenderHolder()
        session.commit(result.getIntentSender())
        session.close()
        val intent = result.takeIntent()
        val bundle = intent.extras
        if (bundle != null) {
            val status = bundle.getInt(PackageInstaller.EXTRA_STATUS)
            return if (status == PackageInstaller.STATUS_SUCCESS) {
                context.mainThreadHandler.postDelayed(DeferredAction(8, this), 1000)
                true
            } else {
                val message = bundle.getString(PackageInstaller.EXTRA_STATUS_MESSAGE)
                Log.e(
                    "AppManager", "Failed update: $status $message"
                )
                false
            }
        }
        return false
    }

    /**
     * Builds one map per launchable app, where knownApps maps package name to the update time the
     * caller holds. For example, known {a: 100, b: 200} against installed a at 100, b at 250 and a
     * new c gives a without an icon, and b and c with icons. Known packages that are no longer
     * launchable are absent.
     */
    fun updatedApps(knownApps: Map<String, Any?>): ArrayList<Map<String, Any?>> {
        val list = ArrayList<Map<String, Any?>>()
        for ((_, value) in launchableApps) {
            if (!knownApps.containsKey(value.packageName)) {
                val info = buildAppInfo(value)
                if (info != null) {
                    list.add(info)
                }
                continue
            }
            // Numbers from the Flutter standard codec can arrive as Int or Long, so the value is
            // widened through Number.
            val lastUpdateTime = (knownApps[value.packageName]!! as Number).toLong()
            if (lastUpdateTime != context.packageManager.getPackageInfo(value.packageName, 0).lastUpdateTime) {
                val info = buildAppInfo(value)
                if (info != null) {
                    list.add(info)
                }
                continue
            }
            // Unchanged apps are sent without their icon
            val info: Map<String, Any>? = try {
                mapOf(
                    "packageName" to value.packageName,
                    "label" to context.packageManager.getApplicationLabel(value),
                    "canDelete" to !value.isSystemApp,
                    "lastUpdateTime" to lastUpdateTime
                )
            } catch (e: PackageManager.NameNotFoundException) {
                null
            }
            if (info != null) {
                list.add(info)
            }
        }
        return list
    }

    /**
     * The app list is built on the IO dispatcher, and success is called once withContext returns
     * to the caller's dispatcher.
     */
    suspend fun getInstalledApps(result: MethodChannel.Result) {
        result.success(withContext(Dispatchers.IO) { AppListCoroutine(activity)() })
    }

    /**
     * These three share ChannelResultCoroutine, selected by the trailing number, and each passes
     * its own argument shape along with the result to answer.
     */
    suspend fun getAppInfo(packageName: String, result: MethodChannel.Result) =
        ChannelResultCoroutine(result, activity, packageName, 2)()

    suspend fun validateApps(lastUpdateTimes: Map<String, Long>, result: MethodChannel.Result) =
        ChannelResultCoroutine(result, activity, lastUpdateTimes, 0)()

    suspend fun validateMinimumRequiredApps(packageNames: List<String>, result: MethodChannel.Result) =
        ChannelResultCoroutine(result, activity, packageNames, 1)()

    companion object {
        // Deletes the highest version of the package for all users through the system package
        // manager from ActivityThread, and reports the outcome to callback through DeleteObserver.
        @JvmStatic
        fun deletePackage(packageName: String, callback: ActionReply) {
            val packageManager = ActivityThread.getPackageManager()
            packageManager.deletePackageVersioned(
                VersionedPackage(packageName, PackageManager.VERSION_CODE_HIGHEST),
                DeleteObserver(callback),
                ActivityManager.getCurrentUser(), PackageManager.DELETE_ALL_USERS
            )
        }
    }
}
