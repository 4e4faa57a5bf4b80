/*
 * Contract for a part that exposes its DataHandler, content type and named header values.
 */
package unnamed;

import javax.activation.DataHandler;

public interface ContentHolder {
    DataHandler getDataSource();
    void setHeader(String name, String value);
    String getContentType();
    String[] getHeaders(String name);
}
