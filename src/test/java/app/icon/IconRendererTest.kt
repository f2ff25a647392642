package app.icon

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import standin.Apps

/** How IconRenderer draws an app's icon into the ICON_SIZE square it sends. */
@RunWith(RobolectricTestRunner::class)
@Config(sdk = [33])
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class IconRendererTest {
    private val context = RuntimeEnvironment.getApplication()

    /** The PNG IconRenderer makes of an app whose icon is described as Apps.install takes it. */
    private fun render(icon: Any): Bitmap {
        Apps.install(mapOf("packageName" to "com.example.app", "icon" to icon))
        val app = context.packageManager.getApplicationInfo("com.example.app", 0)
        val png = IconRenderer(context).renderIcon(context.packageManager.getResourcesForApplication(app), app.icon)!!
        return BitmapFactory.decodeByteArray(png, 0, png.size)
    }

    @Test
    fun adaptiveIconsFillTheSquareWithBothLayers() {
        val icon = render(mapOf("background" to "#0000FF", "foreground" to "#FF0000"))
        assertEquals(listOf(Color.BLUE, Color.RED), listOf(icon.getPixel(0, 0), icon.getPixel(90, 90)))
    }

    @Test
    fun plainOpaqueIconsFillTheSquareUnmasked() {
        val icon = render("#1E88E5")
        assertEquals(List(3) { Color.parseColor("#1E88E5") }, listOf(icon.getPixel(0, 0), icon.getPixel(90, 90), icon.getPixel(179, 179)))
    }

    @Test
    fun iconsThatLeaveTheMaskPartlyEmptyAreShrunkOntoWhite() {
        val icon = render(mapOf("circle" to "#00FF00"))
        // Unmasked, the circle would reach the top edge; shrunk, (90, 5) is background.
        assertEquals(listOf(Color.WHITE, Color.WHITE, Color.GREEN), listOf(icon.getPixel(0, 0), icon.getPixel(90, 5), icon.getPixel(90, 90)))
    }
}
