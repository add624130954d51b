package support.collections;

import java.util.AbstractMap;

/**
 * This class adds no members to AbstractMap and serves as the mutable map base type.
 */
public abstract class MutableMapBase extends AbstractMap {
}
