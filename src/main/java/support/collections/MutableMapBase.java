package support.collections;

/**
 * This class adds no members to MapBase and serves as the mutable map base type.
 */
public abstract class MutableMapBase extends MapBase {
}
