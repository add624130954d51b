/*
 * Starts a SetBuilder, finishes one into its built Set, or wraps a single element in a one-element
 * set.
 */
package support.collections;

import support.checks.Checks;
import support.collections.builders.SetBuilder;

import java.util.Collections;
import java.util.Set;

abstract class SetBuilderUtils {
    public static Set build(Set builder) {
        Checks.checkParam(builder, "builder");
        // The argument must be a SetBuilder such as createBuilder returns; any other Set fails
        // this cast with ClassCastException.
        return ((SetBuilder) builder).build();
    }

    public static Set createBuilder() {
        return new SetBuilder();
    }

    public static Set setOf(Object o) {
        // Collections.singleton yields an immutable set, so adding or removing elements throws
        // UnsupportedOperationException.
        Set set = Collections.singleton(o);
        Checks.checkExpressionValueIsNotNull(set, "singleton(...)");
        return set;
    }
}
