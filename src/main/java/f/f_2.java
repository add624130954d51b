/*
 * Holds 32 non-final static int fields, a through z then A through F, whose initial values ascend
 * in declaration order. The abstract class serves only static reads.
 */
package f;

public abstract class f_2 {
	public static int a = 2131296310;
	public static int b = 2131296311;
	public static int c = 2131296312;
	public static int d = 2131296315;
	public static int e = 2131296316;
	public static int f = 2131296318;
	public static int g = 2131296322;
	public static int h = 2131296324;
	public static int i = 2131296325;
	public static int j = 2131296333;
	public static int k = 2131296366;
	public static int l = 2131296397;
	public static int m = 2131296398;
	public static int n = 2131296415;
	public static int o = 2131296416;
	public static int p = 2131296421;
	public static int q = 2131296497;
	public static int r = 2131296582;
	public static int s = 2131296664;
	public static int t = 2131296715;
	public static int u = 2131296716;
	public static int v = 2131296717;
	public static int w = 2131296737;
	public static int x = 2131296753;
	public static int y = 2131296758;
	public static int z = 2131296777;
	/**
	 * These upper-case fields are separate from lower-case a through f above, since Java names are
	 * case-sensitive.
	 */
	public static int A = 2131296806;
	public static int B = 2131296807;
	public static int C = 2131296824;
	public static int D = 2131296825;
	public static int E = 2131296826;
	public static int F = 2131296829;
}
