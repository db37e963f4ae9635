/*
 * Abstract checked exception whose constructor only passes a message to Exception.
 */
package unnamed;

public abstract class AppException2 extends Exception {
    public AppException2(String message) {
        super(message);
    }
}
