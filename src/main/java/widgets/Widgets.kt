/*
 * Declares two marker interfaces without members, one for menu items and one for toolbar menus.
 */
package widgets

interface MenuItemHandler

interface ToolbarMenuListener
