package unnamed;

/** Message containing e-mail account information. */
public final class MailItem extends Message
{
	/** Number of mails. */
	public int mailCount;

	/** Sender's e-mail address. */
	public String address;

	/** E-mail subject. */
	public String subject;

	/**
	 * Creates a message containing mail count.
	 *
	 * @param context context
	 * @param count   mail count
	 */
	public MailItem( Object context, String count )
	{
		super( context );
		// Integer.parseInt throws NumberFormatException if count is null or not a number.
		mailCount = Integer.parseInt( count );
	}

	/**
	 * Creates a message containing mail summary information.
	 * 
	 * @param context context
	 * @param creator sender/recipient
	 * @param address sender's e-mail address
	 * @param subject mail subject
	 */
	public MailItem( Object context, String creator, String address, String subject )
	{
		super( context, null, creator, null );
		// Summary items always carry a zero count.
		mailCount = 0;
		this.address = address;
		this.subject = subject;
	}

	public final String toString()
	{
		// Unset fields print as "null".
		return super.toString() + " mail:" + mailCount + " addr:" + address + " subject:" + subject;
	}
}
