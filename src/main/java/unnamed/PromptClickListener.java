/*
 * Confirms a page's JavaScript prompt with the text in the prompt view's input field whenever a
 * dialog button fires, whatever which is.
 */
package unnamed;

import android.content.DialogInterface;
import android.view.View;
import android.webkit.JsPromptResult;
import android.widget.EditText;

import com.lanrino.ioioscript.ChromeClient;
import com.tma.app1tma.R;

public class PromptClickListener implements DialogInterface.OnClickListener
{
	public final View promptView;
	public final JsPromptResult promptResult;

	public PromptClickListener(ChromeClient chromeClient, View promptView, JsPromptResult result) {
		this.promptView = promptView;
		promptResult = result;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// The found view is cast to EditText, so promptView must contain one with this id.
		String value = ((EditText) promptView.findViewById(R.id.prompt_input_field)).getText().toString();
		promptResult.confirm(value);
	}
}
