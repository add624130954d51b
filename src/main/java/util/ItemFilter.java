/*
 * A single check that returns true for an item that passes.
 */
package util;

/**
 * Decides whether an item of a list is shown.
 */
public interface ItemFilter {
    boolean test(Object item);
}
