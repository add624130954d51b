package resources2;

import app.logic.R;

/**
 * Theme attribute identifiers are kept here as plain static int fields.
 */
public abstract class AttrIds {
    public static int colorNeutral = R.attr.colorNeutral;
}
