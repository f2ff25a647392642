package app.view

import android.view.View

/** Holds the FlutterView's surface view, whose parent the display views are added to. */
class SurfaceViewHolder(val view: View)
