package L0;

import support.Pair;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Collection helpers.
 */
public abstract class n_2 {
	/**
	 * Pairs the elements of both in order, as long as the shorter one lasts.
	 */
	public static List E(Iterable first, Iterable second) {
		List pairs = new ArrayList();
		Iterator a = first.iterator();
		Iterator b = second.iterator();
		while (a.hasNext() && b.hasNext()) {
			pairs.add(new Pair(a.next(), b.next()));
		}
		return pairs;
	}
}
