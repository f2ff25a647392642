/*
 * Builds MainActivity under Robolectric and replays a JSON array of steps against it: each step
 * object runs by its first recognised key, then the main looper is idled so posted work finishes
 * before the next step. Replies, events and system results are printed as lines rendered by show.
 * If a step ended the process, a fresh activity is launched and the process counter rises, which
 * mutes sinks registered earlier.
 */
package start

import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.os.Process
import android.view.SurfaceView
import com.example.car_launcher.MainActivity
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodChannel
import java.io.File
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.Request
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowProcess
import org.robolectric.shadows.ShadowSurfaceView

/**
 * The start: builds MainActivity under Robolectric and plays the Dart side and the system from the
 * JSON script named by -Dstart.script, printing a line per reply and per event.
 */
@RunWith(RobolectricTestRunner::class)
@Config(sdk = [29, 30, 31, 33])
class StartScript {
    private lateinit var activity: MainActivity
    private lateinit var controller: org.robolectric.android.controller.ActivityController<MainActivity>
    /** Counts the launcher's processes: a relaunch starts a new one. */
    private var process = 0

    @Test
    fun play() {
        // A missing start.script property or file fails the test before any step runs.
        val steps = JSONArray(File(System.getProperty("start.script")).readText())
        launch()
        for (i in 0 until steps.length()) {
            step(steps.getJSONObject(i))
            idle()
            // The kill check comes after idling, as kills happen in posted work; relaunch clears
            // the mark so each kill is handled once.
            if (ShadowProcess.wasKilled(Process.myPid())) relaunch()
        }
    }

    /**
     * The launcher started its own launch intent and ended its process (restart, or after an
     * install): the system starts it anew, and the old activity and its Dart side are gone.
     */
    private fun relaunch() {
        ShadowProcess.clearKilledProcesses()
        // Raised before the new launch so the old process's sinks stay silent from here on.
        process++
        controller.close()
        launch()
        println("relaunched MainActivity")
    }

    private fun launch() {
        // setup runs create, start, post-create, resume and visible, so steps meet a resumed
        // activity.
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        activity = controller.get()
    }

