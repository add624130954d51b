/*
 * Subclasses map a result code and its intent to an output of type O.
 */
package d;

import android.content.Intent;

/**
 * Turns an activity result into the output of a contract.
 */
public abstract class a_2<O> {
	public abstract O a(int resultCode, Intent intent);
}
