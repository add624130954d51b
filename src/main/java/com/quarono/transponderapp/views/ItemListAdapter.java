/*
 * Base RecyclerView adapter over an in-memory list. Each row is inflated from the single layout id
 * given at construction, wrapped in a holder by the subclass's createViewHolder, and filled by
 * bindItem with the item at that position and the row's context. setItems replaces the list
 * contents.
 */
package com.quarono.transponderapp.views;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public abstract class ItemListAdapter extends RecyclerView.Adapter {
	
	protected final List items = new ArrayList();
	private final int layoutId;
	
	public ItemListAdapter(int layoutId, ItemListAdapterCallback callback) {
		
		this.layoutId = layoutId;
	}
	
	@Override
	public int getItemCount() {
		return items.size();
	}
	
	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
		Object item = getItem(position);
		
		bindItem(holder.itemView.getContext(), holder, item, position);
	}
	
	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		
		LayoutInflater inflater = LayoutInflater.from(parent.getContext());
		
		// Passing the parent with attachToRoot false gives the row the parent's layout params and
		// leaves attaching it to RecyclerView.
		View itemView = inflater.inflate(layoutId, parent, false);
		
		return createViewHolder(itemView);
	}
	
	public Object getItem(int position) {
		
		// Throws IndexOutOfBoundsException for a position outside 0 to size-1.
		return items.get(position);
	}
	
	public void setItems(Collection items) {
		// Because the list is cleared first, passing this adapter's own list leaves it empty. No
		// change notification is sent here, so callers must notify the adapter themselves.
		this.items.clear();
		this.items.addAll(items);
	}
	
	protected abstract RecyclerView.ViewHolder createViewHolder(View itemView);
	
	protected abstract void bindItem(Context context, RecyclerView.ViewHolder viewHolder, Object item, int position);
	
	public interface ItemListAdapterCallback {
	}
}
