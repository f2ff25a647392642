/*
 * Checks how the vdViews controller of a started MainActivity turns one Flutter PlatformViewTouch
 * into the MotionEvent it injects into a view. ShiftedView is registered as view 3, and the xhdpi
 * qualifier sets the density to 2.
 */
package virtualdisplay

import android.view.MotionEvent
import app.function.PackageCallback
import app.view.AppViewHost
import com.example.car_launcher.MainActivity
import io.flutter.embedding.engine.systemchannels.PlatformViewsChannel.PlatformViewTouch
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(sdk = [33], qualifiers = "xhdpi")
class TouchConversionTest {
    /** A view shifted by (5, 7) that keeps copies of what it is given. */
    private class ShiftedView : AppViewHost {
        val events = ArrayList<MotionEvent>()
        /**
         * MotionEvent.obtain copies the event, so the values read later stay intact even if the
         * dispatched one is recycled.
         */
        override fun injectTouch(event: MotionEvent) { events.add(MotionEvent.obtain(event)) }
        override fun getTouchOffsetX() = 5f
        override fun getTouchOffsetY() = 7f
        override fun getViewId() = 3
        override fun getDisplayId() = 9
        override fun getCurrentPackageName(): String? = null
        override fun setCurrentPackageName(packageName: String?) {}
        override fun setOffset(x: Double, y: Double) {}
        override fun attachListener(packageName: String, callback: PackageCallback) {}
        override fun show() {}
        override fun hide() {}
        override fun sendKeyPress() {}
        override fun requestTexture(callback: DisplayAddCallback) {}
        override fun setDisplaySize(w: Double, h: Double, s: Double, p: Boolean, c: Function1<Boolean, Unit>) {}
        override fun release() {}
    }

    /**
     * Positional arguments: view 3, down time 5, event time 6, ACTION_MOVE, one pointer with id 4
     * and the stylus tool, the coordinates, precisions 1, device 2, source 4098 and the given
     * event id.
     */
    private fun touch(id: Long, coords: List<Double>) = PlatformViewTouch(3, 5, 6, MotionEvent.ACTION_MOVE, 1,
        listOf(listOf(4, MotionEvent.TOOL_TYPE_STYLUS)), listOf(coords), 0, 0, 1f, 1f, 2, 0, 4098, 0, id)

    @Test
    fun pointersAreScaledAndShifted() {
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup().get().vdViews
        val view = ShiftedView()
        controller.displayViews[3] = view
        // Traced: x 10.5 plus offset 5 gives 15.5, y 20 plus 7 gives 27, toolMajor 1 doubles to 2
        // and touchMinor 4 to 8, while orientation 0.3 is kept.
        controller.dispatchTouchEvent(touch(12345, listOf(0.3, 0.0, 0.0, 1.0, 2.0, 3.0, 4.0, 10.5, 20.0)))

        val fresh = view.events.single()
        // Density 2 scales the tool and touch sizes only; zero size and pressure become 1.
        assertEquals(listOf(0.3f, 1f, 1f, 2f, 4f, 6f, 8f, 15.5f, 27f),
            with(fresh) { listOf(orientation, pressure, size, toolMajor, toolMinor, touchMajor, touchMinor, x, y) })
        assertEquals(listOf(4, MotionEvent.TOOL_TYPE_STYLUS, 5L, 6L, 2), listOf(fresh.getPointerId(0), fresh.getToolType(0), fresh.downTime, fresh.eventTime, fresh.deviceId))
    }
}
