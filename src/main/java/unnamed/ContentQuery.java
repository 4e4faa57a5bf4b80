package unnamed;

import android.content.Context;

import com.lanrino.ioioscript.IBase;
import com.lanrino.ioioscript.IEvent;

/**
 * Made by ScriptController.createContentQuery: a plain script object that holds the four values
 * the script gave it (name, option, card, image), with the context and listener.
 */
public class ContentQuery implements IBase {
	public Context context;
	public IEvent listener;
	public String name;
	public String option;
	public String card;
	public String image;
	public String id;

	public ContentQuery(Context context, IEvent listener, String name, String option, String card, String image) {
		this.context = context;
		this.listener = listener;
		this.name = name;
		this.option = option;
		this.card = card;
		this.image = image;
	}

	@Override
	public void SetId(String id) {
		this.id = id;
	}
}
