/*
 * Tests the LogMonitor method channel through MainActivity from start to end. startMonitor with -T
 * 2 streams two log lines on LogMonitorLines. dump with -d -t 3 sends three lines on LogDumpLines
 * before replying true. stopMonitor ends the monitor, which then logs "monitor ended" under the
 * LogcatMonitor tag.
 */
package app.icon

import com.example.car_launcher.Dart
import com.example.car_launcher.MainActivity
import io.flutter.plugin.common.MethodChannel
import java.util.concurrent.CompletableFuture
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
@Config(sdk = [33])
class LogMonitorTest {
    @Test
    fun monitorFollowsTheLogDumpRepliesWhenDoneAndStopEndsTheMonitor() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val dart = Dart(activity)
        val followed = dart.listen("com.example.car_launcher/LogMonitorLines")
        val dumped = dart.listen("com.example.car_launcher/LogDumpLines")
        // startMonitor replies true before the lines arrive, so the test waits for them.
        assertEquals(Dart.Reply("success", true), dart.call("startMonitor", mapOf("options" to "-T 2"), LOG))
        dart.waitFor { followed.size == 2 }

        // The dump answers on the main thread once its lines have been sent.
        val dumpReply = CompletableFuture<Any?>()
        // The reply lands in a future: errors complete it with their code and notImplemented with
        // null, so any outcome ends the wait.
        activity.flutterEngine.dartExecutor.invokeMethod(LOG, "dump", mapOf("options" to "-d -t 3"), object : MethodChannel.Result {
            override fun success(result: Any?) { dumpReply.complete(result) }
            override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) { dumpReply.complete(errorCode) }
            override fun notImplemented() { dumpReply.complete(null) }
        })
        dart.waitFor { dumpReply.isDone }
        assertEquals(true, dumpReply.get())
        assertEquals(3, dumped.size)
        // The dump's last two lines are the same two the monitor followed.
        assertEquals(followed, dumped.drop(1))

        assertEquals(Dart.Reply("success", true), dart.call("stopMonitor", null, LOG))
        // The end is seen only in the log, after stopMonitor has already replied.
        dart.waitFor { ShadowLog.getLogsForTag("LogcatMonitor").any { it.msg == "monitor ended" } }
        assertEquals(Dart.Reply("notImplemented", null), dart.call("noSuchMethod", null, LOG))
    }

    companion object {
        const val LOG = "com.example.car_launcher/LogMonitor"
    }
}
