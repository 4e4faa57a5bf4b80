package unnamed;

import android.content.Context;

import com.lanrino.ioioscript.IBase;
import com.lanrino.ioioscript.IEvent;

/**
 * Made by ScriptController.createImageBridge: a plain script object that holds the context, the
 * listener and the name of the script's event; the script reaches it by its id.
 */
public class ImageBridge implements IBase {
	public Context context;
	public IEvent listener;
	public String eventName;
	public String id;

	public ImageBridge(Context context, IEvent listener, String eventName) {
		this.context = context;
		this.listener = listener;
		this.eventName = eventName;
	}

	@Override
	public void SetId(String id) {
		this.id = id;
	}
}
