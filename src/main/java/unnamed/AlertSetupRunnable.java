/*
 * Captures an alert controller and two views so that run can later pass them, together with the
 * controller's g field, to AlertController.c.
 */
package unnamed;

import android.view.View;

import androidx.appcompat.app.AlertController;

public class AlertSetupRunnable implements Runnable {
    public final View firstView;
    public final View secondView;
    public final AlertController controller;

    public AlertSetupRunnable(AlertController alertController, View view, View view2) {
        this.controller = alertController;
        this.firstView = view;
        this.secondView = view2;
    }

    public void run() {
        AlertController.c(this.controller.g, this.firstView, this.secondView);
    }
}
