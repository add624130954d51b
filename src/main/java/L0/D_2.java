package L0;

import support.Pair;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Map helpers.
 */
public abstract class D_2 {
	public static Map h() {
		return Collections.emptyMap();
	}
	
	public static Map l(Iterable pairs) {
		Map map = new LinkedHashMap();
		for (Object pair : pairs) {
			map.put(((Pair) pair).getFirst(), ((Pair) pair).getSecond());
		}
		return map;
	}
}
