package unnamed;

/**
 * Abstract base for {@link ContentHolder} implementations; declares no members of its own.
 */
public abstract class AbstractDelegate implements ContentHolder {
}
