/*
 * Layout-change listener that passes a stored view to the tab view's e method on every layout
 * change, as long as that view is visible.
 */
package unnamed;

import android.view.View;

import com.google.android.material.tabs.TabLayout;

public class TabViewLayoutListener implements View.OnLayoutChangeListener {

    public final TabLayout.TabView tabView;
    public final View view;

    @Override
    public void onLayoutChange(View view, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
        // Uses the stored view; the view and bounds passed to the callback are ignored.
        if(this.view.getVisibility() == View.VISIBLE)
            tabView.e(this.view);
    }

    public TabViewLayoutListener(TabLayout.TabView tabView, View view) {
        this.tabView = tabView;
        this.view = view;
    }

}
