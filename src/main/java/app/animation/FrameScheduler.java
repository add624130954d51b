/*
 * Declares two calls: one queues a frame callback, one reports whether the caller runs on the
 * owning looper thread.
 */
package app.animation;

/**
 * Posts frame callbacks for AnimationHandler on the thread that owns it.
 */
public interface FrameScheduler {
    void postFrameCallback(Runnable runnable);

    boolean isOnLooperThread();
}
