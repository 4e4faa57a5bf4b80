/*
 * HTTP request that stores the URL and parameters through the parent constructor, then sets its
 * method to GET.
 */
package unnamed;

import com.turbomanage.httpclient.HttpMethod;
import com.turbomanage.httpclient.HttpRequest;
import com.turbomanage.httpclient.ParameterMap;

public class GetRequest extends HttpRequest {

    public GetRequest(String url, ParameterMap formParams) {
        super(url, formParams);

        httpMethod = HttpMethod.GET;
    }
}
