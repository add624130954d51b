/*
 * Fragment that inflates the layout id passed to its constructor and, once that view exists, calls
 * an optional callback so the owner can act on the finished layout.
 */
package com.quarono.transponderapp.views;

import android.os.Bundle;
import android.view.View;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

public class CallbackFragment extends Fragment
{
	
	public interface Callback
	{
		void onDone();
	}
	
	private final Callback callback;
	
	// -------------------------------------------------------------------------
	
	// Used by the fragment manager when it re-creates a saved fragment; it has no layout or callback.
	public CallbackFragment()
	{
		this(0,null);
	}
	
	public CallbackFragment( final int contentLayoutId, final Callback callback)
	{
		super(contentLayoutId);
		this.callback=callback;
	}
	
	// -------------------------------------------------------------------------
	
	@Override
	public void onViewCreated( final View view, final @Nullable Bundle savedInstanceState )
	{
		super.onViewCreated(view,savedInstanceState);
		// The no-argument constructor passes a null callback, so a fragment the system re-creates
		// never notifies anyone.
		if (this.callback!=null)
		{
			this.callback.onDone();
		}
	}
}
