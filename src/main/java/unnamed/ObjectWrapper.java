package unnamed;

public final class ObjectWrapper extends Message {
	private ObjectWrapper(final Object mDisplayName) {
		super(mDisplayName);
	}

	/**
	 * mType and From are ignored; only the display object reaches Message.
	 */
	public ObjectWrapper(final Object mDisplayName, final String mType,
			final String From) {
		this(mDisplayName);
	}
}
