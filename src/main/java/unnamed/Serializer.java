package unnamed;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Converts objects to and from bytes; serialize writes to a caller-owned stream, and deserialize
 * reads from a ContentSource.
 */
public interface Serializer {
	/**
	 * Deserialize an object from the given source.
	 * @param source is the ContentSource to read from.
	 * @return the deserialized object.
	 * @throws IOException if reading fails.
	 */
	Object deserialize(ContentSource source) throws IOException;

	/**
	 * Serialize an object to the given stream.
	 * @param obj is the object to serialize.
	 * @param contentType is the content type.
	 * @param os is the OutputStream to which we should write the serialized
	 *            object.
	 * @throws IOException if there is a problem writing to the OutputStream.
	 */
	void serialize(Object obj, String contentType, OutputStream os)
			throws IOException;
}
