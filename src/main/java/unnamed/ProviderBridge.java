package unnamed;

import android.content.Context;

import com.lanrino.ioioscript.IBase;
import com.lanrino.ioioscript.IEvent;

/**
 * Made by ScriptController.createProviderBridge: a plain script object that holds the package of
 * another app and the id the script gave it, with the context and listener.
 */
public class ProviderBridge implements IBase {
	public Context context;
	public IEvent listener;
	public String appPackage;
	public String providerId;
	public String id;

	public ProviderBridge(Context context, IEvent listener, String appPackage, String providerId) {
		this.context = context;
		this.listener = listener;
		this.appPackage = appPackage;
		this.providerId = providerId;
	}

	@Override
	public void SetId(String id) {
		this.id = id;
	}
}
