/*
 * Loads a named resource through a class's getResourceAsStream as a privileged action, giving null
 * when no such resource exists.
 */
package unnamed;

import java.security.PrivilegedExceptionAction;

public class ResourceLoader implements PrivilegedExceptionAction {
    
    public final String name;
    public final Class type;

    public ResourceLoader(Class type, String name) {
        this.type = type;
        this.name = name;
    }
    @Override
    public Object run() {
        return this.type.getResourceAsStream(this.name);
    }
}
