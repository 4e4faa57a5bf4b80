/*
 * An HttpRequest for a URL and query parameters whose method the constructor switches to HEAD
 * after the superclass has set it up.
 */
package unnamed;

import com.turbomanage.httpclient.HttpMethod;
import com.turbomanage.httpclient.HttpRequest;
import com.turbomanage.httpclient.ParameterMap;

public class HeadRequest extends HttpRequest {

    public HeadRequest(String url, ParameterMap queryParams) {
        super(url, queryParams);
        httpMethod = HttpMethod.HEAD;
    }

}
