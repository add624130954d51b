/*
 * Holds six non-final static int fields, a through f.
 */
package f;

public abstract class i_2 {
	public static int a = 2131951621;
	public static int b = 2131952149;
	public static int c = 2131952301;
	public static int d = 2131952313;
	public static int e = 2131952314;
	public static int f = 2131952536;
}
