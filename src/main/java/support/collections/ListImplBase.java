/*
 * Adds no members to MutableListBase and only gives it another abstract type name.
 */
package support.collections;

public abstract class ListImplBase extends MutableListBase {
}
