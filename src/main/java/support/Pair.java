/*
 * Holds two values and compares them by value. component1 and component2 return the same values as
 * the getters, and toString prints them as (first, second).
 */
package support;

import support.checks.Checks;

import java.io.Serializable;

public final class Pair implements Serializable {
    private final Object first;
    private final Object second;

    public Pair(Object first, Object second) {
        this.first = first;
        this.second = second;
    }

    public final Object getFirst() {
        return this.first;
    }

    public final Object getSecond() {
        return this.second;
    }

    public final Object component1() {
        return this.first;
    }

    public final Object component2() {
        return this.second;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof Pair)) return false;
        Pair that = (Pair) other;
        // First is compared with first and second with second, so swapping the parts generally
        // gives an unequal pair.
        if (!Checks.areEqual(this.first, that.first)) return false;
        if (!Checks.areEqual(this.second, that.second)) return false;
        return true;
    }

    @Override
    public int hashCode() {
        Object head = this.first;
        // The hash is first's hash times 31 plus second's, with a null part counting as 0; hashes
        // 2 and 5 give 67.
        int hashcode = (head != null ? head.hashCode() : 0) * 31;
        Object tail = this.second;
        return hashcode + (tail != null ? tail.hashCode() : 0);
    }

    @Override
    public String toString() {
        return "(" + this.first + ", " + this.second + ')';
    }
}
