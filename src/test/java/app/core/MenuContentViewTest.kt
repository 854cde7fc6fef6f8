/*
 * Checks that a menu click goes to the toolbar's providers first and then to the window callback,
 * and that mode changes reach the menu callback. It checks that content built through the builder
 * carries what was set. It checks that offsets add insets and margins to a child's bounds, and
 * that output specs compare by value. Callbacks are recorded through dynamic proxies.
 */
package app.core

import android.content.ClipData
import android.graphics.Rect
import android.net.Uri
import android.os.Bundle
import android.util.Size
import android.view.ContentInfo
import android.view.View
import android.view.ViewGroup
import android.view.Window
import androidx.appcompat.widget.ActionMenuView
import androidx.appcompat.widget.Toolbar
import appbar.ToolbarBar
import appbar.ToolbarHost
import common.OutputSpec
import menubuilder.MenuCallback
import menubuilder.MenuModel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.fakes.RoboMenuItem
import recycler.LayoutManagerHost
import recycler.LayoutParamsHolder
import relays.MenuRelay
import java.lang.reflect.Proxy

@RunWith(RobolectricTestRunner::class)
class MenuContentViewTest {
    private val calls = mutableListOf<List<Any?>>()

    /**
     * Builds a proxy of the interface that logs each call's method name and arguments into calls,
     * then returns answer().
     */
    private fun <T> recorder(type: Class<T>, answer: () -> Any?): T =
        type.cast(Proxy.newProxyInstance(javaClass.classLoader, arrayOf(type)) { _, method, args ->
            calls.add(listOf(method.name) + args.orEmpty())
            answer()
        })

    @Test
    fun menuClickGoesToToolbarFirstThenWindow() {
        var windowAnswer = true
        val toolbar = Toolbar()
        val taken = RoboMenuItem(1)
        val other = RoboMenuItem(2)
        // The provider added here claims only taken, so other falls through to the window
        // callback.
        toolbar.J.providers.add { it === taken }
        toolbar.L = Dispatcher(6, ToolbarBar(ToolbarHost(recorder(Window.Callback::class.java) { windowAnswer })))
        val menuView = ActionMenuView()
        val callback = Dispatcher(4, menuView)

        // Before the MenuRelay is assigned, even the claimed item is not handled.
        assertFalse(callback.onMenuItemClick(null, taken))
        menuView.D = MenuRelay(toolbar)
        assertTrue(callback.onMenuItemClick(null, taken))
        // taken is handled on the toolbar side, so the window callback is never called.
        assertEquals(emptyList<Any>(), calls)
        assertTrue(callback.onMenuItemClick(null, other))
        windowAnswer = false
        // The window callback's answer becomes the result of the click: true first, then false.
        assertFalse(callback.onMenuItemClick(null, other))
        // Each fall-through reaches onMenuItemSelected with 0 and the item.
        assertEquals(List(2) { listOf("onMenuItemSelected", 0, other) }, calls)
        toolbar.L = null
        // With that field cleared, an unclaimed item is no longer handled.
        assertFalse(callback.onMenuItemClick(null, other))

        calls.clear()
        menuView.y = recorder(MenuCallback::class.java) { null }
        val model = MenuModel()
        // The mode change is passed on unchanged, with the same model.
        callback.onMenuModeChange(model)
        assertEquals(listOf(listOf("onMenuModeChange", model)), calls)
    }

    @Test
    fun contentCarriesWhatWasSet() {
        val clip = ClipData.newPlainText("label", "text")
        // The clip and source are fixed at creation; flags, link and extras are set afterwards.
        val builder = Dispatcher(clip, ContentInfo.SOURCE_CLIPBOARD)
        builder.setFlags(ContentInfo.FLAG_CONVERT_TO_PLAIN_TEXT)
        builder.setLinkUri(Uri.parse("content://test/link"))
        builder.setExtras(Bundle().apply { putString("key", "value") })
        val info = builder.buildContent().holder.info

        // The built info keeps the very clip that was passed in.
        assertSame(clip, info.clip)
        assertEquals(
            listOf(ContentInfo.SOURCE_CLIPBOARD, ContentInfo.FLAG_CONVERT_TO_PLAIN_TEXT, Uri.parse("content://test/link"), "value"),
            listOf(info.source, info.flags, info.linkUri, info.extras!!.getString("key"))
        )
    }

    @Test
    fun viewBoundsCountInsetsMarginsAndPadding() {
        val context = RuntimeEnvironment.getApplication()
        val group = object : ViewGroup(context) {
            override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) { }
        }
        val child = View(context)
        val params = LayoutParamsHolder(60, 10).apply {
            decorInsets.set(4, 0, 4, 0)
            setMargins(6, 0, 6, 0)
        }
        group.addView(child, params)
        group.setPadding(12, 0, 16, 0)
        group.layout(0, 0, 1080, 100)
        child.layout(40, 0, 100, 10)
        val helper = Dispatcher(8, LayoutManagerHost(group))

        // Left offset is 40 − 4 inset − 6 margin = 30. Right offset is 100 + 4 + 6 = 110. Parent
        // right is 1080 − 16 padding = 1064, and parent left is the 12 padding.
        assertEquals(listOf(30, 110, 1064, 12),
            listOf(helper.getLeftOffset(child), helper.getRightOffset(child), helper.getParentRight(), helper.getParentLeft()))
        assertSame(child, helper.getChildAt(0))
    }

    @Test
    fun outputSpecsCompareByValue() {
        val crop = Rect(0, 0, 640, 480)
        val spec = Dispatcher(Size(640, 480), crop, 90)
        val same = Dispatcher(Size(640, 480), Rect(crop), 90)

        // Rect(crop) is a copy, yet Rect compares by value, so the two specs match.
        assertEquals(spec, same)
        assertEquals(spec.hashCode(), same.hashCode())
        assertNotEquals(spec, Dispatcher(Size(640, 480), crop, 180))
        assertEquals(OutputSpec(Size(640, 480), crop, 90).toString(), spec.toString())
        val plain = Dispatcher(3, "x")
        // The two-argument form compares by identity, so equal arguments still give unequal
        // objects.
        assertNotEquals(plain, Dispatcher(3, "x"))
    }
}
