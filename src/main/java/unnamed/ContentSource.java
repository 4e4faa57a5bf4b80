package unnamed;

import java.io.IOException;
import java.io.InputStream;

/**
 * Describes one entity by its name, MIME type and a stream of its data.
 */
public interface ContentSource {

    /**
     * @return the name of the entity (e.g. "filename")
     */
    String getName();

    /**
     * @return the MIME type of the entity (e.g., "image/png")
     */
    String getContentType();

    /**
     * @return data for the entity
     */
    InputStream getInputStream() throws IOException;
}
