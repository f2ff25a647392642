package util

import android.graphics.Bitmap
import android.graphics.Color
import java.io.ByteArrayOutputStream

/** Pixel helpers for app icons. */
object BitmapUtils {
    fun getAlpha(bitmap: Bitmap, x: Int, y: Int): Int = Color.alpha(bitmap.getPixel(x, y))

    /** The bitmap as PNG bytes. */
    fun toByteArray(bitmap: Bitmap): ByteArray {
        val out = ByteArrayOutputStream()
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out)
        return out.toByteArray()
    }

    /**
     * Shrinks a mask by its outer pixel: a pixel keeps its alpha only where its whole 3x3
     * neighbourhood lies inside the mask, so the anti-aliased rim does not count as inside.
     */
    fun erodeMask(mask: Bitmap): Bitmap {
        val w = mask.width
        val h = mask.height
        val result = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
        for (y in 0..<h) {
            for (x in 0..<w) {
                var alpha = 255
                for (dy in -1..1) for (dx in -1..1) {
                    val nx = x + dx
                    val ny = y + dy
                    alpha = if (nx < 0 || ny < 0 || nx >= w || ny >= h) 0 else minOf(alpha, getAlpha(mask, nx, ny))
                }
                result.setPixel(x, y, Color.argb(alpha, 0, 0, 0))
            }
        }
        return result
    }

    /** Whether annotations holds an annotation named fqName. */
    fun hasAnnotation(annotations: annotationmodel.Annotations, fqName: names.FqName): Boolean =
        annotations.findAnnotation(fqName) != null
}
