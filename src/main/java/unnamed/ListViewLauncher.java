/*
 * Lets a script open the list-picker activity and choose which script function receives the picked
 * value. The context must be the IOIOScript activity, because both setResult and openListView cast
 * it. The picker is started for a result with request code 99.
 */
package unnamed;

import android.content.Context;
import android.content.Intent;

import com.lanrino.ioioscript.IBase;
import com.lanrino.ioioscript.IOIOScript;
import com.lanrino.ioioscript.ListViewAct;

import java.util.Locale;

public class ListViewLauncher implements IBase {
	public Context context;
	public String stringList, title;

	public ListViewLauncher(Context context, String stringList, String title, String identifier) {
		this.context = context;
		this.stringList = stringList;
		this.title = title;
		identifier.toLowerCase(Locale.ROOT);
	}

	@Override
	public void SetId(String id) {}

	/**
	 * The callback name is stored on the activity, not on this object, so the last call from any
	 * launcher wins.
	 */
	public void setResult(String function) {
		((IOIOScript) context).stringResultCallbackName = function;
	}

	public void openListView() {
		Intent intent = new Intent(context, ListViewAct.class);
		intent.putExtra("string_list", stringList);
		// The list is passed as one string; the extra names string_list and string_title form the
		// contract with ListViewAct.
		intent.putExtra("string_title", title);
		((IOIOScript) context).startActivityForResult(intent, 99);
	}

	public void onValueChanged(String value) {}
}
