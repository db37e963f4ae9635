package unnamed;

/**
 * The exception message to be shown.
 */
public final class AppException extends Message {
    
    /**
     * Sets the source of this object.
     * @param source Message source.
     * @param body message.
     */
    public AppException(final Object source, final String body, final Exception ex) {
        // The exception argument is not stored; only source and body are kept.
        super(source);
        this.body = body;
    }
}
