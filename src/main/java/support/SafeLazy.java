/*
 * Computes a value on the first getValue call and caches it, so later calls return it without
 * locking. _value holds the Uninitialized marker until then, and it is volatile so other threads
 * see the stored result. The initializer is dropped after its single run, and the lock is either a
 * caller-supplied object or the instance itself.
 */
package support;

import support.checks.Checks;
import support.fn.Initializer;

import kotlin.Lazy;
import kotlin.jvm.internal.DefaultConstructorMarker;

import java.io.Serializable;

final class SafeLazy implements Lazy, Serializable {
    private Initializer initializer;
    private volatile Object _value;
    private final Object lock;

    public SafeLazy(Initializer initializer, Object lock) {
        Checks.checkParam(initializer, "initializer");
        this.initializer = initializer;
        this._value = Uninitialized.INSTANCE;
        this.lock = lock == null ? this : lock;
    }

    @Override
    public boolean isInitialized() {
        return this._value != Uninitialized.INSTANCE;
    }

    @Override
    public Object getValue() {
        Object v1 = this._value;
        if (v1 != Uninitialized.INSTANCE) {
            return v1;
        }
        // Checked again under the lock so the initializer runs only once
        synchronized (this.lock) {
            Object v2 = this._value;
            // A thread that waited on the lock finds the value stored by the thread before it and
            // returns that value.
            if (v2 == Uninitialized.INSTANCE) {
                Initializer f = this.initializer;
                Checks.checkNotNull(f);
                v2 = f.compute();
                this._value = v2;
                // Clearing the initializer releases whatever it references once the value exists.
                this.initializer = null;
            }
            return v2;
        }
    }

    @Override
    public String toString() {
        // The value is printed only if it was already computed, so toString never runs the
        // initializer.
        if (isInitialized()) return String.valueOf(getValue());
        return "Lazy value not initialized yet.";
    }

    public SafeLazy(Initializer initializer, Object obj, int i, DefaultConstructorMarker constructorMarker) {
        // Bit 2 of i forces a null lock, which the main constructor replaces with this;
        // LazyFactory passes 2, so its lazies lock on themselves.
        this(initializer, (i & 2) != 0 ? null : obj);
    }
}
