package unnamed;

import com.turbomanage.httpclient.AsyncCallback;
import com.turbomanage.httpclient.AsyncHttpClient;
import com.turbomanage.httpclient.HttpMethod;
import com.turbomanage.httpclient.HttpRequest;
import com.turbomanage.httpclient.android.AsyncTaskFactory;

import java.io.IOException;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.HttpURLConnection;

/**
 * An HTTP client that installs a default {@link CookieManager} when no cookie handler is set.
 */
public class CookieHttpClient extends AsyncHttpClient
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

    /**
     * Sends the request on an HttpRequestTask; its outcome goes to the callback.
     */
    public void execute(HttpRequest request, AsyncCallback callback) {
        executeAsync(request, callback);
    }

    /**
     * A HEAD request reads its (empty) reply as the other methods do: a connection that may not read
     * gives no status.
     */
    @Override
    protected void prepareConnection(HttpURLConnection urlConnection, HttpMethod httpMethod, String contentType) throws IOException {
        super.prepareConnection(urlConnection, httpMethod, contentType);
        urlConnection.setDoInput(true);
    }
}
