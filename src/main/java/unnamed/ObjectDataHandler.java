/*
 * Serializer that returns its stored data from deserialize whatever the source. On serialize it
 * hands off to nextHandler when one is set, and otherwise writes byte arrays or Strings itself.
 */
package unnamed;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;

import javax.activation.UnsupportedDataTypeException;

public class ObjectDataHandler implements Serializer {
  public Object data;
  public String mimeType;

  public Serializer nextHandler = null;

  public ObjectDataHandler(Serializer nextHandler, Object data, String mimeType) {
    this.data = data;
    this.mimeType = mimeType;
    this.nextHandler = nextHandler;
  }
  
  @Override
  public Object deserialize(ContentSource source) {
    return data;
  }
  
  @Override
  public void serialize(Object object, String mimeType,
      OutputStream out) throws IOException {
    // Give other handlers a chance first
    if (this.nextHandler != null)
      this.nextHandler.serialize(object, mimeType, out);
    else if (object instanceof byte[])
      out.write((byte []) object);
    else if (object instanceof String) {
      // No charset is given, so the platform default encodes the text; the writer is flushed but
      // not closed, which leaves out open.
      OutputStreamWriter writer = new OutputStreamWriter(out);
      writer.write((String) object);
      writer.flush();
    } else throw new UnsupportedDataTypeException("no object DCH for MIME type " + this.mimeType);
  }
}
