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
                val deferred = withContext(Dispatchers.IO) { activity.loadApps(arg as Map<*, *>) }
                resultChannel.success(deferred as List<*>?)
            }
            1 -> {
                val deferred = withContext(Dispatchers.IO) { activity.loadAppsInfo(arg as List<*>) }
                resultChannel.success(deferred as Map<*, *>?)
            }
            else -> {
                val deferred = withContext(Dispatchers.IO) { activity.loadAppInfo(arg as String) }
                if (deferred == null) {
                    resultChannel.error("3", "got null application info", null)
                } else {
                    resultChannel.success(deferred)
                }
            }
        }
    }
}
