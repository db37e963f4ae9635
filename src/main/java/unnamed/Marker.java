/*
 * Holds no state; the constructor ignores its itemName argument.
 */
package unnamed;

public final class Marker
{
    public Marker(String itemName)
    {
    }
}
