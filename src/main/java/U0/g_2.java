package U0;

/**
 * Marks the constructors that stand for default arguments; never instantiated.
 */
public final class g_2 {
	private g_2() {
	}
}
