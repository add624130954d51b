/*
 * Binds application log records to list rows. ItemListAdapter is handed the log row layout and
 * calls createViewHolder to wrap each inflated row. bindItem then casts the holder and item and
 * passes them to bindLogEntry, which fills in time, tag and message and colours the message by its
 * level.
 */
package com.quarono.transponderapp.views;

import app.logic.AppLog;
import app.logic.ByteUtils;
import app.logic.ColorRes;
import app.logic.IdRes;
import app.logic.LayoutRes;

import android.content.Context;
import android.os.Build;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

public class LogAdapter extends ItemListAdapter
{
	public static class LogViewHolder extends RecyclerView.ViewHolder
	{
		/**
		 * Child views are looked up once per row, so recycled rows only reset their text.
		 */
		private TextView timeText;
		private TextView tagText;
		private TextView messageText;
		
		LogViewHolder( final View itemView )
		{
			super(itemView);
			this.timeText=itemView.findViewById(IdRes.logTimeText);
			this.tagText=itemView.findViewById(IdRes.logTagText);
			this.messageText=itemView.findViewById(IdRes.logMessageText);
		}
	}
	
	// -------------------------------------------------------------------------
	
	public LogAdapter()
	{
		super(LayoutRes.logItem,null);
	}
	
	// -------------------------------------------------------------------------
	
	@Override
	protected void bindItem( final Context context, final RecyclerView.ViewHolder holder,
		final Object itemValue, final int position )
	{
		final LogViewHolder viewHolder = (LogViewHolder)holder;
		// Every item in this adapter must be an AppLog.Record, or this cast throws.
		final AppLog.Record item = (AppLog.Record)itemValue;
		
		bindLogEntry(context,viewHolder,item,position);
	}
	
	@Override
	protected LogViewHolder createViewHolder( final View itemView )
	{
		return new LogViewHolder(itemView);
	}
	
	// -------------------------------------------------------------------------
	
	protected void bindLogEntry(
		final Context context,
		final LogViewHolder viewHolder,
		final AppLog.Record item,
		final int position )
	{
		// Shows time of day down to milliseconds, for example 14:03:07.250.
		viewHolder.timeText.setText(ByteUtils.formatDate(item.timestamp,"HH:mm:ss.SSS"));
		viewHolder.tagText.setText(item.tag);
		viewHolder.messageText.setText(item.message);
		
		// Context.getColor needs API 23, so on older devices this branch is skipped and no message
		// colour is set.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			if ("INFO".equals(item.level))
			{
				viewHolder.messageText.setTextColor(context.getColor(android.R.color.black));
			}
			else
			if ("WARN".equals(item.level))
			{
				viewHolder.messageText.setTextColor(context.getColor(ColorRes.colorPending));
			}
			else
			if ("ERROR".equals(item.level))
			{
				viewHolder.messageText.setTextColor(context.getColor(ColorRes.colorNegative));
			}
			else
			{
				// Any other level, including null, gets the default log colour; the level
				// comparisons are case-sensitive.
				viewHolder.messageText.setTextColor(context.getColor(ColorRes.colorLogDefault));
			}
		}
	}
}
