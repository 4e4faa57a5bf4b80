package unnamed;

import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.view.View;

import com.google.android.material.tabs.TabLayout;

//Helper class for {@link com.google.android.material.tabs.TabLayout}
public class TabIndicatorHelper {

  /**
   * Return the bounds of the tab's content, at least 24dp wide, unless the indicator spans the
   * whole tab; then the plain {@link View#getLeft()}, {@link View#getRight()} etc. are used.
   */
  public static RectF getTabBounds(TabLayout tabLayout, View view) {
    if (view == null) {
      return new RectF();
    }
    if (!tabLayout.G && view instanceof TabLayout.TabView) {
      TabLayout.TabView tabView = (TabLayout.TabView) view;
      // Calculate tab view content bounds
      int contentWidth = tabView.getContentWidth();
      int contentHeight = tabView.getContentHeight();
      // Calculate minimum tab indicator width
      int minimumTabIndicatorWidth = (int) DisplayUtils.dpToPx(view.getContext(), 24);
      if (contentWidth < minimumTabIndicatorWidth) {
        contentWidth = minimumTabIndicatorWidth;
      }
      // Calculate tab indicator bounds
      int tabContainerMiddle = (view.getLeft() + view.getRight()) / 2;
      int tabContainerCenterY = (view.getTop() + view.getBottom()) / 2;
      int contentLeft = tabContainerMiddle - contentWidth / 2;
      int contentTop = tabContainerCenterY - contentHeight / 2;
      int contentRight = tabContainerMiddle + contentWidth / 2;
      int contentBottom = tabContainerCenterY + contentHeight / 2;
      return new RectF(contentLeft, contentTop, contentRight, contentBottom);
    }
    // Use the whole tab view
    return new RectF(view.getLeft(), view.getTop(), view.getRight(), view.getBottom());
  }

  public void setIndicatorBounds(
      TabLayout tabLayout,
      View startTitle,
      View endTitle,
      float fraction,
      Drawable indicator) {
    RectF startBounds = getTabBounds(tabLayout, startTitle);
    RectF endBounds = getTabBounds(tabLayout, endTitle);

    indicator.setBounds(
        Interpolators.lerp((int) startBounds.left, (int) endBounds.left, fraction),
        indicator.getBounds().top,
        Interpolators.lerp((int) startBounds.right, (int) endBounds.right, fraction),
        indicator.getBounds().bottom);

  }
}
