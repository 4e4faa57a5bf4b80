package unnamed;

import java.io.IOException;
import java.io.OutputStream;

import javax.activation.UnsupportedDataTypeException;

/**
 * Wraps an optional Serializer. Without one, deserialize returns raw content and serialize fails.
 */
public class DataHandler implements Serializer
{
   /**
    * The content source that supplies the content type.
    */
   public ContentSource dataSource = null;

   /**
    * The content handler that performs the actual encoding and decoding.
    */
   public Serializer contentHandler = null;

   /**
    * Initializes a new data handler.
    * @param contentHandler the content handler that performs the actual object-byte conversion.
    * @param source the content source that supplies the content type.
    */
   public DataHandler(final Serializer contentHandler,
                      final ContentSource source)
   {
      this.dataSource = source;
      this.contentHandler = contentHandler;
   }

   /**
    * Returns the input stream of the given content source if
    * no content handler has been set, or the result of the content handler's
    * deserialize() method invocation otherwise.
    * @throws IOException if the content source or the content handler signals such an exception.
    */
public Object deserialize(ContentSource contentSource) throws IOException
      {
         if (contentHandler != null)
            return contentHandler.deserialize(contentSource);
         // Without a handler the content comes back undecoded, as the source's input stream.
         return contentSource.getInputStream();
      }

   /**
    * If a content handler has been set, delegates to its serialize()
    * method.
    * @throws IOException if the content handler signals such an exception,
    * or no content handler exists.
    */
public void serialize(Object obj, String contentType, OutputStream os) throws IOException
      {
         if (contentHandler == null)
            throw new UnsupportedDataTypeException(
        		 "no DCH for content type " + dataSource.getContentType());
         contentHandler.serialize(obj, contentType, os);
      }
}
