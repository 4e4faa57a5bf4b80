package unnamed;

public class HeadRequest extends BaseRequest {

    public HeadRequest(String url, QueryParams queryParams) {
        super(url, queryParams);
        // The method is set after the base constructor runs, so HEAD replaces whatever it set.
        method = HttpMethod.HEAD;
    }

}
