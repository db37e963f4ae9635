/*
 * Exception type that only passes its message to AppException2's constructor.
 */
package unnamed;

public final class LabelItem2 extends AppException2
{
    public LabelItem2(String message)
    {
        super(message);
    }
}
