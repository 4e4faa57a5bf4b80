/*
 * wrap returns its argument unchanged in every case; its branch only reads the context's resources
 * and a version field. The protected constructor passes a null base context to ContextWrapper.
 */
package unnamed;

import android.content.Context;
import android.content.ContextWrapper;

public class CompatContextWrapper extends ContextWrapper {
   public static final Object LOCK = new Object();

   public static Context wrap(Context androidContext) {
      if (!(androidContext instanceof CompatContextWrapper) && !(androidContext.getResources() instanceof TintingResources)) {
         androidContext.getResources();
         int version = CompatResources.version;
      }
      return androidContext;
   }


  protected CompatContextWrapper () {
      super((Context)null);
   }
}
