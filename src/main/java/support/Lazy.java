package support;

/**
 * A value computed on first access.
 */
public interface Lazy {
    Object getValue();

    boolean isInitialized();
}
