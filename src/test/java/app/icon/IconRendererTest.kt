package app.icon

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.Rect
import android.graphics.drawable.Drawable
import android.content.res.Resources
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import standin.Apps

/** How IconRenderer draws an app's icon into the ICON_SIZE square it sends. */
@RunWith(RobolectricTestRunner::class)
@Config(sdk = [33])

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

    /** A 2:1 icon that fills only the middle half of its width, so that it leaves a margin all round the square. */
    private val wideIcon = object : Drawable() {
        override fun getIntrinsicWidth() = 200
        override fun getIntrinsicHeight() = 100
        override fun draw(canvas: Canvas) = canvas.drawRect(Rect(bounds.left + bounds.width() / 4, bounds.top,
            bounds.right - bounds.width() / 4, bounds.bottom), Paint().apply { color = Color.GREEN })
        override fun setAlpha(alpha: Int) {}
        override fun setColorFilter(colorFilter: ColorFilter?) {}
        @Deprecated("Deprecated in Java") override fun getOpacity() = PixelFormat.OPAQUE
    }

    /** Renders wideIcon against a mask that covers the square from..until on both axes (the adaptive shape's stand-in). */
    private fun renderAgainstMask(from: Int, until: Int): Bitmap {
        val mask = Bitmap.createBitmap(ICON_SIZE, ICON_SIZE, Bitmap.Config.ARGB_8888)
        for (y in from until until) for (x in from until until) mask.setPixel(x, y, Color.BLACK)
        // The mask is the framework's adaptive shape, which only native graphics draws; put ours in its lazy.
        val lazyMask = IconRenderer::class.java.getDeclaredField("maskBitmap").apply { isAccessible = true }.get(null)
        val value = lazyMask.javaClass.getDeclaredField("_value").apply { isAccessible = true }
        val framework = value.get(lazyMask)
        value.set(lazyMask, mask)
        val resources = object : Resources(context.assets, context.resources.displayMetrics, context.resources.configuration) {
            override fun getDrawableForDensity(id: Int, density: Int, theme: Resources.Theme?) = wideIcon
        }
        val png = try { IconRenderer(context).renderIcon(resources, 1)!! } finally { value.set(lazyMask, framework) }
        return BitmapFactory.decodeByteArray(png, 0, png.size)
    }

    @Test
    fun iconsThatLeaveAPixelInsideTheMaskEmptyAreScaledToCoverHalfTheSquare() {
        // Drawn as 180x90 from row 45, it shows 90x90 from (45, 45); grown by sqrt(0.5 / 0.24), it shows 128x128 from (26, 26).
        val grown = renderAgainstMask(0, ICON_SIZE)
        assertEquals(listOf(0, Color.GREEN, Color.GREEN), listOf(grown.getPixel(20, 90), grown.getPixel(30, 30), grown.getPixel(150, 150)))
        val kept = renderAgainstMask(50, 130)
        assertEquals(listOf(Color.GREEN, 0), listOf(kept.getPixel(50, 50), kept.getPixel(30, 30)))
    }
}
