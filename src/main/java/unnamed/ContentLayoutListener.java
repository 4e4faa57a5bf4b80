/*
 * Implements ContentFrameLayout.a and only holds the DialogDelegateImpl it was created with.
 */
package unnamed;

import androidx.appcompat.widget.ContentFrameLayout;

public class ContentLayoutListener implements ContentFrameLayout.a {

  public final DialogDelegateImpl owner;

  public ContentLayoutListener(DialogDelegateImpl delegate) { owner = delegate; }
}
