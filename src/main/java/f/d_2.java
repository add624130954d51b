/*
 * Holds nine non-final static int fields, a through i, with fixed initial values.
 */
package f;

public abstract class d_2 {
	public static int a = 2131099670;
	public static int b = 2131099671;
	public static int c = 2131099707;
	public static int d = 2131099708;
	public static int e = 2131099709;
	public static int f = 2131100691;
	public static int g = 2131100692;
	public static int h = 2131100694;
	public static int i = 2131100695;
}
