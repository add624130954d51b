/*
 * Base list whose subclasses implement count and removeAt. size and remove by index are final and
 * forward to those two, and other AbstractList behavior stays as inherited.
 */
package support.collections;

import java.util.AbstractList;
import java.util.List;

public abstract class ListBase extends AbstractList implements List {
    public abstract int count();
    public abstract Object removeAt(int index);

    protected ListBase() { }

    @Override
    public final int size() {
        return this.count();
    }

    @Override
    public final Object remove(int index) {
        return this.removeAt(index);
    }
}
