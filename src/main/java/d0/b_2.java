/*
 * Holds one non-final static int field, a, set at class load.
 */
package d0;

public abstract class b_2 {
	public static int a = 2131886111;
}
