package unnamed;

import com.turbomanage.httpclient.HttpPost;
import com.turbomanage.httpclient.ParameterMap;

/**
 * A POST request: the parameters go form-encoded in the body, or the given content goes as it is.
 */
public class PostRequest extends HttpPost {

	public PostRequest(String path, ParameterMap formParams) {
		super(path, formParams);
	}

	public PostRequest(String path, ParameterMap formParams, String contentType, byte[] content) {
		super(path, formParams, contentType, content);
	}
}
