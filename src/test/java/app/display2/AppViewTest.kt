/*
 * Checks under Robolectric how AppView.setDisplaySize sizes the view's layout params when padding
 * is requested.
 */
package app.display2

import app.view.ViewParams
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(sdk = [33])
class AppViewTest {
    @Test
    fun paddingComesOnlyWithANewScale() {
        val view = AppView(RuntimeEnvironment.getApplication(), ViewParams(1, 100.0, 50.0, 1.0))
        // Scale 1.0 matches the ViewParams scale, so the layout is exactly 100x50.
        view.setDisplaySize(100.0, 50.0, 1.0, true) {}
        assertEquals(listOf(100, 50), listOf(view.layoutParams.width, view.layoutParams.height))
        // A new scale of 2.0 adds one pixel to both width and height, giving 101x51.
        view.setDisplaySize(100.0, 50.0, 2.0, true) {}
        assertEquals(listOf(101, 51), listOf(view.layoutParams.width, view.layoutParams.height))
    }
}
