package unnamed;

import com.turbomanage.httpclient.HttpDelete;
import com.turbomanage.httpclient.ParameterMap;

/**
 * A DELETE request; the parameters go in the query string.
 */
public class DeleteRequest extends HttpDelete {

	public DeleteRequest(String path, ParameterMap formParams) {
		super(path, formParams);
	}
}
