/*
 * Subclasses map a File to a name; a static field holds one.
 */
package unnamed;

import java.io.File;

public abstract class FileNamer {
    public static FileNamer defaultInstance;

    abstract public String resolveName(File f);
}
