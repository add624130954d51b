/*
 * Base set whose final size always returns the subclass's count.
 */
package support.collections;

import java.util.AbstractSet;
import java.util.Set;

public abstract class SetBase extends AbstractSet implements Set {
    public abstract int count();

    protected SetBase() {
    }

    @Override
    public final int size() {
        return count();
    }
}
