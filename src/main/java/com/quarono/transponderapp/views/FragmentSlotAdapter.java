/*
 * Serves ViewPager2 pages from fragments built once in the constructor: one CallbackFragment per
 * slot id, keyed by position. createFragment and getFragment return that same prebuilt instance
 * rather than a new one. When a listener is given, each fragment's callback sets the created flag
 * for its position and passes the position to the listener; isFragmentCreated reports that flag.
 */
package com.quarono.transponderapp.views;

import android.util.Log;
import android.util.SparseArray;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager2.adapter.FragmentStateAdapter;

public class FragmentSlotAdapter extends FragmentStateAdapter {
	
	private static final String TAG = "h";
	
	private final int[] slotIds;
	private final SparseArray fragments = new SparseArray();
	private final boolean[] created;
	
	
	public interface FragmentCreatedListener {
		void onFragmentCreated(int slot);
	}
	
	
	public FragmentSlotAdapter(FragmentActivity fragmentManager, int[] slotIds, FragmentCreatedListener listener) {
		super(fragmentManager);
		
		this.slotIds = slotIds;
		created = new boolean[slotIds.length];
		for (int i = 0; i < slotIds.length; i++) {
			
			// Copied to an effectively final local so each lambda captures its own position.
			int index = i;
			fragments.put(i, new CallbackFragment(slotIds[i], () -> {
				// With a null listener the flag is never set, so isFragmentCreated stays false for
				// every slot.
				if (listener != null) {
					created[index] = true;
					Log.i(TAG, "onFragmentCreated - " + index);
					listener.onFragmentCreated(index);
				}
			}));
		}
	}
	
	@Override
	public Fragment createFragment(int position) {
		// SparseArray.get yields null for a position with no entry, such as one at or past
		// slotIds.length.
		return (Fragment) fragments.get(position);
	}
	
	public Fragment getFragment(int position) {
		return (Fragment) fragments.get(position);
	}
	
	public boolean isFragmentCreated(int slot) {
		return created[slot];
	}
	
	@Override
	public int getItemCount() {
		return slotIds.length;
	}
}
