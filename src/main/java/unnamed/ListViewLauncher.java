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
	public void SetId(String s) {}

	public void setResult(String function) {
		((IOIOScript) context).stringResultCallbackName = function;
	}

	public void openListView() {
		Intent mIntent = new Intent(context, ListViewAct.class);
		mIntent.putExtra("string_list", stringList);
		mIntent.putExtra("string_title", title);
		((IOIOScript) context).startActivityForResult(mIntent, 99);
	}

	public void onValueChanged(String nv) {}
}
