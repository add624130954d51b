/*
 * Shows transponder counter records as list rows, with an optional filter on an exact chip number.
 * setItems and setFilterText both rebuild filteredItems from the base items. While a filter is
 * set, getItemCount and getItem read that filtered copy; otherwise they read the base list, so
 * positions always refer to the list that is counted. bindRow first resets the parts of a recycled
 * row it may change, then turns the decoded device status into clock and battery colours and
 * icons, and hides the divider under the last row.
 */
package com.quarono.transponderapp.views;

import util.ItemFilter;

import app.data.dao.Counter;

import app.logic.AttrRes;
import app.logic.ByteUtils;
import app.logic.ColorRes;
import app.logic.DeviceStatus;
import app.logic.IdRes;
import app.logic.LayoutRes;

import resources.DrawableRes;

import android.content.Context;
import android.os.Build;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.divider.MaterialDivider;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class TransponderAdapter extends ItemListAdapter
{
	public static class TransponderViewHolder extends RecyclerView.ViewHolder
	{
		final TextView chipNoText;
		final TextView timestampText;
		final TextView wakeUpsText;
		final TextView opensText;
		final TextView closesText;
		final ImageView clockIcon;
		final ImageView extraIcon;
		final TextView appTimeText;
		final TextView firmwareText;
		final ImageView batteryIcon;
		final MaterialDivider divider;
		final View detailsView;
		
		TransponderViewHolder( final View itemView )
		{
			super(itemView);
			this.chipNoText=itemView.findViewById(IdRes.transponderChipNo);
			this.timestampText=itemView.findViewById(IdRes.transponderTimestamp);
			this.wakeUpsText=itemView.findViewById(IdRes.transponderWakeUps);
			this.opensText=itemView.findViewById(IdRes.transponderOpens);
			this.closesText=itemView.findViewById(IdRes.transponderCloses);
			this.clockIcon=itemView.findViewById(IdRes.transponderClockIcon);
			this.extraIcon=itemView.findViewById(IdRes.transponderExtraIcon);
			this.appTimeText=itemView.findViewById(IdRes.transponderAppTime);
			this.firmwareText=itemView.findViewById(IdRes.transponderFirmware);
			this.batteryIcon=itemView.findViewById(IdRes.transponderBatteryIcon);
			this.divider=itemView.findViewById(IdRes.transponderDivider);
			this.detailsView=itemView.findViewById(IdRes.transponderDetails);
		}
	}
	
	// -------------------------------------------------------------------------
	
	private final List filteredItems = new ArrayList();
	
	/**
	 * Null means no filtering; setFilterText otherwise sets a predicate that matches one chip
	 * number.
	 */
	private ItemFilter filter;
	
	/**
	 * Kept apart from the predicate so bindRow can hide the chip-number column, because every row
	 * that passes the filter has the same chip number.
	 */
	private String filterText;
	
	// -------------------------------------------------------------------------
	
	public TransponderAdapter()
	{
		super(LayoutRes.transponderItem,null);
	}
	
	// -------------------------------------------------------------------------
	
	private void applyFilter()
	{
		// Rebuilt from the start on each call, so it keeps the order of the base items; with no
		// filter it still fills a full copy, but nothing reads it.
		this.filteredItems.clear();
		// The unchecked cast needs the base items to be Counter objects; any other type fails
		// here.
		for (final Counter item : (List<Counter>)this.items)
		{
			if (this.filter==null || this.filter.test(item))
			{
				this.filteredItems.add(item);
			}
		}
	}
	
	// -------------------------------------------------------------------------
	
	@Override
	public void setItems( final Collection items )
	{
		// The superclass stores the new items first, so applyFilter sees them.
		super.setItems(items);
		applyFilter();
	}
	
	@Override
	protected void bindItem( final Context context, final RecyclerView.ViewHolder holder,
		final Object itemValue, final int position )
	{
		final TransponderViewHolder viewHolder = (TransponderViewHolder)holder;
		final Counter item = (Counter)itemValue;
		
		bindRow(context,viewHolder,item,position);
	}
	
	@Override
	protected TransponderViewHolder createViewHolder( final View itemView )
	{
		return new TransponderViewHolder(itemView);
	}
	
	@Override
	public Counter getItem( final int position )
	{
		// The same condition as getItemCount, so a position never indexes past the list that was
		// counted.
		return (Counter)(this.filter!=null
			? this.filteredItems.get(position)
			: super.getItem(position));
	}
	
	// -------------------------------------------------------------------------
	
	// Shows only items whose chip number equals the given text; null shows all.
	public void setFilterText( final String filter )
	{
		if (filter==null)
		{
			this.filter=null;
		}
		else
		{
			// The lambda captures the filter text and calls equals on it, so an item with a null
			// chip number just fails to match.
			this.filter=(item)->filter.equals(((Counter)item).getChipNo());
		}
		
		this.filterText=filter;
		// The list is refiltered here, but this method does not notify observers itself.
		applyFilter();
	}
	
	// -------------------------------------------------------------------------
	
	protected void bindRow(
		final Context context,
		final TransponderViewHolder viewHolder,
		final Counter item,
		final int position )
	{
		// Rows are recycled, so the background and the optional icons are cleared before this
		// row's values are applied.
		viewHolder.itemView.setBackgroundResource(0);
		viewHolder.clockIcon.setVisibility(View.GONE);
		viewHolder.extraIcon.setVisibility(View.GONE);
		viewHolder.chipNoText.setText(item.getChipNo());
		
		if (this.filterText!=null)
		{
			// INVISIBLE keeps the space the chip number takes, where GONE would remove it.
			viewHolder.chipNoText.setVisibility(View.INVISIBLE);
		}
		else
		{
			viewHolder.chipNoText.setVisibility(View.VISIBLE);
		}
		
		DeviceStatus deviceStatus = new DeviceStatus(item.getStatus());
		
		viewHolder.timestampText.setText(
			ByteUtils.formatTimestamp(item.getTimestamp()));
		
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			int status_color;
			
			// clockState 0 gives the negative colour, 2 its own colour, and any other value the
			// theme's neutral colour; one colour tints both the timestamp and the clock icon.
			if (deviceStatus.clockState == 0)
			{
				status_color = context.getColor(ColorRes.colorNegative);
			}
			else
			{
				if (deviceStatus.clockState == 2)
				{
					status_color = context.getColor(ColorRes.colorClockState2);
				}
				else
				{
					status_color = ByteUtils.resolveThemeAttr(context,AttrRes.colorNeutral).data;
				}
			}
			
			viewHolder.timestampText.setTextColor(status_color);
			viewHolder.clockIcon.setColorFilter(status_color);
		}
		
		// Levels 0 to 3 each have their own icon; any other value, negative ones included, gets
		// the fallback icon.
		if (deviceStatus.batteryLevel == 0)
		{
			viewHolder.batteryIcon.setImageResource(DrawableRes.iconBatteryLevel0);
		}
		else
		{
			if (deviceStatus.batteryLevel == 1)
			{
				viewHolder.batteryIcon.setImageResource(DrawableRes.iconBatteryLevel1);
			}
			else
			{
				if (deviceStatus.batteryLevel == 2)
				{
					viewHolder.batteryIcon.setImageResource(DrawableRes.iconBatteryLevel2);
				}
				else
				{
					if (deviceStatus.batteryLevel == 3)
					{
						viewHolder.batteryIcon.setImageResource(DrawableRes.iconBatteryLevel3);
					}
					else
					{
						viewHolder.batteryIcon.setImageResource(DrawableRes.iconBatteryOther);
					}
				}
			}
		}
		
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			int battery_color;
			
			// The tint follows the same levels: 0 positive, 1 pending, 2 negative, 3 theme
			// neutral, anything else the theme's fallback battery colour.
			if (deviceStatus.batteryLevel == 0)
			{
				battery_color = context.getColor(ColorRes.colorPositive);
			}
			else
			{
				if (deviceStatus.batteryLevel == 1)
				{
					battery_color = context.getColor(ColorRes.colorPending);
				}
				else
				{
					if (deviceStatus.batteryLevel == 2)
					{
						battery_color = context.getColor(ColorRes.colorNegative);
					}
					else
					{
						if (deviceStatus.batteryLevel == 3)
						{
							battery_color = ByteUtils.resolveThemeAttr(context,AttrRes.colorNeutral).data;
						}
						else
						{
							battery_color = ByteUtils.resolveThemeAttr(context,AttrRes.colorBatteryOther).data;
						}
					}
				}
			}
			viewHolder.batteryIcon.setColorFilter(battery_color);
		}
		
		// The counters are shown as plain decimal numbers.
		viewHolder.wakeUpsText.setText(String.valueOf(item.getWakeUps()));
		viewHolder.opensText.setText(String.valueOf(item.getOpens()));
		viewHolder.closesText.setText(String.valueOf(item.getCloses()));
		viewHolder.appTimeText.setText(ByteUtils.formatTimestamp(item.getAppTime()));
		viewHolder.firmwareText.setText(ByteUtils.versionFromInt(item.getFwVersion()));
		
		// getItemCount gives the filtered size while a filter is set, so with 5 matching rows the
		// divider is hidden only at position 4.
		viewHolder.divider.setVisibility(
			position==getItemCount()-1
				? View.GONE
				: View.VISIBLE);
	}
	
	@Override
	public int getItemCount()
	{
		return this.filter!=null
			? this.filteredItems.size()
			: super.getItemCount();
	}
}
