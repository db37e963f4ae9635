/*
 * An exception that only passes its message to AppException2.
 */
package unnamed;

public final class TextLabel extends AppException2 {
	public TextLabel(String message) {
		super(message);
	}
}
