/*
 * Holds drawable resource ids in public static int fields. Most take their values from the
 * generated R class, while six are fixed literals.
 */
package resources;

import app.logic.R;

public abstract class DrawableRes {
    /**
     * These six fields are integer literals rather than R references, so they do not follow
     * changes in the build's resource table.
     */
    public static int drawable1 = 2130837509;
    public static int drawable2 = 2130837510;
    public static int drawable3 = 2130837511;
    public static int drawable4 = 2130837512;
    public static int drawable5 = 2130837513;
    public static int drawable6 = 2130837514;
    /**
     * The remaining fields are read from R.drawable, and none of the fields is final, so any code
     * can reassign them at runtime.
     */
    public static int iconActive = R.drawable.icon_active;
    public static int iconBatteryLevel0 = R.drawable.icon_battery_level0;
    public static int iconBatteryLevel1 = R.drawable.icon_battery_level1;
    public static int iconBatteryLevel2 = R.drawable.icon_battery_level2;
    public static int iconBatteryLevel3 = R.drawable.icon_battery_level3;
    public static int iconBatteryOther = R.drawable.icon_battery_other;
    public static int iconBoltError = R.drawable.icon_bolt_error;
    public static int iconClosed = R.drawable.icon_closed;
    public static int iconDeleted = R.drawable.icon_deleted;
    public static int iconError = R.drawable.icon_error;
    public static int iconIdle = R.drawable.icon_idle;
    public static int iconLearned = R.drawable.icon_learned;
    public static int iconOpened = R.drawable.icon_opened;
    public static int iconReading = R.drawable.icon_reading;
    public static int iconSuccess = R.drawable.icon_success;
}
