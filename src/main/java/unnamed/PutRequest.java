package unnamed;

public class PutRequest extends BaseRequest {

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
	public PutRequest(final String path, final FormParams formParams,
			final String contentType, final byte[] content) {
		// formParams is not passed on. Only contentType and content form the request body.
		super(path, null);

		this.method = HttpMethod.PUT;
		this.contentType = contentType;
		this.content = content;
	}
}
