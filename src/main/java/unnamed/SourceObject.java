/*
 * Stores a required source object, rejecting null with IllegalArgumentException; toString prints
 * the class name and source.
 */
package unnamed;

public class SourceObject {
    public transient Object source;

    public SourceObject(Object source) {
        if (source == null) {
            throw new IllegalArgumentException();
        } else {
            this.source = source;
        }
    }

    public String toString() {
        return (new StringBuffer()).append(this.getClass().getName()).append("[source=").append(this.source).append("]").toString();
    }
}
