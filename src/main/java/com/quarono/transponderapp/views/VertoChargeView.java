/*
 * Custom layout that implements Host and turns NFC tag events into charge feedback: a status icon,
 * a circular progress ring with percent text, voltage, summary and message lines, plus sound and
 * vibration. onTagEvent takes an event and a Bundle. TAG_FOUND records the tag id and clicks at
 * once; every other case posts its view work to the icon view, so that work runs on the main
 * thread in the order events arrived. Two handlers share the timing: progressHandler steps the
 * progress animation and resetHandler holds delayed returns to idle, and STATUS, ERROR, SUCCESS
 * and TAG_VALID cancel pending reset callbacks before they act. onFinishInflate must run before
 * any event, because it looks up the child views that every other method uses.
 */
package com.quarono.transponderapp.views;

import app.logic.AttrRes;
import app.logic.ByteUtils;
import app.logic.ColorRes;
import app.logic.Feedback;
import app.logic.IdRes;
import app.logic.StringRes;
import app.logic.VibrationHelper;

import app.nfc.BoltState;
import app.nfc.ErrorCode;
import nfc.FeedbackEvent;
import app.nfc.Host;
import app.nfc.Mode;

import resources.DrawableRes;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.nfc.Tag;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.preference.PreferenceManager;

import com.google.android.material.progressindicator.CircularProgressIndicator;

@SuppressLint("DefaultLocale")
public class VertoChargeView extends ConstraintLayout implements Host
{
	private static final String TAG= VertoChargeView.class.getSimpleName();
	
	public interface InteractionListener
	{
		void onReset();
	}
	
	private InteractionListener interactionListener;
	
	private TextView summaryText;
	private TextView titleText;
	private CircularProgressIndicator progressIndicator;
	private TextView percentText;
	private TextView voltageText;
	private TextView messageText;
	private ImageView iconView;
	
	/**
	 * Both handlers are bound to the looper of the thread that constructs the view.
	 */
	private final Handler resetHandler= new Handler();
	private final Handler progressHandler= new Handler();
	
	/**
	 * Current progress value; animateProgress moves it in steps, and setProgress compares new
	 * values against it.
	 */
	private int progress;
	
	/**
	 * Idle image that resets return to; toggleActive switches it between the idle and active
	 * icons.
	 */
	private int iconResource = DrawableRes.iconIdle;
	
	/**
	 * Set when SUCCESS arrives so that a TAG_LOST coming afterwards leaves the result on screen;
	 * TAG_VALID and clearState clear it.
	 */
	private boolean completed;
	
	private boolean developerMode;
	
	/**
	 * When true, the voltage is shown even without developer mode.
	 */
	private boolean active;
	
	private String tagId;
	
	// -------------------------------------------------------------------------
	
	public VertoChargeView( Context context, AttributeSet attrs )
	{
		super(context,attrs);
	}
	
	// -------------------------------------------------------------------------
	
	// Raises the progress by one step per delay until max is reached.
	private void animateProgress( final int max, final int step, final int delay )
	{
		// For example, TAG_VALID sets progress to 20 and calls this with max 50, step 10 and delay
		// 400: it shows 30 at once, 40 and 50 at 400 ms intervals, then stops because 50 is not
		// below max.
		if (this.progress <= max)
		{
			// Math.min stops overshoot, so 45 plus a step of 10 is held at 50.
			this.progress= Math.min(this.progress+step,max);
			// The field is updated first, so setProgress sees no increase and does not cancel this
			// animation's next step.
			setProgress(this.progress);
			if (this.progress < max)
			{
				this.progressHandler.postDelayed(()->animateProgress(max,step,delay),delay);
			}
		}
	}
	
	private void resetState()
	{
		this.iconView.clearAnimation();
		
		// The ring is hidden at once below, and its value is zeroed 200 ms later.
		this.progressIndicator.postDelayed(()->
		{
			this.progressIndicator.setProgress(0);
		},200);
		
		this.progressIndicator.setVisibility(View.INVISIBLE);
		// Pending animation steps are dropped so none can raise the progress after the reset.
		this.progress=0;this.progressHandler.removeCallbacksAndMessages(null);
		this.percentText.setVisibility(GONE);
		this.voltageText.setVisibility(GONE);
	}
	
