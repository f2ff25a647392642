/*
 * Tests VirtualDisplayManager on the display it makes for a 300.5x200.2 view, with a
 * PlatformContext built on the activity's views. Once the main looper idles, the display exists
 * with its sizes rounded up and a density taken from the scale, and textureReadyCallback has been
 * called with 0. attachSurface hands the manager's surface to the display, and detachSurface takes
 * it off again. A resize moves the display to a new surface at once and keeps the old one as
 * previousSurface. The old surface is released, and textureChangedCallback called, after 256 ms of
 * looper time, or at the next resize.
 */
package app.display2

import android.util.DisplayMetrics
import app.view.ViewParams
import com.example.car_launcher.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLooper
import platform.PlatformContext
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
@Config(sdk = [33])
class VirtualDisplayManagerTest {
    private val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    private fun manager(scale: Double) =
        VirtualDisplayManager(activity, ViewParams(1, 300.5, 200.2, scale), PlatformContext(5, activity.vdViews))

    /**
     * Reads the metrics of the manager's display, and throws if no display was made.
     */
    private fun metrics(manager: VirtualDisplayManager) = DisplayMetrics().also { manager.virtualDisplay!!.display.getMetrics(it) }

    @Test
    fun theDisplayIsSizedUpScaledDownAndGetsItsSurfaceWhenShown() {
        val manager = manager(1.5)
        val opened = ArrayList<Int>()
        manager.textureReadyCallback = virtualdisplay.IntCallback { opened.add(it) }
        ShadowLooper.idleMainLooper()
        // 300.5 and 200.2 round up to 301 and 201, and a scale of 1.5 gives 160 * 1.5 = 240 dpi.
        assertEquals(listOf(301, 201, 240), with(metrics(manager)) { listOf(widthPixels, heightPixels, densityDpi) })
        assertEquals(listOf(0), opened)
        // A scale of 0.001 still yields 160 dpi, not a density near zero.
        assertEquals(listOf(160), with(metrics(manager(0.001))) { listOf(densityDpi) })
        // The display starts with no surface until attachSurface.
        assertNull(manager.virtualDisplay!!.surface)
        manager.attachSurface()
        assertSame(manager.surface!!.getSurface(), manager.virtualDisplay!!.surface)
        manager.detachSurface()
        assertNull(manager.virtualDisplay!!.surface)
    }

    @Test
    fun aResizeMovesToANewSurfaceAndFreesTheOldOneAfterTheDisplayChanged() {
        val manager = manager(1.0)
        ShadowLooper.idleMainLooper()
        val old = manager.surface!!
        val resized = ArrayList<Int>()
        manager.textureChangedCallback = virtualdisplay.IntCallback { resized.add(it) }
        manager.baseWidth = 100.4
        manager.usePadding = true
        // Resize hands the display the new surface before the old one is freed.
        manager.resize()
        assertSame(manager.surface!!.getSurface(), manager.virtualDisplay!!.surface)
        assertSame(old, manager.previousSurface)
        // At 255 ms the change is not handled yet, so nothing has been reported.
        ShadowLooper.idleMainLooper(255, TimeUnit.MILLISECONDS)
        assertEquals(emptyList<Int>(), resized)
        // One more millisecond reaches 256: the callback gets 1, previousSurface is cleared and
        // the old surface is no longer valid.
        ShadowLooper.idleMainLooper(1, TimeUnit.MILLISECONDS)
        assertEquals(listOf(listOf(1), null, false), listOf(resized, manager.previousSurface, old.getSurface()!!.isValid))
        // 100.4 and 200.2 round up to 101 and 201, and padding adds one to each.
        assertEquals(listOf(102, 202), with(metrics(manager)) { listOf(widthPixels, heightPixels) })
    }

    @Test
    fun aSurfaceAResizeReplacedIsFreedAtTheNextResizeOrOnceTheDisplayChanged() {
        val manager = manager(1.0)
        ShadowLooper.idleMainLooper()
        val first = manager.surface!!
        manager.baseWidth = 100.0
        manager.resize()
        val second = manager.surface!!
        manager.baseWidth = 120.0
        // The second resize frees the first surface at once, because it was still held as
        // previousSurface.
        manager.resize()
        assertFalse(first.getSurface()!!.isValid)
        // After the delay the second surface is freed too, while the current one stays valid.
        ShadowLooper.idleMainLooper(256, TimeUnit.MILLISECONDS)
        assertEquals(listOf(false, true), listOf(second.getSurface()!!.isValid, manager.surface!!.getSurface()!!.isValid))
    }
}
