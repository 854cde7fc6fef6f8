package relays

import widgets.MenuItemHandler

/** The action menu view's item listener: hands its clicks on to the target. */
class MenuRelay(val target: Any?) : MenuItemHandler
