/*
 * A Message that adds a type string and an integer mode parsed from text, and toString appends
 * both after the Message text.
 */
package unnamed;

public final class ModeItem extends Message
{

    public String type;
    public int mode;

    /*
    * constructor
    */
    public ModeItem(Object userData, String type, String subtype, String text, String from, String intType)
    {
        super(userData, type, subtype, text);
        // This field receives the from argument, while the type argument goes only to the Message
        // constructor.
        this.type = from;
        // Integer.parseInt throws NumberFormatException when intType is null or not a decimal
        // integer.
        mode = Integer.parseInt(intType);
    }

    /*
    * returns user-friendly String describing object
    */
    public final String toString()
    {
        return new StringBuffer().append(super.toString()).append(" type:").append(type).append(" mode:").append(mode).toString();
    }
}
