/*
 * Named float accessor: subclasses define how a value is read from and written to a target object.
 */
package app.animation;

public abstract class Property {

    final String propertyName;

    public Property(String name) {
        propertyName = name;
    }

    public abstract void setValue(Object object, float value);

    public abstract float getValue(Object object);
}
