// Stand-in for app-compat's Toolbar, whose served release has no such members: only its menu host J
// and its item listener L, which Dispatcher uses.
package androidx.appcompat.widget

import android.view.MenuItem

class Toolbar {
    @JvmField
    val J = MenuHost()

    @JvmField
    var L: Any? = null

    /** Asks its providers in turn whether one takes the item. */
    class MenuHost {
        val providers = mutableListOf<(MenuItem) -> Boolean>()

        fun a(item: MenuItem): Boolean = providers.any { it(item) }
    }
}
