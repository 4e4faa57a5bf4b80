/*
 * Maps support-library menu items and submenus to wrapper objects, creating each wrapper once and
 * returning the same one on later calls for the same object. Both caches are created lazily on
 * first use. Items or submenus that aren't support types are returned unchanged.
 */
package unnamed;

import android.content.Context;
import android.view.MenuItem;
import android.view.SubMenu;

public abstract class MenuWrapper {

    public final Context context;
    public SimpleArrayMap<SupportMenuItem, MenuItem> menuItemCache;
    public SimpleArrayMap<SupportSubMenu, SubMenu> subMenuCache;

    public MenuWrapper(Context context) { this.context = context; }

    public final MenuItem getMenuItemWrapper(final MenuItem menuItem) {
        if (menuItem instanceof SupportMenuItem) {
            final SupportMenuItem supportMenuItem = (SupportMenuItem) menuItem;
            if (menuItemCache == null) {
                menuItemCache = new SimpleArrayMap<SupportMenuItem, MenuItem>();
            }
            // A cache miss yields null, which leads to a new MenuItemWrapper being stored under
            // the item.
            MenuItem wrapper = menuItemCache.getOrDefault(menuItem, null);
            if (wrapper == null) {
                wrapper = new MenuItemWrapper(context, supportMenuItem);
                menuItemCache.put(supportMenuItem, wrapper);
            }
            return wrapper;
        }
        return menuItem;
    }

    public final SubMenu getSubMenuWrapper(final SubMenu subMenu) {
        if (subMenu instanceof SupportSubMenu) {
            final SupportSubMenu supportSubMenu = (SupportSubMenu) subMenu;
            if (subMenuCache == null) {
                subMenuCache = new SimpleArrayMap<>();
            }
            // Uses the same scheme as for items, keyed by the SupportSubMenu.
            SubMenu wrapper = subMenuCache.get(supportSubMenu);
            if (wrapper == null) {
                wrapper = new SubMenuWrapper(context, supportSubMenu);
                subMenuCache.put(supportSubMenu, wrapper);
            }
            return wrapper;
        }
        return subMenu;
    }
}
