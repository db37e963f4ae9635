/*
 * Record with header fields and a flat pairs array laid out as key, value, key, value. Lookups
 * scan the even slots and can pick a later duplicate of a key. merge folds another table's pairs
 * in: it appends the values of chosen keys that already exist and adds the rest at the end.
 */
package unnamed;

import java.util.Vector;

public final class KeyValueTable {

    public String magic;
    public int length;
    public int service;
    public long status;
    public long sessionId;
    public String[] pairs;

    /**
     * Returns the slot of the key's occurrence numbered startIndex from 0, or -1. Each match
     * lowers the counter, and the slot is returned once the counter drops below 0: pairs
     * {a,1,b,2,a,3} with ("a",1) return 4. pairs must have even length and non-null keys.
     */
    private int findIndex(String key, int startIndex) {
        for (int i = 0; i < pairs.length; i += 2) {
            if (pairs[i].equals(key)) {
                startIndex--;
            }
            if (startIndex < 0) {
                return i;
            }
        }
        return -1;
    }

    public final String getValue(String key, int startIndex) {
        int i;
        if ((i = findIndex(key, startIndex)) < 0) {
            return null;
        } else {
            return pairs[i + 1];
        }
    }

    public final String get(String key) {
        return getValue(key, 0);
    }

    /**
     * A key whose stored value is null counts as absent.
     */
    public final boolean contains(String key) {
        if (get(key) != null) {
            return true;
        } else {
            return false;
        }
    }

    public final void merge(KeyValueTable other, String[] keysToOverride) {
        Vector mergedValues = new Vector<Object>();
        for (int i = 0; i < other.pairs.length; i = i + 2) {
            String otherKey = other.pairs[i];
            String otherValue = other.pairs[i + 1];
            boolean isOverride = false;
            for (int j = 0; j < keysToOverride.length; j++) {
                if (keysToOverride[j].equals(otherKey)) {
                    isOverride = true;
                    break;
                }
            }
            // Override keys already present get the other value appended to their first occurrence
            // in place. All other pairs, including duplicates of existing keys, are queued for
            // appending.
            if (isOverride) {
                int idx;
                if ((idx = findIndex(otherKey, 0)) < 0) {
                    mergedValues.addElement(otherKey);
                    mergedValues.addElement(other.pairs[i + 1]);
                } else {
                    pairs[idx + 1] = new StringBuffer().append(pairs[idx + 1]).append(otherValue).toString();
                }
            } else {
                mergedValues.addElement(otherKey);
                mergedValues.addElement(other.pairs[i + 1]);
            }
        }
        // The array is only reallocated when pairs were queued.
        if (mergedValues.size() > 0) {
            String[] newPairs = new String[pairs.length + mergedValues.size()];
            System.arraycopy(pairs, 0, newPairs, 0, pairs.length);
            for (int i = 0; i < mergedValues.size(); i++) {
                newPairs[pairs.length + i] = (String) mergedValues.elementAt(i);
            }
            pairs = newPairs;
        }
    }
}
