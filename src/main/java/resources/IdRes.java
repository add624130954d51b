/*
 * Holds three view id values as fixed integer literals.
 */
package resources;

public abstract class IdRes {
    public static int id1 = 2131296488;
    public static int id2 = 2131296754;
    public static int id3 = 2131296860;
}
