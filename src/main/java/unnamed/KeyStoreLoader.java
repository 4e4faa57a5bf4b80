/*
 * Passes each stream it consumes to the load method of the key store in the given holder.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;

public class KeyStoreLoader implements StreamConsumer {
    public final KeyStoreHolder keyStoreHolder;

    public KeyStoreLoader(KeyStoreHolder holder) {
        this.keyStoreHolder = holder;
    }

    @Override
    public void consume(InputStream in) throws IOException {
        this.keyStoreHolder.keyStore.load(in);
    }
}
