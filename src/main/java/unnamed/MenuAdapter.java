package unnamed;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import android.support.v7.view.menu.ListMenuItemView;
import android.support.v7.view.menu.MenuBuilder;
import android.support.v7.view.menu.MenuItemImpl;
import android.support.v7.view.menu.MenuView;

import java.util.ArrayList;

/**
 * MenuAdapter is a {@link BaseAdapter} that lists the items of a {@link MenuBuilder}.
 */
public class MenuAdapter extends BaseAdapter {
    /**
     * Lists the menu items with the expanded item hidden. expandedMode lists nonActionItems;
     * otherwise the visible items are listed.
     */
    public MenuBuilder menu;
    public int checkedItemPosition = -1;
    public boolean forceShowIcon;
    public final boolean expandedMode;
    public final LayoutInflater inflater;
    public final int itemLayoutRes;

    /**
     * Stores the index of expandedItem within nonActionItems, or -1. The index is always taken
     * from nonActionItems, even when visible items are listed.
     */
    public void findExpandedIndex() {
        final MenuBuilder menu = this.menu;
        final MenuItemImpl expandedItem = menu.getExpandedItem();
        if (expandedItem != null) {
            menu.flagActionItems();
            final ArrayList<MenuItemImpl> items = menu.getNonActionItems();
            final int count = items.size();
            for (int i = 0; i < count; i++) {
                final MenuItemImpl item = items.get(i);
                if (item == expandedItem) {
                    checkedItemPosition = i;
                    return;
                }
            }
        }

        checkedItemPosition = -1;
    }

    public MenuAdapter(MenuBuilder menu, LayoutInflater inflater,
            boolean expandedMode, int itemLayoutRes) {
        this.expandedMode = expandedMode;
        this.inflater = inflater;
        this.menu = menu;
        this.itemLayoutRes = itemLayoutRes;
        // The index is recomputed here and on every notifyDataSetChanged. Menu changes made
        // without that call leave it stale.
        findExpandedIndex();
    }

    @Override public int getCount() {
        ArrayList<MenuItemImpl> items;
        if (expandedMode) {
            menu.flagActionItems();
            items = menu.getNonActionItems();
        } else {
            items = menu.getVisibleItems();
        }
        final int position = checkedItemPosition;
        final int count = items.size();
        // For example, 5 items with the checked item at index 2 gives a count of 4.
        return position < 0 ? count : count - 1; // Remove the checked item from the list
    }

    @Override public MenuItemImpl getItem(int position) {
        ArrayList<MenuItemImpl> items;
        if (expandedMode) {
            menu.flagActionItems();
            items = menu.getNonActionItems();
        } else {
            items = menu.getVisibleItems();
        }
        // Position is an index into all the items, reduce the index by one if we've
        // removed a specific item from the list, and the position we care about
        // was after that specific item.
        final int index = checkedItemPosition;
        // For example, with the checked index at 2, positions 0 and 1 map to 0 and 1, and position
        // 2 maps to 3.
        if (index >= 0 && position >= index) {
            position++;
        }
        return items.get(position);
    }

    @Override public long getItemId(int position) {
        // Since a menu items' ID is optional, we'll use the position as an
        // ID for the item in the AdapterView
        return position;
    }

    @Override public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = inflater.inflate(itemLayoutRes, parent, false);
        }

        final int groupId = getItem(position).getGroupId();
        // The first row compares its group with itself, so it never gets a divider.
        final int groupIdPrevious = position - 1 >= 0 ? getItem(position - 1).getGroupId() : groupId;

        ListMenuItemView menuView = (ListMenuItemView) convertView;
        menuView.setGroupDividerEnabled(menu.isGroupDividerEnabled()
                && groupId != groupIdPrevious);
        MenuView.ItemView itemView = (MenuView.ItemView) convertView;
        if (forceShowIcon) {
            menuView.setForceShowIcon(true);
        }
        itemView.initialize(getItem(position), 0);

        return convertView;
    }

    @Override
    public void notifyDataSetChanged() {
        // The index is recomputed before notifying, so getCount and getItem see the new value.
        findExpandedIndex();
        super.notifyDataSetChanged();
    }
}
