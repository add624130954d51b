package com.quarono.transponderapp.views;

import android.util.Log;

import java.util.TimerTask;

class ProgressTimeoutTask extends TimerTask {
	
	final TimerViewModel state;
	final ProgressController controller;
	final int token;
	
	ProgressTimeoutTask(ProgressController controller, TimerViewModel model, int token) {
		this.controller = controller;
		state = model;
		this.token = token;
	}
	
	@Override
	public void run() {
		
		// Views change and exchangeDone is cleared on the UI thread, by the latest task only.
		controller.activity.runOnUiThread(() -> {
			
			// only the most recently scheduled task may hide the progress
			if (state.counter.get() == token) {
				Log.d("ProgressController", "progressTimeout");
				
				// Lets the next begin event show the run state instead of only extending the
				// timer.
				state.task = null;
				controller.hideProgress();
				controller.exchangeDone = false;
			}
		});
	}
}
