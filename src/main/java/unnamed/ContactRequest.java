package unnamed;

/**
 * Slot 0 of items is the request's contact. getContact and getFrom need it set, so a size of 0 or
 * an unset slot makes them fail.
 */
public final class ContactRequest extends Message {
    public AccountInfo[] items;
    public String note;

    public ContactRequest(Object to, int size) {
        super(to);
        this.items = new AccountInfo[size];
        this.note = null;
    }

    public ContactRequest(Object to, AccountInfo contact, String note) {
        this(to, 1);
        setItem(0, contact);
        this.note = note;
    }

    public final void setItem(int index, AccountInfo accountInfo2) {
        this.items[index] = accountInfo2;
    }

    public final AccountInfo getContact() {
        return this.items[0];
    }

    public final String getFrom() {
        return this.items[0].key;
    }
}