	// -------------------------------------------------------------------------
	
	private void showStatus( final Bundle data )
	{
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getContext());
		// Until the preference is set, the default comes from ByteUtils.isDebugBuild().
		this.developerMode= preferences.getBoolean("developer",ByteUtils.isDebugBuild());
		
		final int charge = data.getInt("charge");
		final int voltage = data.getInt("voltage");
		final @Nullable String systemId = data.getString("summary");
		final @Nullable String firmware = data.getString("firmware");
		final @Nullable String model = data.getString("productName");
		final @Nullable String deviceName = data.getString("deviceName");
		// Uses the device name when it is non-empty, else the model name, which may be null.
		final String productName = deviceName!=null && !deviceName.isEmpty()
			? deviceName
			: model;
		
		// Bundle.getInt returns 0 for a missing key, so a status without a charge shows 0.
		setProgress(charge);
		if (systemId!=null)
		{
			Log.d(TAG,"onStatusReceived - summary: "+systemId);
			// Without a summary, the voltage text keeps whatever visibility it already had.
			this.summaryText.setVisibility(this.developerMode
				? View.VISIBLE
				: View.GONE);
			this.voltageText.setVisibility(this.developerMode || this.active
				? View.VISIBLE
				: View.GONE);
			this.summaryText.setText(String.format("%s (v%s)",productName,firmware));
			// The voltage is divided by 1000 before the V suffix, so 3712 shows as 3.71V.
			this.voltageText.setText(String.format("%.2fV",voltage/1000F));
		}
		else
		{
			this.summaryText.setVisibility(View.GONE);
		}
	}
	
	// -------------------------------------------------------------------------
	
	private void playFeedback( final FeedbackEvent event, final boolean fromTag )
	{
		SharedPreferences prefs=PreferenceManager.getDefaultSharedPreferences(getContext());
		boolean audioEnabled=prefs.getBoolean("audio_feedback",true);
		// Sound plays only for events flagged as coming from a tag and while the audio preference
		// is on, which defaults to true; the vibration always plays.
		if (fromTag && audioEnabled)
		{
			Feedback.play(event.getSound());
		}
		VibrationHelper.vibrate(getContext(),event.getPattern());
	}
	
	// -------------------------------------------------------------------------
	
	private void clearState()
	{
		// A fuller reset than resetState: it also hides the summary, title and message lines and
		// clears completed. TAG_LOST uses it.
		this.iconView.clearAnimation();
		this.progressIndicator.setProgress(0);
		this.progressIndicator.setVisibility(View.INVISIBLE);
		this.summaryText.setVisibility(View.GONE);
		this.titleText.setVisibility(View.GONE);
		this.percentText.setVisibility(View.GONE);
		this.voltageText.setVisibility(View.GONE);
		this.messageText.setVisibility(View.GONE);
		this.progress=0;this.progressHandler.removeCallbacksAndMessages(null);
		this.completed=false;
	}
	
	private void showError( final Bundle data )
	{
		int resource = DrawableRes.iconError;
		int color = getResources().getColor(ColorRes.colorNegative);
		
		this.messageText.setVisibility(View.VISIBLE);
		this.messageText.setText(data.getString("errorMessage"));
		
		final ErrorCode code = ErrorCode.fromCode(data.getByte("statusCode"));
		final Mode mode = Mode.fromByte(data.getByte("modeByte"));
		final BoltState state = BoltState.fromByte(data.getByte("boltState"));
		final boolean tagEvent = data.getBoolean("playSound");
		// Install mode only changes the colour. A bolt error replaces the icon and the message and
		// plays its own feedback. INCORRECT_STATE only replaces the message text.
		if (mode==Mode.INSTALL)
		{
			color = getResources().getColor(ColorRes.colorAttention);
		}
		else if (state == BoltState.ERROR)
		{
			playFeedback(FeedbackEvent.BOLT_ERROR,tagEvent);
			resource = DrawableRes.iconBoltError;
			color = getResources().getColor(ColorRes.colorAttention);
			
			this.messageText.setText(getContext().getString(StringRes.boltErrorMessage));
		}
		else if (code == ErrorCode.INCORRECT_STATE)
		{
			this.messageText.setText(getContext().getString(StringRes.incorrectStateMessage));
		}
		
		// Skipped on a bolt error, so only one feedback event plays for each error.
		if (state != BoltState.ERROR)
		{
			playFeedback(FeedbackEvent.REJECTED,tagEvent);
		}
		
		this.iconView.setColorFilter(color);
		this.iconView.setImageResource(resource);
	}
	
	private void showPending()
	{
		final int color = getResources().getColor(ColorRes.colorPending);
		// setIndicatorColor takes an array of colours; a single entry gives a solid ring.
		final int colors[]=
		{
			color
		};
		this.iconView.setColorFilter(color);
		this.iconView.setImageResource(this.iconResource);
		this.progressIndicator.setVisibility(View.VISIBLE);
		this.progressIndicator.setProgress(0);this.progress=0;this.progressHandler.removeCallbacksAndMessages(null);
		this.progressIndicator.setIndicatorColor(colors);
		this.percentText.setTextColor(color);
	}
	
	private void showSuccess( final Bundle data )
	{
		if (data.containsKey("infoMessage"))
		{
			this.messageText.setVisibility(View.VISIBLE);
			this.messageText.setText(data.getString("infoMessage"));
		}
		
		int resource= DrawableRes.iconSuccess;
		int color= getResources().getColor(ColorRes.colorSuccessDefault);
		
		final ErrorCode code = ErrorCode.fromCode(data.getByte("statusCode"));
		final Mode mode = Mode.fromByte(data.getByte("modeByte"));
		final BoltState state = BoltState.fromByte(data.getByte("boltState"));
		final boolean tagEvent = data.getBoolean("playSound");
		// A bolt error takes priority over the mode. ASSIGNED_USE also handles added and deleted
		// transponders, while other modes handle only opened and closed. A code that matches
		// nothing keeps the default success icon and colour and plays no feedback.
		if (state == BoltState.ERROR)
		{
			playFeedback(FeedbackEvent.BOLT_ERROR,tagEvent);
			resource = DrawableRes.iconBoltError;
			color = getResources().getColor(ColorRes.colorAttention);
			
			this.messageText.setVisibility(View.VISIBLE);
			this.messageText.setText(getContext().getString(StringRes.boltErrorMessage));
		}
		else if (mode==Mode.ASSIGNED_USE)
		{
			if (code == ErrorCode.TRANSPONDER_ADDED)
			{
				playFeedback(FeedbackEvent.LEARNED,tagEvent);
				resource = DrawableRes.iconLearned;
				color = getResources().getColor(ColorRes.colorPositive);
			}
			else if (code == ErrorCode.TRANSPONDER_DELETED)
			{
				playFeedback(FeedbackEvent.DELETED,tagEvent);
				resource = DrawableRes.iconDeleted;
				color = getResources().getColor(ColorRes.colorNegative);
			}
			else if (code == ErrorCode.OPENED)
			{
				playFeedback(FeedbackEvent.OPENED,tagEvent);
				resource = DrawableRes.iconOpened;
				color = getResources().getColor(ColorRes.colorPositive);
			}
			else if (code == ErrorCode.CLOSED)
			{
				playFeedback(FeedbackEvent.CLOSED,tagEvent);
				resource = DrawableRes.iconClosed;
				color = getResources().getColor(ColorRes.colorNegative);
			}
		}
		else
		{
			if (code == ErrorCode.OPENED)
			{
				playFeedback(FeedbackEvent.OPENED,tagEvent);
				resource = DrawableRes.iconOpened;
				color = getResources().getColor(ColorRes.colorPositive);
			}
			else if (code == ErrorCode.CLOSED)
			{
				playFeedback(FeedbackEvent.CLOSED,tagEvent);
				resource = DrawableRes.iconClosed;
				color = getResources().getColor(ColorRes.colorNegative);
			}
		}
		
		this.iconView.setImageResource(resource);
		this.iconView.setColorFilter(color);
	}
	
	private void scheduleReset()
	{
		// After 3 seconds the view returns to the idle icon with the theme's default tint. Any
		// later event that clears resetHandler cancels this.
		this.resetHandler.postDelayed(()->
		{
			this.progressIndicator.setProgress(0);this.progress=0;this.progressHandler.removeCallbacksAndMessages(null);
			this.progressIndicator.setVisibility(View.INVISIBLE);
			this.summaryText.setVisibility(View.GONE);
			this.titleText.setVisibility(View.GONE);
			this.messageText.setVisibility(View.GONE);
			this.iconView.setImageResource(this.iconResource);
			this.iconView.setColorFilter(ByteUtils.resolveThemeAttr(getContext(),AttrRes.colorIconDefault).data);
			
			// The listener is read when the callback runs, so one set after scheduling is the one
			// notified.
			final InteractionListener listener= this.interactionListener;
			if (listener!=null)
			{
				listener.onReset();
			}
		},3000);
	}
	
	// -------------------------------------------------------------------------
	
	private void setProgress( final int progress )
	{
		// Only a higher value cancels animation steps. For example, a charge of 80 while the
		// animation is at 40 stops it and jumps to 80.
		if (progress > this.progress)
		{
			this.progressHandler.removeCallbacksAndMessages(null);
		}
		
		// Animated progress changes need API 24; older devices set the value directly.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
		{
			this.progressIndicator.setProgress(progress,true);
		}
		else
		{
			this.progressIndicator.setProgress(progress);
		}
		
		this.percentText.setText(String.format("%d%s",progress,"%"));
		
		int color = getResources().getColor(ColorRes.colorPending);
		
		// From 90 upward the icon, ring and percent text turn positive; below that they keep the
		// pending colour.
		if (progress >= 90)
		{
			color = getResources().getColor(ColorRes.colorPositive);
		}
		
		this.iconView.setColorFilter(color);
		this.progressIndicator.setIndicatorColor(color);
		this.percentText.setTextColor(color);
	}
	
	// -------------------------------------------------------------------------
	
	public boolean toggleActive()
	{
		// Returns the new state. resetState also drops any running progress animation, so toggling
		// during a read clears the ring.
		this.active=!this.active;
		this.iconResource = !this.active ? DrawableRes.iconIdle : DrawableRes.iconActive;
		
		this.iconView.setImageResource(this.iconResource);
		this.iconView.setColorFilter(getResources().getColor(ColorRes.colorAttention));
		resetState();
		
		return this.active;
	}
	
	@Override
	public boolean isActive()
	{
		return this.active;
	}
	
	// -------------------------------------------------------------------------
	
	@Override
	protected void onFinishInflate()
	{
		super.onFinishInflate();
		
		// Child views are bound once here, and everything starts hidden except the icon.
		this.summaryText =			findViewById(IdRes.chargeSummary);
		this.titleText =			findViewById(IdRes.chargeTitle);
		this.iconView =				findViewById(IdRes.chargeIcon);
		this.progressIndicator =	findViewById(IdRes.chargeProgress);
		this.percentText =			findViewById(IdRes.chargePercent);
		this.voltageText =			findViewById(IdRes.chargeVoltage);
		this.messageText =			findViewById(IdRes.chargeMessage);
		
		this.progressIndicator.setVisibility(View.INVISIBLE);
		this.progressIndicator.setProgress(0);
		this.summaryText.setVisibility(View.GONE);
		this.titleText.setVisibility(View.GONE);
		this.percentText.setVisibility(View.GONE);
		this.voltageText.setVisibility(View.GONE);
		this.messageText.setVisibility(View.GONE);
	}
	
	// -------------------------------------------------------------------------
	
	public void setInteractionListener( final InteractionListener interactionListener )
	{
		this.interactionListener=interactionListener;
	}
	
	// -------------------------------------------------------------------------
	
	@Override
	public void onTagEvent( final Event event, final Bundle data )
	{
		switch (event)
		{
			case TAG_FOUND:
				// Runs on the calling thread rather than through a post, and expects a Tag stored
				// under the key tag.
				final Tag tag = data.getParcelable("tag");
				this.tagId = ByteUtils.bytesToHex(tag.getId());
				Feedback.playClick();
				break;
			
			case TAG_LOST:
				// Posted, so it runs after any SUCCESS work already queued. Because SUCCESS sets
				// completed before its own post, a finished result is not cleared here.
				this.iconView.post(()->
				{
					if (this.completed)
					{
						return;
					}
					
					// A null bundle or a missing error flag counts as a normal removal and
					// restores the idle icon at once. With the error flag set, the icon turns
					// negative, and 500 ms later it vibrates and restores the idle icon.
					if (data==null || !data.getBoolean("error"))
					{
						this.resetHandler.removeCallbacksAndMessages(null);
						this.iconView.setImageResource(this.iconResource);
						this.iconView.setColorFilter(ByteUtils.resolveThemeAttr(getContext(),
							AttrRes.colorIconDefault).data);
					}
					else
					{
						this.iconView.setColorFilter(getResources().getColor(ColorRes.colorNegative));
						
						this.resetHandler.postDelayed(()->
						{
							VibrationHelper.vibrate(getContext(),
								VibrationHelper.VibrationPattern.TRIPLE_SHORT);
							
							this.iconView.setImageResource(this.iconResource);
							this.iconView.setColorFilter(ByteUtils.resolveThemeAttr(getContext(),
								AttrRes.colorIconDefault).data);
						},500);
					}
					
					// Runs straight away, before the delayed error callback fires.
					clearState();
				});
				
				break;
			
			case TAG_VALID:
				this.resetHandler.removeCallbacksAndMessages(null);
				// Cleared before posting, so a SUCCESS that follows before the post runs keeps it set.
				this.completed=false;
				this.iconView.post(()->
				{
					// The reading icon and its animation appear 200 ms after the pending state is
					// drawn.
					this.iconView.postDelayed(()->
					{
						this.iconView.setImageResource(DrawableRes.iconReading);
						this.iconView.clearAnimation();
						this.iconView.startAnimation(AnimationUtils.loadAnimation(getContext(),
							AttrRes.readingAnimation));
						
						this.percentText.setVisibility(View.VISIBLE);
					},200);
					
					showPending();
					// Starting at 20 makes the first visible step 30; the animation then climbs to
					// 50.
					this.progress=20;animateProgress(50,10,400);
				});
				break;
			
			case STATUS:
				this.resetHandler.removeCallbacksAndMessages(null);
				this.progressHandler.removeCallbacksAndMessages(null);
				// No reset happens here; the ring keeps its last value until showStatus applies
				// the reported charge.
				this.iconView.post(()->showStatus(data));
				break;
			
			case ERROR:
				this.resetHandler.removeCallbacksAndMessages(null);
				this.progressHandler.removeCallbacksAndMessages(null);
				this.iconView.post(()->
				{
					resetState();
					showError(data);
					scheduleReset();
				});
				break;
			
			case SUCCESS:
				this.resetHandler.removeCallbacksAndMessages(null);
				this.progressHandler.removeCallbacksAndMessages(null);
				// Set before the post so that a TAG_LOST posted later, whose check runs after this
				// work, finds it already true.
				this.completed=true;
				this.iconView.post(()->
				{
					resetState();
					showSuccess(data);
					scheduleReset();
				});
				break;
		}
	}
	
	// -------------------------------------------------------------------------
	
	@Override
	public Activity getActivity()
	{
		return null;
	}
}
