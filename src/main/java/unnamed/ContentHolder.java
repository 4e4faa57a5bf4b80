package unnamed;

public interface ContentHolder {
    BodyPart getDataSource();
    void setHeader(String name, String value);
    String getContentType();
    /**
     * Returns every value stored under the name, since one header can appear more than once.
     */
    String[] getHeaders(String name);
}
