/*
 * Message subclass that keeps its two type strings in public fields and adds them to the
 * superclass's toString text.
 */
package unnamed;

public final class TypedItem extends Message {

    public String firstType;
    public String secondType;

    public TypedItem(Object obj, String firstType, String secondType) {
        super(obj, firstType, secondType);
        this.firstType = firstType;
        this.secondType = secondType;
    }

    public final String toString() {
        return super.toString() + " type1:" + firstType + " type2:" + secondType;
    }
}
