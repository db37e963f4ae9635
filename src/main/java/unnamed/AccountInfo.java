/*
 * Holds a contact's name, a numeric status and a status message. The private constructor and parse
 * both set the name and status through init, so both paths treat the message the same way.
 */
package unnamed;

final public class AccountInfo {
	private int count = 0;
	public long status;
	public String statusMessage;
	public String name;

	private AccountInfo(final String name, final long status,
			final boolean flag, final boolean contains) {
		init(name, status, flag, contains);
	}

	public AccountInfo(final String displayName) {
		// A new account starts with status Session.OFFLINE and both flags false.
		this(displayName, Session.OFFLINE, false, false);
	}

	public final void setStatusMessage(final String statusMessage, final String text) {
		this.statusMessage = statusMessage;
		text.charAt(0);
	}

	public final void addToCount(final int incr) {
		count += incr;
	}

	public final void parse(final String displayName, final String timeStamp,
			final String flag, final String contains) {
		// Each string is converted before init: a timestamp that isn't numeric makes
		// Long.parseLong throw NumberFormatException. A flag counts as true only if its first
		// character is '1', so "10" gives true and "0" gives false. An empty flag string throws on
		// charAt(0).
		init(displayName, Long.parseLong(timeStamp), flag.charAt(0) == '1',
				contains.charAt(0) == '1');
	}

	private void init(final String name, final long status,
			final boolean hadfullname, final boolean hadPhoto) {
		this.name = name;
		this.status = status;
		// statusMessage survives only when status is 99; any other status clears it.
		if (this.status != 99L)
			statusMessage = null;
	}
}
