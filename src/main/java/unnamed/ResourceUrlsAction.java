/*
 * Runs a class loader's getResources lookup as a privileged action and returns the matches as a
 * URL array. Null entries are skipped. Null is returned both when nothing matches and when the
 * lookup throws IOException or SecurityException, so callers cannot tell these cases apart.
 */
package unnamed;

import java.io.IOException;
import java.net.URL;
import java.security.PrivilegedAction;
import java.util.Enumeration;
import java.util.Vector;

/**
 * Helper class for <code>getResources(String)</code>
 */
public class ResourceUrlsAction implements PrivilegedAction {

    public final ClassLoader loader;
    public final String resourceName;

    public ResourceUrlsAction(ClassLoader loader, String resourceName) {
        this.loader = loader;
        this.resourceName = resourceName;
    }

    @Override
    public Object run() {
        try {
            Vector result = new Vector();
            Enumeration urls = loader.getResources(resourceName);

            // A null enumeration is treated as no results.
            while (urls != null && urls.hasMoreElements()) {
                URL url = (URL) urls.nextElement();
                if (url != null) {
                    result.addElement(url);
                }
            }

            if (result.size() > 0) {
                URL[] res = new URL[result.size()];
                result.copyInto(res);

                return res;
            }
        } catch (IOException ex) {
            // Ignore
        }
        catch (SecurityException ex) {
            // Ignore
        }

        return null;
    }
}
