/*
 * Keeps a named, ordered list of AccountInfo entries in a Vector, appended by addItem, read by
 * index, and searched by name through the synchronized indexOfItem.
 */
package unnamed;

import java.util.Vector;

final public class ItemGroup {
    private ItemGroup(String name, boolean flag) {
        this.name = name;
        this.items = new Vector();
    }

    public ItemGroup(String name) {
        this(name, true);
    }

    final public void addItem(AccountInfo item) {
        this.items.addElement(item);
    }

    /**
     * Later items shift down by one, so indices found earlier go stale; an index out of range
     * throws ArrayIndexOutOfBoundsException.
     */
    final public void removeItem(int index) {
        this.items.removeElementAt(index);
    }

    final public boolean isEmpty() {
        return this.items.size() <= 0;
    }

    final public int size() {
        return this.items.size();
    }

    final public AccountInfo getItem(int index) {
        return (AccountInfo) this.items.elementAt(index);
    }

    /**
     * Returns the index of the first item whose name equals buddyName, or -1. A null name on any
     * item checked throws NullPointerException.
     */
    final synchronized public int indexOfItem(String buddyName) {
        for (int i = 0; i < this.items.size(); ++i) {
            if (((AccountInfo) this.items.elementAt(i)).name.equals(buddyName)) {
                return i;
            }
        }

        return -1;
    }

    public String name;
    public Vector items;
}
