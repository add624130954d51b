/*
 * Three callbacks: one for each reply, one for the charge value and one to ask whether to stop.
 */
package app.nfc;

/**
 * Takes the replies of a lock session.
 */
public interface Listener {
    /** Handles a reply, returns true if it is a status reporting full charge. */
    boolean handleResponse(byte[] response, Status partial);

    void reportCharge(int charge);

    boolean isCancelled();
}
