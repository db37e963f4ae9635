package unnamed;

final public class AccountInfo {
	private int count = 0;
	public long stamp;
	public String value;
	public String key;

	private AccountInfo(final String key, final long stamp,
			final boolean flag, final boolean contains) {
		init(key, stamp, flag, contains);
	}

	public AccountInfo(final String displayName) {
		this(displayName, 1515563606L, false, false);
	}

	public final void setValue(final String value, final String text) {
		this.value = value;
		// text must be non-empty, since charAt(0) throws on an empty string.
		text.charAt(0);
	}

	public final void addToCount(final int incr) {
		count += incr;
	}

	public final void parse(final String displayName, final String timeStamp,
			final String flag, final String contains) {
		// A flag is true only when its first character is '1'. An empty flag or a non-numeric
		// timeStamp throws.
		init(displayName, Long.parseLong(timeStamp), flag.charAt(0) == '1',
				contains.charAt(0) == '1');
	}

	private void init(final String key, final long stamp,
			final boolean hadfullname, final boolean hadPhoto) {
		this.key = key;
		this.stamp = stamp;
		// value survives only when stamp is 99; any other stamp clears it.
		if (this.stamp != 99L)
			value = null;
	}
}
