/*
 * Both getters look up a constant by this constant's name. Feedback.Pattern and VibrationPattern
 * must each declare every name here, or valueOf throws IllegalArgumentException.
 */
package nfc;

import app.logic.Feedback;
import app.logic.VibrationHelper;

/**
 * A lock result with the sound and the vibration of the same name.
 */
public enum FeedbackEvent {
    OPENED,
    CLOSED,
    REJECTED,
    BOLT_ERROR,
    LEARNED,
    DELETED;

    public Feedback.Pattern getSound() {
        return Feedback.Pattern.valueOf(name());
    }

    public VibrationHelper.VibrationPattern getPattern() {
        return VibrationHelper.VibrationPattern.valueOf(name());
    }
}
