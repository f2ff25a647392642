package app.view

/** A view that can redraw its display's content when the app on it is brought back. */
interface RefreshableView {
    fun refresh()
}
