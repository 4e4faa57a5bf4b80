/*
 * Wraps one body part's content, held either as a ContentSource or as an in-memory object with a
 * declared content type. getContent and writeTo read whichever is present: a source is
 * deserialized or copied byte for byte, while an object is returned directly or serialized through
 * a Serializer. getDataHandler builds that Serializer from the parsed content type via the
 * process-wide SerializerFactory and caches it in dataHandler, so later calls reuse it. The
 * accessors that cache state are synchronized on the instance, and the factory singleton is
 * guarded by the SerializerFactory class lock.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class BodyPart {
    public static final ContentFlavor[] EMPTY_PARTS = {};

    public ContentSource dataSource = null;
    public ContentSource fallbackSource = null;
    public Object data = null;
    public String contentType = null;
    public Serializer dataHandler = null;
    public String parsedType = null;

    public BodyPart(ContentSource source) {
        this.dataSource = source;
    }
    public BodyPart(Object content, String type) {
        this.data = content;
        this.contentType = type;
    }

    /**
     * Installs a DefaultSerializerFactory as the shared instance the first time any part asks; the
     * class lock stops two threads from each creating one.
     */
    public final synchronized SerializerFactory getFactory() {
        synchronized (SerializerFactory.class) {
            if (SerializerFactory.instance == null) {
                SerializerFactory.instance = new DefaultSerializerFactory();
            }

            return SerializerFactory.instance;
        }
    }

    public Object getContent() throws IOException {

        // An in-memory object skips deserialization; otherwise the source is handed to the data
        // handler, or, without one, a BodyPartSource over this part that is created once and kept
        // in fallbackSource.
        if (this.data != null)
            return this.data;
        else
            return this.getDataHandler().deserialize(this.dataSource != null ? this.dataSource : (fallbackSource != null ? fallbackSource : (fallbackSource = new BodyPartSource(this))));

    }

    public final synchronized String getParsedContentType() {
        if (this.parsedType == null){
            String contentType = getContentType();

            // A type the parser rejects is kept as the raw string rather than failing, and either
            // result is cached in parsedType.
            try {
                ContentTypeParser parser = new ContentTypeParser(contentType);
                this.parsedType = parser.parse();
            }catch(ContentTypeParseException e) {
                this.parsedType = contentType;
            }

        }

        return this.parsedType;
    }

    public String getName() {
        return this.dataSource != null ? this.dataSource.getName() : null;
    }

    public String getContentType() {
        return this.dataSource != null ? this.dataSource.getContentType() : this.contentType;
    }

    public final synchronized Serializer getDataHandler() {
        String type;

        // After the first call the wrapped handler is returned, so the wrapping below is not
        // repeated.
        if (this.dataHandler != null) {
            return this.dataHandler;
        }
        type = this.getParsedContentType();
        if(this.dataHandler == null) {
            this.dataHandler = this.dataSource != null? (this.getFactory().createSerializer(type)) : (this.getFactory().createSerializer(type));
        }

        // The factory's serializer is wrapped together with whichever content is present: the
        // source when there is one, otherwise the object and its declared type.
        if (this.dataSource != null) {
            this.dataHandler = new DataHandler(this.dataHandler, this.dataSource);
        }else {
            this.dataHandler = new ObjectDataHandler(this.dataHandler, this.data, this.contentType);
        }
        return this.dataHandler;
    }

    public void writeTo(OutputStream destination) throws IOException {
        ContentSource source = null;
        // Source bytes are copied raw in 8 KB chunks and the input is closed even if a write
        // fails; only object content goes through the serializer.
        if ((source = this.dataSource) != null) {
            byte[] buffer = new byte[8192];
            InputStream in = source.getInputStream();

            try {
                int howMuch = 0;

                while((howMuch = in.read(buffer)) > 0) {
                    destination.write(buffer, 0, howMuch);
                }
            } finally {
                in.close();
            }
        } else {
            this.getDataHandler().serialize(this.data, this.contentType, destination);
        }

    }

}
