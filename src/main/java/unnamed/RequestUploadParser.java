/*
 * Turns a multipart/form-data request into a list of upload items. For each part from the
 * iterator, it asks the factory for an item, copies the part's bytes into the item's output
 * stream, and then sets the item's headers. If anything fails before the list is complete, every
 * item created so far is deleted. The error is then rethrown, either unwrapped from
 * UploadIOException or wrapped in an upload exception.
 */
package unnamed;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.fileupload.FileItemFactory;

public class RequestUploadParser extends UploadBase {

    public FileItemFactory itemFactory;

    public RequestUploadParser (FileItemFactory fileItemFactory) {
        this.itemFactory = fileItemFactory;
    }

    public List<UploadItem> parseRequest (ServletRequestView request) throws UploadException {
        RequestContextAdapter context = new RequestContextAdapter(request);
        List<UploadItem> items = new ArrayList<UploadItem>();
        boolean successful = false;
        try {
            ItemIterator iter = new ItemIterator(context);
            FileItemFactory factory = this.itemFactory;
            // A null factory throws NullPointerException; the finally block treats this as
            // failure, but the list is still empty at that point.
            if (factory == null) {
                throw new NullPointerException("No FileItemFactory has been set.");
            }
            while (iter.hasNext()) {
                ItemStream item = iter.next();
                ItemIterator.ItemStreamImpl istream = (ItemIterator.ItemStreamImpl)item;
                String fileName = istream.fileName;
                UploadItem fileItem = factory.createItem(istream.fieldName, istream.contentType, istream.formField, fileName);
                // The item is added before copying so the cleanup loop deletes it if the copy
                // fails.
                items.add (fileItem);
                try {
                    ByteCodec.copy(istream.openStream(), fileItem.getOutputStream(), true);
                } catch (UploadIOException err) {
                    throw err.wrapped;
                } catch (IOException err) {
                    throw new ProcessingException(
                            String.format("Processing of %s request failed. %s",
                                    "multipart/form-data", err.getMessage()), err);
                }
                fileItem.setHeaders(istream.headers);
            }
            successful = true;
            return items;
        } catch (UploadIOException err) {
            throw err.wrapped;
        }
        catch (IOException err) {
            throw new UploadException(err.getMessage(), err);
        } finally {
            if(!successful) {
                for(UploadItem fileItem : items){
                    try {
                        fileItem.delete();
                    } catch (Throwable error) {
                        // cleanup failures are ignored
                    }
                }
            }
        }
    }
}
