package unnamed;

/**
 * Abstract, generic in M, and empty: it adds no state or behaviour.
 */
public abstract class ModelBase<M> {
	
}
