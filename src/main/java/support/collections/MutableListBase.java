package support.collections;

/**
 * Base type for mutable list implementations.
 */
public abstract class MutableListBase extends ListBase {
}
