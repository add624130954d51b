/*
 * Looks up a key and throws NoSuchElementException when it is absent, while a key mapped to null
 * still returns null.
 */
package support.collections;

import support.checks.Checks;

import java.util.Map;
import java.util.NoSuchElementException;

abstract class MapUtils {
    public static final Object getOrFail(Map getOrFail, Object key) {
        Checks.checkParam(getOrFail, "<this>");
        Object value = getOrFail.get(key);
        // containsKey is consulted only after get returns null, which tells a stored null from a
        // missing key without a second lookup for non-null hits.
        if (value == null && !getOrFail.containsKey(key)) throw new NoSuchElementException("Key " + key + " is missing in the map.");
        else return value;
    }
}
