package unnamed;

public class GetRequest extends BaseRequest {

    public GetRequest(String url, FormParams formParams) {
        super(url, formParams);

        // Set after the base constructor runs, so GET replaces any method set there.
        method = HttpMethod.GET;
    }
}
