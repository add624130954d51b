/*
 * Holds resource IDs as mutable static ints: two lettered literals, plus one field copied from
 * R.xml.
 */
package app.logic;

public abstract class XmlRes {
    public static int xml_a;
    public static int xml_b;
    static {
        xml_a = 2132082696;
        xml_b = 2132082697;
    }
    public static int developerPreferences = R.xml.developer_preferences;
}
