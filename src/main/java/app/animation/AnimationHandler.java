/*
 * Runs animation callbacks once per frame on one looper thread: the first registration requests a
 * frame, each frame runs every callback whose start delay has passed, and the next frame is
 * requested only while callbacks remain. Removal only nulls a slot, and the list is compacted
 * after the frame so iteration indices stay valid. On Android 13 and later a listener keeps the
 * system duration scale mirrored into this handler.
 */
package app.animation;

import android.animation.ValueAnimator;
import android.os.Build;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Choreographer;

import java.util.ArrayList;

public class AnimationHandler {
    private static final ThreadLocal<AnimationHandler> threadLocalHandler
            = new ThreadLocal<>();
    private final FrameCallbackRunner frameCallbackRunner =
            new FrameCallbackRunner();
    private final Runnable frameRunnable = () ->
            frameCallbackRunner.doFrame();
    /**
     * Null entries mark callbacks removed since the last frame, and size counts them until
     * removeNullCallbacks compacts the list.
     */
    final ArrayList<AnimationFrameCallback> animationCallbacks =
            new ArrayList<>();
    long lastFrameTime = 0;
    /**
     * Maps a callback to the uptime in milliseconds that must pass before it runs; a callback with
     * no entry runs every frame.
     */
    private final androidx.collection.SimpleArrayMap delayedCallbackStartTimes =
            new androidx.collection.SimpleArrayMap();
    private FrameScheduler frameScheduler;
    private boolean needsCleanup = false;
    public float durationScale = 1.0f;
    public DurationScaleProvider durationScaleProvider;

    private void removeNullCallbacks() {
        if (!needsCleanup) {
            return;
        }

        // Walking backwards keeps unvisited indices valid as removals shift the tail.
        for (int i = animationCallbacks.size() - 1; i >= 0; i--) {
            if (animationCallbacks.get(i) == null) {
                animationCallbacks.remove(i);
            }
        }

        if (animationCallbacks.size() == 0 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            durationScaleProvider.unregisterListener();
        }
        needsCleanup = false;
    }

    public AnimationHandler(FrameScheduler frameScheduler) {
        this.frameScheduler = frameScheduler;
    }

    /**
     * Lazily creates this thread's handler; the Choreographer scheduler binds it to the calling
     * thread's looper.
     */
    static AnimationHandler getInstance() {
        if (threadLocalHandler.get() == null) {
            threadLocalHandler.set(
                    new AnimationHandler(new ChoreographerFrameScheduler())
            );
        }
        return threadLocalHandler.get();
    }

    /**
     * Due when no start time is pending or it is strictly below now; once due, the entry is
     * dropped. Example: added at 1000 with delay 50 gives 1050; frames at 1040 and 1050 skip it,
     * and 1051 runs it.
     */
    private boolean isCallbackDue(AnimationFrameCallback callback, long currentTime) {
        Long startTime = (Long) delayedCallbackStartTimes.get(callback);
        if (startTime == null) {
            return true;
        }
        if (startTime < currentTime) {
            delayedCallbackStartTimes.remove(callback);
            return true;
        }
        return false;
    }

    void addAnimationCallback(AnimationFrameCallback callback, long delay) {
        if (animationCallbacks.size() == 0) {
            frameScheduler.postFrameCallback(frameRunnable);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                durationScale = ValueAnimator.getDurationScale();
                if (durationScaleProvider == null) {
                    durationScaleProvider = new DurationScaleProviderImpl();
                }
                durationScaleProvider.registerListener();
            }
        }
        // A callback already present is not added twice, but its delay below is still recorded.
        if (!animationCallbacks.contains(callback)) {
            animationCallbacks.add(callback);
        }

        // A delay of zero or less records nothing, leaving any earlier start time for this
        // callback in place.
        if (delay > 0) {
            delayedCallbackStartTimes.put(
                    callback,
                    (SystemClock.uptimeMillis() + delay)
            );
        }
    }

    /**
     * Size is reread each pass, so callbacks added mid-frame run now, and removals only null
     * slots, so none is skipped. Delays use current uptime, not frameTime, and callback return
     * values are ignored.
     */
    void doAnimationFrame(long frameTime) {
        long currentTime = SystemClock.uptimeMillis();
        for (int i = 0; i < animationCallbacks.size(); i++) {
            final AnimationFrameCallback callback = animationCallbacks.get(i);
            if (callback == null) {
                continue;
            }
            if (isCallbackDue(callback, currentTime)) {
                callback.doAnimationFrame(frameTime);
            }
        }
        removeNullCallbacks();
    }

    public float getDurationScale() {
        return durationScale;
    }

    boolean isOnCallingThread() {
        return frameScheduler.isOnLooperThread();
    }

    void removeCallback(AnimationFrameCallback callback) {
        delayedCallbackStartTimes.remove(callback);
        int id = animationCallbacks.indexOf(callback);
        if (id >= 0) {
            // The slot is cleared now and compacted after the next frame.
            animationCallbacks.set(id, null);
            needsCleanup = true;
        }
    }

    /**
     * doAnimationFrame compacts nulls before the size check, so a frame in which every callback
     * was removed posts no further frame and the loop stops.
     */
    private class FrameCallbackRunner {
        void doFrame() {
            lastFrameTime = SystemClock.uptimeMillis();
            doAnimationFrame(lastFrameTime);
            if (animationCallbacks.size() > 0) {
                frameScheduler.postFrameCallback(frameRunnable);
            }
        }
    }

    static final class ChoreographerFrameScheduler implements FrameScheduler {
        private final Choreographer choreographer;
        /**
         * Captured at construction, so isOnLooperThread checks against the constructing thread.
         */
        private final Looper looper = Looper.myLooper();

        ChoreographerFrameScheduler() {
            choreographer = Choreographer.getInstance();
        }

        @Override
        public void postFrameCallback(Runnable runnable) {
            // The vsync timestamp is discarded; the handler uses uptimeMillis as the frame time
            // instead.
            choreographer.postFrameCallback(frameTimeNanos -> runnable.run());
        }

        @Override
        public boolean isOnLooperThread() {
            return Thread.currentThread() == looper.getThread();
        }
    }

    public interface DurationScaleProvider {
        boolean unregisterListener();
        boolean registerListener();
    }

    /**
     * Writes system scale changes into the enclosing handler. Registering again while a listener
     * exists does nothing, and unregistering clears it so a fresh one can be installed later.
     */
    public class DurationScaleProviderImpl implements DurationScaleProvider {

        ValueAnimator.DurationScaleChangeListener durationScaleListener;

        @Override
        public boolean unregisterListener() {
            boolean unregistered = ValueAnimator.unregisterDurationScaleChangeListener(
                    durationScaleListener
            );
            durationScaleListener = null;
            return unregistered;
        }

        @Override
        public boolean registerListener() {
            if (durationScaleListener == null) {
                durationScaleListener = scale ->
                        getAnimationHandler().durationScale = scale;
                return ValueAnimator.registerDurationScaleChangeListener(durationScaleListener);
            }
            return true;
        }

        private AnimationHandler getAnimationHandler() {
            return AnimationHandler.this;
        }

    }

    interface AnimationFrameCallback {
        boolean doAnimationFrame(long frameTime);
    }
}
