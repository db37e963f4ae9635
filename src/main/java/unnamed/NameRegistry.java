package unnamed;

import java.util.Hashtable;

// Maps nicknames to AccountInfo objects.
public final class NameRegistry
{
    private Hashtable regs;

    public NameRegistry()
    {
        regs = new Hashtable();
    }

    // Does the table contain AccountInfo for the given nickname?
    private boolean contains(String nickname) 
    {
        return regs.containsKey(nickname);
    }

    // Retrieve AccountInfo for the given nickname.
    public final AccountInfo get(String nickname) 
    {
        // Returns null when the nickname has no entry.
        return (AccountInfo)regs.get(nickname);
    }

    // Retrieve AccountInfo for the given nickname. If it doesn't exist, create a new one.
    public final AccountInfo getOrCreate(String nickname)
    {
        // Keeps at most one AccountInfo per nickname, so repeated calls return the same object. A
        // null nickname throws NullPointerException.
        if (!contains(nickname)) {
            regs.put(nickname, new AccountInfo(nickname));
        }
        return get(nickname);
    }
}
