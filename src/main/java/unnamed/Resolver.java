/*
 * Abstract lookup step that maps a name to another Resolver; the constructor ignores its parent.
 */
package unnamed;

public abstract class Resolver {
   public Resolver(Resolver parent) {
   }

   public abstract Resolver resolve(String name);
}
