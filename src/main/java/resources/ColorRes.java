package resources;

import app.logic.R;

/**
 * Color resource identifiers are kept here as plain static int fields.
 */
public abstract class ColorRes {
    public static int deviceDoneColor = R.color.deviceDoneColor;
    public static int serverDoneColor = R.color.serverDoneColor;
}
