package unnamed;

/**
 * Slot 0 of buddies is the request's buddy. getBuddy and getFrom need it set, so a size of 0 or
 * an unset slot makes them fail.
 */
public final class ContactRequest extends Message {
    public AccountInfo[] buddies;
    public String groupName;

    public ContactRequest(Object to, int size) {
        super(to);
        this.buddies = new AccountInfo[size];
        this.groupName = null;
    }

    public ContactRequest(Object to, AccountInfo buddy, String groupName) {
        this(to, 1);
        setBuddy(0, buddy);
        this.groupName = groupName;
    }

    public final void setBuddy(int index, AccountInfo buddy) {
        this.buddies[index] = buddy;
    }

    public final AccountInfo getBuddy() {
        return this.buddies[0];
    }

    public final String getFrom() {
        return this.buddies[0].name;
    }
}
