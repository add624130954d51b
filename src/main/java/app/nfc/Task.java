/*
 * execute calls run once per try, and calls hasFatalError only when run returned false.
 */
package app.nfc;

/**
 * One try of a lock session, run by TagTransport.execute.
 */
public interface Task {
    /** Returns true when the session is done. */
    boolean run() throws Exception;

    boolean isCancelled();

    /** Whether the last reply carried an error that another try cannot mend. */
    boolean hasFatalError();
}
