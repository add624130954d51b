/*
 * Keeps a java.util.Timer and tick-counting state in a ViewModel so they survive configuration
 * changes, and cancels the timer once the ViewModel is cleared.
 */
package com.quarono.transponderapp.views;

import androidx.lifecycle.ViewModel;

import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicInteger;

public class TimerViewModel extends ViewModel
{
	final Timer timer = new Timer();
	volatile TimerTask task = null;
	final AtomicInteger counter = new AtomicInteger(0);
	long lastTick;
	int tickCount;
	
	@Override
	protected void onCleared()
	{
		timer.cancel();
	}
}
