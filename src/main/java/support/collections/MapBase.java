package support.collections;

import java.util.AbstractMap;

/**
 * Base type for map implementations.
 */
public abstract class MapBase extends AbstractMap {
}
