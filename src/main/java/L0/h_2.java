package L0;

import java.util.Arrays;
import java.util.List;

/**
 * Array helpers.
 */
public abstract class h_2 {
	public static List m(Object[] array) {
		return Arrays.asList(array);
	}
}
