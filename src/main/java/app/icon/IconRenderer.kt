/*
 * Renders another package's app icon into a 180-pixel square ARGB bitmap and returns it as bytes
 * from BitmapUtils.toByteArray, or null when no drawable loads. Adaptive icons are drawn layer by
 * layer over white. Other drawables are fitted to the square, then redrawn smaller over white if
 * they leave part of the adaptive-icon mask transparent. The lazy companion values are shared by
 * all instances and by InstallerSessionObserver.
 */
package app.icon

import android.content.Context
import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.Rect
import android.graphics.drawable.AdaptiveIconDrawable
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.util.DisplayMetrics
import kotlin.math.min
import kotlin.math.sqrt
import util.BitmapUtils

internal const val ICON_SIZE = 180

class IconRenderer(private val context: Context) {

  fun renderIcon(targetResources: Resources, targetIconId: Int): ByteArray? {
    var drawable: Drawable? = null
    try {
      // XXXHIGH density gives the most detail before the icon is reduced to ICON_SIZE.
      drawable = targetResources.getDrawableForDensity(targetIconId, DisplayMetrics.DENSITY_XXXHIGH, context.theme)
    } catch (e: Resources.NotFoundException) {
      // Falls back to the default framework icon when the icon is missing.
      drawable = Resources.getSystem().getDrawableForDensity(android.R.mipmap.sym_def_app_icon, DisplayMetrics.DENSITY_XXXHIGH, context.theme)
    }
    var iconBitmap: Bitmap
    if (drawable == null) {
      return null
    } else if (drawable is AdaptiveIconDrawable) {
      // Handle full-bleed adaptive icon.
      iconBitmap = Bitmap.createBitmap(ICON_SIZE, ICON_SIZE, Bitmap.Config.ARGB_8888)
      val canvas = Canvas(iconBitmap)
      // The white fill shows through wherever the layers are transparent.
      canvas.drawPaint(backgroundPaint.value)
      // Layers extend past the canvas by the inset on each side, so their outer margin is cropped;
      // at a fraction of 0.25 the inset is 45 and the bounds run from -45 to 225.
      val inset = (ICON_SIZE * AdaptiveIconDrawable.getExtraInsetFraction()).toInt()
      val bounds = Rect(-inset, -inset, ICON_SIZE + inset, ICON_SIZE + inset)
      drawable.background?.let {
        it.bounds = bounds
        it.draw(canvas)
      }
      drawable.foreground?.let {
        it.bounds = bounds
        it.draw(canvas)
      }
    } else {
      // Fit icon to square bounds.
      iconBitmap = Bitmap.createBitmap(ICON_SIZE, ICON_SIZE, Bitmap.Config.ARGB_8888);
      val canvas = Canvas(iconBitmap)
      // A drawable without an intrinsic size counts as ICON_SIZE square, which gives a scale of 1.
      val targetIconWidth = if (drawable.intrinsicWidth > 0) drawable.intrinsicWidth else ICON_SIZE
      val targetIconHeight = if (drawable.intrinsicHeight > 0) drawable.intrinsicHeight else ICON_SIZE
      // For a 96 by 48 drawable this is min(1.875, 3.75) = 1.875, giving 180 by 90 with insets of
      // 0 and 45.
      val scale = min(ICON_SIZE.toFloat() / targetIconWidth.toFloat(), ICON_SIZE.toFloat() / targetIconHeight.toFloat())
      val scaledIconWidth = (targetIconWidth.toFloat() * scale).toInt()
      val scaledIconHeight = (targetIconHeight.toFloat() * scale).toInt()
      val leftHorizontalInset = (ICON_SIZE - scaledIconWidth) / 2
      val topVerticalInset = (ICON_SIZE - scaledIconHeight) / 2
      // The bounds are restored after each draw so the drawable keeps its prior bounds.
      val originalBounds = drawable.bounds
      drawable.bounds = Rect(leftHorizontalInset, topVerticalInset, leftHorizontalInset + scaledIconWidth, topVerticalInset + scaledIconHeight)
      drawable.draw(canvas)
      drawable.bounds = originalBounds

      // Determine bounds of opaque pixels (alpha 255).
      val opaqueBounds = Rect(iconBitmap.width, iconBitmap.height, 0, 0)
      for (y in 0..<iconBitmap.height) {
        for (x in 0..<iconBitmap.width) {
          if (BitmapUtils.getAlpha(iconBitmap, x, y) == 255) {
            if (x < opaqueBounds.left) opaqueBounds.left = x
            if (x > opaqueBounds.right) opaqueBounds.right = x
            if (y < opaqueBounds.top) opaqueBounds.top = y
            if (y > opaqueBounds.bottom) opaqueBounds.bottom = y
          }
        }
      }
      val opaqueSize = opaqueBounds.width() * opaqueBounds.height()
      val iconSize = iconBitmap.width * iconBitmap.height
      // Ratio of the opaque bounding box area to the canvas area; any value below 1 runs the mask
      // test.
      val opaqueRatio = opaqueSize.toFloat() / iconSize.toFloat()
      // Handle masked icon.
      if (opaqueRatio < 1f) {
        val scaledMask = maskBitmap.value
        outer@ for (y in 0..<scaledMask.height) {
          for (x in 0..<scaledMask.width) {
            val inMask = BitmapUtils.getAlpha(scaledMask, x, y)
            val inIcon = BitmapUtils.getAlpha(iconBitmap, x, y)
            // The first mask pixel that the icon leaves transparent triggers one redraw and ends
            // both loops.
            if (inMask != 0 && inIcon == 0) {
              // Redraw the icon scaled down over the background.
              val scaleFactor = sqrt((0.5f / opaqueRatio).toDouble()).toFloat()
              iconBitmap = Bitmap.createBitmap(ICON_SIZE, ICON_SIZE, Bitmap.Config.ARGB_8888)
              val canvas = Canvas(iconBitmap)
              canvas.drawPaint(backgroundPaint.value)
              val scaledIconWidth = (targetIconWidth.toFloat() * scale * scaleFactor).toInt()
              val scaledIconHeight = (targetIconHeight.toFloat() * scale * scaleFactor).toInt()
              val leftHorizontalInset = (ICON_SIZE - scaledIconWidth) / 2
              val topVerticalInset = (ICON_SIZE - scaledIconHeight) / 2
              drawable.bounds = Rect(leftHorizontalInset, topVerticalInset, leftHorizontalInset + scaledIconWidth, topVerticalInset + scaledIconHeight)
              drawable.draw(canvas)
              drawable.bounds = originalBounds
              break@outer
            }
          }
        }
      }
    }
    return BitmapUtils.toByteArray(iconBitmap)
  }

  companion object {
    internal val backgroundPaint = lazy {
      Paint(Paint.ANTI_ALIAS_FLAG).apply { setColor(Color.WHITE) }
    }
    /**
     * Used by InstallerSessionObserver; SRC_IN keeps source pixels only where the destination is
     * already drawn.
     */
    internal val maskPaint = lazy {
      Paint(Paint.ANTI_ALIAS_FLAG).apply { setColor(Color.BLACK); setStyle(Paint.Style.FILL); xfermode = PorterDuffXfermode(PorterDuff.Mode.SRC_IN) }
    }
    /**
     * The adaptive-icon shape is drawn once in black, passed through BitmapUtils.erodeMask and
     * cached for the per-pixel test.
     */
    private val maskBitmap = lazy {
      val maskBitmap = Bitmap.createBitmap(ICON_SIZE, ICON_SIZE, Bitmap.Config.ARGB_8888)
      val canvas = Canvas(maskBitmap)
      AdaptiveIconDrawable(ColorDrawable(Color.BLACK), ColorDrawable(Color.BLACK)).apply {
        setBounds(0, 0, maskBitmap.width, maskBitmap.height)
        draw(canvas)
      }
      BitmapUtils.erodeMask(maskBitmap)
    }
  }
}
