/*
 * A progress dialog that shows itself when showAndPollRunnable is posted to its handler. In
 * determinate mode it then copies the model's progress into a 0 to 100 bar every 250 ms. Polling
 * goes on until cancel or accept removes both runnables, and accept also dismisses the dialog.
 * Indeterminate mode shows a spinner with the label as its message. The Handler binds to the
 * looper of the thread that builds the dialog.
 */
package unnamed;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;

/**
 * Dialog for displaying the progress. The progress is polled from the progress model.
 */
public class ProgressDialogHost extends ProgressDialog
    implements IndexedCallback, DialogInterface.OnCancelListener {
  public ProgressSource model;
  /**
   * Posts pollRunnable rather than itself, so show runs once and pollRunnable then reschedules
   * itself.
   */
  public final Runnable showAndPollRunnable =
      new Runnable() {
        @Override
        public void run() {
          if (determinate) {
            int progress = 0;
            progress += model.getProgress();
            setProgress(progress);
            handler.postDelayed(pollRunnable, 250L);
          }

          show();
        }
      };

  /** Polls for progress updates. */
  public final Runnable pollRunnable =
      new Runnable() {
        @Override
        public void run() {
          int progress = 0;
          progress += model.getProgress();
          setProgress(progress);
          // Re-posting on every run keeps polling going forever; only removeCallbacks stops it.
          handler.postDelayed(pollRunnable, 250L);
        }
      };

  public Context context;
  public Handler handler;
  public boolean determinate;

  @Override
  public void onCancel(DialogInterface dialog) {
    // Both runnables are removed, which covers a cancel that comes before the first show as well
    // as one during polling.
    handler.removeCallbacks(showAndPollRunnable);
    handler.removeCallbacks(pollRunnable);
  }


  public ProgressDialogHost(
      Context context, ProgressSource model, String progressLabel, boolean determinate, boolean cancelable) {
    super(context);

    this.model = model;
    this.context = context;
    this.handler = new Handler();

    setIndeterminate(!determinate);

    this.determinate = determinate;

    if (determinate) {
      int initialized = 0;
      int scaleMinValue = 0;
      int scaleMaxValue = 100;

      // With the fixed bounds 0 and 100, this check always passes, which gives a range of 100 and
      // an initial progress of 0.
      Checks.verify(scaleMaxValue > scaleMinValue,
          "Maximum progress value <= min value");

      // Keep the initial progress value within the scale.
      int scaleRange = scaleMaxValue - scaleMinValue;
      int scaledInitValue = initialized;
      if (scaledInitValue < 0 || scaledInitValue > scaleRange) {
        scaledInitValue = 0;
      }

      setMax(scaleRange);
      setProgress(scaledInitValue);
      setProgressStyle(STYLE_HORIZONTAL);
      setTitle(progressLabel);
      setIcon(android.R.drawable.ic_dialog_info);

    } else {
      setMessage(progressLabel);
      setProgressStyle(STYLE_SPINNER);
    }

    setCancelable(cancelable);
    // The Cancel button calls dialog.cancel, which reaches onCancel and stops polling; a
    // non-cancelable dialog registers no cancel listener.
    if (cancelable) {
      setButton(
          DialogInterface.BUTTON_NEGATIVE,
          this.context.getString(android.R.string.cancel),
          new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
              dialog.cancel();
            }
          });


      setOnCancelListener(this);
    }
  }

  @Override
  public void accept(int value, Object data) {
    // Both arguments are ignored: any call stops polling and closes the dialog.
    handler.removeCallbacks(showAndPollRunnable);
    handler.removeCallbacks(pollRunnable);

    dismiss();
  }
}
