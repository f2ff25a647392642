/*
 * Tests what MainActivity sends on its DozeExit, HomeButton and ActivityState channels, and how it
 * sets up its window. Each test uses one activity built and set up for it, with a Dart helper for
 * listening. Doze.set switches the device idle modes, and dart.idle lets the resulting broadcasts
 * arrive before events are checked. Settings values are read from the activity's content resolver.
 */
package com.example.car_launcher

import android.content.Intent
import android.graphics.Rect
import android.provider.Settings
import android.view.WindowInsets
import android.view.WindowInsetsController
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import standin.Doze

/** What MainActivity tells the Dart side of the activity and the device, and its window set-up. */
@RunWith(RobolectricTestRunner::class)
@Config(sdk = [33])
class ActivityEventsTest {
    private val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
    private val activity = controller.get()
    private val dart = Dart(activity)

    /**
     * Sets both idle modes, then idles so the change is delivered before the next step.
     */
    private fun doze(deep: Boolean, light: Boolean) {
        Doze.set(mapOf("deep" to deep, "light" to light))
        dart.idle()
    }

    @Test
    fun dozeExitIsSentWhileResumed() {
        val events = dart.listen("com.example.car_launcher/DozeExit")
        doze(deep = true, light = true)
        doze(deep = false, light = false)
        controller.pause()
        doze(deep = true, light = true)
        doze(deep = false, light = false)
        // Only the exit seen while resumed is sent, as a single true; the one after pause is not.
        assertEquals(listOf(true), events)
    }

    @Test
    fun leavingDeepIdleForLightIdleIsNoExit() {
        val events = dart.listen("com.example.car_launcher/DozeExit")
        doze(deep = true, light = true)
        // Deep idle ending while light idle stays on does not count as an exit.
        doze(deep = false, light = true)
        assertEquals(emptyList<Any?>(), events)
    }

    @Test
    fun homeIntentsAreHomeButtonEvents() {
        val events = dart.listen("com.example.car_launcher/HomeButton")
        controller.newIntent(Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME))
        controller.newIntent(Intent(Intent.ACTION_MAIN))
        // Only the intent with CATEGORY_HOME is reported, with a null payload.
        assertEquals(listOf<Any?>(null), events)
    }

    @Test
    fun lifecycleMovesAreSentAndEachStartRunsTheBootManager() {
        val resolver = activity.contentResolver
        // Setup has already marked the device provisioned and user setup complete.
        assertEquals(1, Settings.Global.getInt(resolver, Settings.Global.DEVICE_PROVISIONED))
        assertEquals(1, Settings.Secure.getInt(resolver, "user_setup_complete"))
        val events = dart.listen("com.example.car_launcher/ActivityState")
        Settings.Global.putInt(resolver, Settings.Global.DEVICE_PROVISIONED, 0)
        controller.pause().stop().restart().resume()
        // Pause, stop, restart and resume send four events, 3, 1, 0 and 2; while BOOT_COUNT is
        // unset, the cleared DEVICE_PROVISIONED stays 0.
        assertEquals(listOf(3, 1, 0, 2), events)
        assertEquals(0, Settings.Global.getInt(resolver, Settings.Global.DEVICE_PROVISIONED))
        // Once BOOT_COUNT is 1, the next start sets DEVICE_PROVISIONED back to 1.
        Settings.Global.putInt(resolver, Settings.Global.BOOT_COUNT, 1)
        controller.pause().stop().restart().resume()
        assertEquals(1, Settings.Global.getInt(resolver, Settings.Global.DEVICE_PROVISIONED))
    }

    @Test
    fun theWindowHidesItsBarsAndExcludesGestures() {
        val decor = activity.window.decorView
        assertEquals(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE,
            activity.window.insetsController!!.systemBarsBehavior)
        // System bars are hidden, shown briefly by a swipe, and one exclusion rect covers the
        // whole maximum window.
        assertFalse(decor.rootWindowInsets.isVisible(WindowInsets.Type.systemBars()))
        val size = activity.windowManager.maximumWindowMetrics.bounds
        assertEquals(listOf(Rect(0, 0, size.width(), size.height())), decor.systemGestureExclusionRects)
    }
}
