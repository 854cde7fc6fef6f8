// Stand-in for app-compat's ActionMenuView, whose served release has no such members: only its item
// listener D and its menu callback y, which Dispatcher uses.
package androidx.appcompat.widget

import menubuilder.MenuCallback

class ActionMenuView {
    @JvmField
    var D: Any? = null

    @JvmField
    var y: MenuCallback? = null
}
