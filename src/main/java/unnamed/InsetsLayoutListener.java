/*
 * Runs after each layout of a NavigationView to decide whether it draws its top and bottom inset
 * foregrounds. The top one follows whether the view sits at screen y 0; the bottom one depends on
 * the hosting Activity, found by unwrapping the view's context.
 */
package unnamed;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.Color;
import android.view.ViewTreeObserver;

import com.google.android.material.navigation.NavigationView;

public class InsetsLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {

    public final NavigationView navigationView;

    @Override
    public void onGlobalLayout() {
        NavigationView view = navigationView;
        // view.o receives the on-screen x and y, so o[1] is the top edge.
        navigationView.getLocationOnScreen(view.o);
        boolean drawBottom = true;
        boolean atTop = view.o[1] == 0;
        NavigationMenuController menuController = view.l;
        // The controller is touched only when the at-top state flips, not on every layout pass.
        if (menuController.atScreenTop != atTop) {
            menuController.atScreenTop = atTop;
            menuController.updateTopInset();
        }
        navigationView.setDrawTopInsetForeground(atTop);
        Context context = navigationView.getContext();
        Activity current = null;
        // Views may carry wrapped contexts, so base contexts are followed until an Activity turns
        // up or a non-wrapper ends the chain.
        while (context instanceof ContextWrapper) {
            if (context instanceof Activity) {
                current = (Activity) context;
                break;
            }
            context = ((ContextWrapper) context).getBaseContext();
        }

        // Without an Activity the bottom setting is left as it was; otherwise it is drawn only
        // when the view is as tall as the content area and the navigation bar color is not fully
        // transparent.
        if (current != null) {
            boolean fillsContent = current.findViewById(android.R.id.content).getHeight() == navigationView.getHeight();
            boolean navBarColored = Color.alpha(current.getWindow().getNavigationBarColor()) != 0;
            if (!fillsContent || !navBarColored) {
                drawBottom = false;
            }
            navigationView.setDrawBottomInsetForeground(drawBottom);
        }
    }

    public InsetsLayoutListener(NavigationView navigationView) {
        this.navigationView = navigationView;
    }

}
