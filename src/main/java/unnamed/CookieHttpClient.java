package unnamed;

import com.turbomanage.httpclient.android.AsyncTaskFactory;

import java.net.CookieHandler;
import java.net.CookieManager;

/**
 * An HTTP client that installs a default {@link CookieManager} when no cookie handler is set.
 */
public class CookieHttpClient extends g00
{
    static {
        // Runs once at class load. It installs a process-wide cookie store only when none exists
        // and never replaces one.
        if (CookieHandler.getDefault() == null)
        {
            CookieHandler.setDefault(new CookieManager());
        }
    }

    public CookieHttpClient(String baseUrl) {
        super(new AsyncTaskFactory(), baseUrl);
    }
}
