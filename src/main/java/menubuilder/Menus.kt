package menubuilder

import android.view.MenuItem

open class MenuModel

interface MenuCallback {
    fun onMenuItemClick(p0: MenuModel?, p1: MenuItem): Boolean

    fun onMenuModeChange(p0: MenuModel)
}
