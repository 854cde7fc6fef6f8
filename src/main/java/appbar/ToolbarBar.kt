package appbar

import android.view.Window

/**
 * Holds the host whose window callback it reaches.
 */
class ToolbarBar(val toolbarHost: ToolbarHost)

/** The window that the app bar is in: its callback is handed in. */
class ToolbarHost(val windowCallback: Window.Callback)
