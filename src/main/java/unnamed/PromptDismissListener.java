package unnamed;

import android.content.DialogInterface;
import android.webkit.JsPromptResult;

import com.lanrino.ioioscript.ChromeClient;

/**
 * Cancels the page's JavaScript prompt when its dialog is dismissed without a button.
 */
public class PromptDismissListener implements DialogInterface.OnCancelListener {

  public final JsPromptResult promptResult;

  public PromptDismissListener(ChromeClient client, JsPromptResult promptResult) {
    this.promptResult = promptResult;
  }

  public void onCancel(DialogInterface dialog) {
    this.promptResult.cancel();
  }
}
