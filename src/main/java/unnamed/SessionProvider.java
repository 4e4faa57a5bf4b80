/*
 * Declares one method, getSession, which returns a k0.
 */
package unnamed;

public interface SessionProvider {

    k0 getSession();
}
