/*
 * A session reports through emit, which by default forwards synchronously to onTagEvent. The three
 * flag defaults chain, so a host that overrides only isActive sets charging and periodic polling
 * with it.
 */
package app.nfc;

import android.app.Activity;
import android.os.Bundle;

/**
 * Receives the events of a lock session. emit delivers on the calling thread, which for NfcReader
 * is its worker thread.
 */
public interface Host {
    enum Event {
        TAG_FOUND,
        TAG_VALID,
        TAG_LOST,
        STATUS,
        ERROR,
        SUCCESS,
    }

    Activity getActivity();

    void onTagEvent(Event event, Bundle data);

    default boolean isActive() {
        // With no override, isChargeActive and isPeriodic are false too.
        return false;
    }

    /** Whether periodic charging is switched on. */
    default boolean isChargeActive() {
        return isActive();
    }

    /** Whether a session polls the status until it is cancelled instead of presenting files. */
    default boolean isPeriodic() {
        return isChargeActive();
    }

    default void emit(Event event, Bundle data) {
        onTagEvent(event, data);
    }
}
