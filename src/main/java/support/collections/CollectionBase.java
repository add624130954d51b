/*
 * Base collection whose subclasses supply count. size is final and returns count, so the two
 * always agree.
 */
package support.collections;

import java.util.AbstractCollection;
import java.util.Collection;

public abstract class CollectionBase extends AbstractCollection implements Collection {
    public abstract int count();

    protected CollectionBase() {
    }

    @Override
    public final int size() {
        return count();
    }
}
