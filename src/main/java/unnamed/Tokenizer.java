/*
 * Splits a string into tokens separated by any character of a delimiter set, consuming them from a
 * moving position. Adjacent delimiters collapse, so no empty token comes back. For example,
 * "$1$abc$" with "$" yields "1", then "abc", then a NoSuchElementException. The public constructor
 * passes false for returnDelimiters.
 */
package unnamed;

import java.util.NoSuchElementException;

public final class Tokenizer 
{
    private int position;
    private String input;
    private int length;
    private String delimiters;
    private boolean returnDelimiters;


	public Tokenizer (String input, String delimiters) 
	{
        this(input, delimiters, false);
	}


	private Tokenizer (String input, String delimiters, boolean returnDelimiters) 
	{
	   this.length = input.length();
	   this.input = input;
       this.delimiters = delimiters.toString();
       this.returnDelimiters = returnDelimiters;
       this.position = 0;
	}


    public final boolean hasMoreTokens()
    {
        // Skips a delimiter run by moving position, so a later nextToken starts on the token
        // itself.
        if (!returnDelimiters) 
        {
            while (position < length && delimiters.indexOf(input.charAt(position)) >= 0)
                position++;
        }
        
        if (position < length)
            return true;
        
        return false;
    }


	public final String nextToken() throws NoSuchElementException 
	{
		if (position < length && delimiters.indexOf(input.charAt(position)) >= 0)
		{
		    // In returnDelimiters mode, a single delimiter is returned as its own token.
		    if (returnDelimiters)
                return input.substring(position, ++position);

		    do 
            {
                position++;
            }
		    while (position < length && delimiters.indexOf(input.charAt(position)) >= 0);
		}

		if (position < length)
		{
		    int start = position;

			do 
			{
				position++;
			}
			while (position < length && delimiters.indexOf(input.charAt(position)) < 0);

			return input.substring(start, position);
		}

		throw new NoSuchElementException();
	}

	
	public final int countTokens() 
	{
		int count  = 0;
		int delimiterCount = 0;
		boolean tokenFound = false;
		// Counts from the current position without moving it. Delimiters are added to the count
		// only in returnDelimiters mode.
		int pos = position;
		while (pos < length)
		{
			if (delimiters.indexOf(input.charAt(pos++)) >= 0)
			{
				if (tokenFound)
				{
					count++;
					tokenFound = false;
				}
				delimiterCount++;
			}
			else
			{
				tokenFound = true;
				while (pos < length && delimiters.indexOf(input.charAt(pos)) < 0)
					pos++;
			}
		}
		if (tokenFound)
			count++;
		return returnDelimiters ? count + delimiterCount : count;
	}
}
