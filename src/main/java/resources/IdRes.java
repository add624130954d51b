package resources;

import app.logic.R;

/**
 * View id resource identifiers are kept here as plain static int fields.
 */
public abstract class IdRes {
    public static int id1 = 2131296488;
    public static int id2 = 2131296754;
    public static int id3 = 2131296860;
    public static int idleView = R.id.idleView;
    public static int progressView = R.id.progressView;
    public static int successImage = R.id.successImage;
    public static int errorView = R.id.errorView;
}
