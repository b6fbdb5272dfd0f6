package kmi.tools;

/**
* Various utility functions
*/
public class StrUtil
{
    /**
    * Chops up a string into sub tokens.
    *
    * @param s Source string.
    * @param separator Character which separates tokens.
    * @return Array with tokens.
    */
    public static String[] getTokens(String s, char separator)
    {
	if (s == null)
	    return new String[0];

	if (s.length() == 0)
	    return new String[0];

	int i;
	// Counting starts at 1 and skips the last character, so a trailing separator adds no token.
	// "a,b," gives "a" and "b"; "a,,b" gives three tokens with an empty middle one; ",a" gives ""
	// and "a".
	int noTokens = 1;

	for (i = s.length() - 2; i >= 0; i--)
	{
	    if (s.charAt(i) == separator)
		noTokens++;
	}

	String [] tokens = new String[noTokens];

	i = 0;
	for (int n = 0; n < noTokens; n++)
	{
	    int j = s.indexOf(separator, i);
	    // The last token runs to the end of the string.
	    if (j == -1)
	    {
		tokens[n] = s.substring(i);
		return tokens;
	    }
	    
	    tokens[n] = s.substring(i, j);
	    i = j + 1;
	}

	return tokens;
    }



    /**
    * Chops up a string into sub tokens where these are trimmed.
    * That is every token then shows no leading and trailing spaces.
    *
    * @param s Source string.
    * @param separator Character which separates tokens.
    * @return Array with tokens, no token shows leading/trailing spaces.
    */
    public static String[] getTrimmedTokens(String s, char separator)
    {
	// getTokens fills every slot with a substring, so trim never meets null.
	String[] tokens = getTokens(s, separator);

	for (int i = 0; i < tokens.length; i++)
	    tokens[i] = tokens[i].trim();

	return tokens;
    }


    /** Replaces every occurrence of $tag$ in s by value. */
    public static String tokenize(String s, String tag, String value)
    {
	StringBuffer tagText = new StringBuffer(s);

	// e.g. tokenize("Hi $name$", "name", "Bob") gives "Hi Bob". With no tag found, s is returned
	// unchanged; a null value removes the tag.
	if (stringBufferReplace(tagText, 0, "$"+tag+"$", value))
	    return tagText.toString();
	
	return s;
    }

    /**
    * Replace all occurrences of a string by a new string in a string buffer.
    * An occurrence is deleted when <code>newString</code> equals <code>null</code>.
    *
    * @param data Text to process.
    * @param index Start position of search.
    * @param oldString Search string.
    * @param newString String replaces search string.
    * @return <code>true</code> when string replaced has succeeded.
    */
    public static boolean stringBufferReplace(StringBuffer data, int index, String oldString, String newString)
    {
	boolean replaced = false;

	for (;;)
	{
	    index = stringBufferSearch(data, index, oldString);
	    if (index == -1)
		break;

	    replaced = true;
	    if (newString != null)			// 'Replace' by new string
	    {
		data.replace(index, index+oldString.length(), newString);
		// The search resumes after the inserted text, so a newString that contains oldString is
		// not replaced again. On deletion the index stays, and text before it is not rescanned:
		// deleting "ab" from "aabb" leaves "ab".
		index += newString.length();
	    }
	    else					// 'Replace' by deleting old string
		data.delete(index, index+oldString.length());
	}

	return replaced;
    }


    /**
    * Replace all occurrences of a string by a new string in a string buffer
    * in a case insensitive way, that is upper or lower case doesn't matter.
    * An occurrence is deleted when <code>newString</code> equals <code>null</code>.
    *
    * @param data Text to process.
    * @param index Start position of search.
    * @param oldString Search string.
    * @param newString String replaces search string.
    * @return <code>true</code> when string replaced has succeeded.
    */
    public static boolean stringBufferReplaceIgnoreCase(StringBuffer data, int index, String oldString, String newString)
    {
	boolean replaced = false;
	// The search expects a lowercase pattern, so it is lowered once here.
	String stringLower = oldString.toLowerCase();

	for (;;)
	{
	    index = stringBufferSearchIgnoreCase(data, index, stringLower);
	    if (index == -1)
		break;

	    replaced = true;
	    if (newString != null)			// 'Replace' by new string
	    {
		data.replace(index, index+stringLower.length(), newString);
		index += newString.length();
	    }
	    else					// 'Replace' by deleting old string
		data.delete(index, index+stringLower.length());
	}

	return replaced;
    }

    /**
    * Search for a string inside a string buffer
    *
    * @param data String buffer which is search
    * @param index Start position of search
    * @param findString String to search for
    * @return Index of found text, -1 means not found
    */
    public static int stringBufferSearch (StringBuffer data, int index, String findString)
    {
	// lastIndex is the index of the pattern's last character, e.g. 2 for "abc".
	int lastIndex = findString.length()-1;
	int indexData;
	int dataLen = data.length();

	// For "abc" in data of length 5, index 3 gives 3+2=5 and returns -1.
	if (index+lastIndex >= dataLen)		// Not enough list elements left to search in.
	    return -1;

	int indexEnd = dataLen-findString.length();
	int j;

	for (indexData=index; indexData<=indexEnd; indexData++)
	{
	    // First and last characters are compared before the middle as a quick reject. A
	    // one-character pattern matches on these tests alone.
	    if (data.charAt(indexData) == findString.charAt(0))	// 1st character equal ?
	    {
		if (data.charAt(indexData+lastIndex) == findString.charAt(lastIndex))
		{
		    for (j=1; j<lastIndex; j++)
		    {
			if (data.charAt(indexData+j) != findString.charAt(j))
			    break;
		    }
		    // j reaches lastIndex only if every middle character matched.
		    if (j >= lastIndex)
			return indexData;
		}
	    }
	}

	return -1;
    }


    /**
    * Same as <code>stringBufferSearch</code>, only case insensitive
    * for alphabetic characters.
    *
    * @param data String buffer which is search.
    * @param index Start position of search.
    * @param findString String to search for.
    * @return Index of found text, -1 means not found.
    * @see stringBufferSearch
    */

    public static int stringBufferSearchIgnoreCase (StringBuffer data, int index, String findString)
    {
	// Only the data characters are lowered, so findString must already be lowercase.
	int lastIndex = findString.length()-1;
	int indexData;
	int dataLen = data.length();

	if (index+lastIndex >= dataLen)	// Not enough list elements left to search in.
	    return -1;

	int indexEnd = dataLen-findString.length();
	int j;

	for (indexData=index; indexData<=indexEnd; indexData++)
	{
	    if (Character.toLowerCase(data.charAt(indexData)) == findString.charAt(0))	// 1st character equal ?
	    {
		if (Character.toLowerCase(data.charAt(indexData+lastIndex)) == findString.charAt(lastIndex))
		{
		    for (j=1; j<lastIndex; j++)
		    {
			if (Character.toLowerCase(data.charAt(indexData+j)) != findString.charAt(j))
			    break;
		    }
		    if (j >= lastIndex)
			return indexData;
		}
	    }
	}

	return -1;
    }
}
