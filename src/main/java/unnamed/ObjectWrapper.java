package unnamed;

public final class ObjectWrapper extends Message {
	private ObjectWrapper(final Object source) {
		super(source);
	}

	/**
	 * oldName and newName are ignored; only the source reaches Message.
	 */
	public ObjectWrapper(final Object source, final String oldName,
			final String newName) {
		this(source);
	}
}
