/*
 * Callback that receives an InputStream to process and may fail with IOException.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;

public interface StreamConsumer {
    void consume(InputStream stream) throws IOException;
}
