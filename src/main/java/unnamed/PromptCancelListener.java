/*
 * Dialog button handler that cancels the pending JavaScript prompt result, answering the page's
 * prompt as dismissed whichever button was pressed.
 */
package unnamed;

import android.content.DialogInterface;
import android.webkit.JsPromptResult;

import com.lanrino.ioioscript.ChromeClient;

public class PromptCancelListener implements DialogInterface.OnClickListener {

  public final JsPromptResult promptResult;

  public PromptCancelListener(ChromeClient client, JsPromptResult promptResult) {
    this.promptResult = promptResult;
  }

  public void onClick(DialogInterface dialog, int which) {
    this.promptResult.cancel();
  }
}
