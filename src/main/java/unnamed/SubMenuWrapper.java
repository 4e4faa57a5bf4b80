/*
 * Adapts a CompatSubMenu to the platform SubMenu interface. Each header and icon setter forwards
 * to the delegate and returns the wrapper, so chained calls keep working on the SubMenu type.
 * getItem converts the delegate's item through the inherited wrapMenuItem.
 */
package unnamed;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;

/**
 * Wraps a {@link CompatSubMenu} as a {@link SubMenu}.
 */
public class SubMenuWrapper extends BaseMenuWrapper implements SubMenu {

        /**
         * The submenu is also kept under its specific type, so submenu-only calls need no cast.
         */
        public final CompatSubMenu delegate;

        public SubMenuWrapper(Context context, CompatSubMenu subMenu) {
          super(context, subMenu);
          delegate = subMenu;
        }

        @Override
        public SubMenu setHeaderTitle(int titleRes) {
          delegate.setHeaderTitle(titleRes);
          return this; // Intentionally returning wrapper instance.
        }

        @Override
        public SubMenu setHeaderTitle(CharSequence title) {
          delegate.setHeaderTitle(title);
          return this; // Intentionally returning wrapper instance.
        }

        @Override
        public SubMenu setHeaderIcon(int iconRes) {
          delegate.setHeaderIcon(iconRes);
          return this; // Intentionally returning wrapper instance.
        }

        @Override
        public SubMenu setHeaderIcon(Drawable icon) {
          delegate.setHeaderIcon(icon);
          return this; // Intentionally returning wrapper instance.
        }

        @Override
        public SubMenu setHeaderView(View view) {
          delegate.setHeaderView(view);
          return this; // Intentionally returning wrapper instance.
        }

        @Override
        public void clearHeader() {
          // clearHeader returns nothing, so it only forwards the call.
          delegate.clearHeader();
        }

        @Override
        public SubMenu setIcon(int iconRes) {
          delegate.setIcon(iconRes);
          return this; // Intentionally returning wrapper instance.
        }

        @Override
        public SubMenu setIcon(Drawable icon) {
          delegate.setIcon(icon);
          return this; // Intentionally returning wrapper instance.
        }

        @Override
        public MenuItem getItem() {
          // Callers receive the converted platform MenuItem instead of the delegate's own item
          // type.
          return wrapMenuItem(delegate.getItem());
        }
      }
