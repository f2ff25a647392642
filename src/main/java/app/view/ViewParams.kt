package app.view

/** The logical size and density scale that a platform-view creation asks for. */
data class ViewParams(val viewId: Int, val width: Double, val height: Double, val scale: Double)
