/*
 * Resolver node for a directory in a document tree. Resolving a name creates a child directory
 * document under treeUri and wraps its URI in a new node whose parent is this one.
 */
package unnamed;

import android.content.Context;
import android.net.Uri;

public class DocumentDirFile extends Resolver {
   public Context context;
   public Uri treeUri;

   public DocumentDirFile(Resolver parent, Context context, Uri treeUri) {
      super(parent);
      this.context = context;
      this.treeUri = treeUri;
   }

   @Override
   public Resolver resolve(String name) {
      Uri uri = DocUtils.createDocument(this.context, this.treeUri, "vnd.android.document/directory", name);
      // Returns null when DocUtils gives back no URI for the new directory.
      return uri != null ? new DocumentDirFile(this, this.context, uri) : null;
   }
}
