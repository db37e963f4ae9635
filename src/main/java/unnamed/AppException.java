package unnamed;

/**
 * The exception message to be shown.
 */
public final class AppException extends Message {
    
    /**
     * Sets the type of this object.
     * @param type Message type.
     * @param body message.
     */
    public AppException(final Object type, final String body, final Exception ex) {
        // The exception argument is not stored; only type and body are kept.
        super(type);
        this.body = body;
    }
}
