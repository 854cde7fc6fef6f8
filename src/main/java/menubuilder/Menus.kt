/*
 * Declares an open menu model and a callback for item clicks and mode changes.
 */
package menubuilder

import android.view.MenuItem

open class MenuModel

interface MenuCallback {
    fun onMenuItemClick(menu: MenuModel?, item: MenuItem): Boolean

    fun onMenuModeChange(menu: MenuModel)
}
