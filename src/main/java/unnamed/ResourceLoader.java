package unnamed;

import java.security.PrivilegedExceptionAction;

/**
 * Loads name relative to type as a privileged action. run returns null when no such resource
 * exists.
 */
public class ResourceLoader implements PrivilegedExceptionAction {
    
    public final String name;
    public final Class type;

    public ResourceLoader(Class clazz, String str) {
        this.type = clazz;
        this.name = str;
    }
    @Override
    public Object run() {
        return this.type.getResourceAsStream(this.name);
    }
}
