/*
 * Drives an idle layout and a progress, success or error view from exchange events, with a timeout
 * that returns the screen to idle. Each event updates the views, records a state code in the
 * shared TimerViewModel's tickCount, and replaces the pending ProgressTimeoutTask. Every
 * scheduling increments the model's counter, and a task acts only if its token still matches. As a
 * result, only the most recent timeout hides the progress and clears exchangeDone.
 */
package com.quarono.transponderapp.views;

import app.logic.ColorRes;
import app.logic.IdRes;
import com.quarono.transponderapp.nfc.ApduListener;

import android.app.Activity;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

public class ProgressController {
	
	public interface ProgressState {
		
	}
	
	/**
	 * Shared with each ProgressTimeoutTask, which reads its counter and clears its task.
	 */
	private final TimerViewModel state;
	final Activity activity;
	/**
	 * Set on device or server completion. While true, begin, still-active and error events are
	 * ignored. Only the latest timeout task's run sets it back to false.
	 */
	boolean exchangeDone = false;
	
	public ProgressController(Activity activity, TimerViewModel state, ProgressState progressState) {
		this.activity = activity;
		this.state = state;
	}
	
	final void hideProgress() {
		Log.d("ProgressController", "hideProgress");
		
		// tickCount codes the shown state: 0 idle, 1 running, 2 success, 3 error. A lastTick of 0
		// means no deadline is set.
		state.tickCount = 0;
		state.lastTick = 0;
		
		showIdleLayout();
	}
	
	private boolean isTimerRunning(TimerViewModel model) {
		return model.task != null;
	}
	
	private void showIdleLayout() {
		Log.d("ProgressController", "preHideProgress");
		
		activity.findViewById(IdRes.idleView).setVisibility(View.VISIBLE);
		activity.findViewById(IdRes.progressView).setVisibility(View.INVISIBLE);
		activity.findViewById(IdRes.successImage).setVisibility(View.INVISIBLE);
		activity.findViewById(IdRes.errorView).setVisibility(View.INVISIBLE);
		
		// Removes the keep-screen-on flag that showRunState adds.
		activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}
	
	private void restartProgressTimer(TimerViewModel model, long timeout) {
		Log.d("ProgressController", "restartProgressTimer");
		
		// Cancelling first keeps the replaced task from firing. Even if that task has already
		// queued its UI work, its old token makes the work do nothing.
		stopProgressTimer(model);
		startProgressTimer(model, timeout);
	}
	
	private void showErrorState() {
		Log.d("ProgressController", "showError");
		
		state.tickCount = 3;
		
		activity.findViewById(IdRes.progressView).setVisibility(View.INVISIBLE);
		activity.findViewById(IdRes.successImage).setVisibility(View.INVISIBLE);
		activity.findViewById(IdRes.errorView).setVisibility(View.VISIBLE);
	}
	
	private void showRunState() {
		Log.d("ProgressController", "showRun");
		
		state.tickCount = 1;
		
		activity.findViewById(IdRes.progressView).setVisibility(View.VISIBLE);
		activity.findViewById(IdRes.successImage).setVisibility(View.INVISIBLE);
		activity.findViewById(IdRes.errorView).setVisibility(View.INVISIBLE);
		
		activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}
	
	private void showSuccessState(int colorId) {
		Log.d("ProgressController", "showSuccess");
		
		state.tickCount = 2;

		activity.findViewById(IdRes.progressView).setVisibility(View.INVISIBLE);

		ImageView checkImage = activity.findViewById(IdRes.successImage);
		checkImage.setVisibility(View.VISIBLE);
		checkImage.setColorFilter(activity.getResources().getColor(colorId));
		
		activity.findViewById(IdRes.errorView).setVisibility(View.INVISIBLE);
	}
	
	private void startProgressTimer(TimerViewModel model, long timeout) {
		Log.d("ProgressController", "startProgressTimer " + timeout);
		
		// The new token supersedes the tokens of all earlier tasks.
		int token = model.counter.incrementAndGet();
		model.task = new ProgressTimeoutTask(this, model, token);
		model.timer.schedule(model.task, timeout);
		// Absolute deadline in ms: scheduling at time 1000 with a 5000 ms timeout gives lastTick
		// 6000.
		model.lastTick = System.currentTimeMillis() + timeout;
		Log.d("ProgressController", "startProgressTimer " + timeout + " " + System.currentTimeMillis() + " " + model.lastTick);
	}
	
	private void stopProgressTimer(TimerViewModel model) {
		Log.d("ProgressController", "stopProgressTimer");
		
		if (model.task != null) {
			model.task.cancel();
			model.task = null;
		}
	}
	
	/**
	 * Shows the idle layout only. tickCount, lastTick, the pending task and exchangeDone are left
	 * unchanged, so a pending timeout still fires later.
	 */
	public void resetProgress() {
		showIdleLayout();
	}
	
	/**
	 * Timeouts are 5000 ms while an exchange runs, 2000 ms to show success or error, and 200 ms
	 * after deactivation.
	 */
	public void onExchangeEvent(ApduListener.EndCause event) {
		switch (event) {
			
			case CAUSE_BEGIN: {
				
				Log.d("ProgressController", "exchange begin");
				
				long timeout = 5000;
				
				if (!exchangeDone) {
					
					// A running timer with the run view already up only pushes the timeout back
					// 5000 ms; a pending error or idle timeout gives way to the run view.
					if (isTimerRunning(state) && state.tickCount == 1) {
						restartProgressTimer(state, timeout);
					} else {
						showRunState();
						startProgressTimer(state, timeout);
					}
				}
				
				break;
			}
			
			case CAUSE_STILL_ACTIVE: {
				
				long timeout = 5000;
				
				// Only pushes the timeout back without changing any view; if no task is pending,
				// it simply starts one.
				if (!exchangeDone) {
					restartProgressTimer(state, timeout);
				}
				
				break;
			}
			
			case CAUSE_DEVICE_DONE: {
				Log.d("ProgressController", "exchange with device done");
				
				long timeout = 2000;
				exchangeDone = true;
				showSuccessState(ColorRes.deviceDoneColor);
				restartProgressTimer(state, timeout);
				break;
			}
			
			case CAUSE_END: {
				
				Log.d("ProgressController", "exchange with server done");
				
				long timeout = 2000;
				exchangeDone = true;
				// Server completion follows the same path as device completion, with a different
				// tint.
				showSuccessState(ColorRes.serverDoneColor);
				restartProgressTimer(state, timeout);
				break;
			}
			
			case CAUSE_DEACTIVATED: {
				
				Log.d("ProgressController", "deactivated");
				
				long timeout = 200;
				
				// Hides the progress at once, whatever exchangeDone holds. hideProgress zeroes
				// lastTick, and the restart that follows sets it again.
				hideProgress();
				
				// As the latest task, this 200 ms task repeats the hide and clears exchangeDone,
				// so a new exchange can begin.
				restartProgressTimer(state, timeout);
				
				break;
			}
			
			case CAUSE_COMMUNICATION_ERROR: {
				
				Log.d("ProgressController", "communication error");
				
				long timeout = 2000;
				
				if (!exchangeDone) {
					showErrorState();
					restartProgressTimer(state, timeout);
				}
				
				break;
			}
		}
	}
}
