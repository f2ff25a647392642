/*
 * Runs one of three MainActivity loaders on the IO dispatcher and sends its result back over a
 * Flutter channel. resultType 0 casts arg to a Map for loadApps, 1 casts it to a List for
 * loadAppsInfo, and any other value casts it to a String for loadAppInfo. The reply is sent only
 * after withContext returns, back in the caller's coroutine context.
 */
package app.icon

import com.example.car_launcher.MainActivity
import io.flutter.plugin.common.MethodChannel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class ChannelResultCoroutine(
    private val resultChannel: MethodChannel.Result,
    private val activity: MainActivity,
    private val arg: Any?,
    private val resultType: Int
) {

    suspend operator fun invoke() {
        when (resultType) {
            0 -> {
                val apps = withContext(Dispatchers.IO) { activity.loadApps(arg as Map<*, *>) }
                resultChannel.success(apps)
            }
            1 -> {
                val appsInfo = withContext(Dispatchers.IO) { activity.loadAppsInfo(arg as List<*>) }
                resultChannel.success(appsInfo)
            }
            else -> {
                val appInfo = withContext(Dispatchers.IO) { activity.loadAppInfo(arg as String) }
                // A null from loadAppInfo is reported as channel error code "3", not as
                // success(null).
                if (appInfo == null) {
                    resultChannel.error("3", "got null application info", null)
                } else {
                    resultChannel.success(appInfo)
                }
            }
        }
    }
}
