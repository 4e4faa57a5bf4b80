package unnamed;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.DocumentsContract;
import android.util.Log;

/**
 * Document tree helpers for the storage access framework (AndroidUtils.getDocumentFile,
 * DocumentDirFile).
 */
public class DocUtils {

	//Creates a document of the given MIME type and display name under the parent document.
	//Returns its Uri, or null when the provider refuses or fails.
	public static Uri createDocument(Context context, Uri parentUri, String mimeType, String displayName) {
		try {
			return DocumentsContract.createDocument(context.getContentResolver(), parentUri, mimeType, displayName);
		} catch (Exception e) {
			Log.w("DocumentFile", "Failed to create document: " + e);
			return null;
		}
	}

	//Closes a cursor, ignoring a null cursor and any failure.
	public static void closeQuietly(Cursor cursor) {
		if (cursor != null) {
			try {
				cursor.close();
			} catch (Exception e) {
				Log.w("DocumentFile", "Failed to close cursor: " + e);
			}
		}
	}
}
