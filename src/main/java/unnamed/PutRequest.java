package unnamed;

import com.turbomanage.httpclient.HttpMethod;
import com.turbomanage.httpclient.HttpRequest;
import com.turbomanage.httpclient.ParameterMap;

public class PutRequest extends HttpRequest {

	/**
	 * Instantiates a new put request.
	 * 
	 * @param path
	 *            the path
	 * @param formParams
	 *            the form params
	 * @param contentType
	 *            the content type
	 * @param content
	 *            the content
	 */
	public PutRequest(final String path, final ParameterMap formParams,
			final String contentType, final byte[] content) {
		// formParams is not passed on. Only contentType and content form the request body.
		super(path, null);

		this.httpMethod = HttpMethod.PUT;
		this.contentType = contentType;
		this.content = content;
	}
}
