/*
 * Holds 39 non-final static int fields, a through z then A through M, whose initial values ascend
 * in declaration order. The class is abstract and declares no abstract members, so it cannot be
 * instantiated directly and its fields are read statically. Because the fields are non-final, any
 * code can reassign them at runtime.
 */
package f;

public abstract class a_2 {
	public static int a = 2130903045;
	public static int b = 2130903046;
	public static int c = 2130903048;
	public static int d = 2130903052;
	public static int e = 2130903053;
	public static int f = 2130903067;
	public static int g = 2130903071;
	public static int h = 2130903074;
	public static int i = 2130903075;
	public static int j = 2130903086;
	public static int k = 2130903087;
	public static int l = 2130903088;
	public static int m = 2130903111;
	public static int n = 2130903207;
	public static int o = 2130903237;
	public static int p = 2130903248;
	public static int q = 2130903307;
	public static int r = 2130903309;
	public static int s = 2130903313;
	public static int t = 2130903314;
	public static int u = 2130903315;
	public static int v = 2130903319;
	public static int w = 2130903348;
	public static int x = 2130903373;
	public static int y = 2130903482;
	public static int z = 2130903513;
	/**
	 * Upper-case names start here; Java treats A and a as separate fields.
	 */
	public static int A = 2130903521;
	public static int B = 2130903718;
	public static int C = 2130903876;
	public static int D = 2130903877;
	public static int E = 2130904070;
	public static int F = 2130904126;
	public static int G = 2130904128;
	public static int H = 2130904162;
	public static int I = 2130904223;
	public static int J = 2130904319;
	public static int K = 2130904438;
	public static int L = 2130904486;
	public static int M = 2130904487;
}