    private fun step(s: JSONObject) {
        val args = if (s.has("args")) plain(s.get("args")) else null
        // Keys are tested in this order and only the first match runs, so {"call":"x","wait":5} is
        // a call and its wait is ignored.
        when {
            s.has("call") -> call(s.optString("channel", MAIN), s.getString("call"), args)
            s.has("platformView") -> call("flutter/platform_views", s.getString("platformView"), args)
            s.has("listen") -> listen(s.getString("listen"))
            s.has("cancel") -> dart.cancel(s.getString("cancel"), null)
            s.has("surface") -> surface(s.getInt("surface"))
            s.has("broadcast") -> activity.sendBroadcast(intent(s.getJSONObject("broadcast")))
            s.has("home") -> controller.newIntent(Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME))
            // "start" maps to restart, and any name besides the four listed destroys the activity.
            s.has("lifecycle") -> when (s.getString("lifecycle")) {
                "pause" -> controller.pause()
                "resume" -> controller.resume()
                "stop" -> controller.stop()
                "start" -> controller.restart()
                else -> controller.destroy()
            }
            s.has("system") -> system(s.getString("system"), args)
            // Sleeps in real time and advances the main looper's clock by the same span, so a post
            // due in 1000 ms runs on "wait": 1000.
            s.has("wait") -> {
                Thread.sleep(s.getLong("wait"))
                ShadowLooper.idleMainLooper(s.getLong("wait"), java.util.concurrent.TimeUnit.MILLISECONDS)
            }
            else -> println("unknown step $s")
        }
    }

    /**
     * Read anew on each use, so after a relaunch steps reach the new engine.
     */
    private val dart get() = activity.flutterEngine.dartExecutor

    private fun call(channel: String, method: String, args: Any?) {
        dart.invokeMethod(channel, method, args, object : MethodChannel.Result {
            override fun success(result: Any?) = println("reply $method success ${show(result)}")
            override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) =
                println("reply $method error $errorCode $errorMessage")
            override fun notImplemented() = println("reply $method notImplemented")
        })
    }

    private fun listen(channel: String) {
        val listenedProcess = process
        // Once the process has ended, its Dart side hears nothing.
        fun hear(line: String) { if (listenedProcess == process) println(line) }
        dart.listen(channel, null, object : EventChannel.EventSink {
            override fun success(event: Any?) = hear("event $channel ${show(event)}")
            override fun error(errorCode: String?, errorMessage: String?, errorDetails: Any?) =
                hear("event $channel error $errorCode $errorMessage")
            override fun endOfStream() = hear("event $channel end")
        })
    }

    /** Plays the system's part: "Class.method" is a static method of a stand-in in package standin. */
    private fun system(name: String, args: Any?) {
        // Needs at least one dot: "Hotspot.apConfig" gives class Hotspot and method apConfig,
        // while a name with no dot fails on the missing second part.
        val (cls, method) = name.split('.')
        // The method must take one Map and is called statically; missing args become an empty map,
        // and a null result prints nothing.
        val result = Class.forName("standin.$cls").getMethod(method, Map::class.java).invoke(null, args ?: emptyMap<String, Any?>())
        if (result != null) println("system $name ${show(result)}")
    }

    /** Gives the view of viewId a surface, as the window system would once it is laid out. */
    private fun surface(viewId: Int) {
        // The view must exist and be a SurfaceView or the cast fails; it is laid out at its
        // layout-params size first.
        val view = activity.vdViews.displayViews[viewId] as SurfaceView
        view.layout(0, 0, view.layoutParams.width, view.layoutParams.height)
        val holder = Shadow.extract<ShadowSurfaceView>(view).fakeSurfaceHolder
        // The callback list is copied so callbacks may register or unregister while being
        // notified.
        holder.callbacks.toList().forEach { it.surfaceCreated(holder) }
    }

    private fun intent(broadcast: JSONObject): Intent {
        val intent = Intent(broadcast.getString("action"))
        if (broadcast.has("data")) intent.data = Uri.parse(broadcast.getString("data"))
        if (broadcast.has("package")) intent.setPackage(broadcast.getString("package"))
        val extras = broadcast.optJSONObject("extras") ?: JSONObject()
        for (key in extras.keys()) {
            // Ints, booleans and doubles keep their types; anything else, such as a long or a
            // nested object, goes in as its string.
            when (val v = extras.get(key)) {
                is Int -> intent.putExtra(key, v)
                is Boolean -> intent.putExtra(key, v)
                is Double -> intent.putExtra(key, v)
                else -> intent.putExtra(key, v.toString())
            }
        }
        return intent
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    companion object {
        const val MAIN = "com.example.car_launcher/Main"

        /** JSON values as the Dart side's codec would give them: maps, lists, numbers, strings. */
        fun plain(v: Any?): Any? = when (v) {
            // JSONObject.NULL and null both become null, so a JSON null never reaches a channel as
            // the marker object.
            JSONObject.NULL, null -> null
            is JSONObject -> v.keys().asSequence().associateWith { plain(v.get(it)) }
            is JSONArray -> (0 until v.length()).map { plain(v.get(it)) }
            else -> v
        }

        // Byte arrays print only their size, so a 512-byte icon shows as <512 bytes>.
        fun show(v: Any?): String = when (v) {
            null -> "null"
            is ByteArray -> "<${v.size} bytes>"
            is Map<*, *> -> v.entries.joinToString(", ", "{", "}") { "${it.key}=${show(it.value)}" }
            is List<*> -> v.joinToString(", ", "[", "]") { show(it) }
            else -> v.toString()
        }

        @JvmStatic
        fun main(args: Array<String>) {
            // Lets the test run as a plain program; the exit code is 0 only on success, and
            // failure traces go to standard error.
            val result = JUnitCore().run(Request.aClass(StartScript::class.java))
            result.failures.forEach { System.err.println(it.trace) }
            System.exit(if (result.wasSuccessful()) 0 else 1)
        }
    }
}
