/*
 * Keeps insertion order. build returns a read-only view, so items added to the builder afterwards
 * still show through it.
 */
package support.collections.builders;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * A set that is filled first and then frozen by build().
 */
public final class SetBuilder extends LinkedHashSet {
    public Set build() {
        return Collections.unmodifiableSet(this);
    }
}
