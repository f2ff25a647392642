package com.example.car_launcher

import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodChannel
import org.robolectric.Shadows.shadowOf
import android.content.Context
import android.os.Looper
import org.robolectric.RuntimeEnvironment
import org.junit.Assert.assertTrue

/** Plays the Dart side in tests: calls on a channel of the activity's engine and records answers. */
class Dart(val activity: MainActivity) {
    /** What a call answered: "success", "error <code>" or "notImplemented", and the value. */
    data class Reply(val kind: String, val value: Any?)

    fun call(method: String, args: Any? = null, channel: String = MAIN): Reply? {
        var reply: Reply? = null
        activity.flutterEngine.dartExecutor.invokeMethod(channel, method, args, object : MethodChannel.Result {
            override fun success(result: Any?) { reply = Reply("success", result) }
            override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {
                reply = Reply("error $errorCode", errorMessage)
            }
            override fun notImplemented() { reply = Reply("notImplemented", null) }
        })
        idle()
        return reply
    }

    /** Listens on an event channel; the list fills with what it sends. */
    fun listen(channel: String): MutableList<Any?> {
        val events = ArrayList<Any?>()
        activity.flutterEngine.dartExecutor.listen(channel, null, object : EventChannel.EventSink {
            override fun success(event: Any?) { events.add(event) }
            override fun error(errorCode: String?, errorMessage: String?, errorDetails: Any?) {
                events.add("error $errorCode")
            }
            override fun endOfStream() {}
        })
        idle()
        return events
    }

    /** A platform-view call whose replies, also later ones, fill the list. */
    fun platformView(method: String, args: Any): List<Any?> {
        val replies = ArrayList<Any?>()
        activity.flutterEngine.dartExecutor.invokeMethod("flutter/platform_views", method, args, object : MethodChannel.Result {
            override fun success(result: Any?) { replies.add(result) }
            override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) { replies.add("error $errorCode") }
            override fun notImplemented() { replies.add("notImplemented") }
        })
        idle()
        return replies
    }

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Runs the main looper until the condition holds, for at most ten seconds. */
    fun waitFor(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!condition() && System.currentTimeMillis() < end) {
            Thread.sleep(20)
            idle()
        }
        assertTrue(condition())
    }

    companion object {
        const val MAIN = "com.example.car_launcher/Main"

        /** Picks texture (hybrid) or SurfaceView views for the next launcher start, as the new-engine flag does. */
        fun useHybridViews(hybrid: Boolean) {
            RuntimeEnvironment.getApplication().createDeviceProtectedStorageContext()
                .getSharedPreferences("mainActivity", Context.MODE_PRIVATE).edit().putBoolean("imageEngineEnabled", hybrid).commit()
        }
    }
}
