/*
 * Covers the device-settings methods of the main channel on API 33: the wifi and dark-mode
 * toggles, opening settings, the 24-hour time format and its event channel, the engine flags kept
 * in device-protected preferences, the delayed restart, and shareLogs. It also checks the generic
 * replies for an unknown method and a missing argument. Each test gets a freshly set-up
 * MainActivity and reads outcomes from the shadowed system services or from the helpers. replies()
 * records every reply a call gets, unlike Dart.call, which keeps only the last, so calls that
 * answer late or not at all can be checked.
 */
package com.example.car_launcher

import android.app.Activity
import android.app.UiModeManager
import android.content.Context
import android.content.Intent
import android.net.wifi.WifiManager
import android.os.Process
import android.provider.Settings
import io.flutter.plugin.common.MethodChannel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowProcess
import java.util.concurrent.TimeUnit
import standin.Chooser
import standin.UserRestrictions
import standin.WifiManagerStandIn

/** The device-settings calls of the main channel, shareLogs, and calls it does not know or lacks an argument for. */
@RunWith(RobolectricTestRunner::class)
@Config(sdk = [33])
class SettingsTest {
    private val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    private val dart = Dart(activity)
    /**
     * Read directly so the result can be checked against the system, not just against the reply.
     */
    private val wifi = activity.getSystemService(WifiManager::class.java)

    private fun ok(value: Any?) = Dart.Reply("success", value)

    @Test
    fun toggleWifiFlipsWifiAndAnswersTheNewState() {
        assertTrue(wifi.isWifiEnabled)
        // The answer is the state after flipping: wifi starts on, so the first toggle answers
        // false.
        assertEquals(ok(false), dart.call("toggleWifi"))
        assertFalse(wifi.isWifiEnabled)
        assertEquals(ok(true), dart.call("toggleWifi"))
    }

    @Test
    fun toggleWifiAnswersNullWhenTheSystemRefusesOrARestrictionForbids() {
        WifiManagerStandIn.refuse(mapOf("refuse" to true))
        // A refused change answers null instead of a state.
        assertEquals(ok(null), dart.call("toggleWifi"))
        WifiManagerStandIn.refuse(mapOf("refuse" to false))
        UserRestrictions.set(mapOf("restriction" to "no_change_wifi_state"))
        assertEquals(ok(null), dart.call("toggleWifi"))
        // Neither attempt changed wifi.
        assertTrue(wifi.isWifiEnabled)
    }

    @Test
    fun toggleDarkModeTurnsNightModeOnAndOff() {
        val uiMode = activity.getSystemService(UiModeManager::class.java)
        // Night mode is set to NO first so the switch to YES is visible.
        uiMode.nightMode = UiModeManager.MODE_NIGHT_NO
        dart.call("toggleDarkMode", mapOf("isOn" to true))
        assertEquals(UiModeManager.MODE_NIGHT_YES, uiMode.nightMode)
        dart.call("toggleDarkMode", mapOf("isOn" to false))
        assertEquals(UiModeManager.MODE_NIGHT_NO, uiMode.nightMode)
    }

    @Test
    fun openSettingsStartsTheSettingsAndToggleSimAnswersTrue() {
        assertEquals(ok(null), dart.call("openSettings"))
        // nextStartedActivity takes the recorded intent off Robolectric's queue.
        assertEquals(Settings.ACTION_SETTINGS, shadowOf(activity).nextStartedActivity.action)
        assertEquals(ok(true), dart.call("toggleSim"))
    }

    @Test
    fun time24IsSetReadAndSentWhenTheTimeSettingsChange() {
        val events = dart.listen("com.example.car_launcher/Time24")
        assertEquals(ok(null), dart.call("setTime24", mapOf("is24" to true)))
        assertEquals(ok(true), dart.call("getTime24"))
        activity.sendBroadcast(Intent(Intent.ACTION_TIME_CHANGED))
        dart.idle()
        dart.call("setTime24", mapOf("is24" to false))
        activity.sendBroadcast(Intent(Intent.ACTION_TIME_CHANGED))
        dart.idle()
        // Only the two time broadcasts produced events; setTime24 itself sent none.
        assertEquals(listOf(true, false), events)
    }

    @Test
    fun engineFlagsAreKeptForTheNextStart() {
        assertEquals(ok(true), dart.call("isNewEngineEnabled"))
        dart.call("setNewEngineEnabled", mapOf("enabled" to false))
        dart.call("setImpellerEnabled", mapOf("enabled" to false))
        assertEquals(ok(false), dart.call("isNewEngineEnabled"))
        val preferences = activity.createDeviceProtectedStorageContext()
            .getSharedPreferences("mainActivity", Context.MODE_PRIVATE)
        // The impeller flag is checked in the same preference store that useHybridViews writes.
        assertFalse(preferences.getBoolean("impellerEnabled", true))
        // A second activity reads the stored flags at start: with the new engine off, its views
        // are not hybrid.
        val next = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertFalse(next.vdViews.useHybrid)
    }

    @Test
    fun restartAnswersAtOnceAndRelaunchesAboutASecondLater() {
        // restart answers 0 at once, and nothing has been started yet.
        assertEquals(ok(0), dart.call("restart"))
        assertNull(shadowOf(activity).nextStartedActivity)
        // After one second of looper time, both the relaunch and the process kill have happened.
        ShadowLooper.idleMainLooper(1000, TimeUnit.MILLISECONDS)
        val relaunch = shadowOf(activity).nextStartedActivity
        assertEquals(MainActivity::class.java.name, relaunch.component!!.className)
        // CLEAR_TASK makes the relaunched activity start in a fresh task.
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TASK, relaunch.flags and Intent.FLAG_ACTIVITY_CLEAR_TASK)
        assertTrue(ShadowProcess.wasKilled(Process.myPid()))
    }

    /** Every reply a call gets, later ones included. */
    private fun replies(method: String, args: Any?): List<Any?> {
        val replies = ArrayList<Any?>()
        activity.flutterEngine.dartExecutor.invokeMethod(Dart.MAIN, method, args, object : MethodChannel.Result {
            override fun success(result: Any?) { replies.add(result) }
            override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) { replies.add("error $errorCode") }
            override fun notImplemented() { replies.add("notImplemented") }
        })
        dart.idle()
        return replies
    }

    @Test
    fun shareLogsOffersTheZipAndAnswersWhenTheChooserEnds() {
        val picked = replies("shareLogs", mapOf("logsPath" to "/tmp/logs.zip"))
        val chooser = shadowOf(activity).nextStartedActivityForResult.intent
        assertEquals("application/zip", chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.type)
        // No reply yet: the answer waits for the chooser's result.
        assertEquals(emptyList<Any?>(), picked)
        Chooser.pick(mapOf("component" to "com.example.mail/.Compose"))
        dart.idle()
        // After the pick, a RESULT_OK answers true.
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, null)
        assertEquals(listOf(true), picked)
        val cancelled = replies("shareLogs", mapOf("logsPath" to "/tmp/logs.zip"))
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_CANCELED, null)
        // A cancelled chooser answers false.
        assertEquals(listOf(false), cancelled)
    }

    @Test
    fun unknownMethodsAreNotImplementedAndAMissingArgumentIsOneError() {
        assertEquals(listOf("notImplemented"), replies("noSuchMethod", null))
        // An empty map for setTime24 lacks is24 and gives error code 1, the same code as the
        // missing pos in MediaTest.
        assertEquals(listOf("error 1"), replies("setTime24", emptyMap<String, Any>()))
    }
}
