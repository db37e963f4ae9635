package unnamed;

/**
 * Describes an error message tied to a service.
 */
public final class ServiceError extends Message {
    /** Service the error is associated with. */
    public int service;

    public ServiceError(Object source, String body, int service) {
        super(source);
        this.body = body;
        this.service = service;
    }

    /**
     * The service prints in hex, so 31 shows as "0x1f". The body is quoted without escaping.
     */
    public final String toString() {
        return (new StringBuffer()).append("Error: message=\"").append(this.body).append("\" service=0x").append(Integer.toHexString(this.service)).toString();

    }
}
