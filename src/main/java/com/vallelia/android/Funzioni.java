/*
 * Two static string checks with no shared state: one for the ds.…:1 URL form, one for numeric
 * text.
 */
package com.vallelia.android;

public class Funzioni {
	/*-----------------------------------------------------------------------------
	 * Verifica se la URL è di tipo UIDVPN
	 *-----------------------------------------------------------------------------*/
	public static boolean UrlIsUIDVPN(String strUrl) {
		// "ds.casa:1" matches; "ds.casa:10" does not.
		return strUrl.startsWith("ds.") && strUrl.endsWith(":1");
	}

	public static boolean isNumeric(String str)
	{
		try
		{
			// Accepts anything Double.parseDouble parses, such as "1e3", "NaN" or " 12 ".
			Double.parseDouble(str);
		}
		catch(NumberFormatException nfe)
		{
			return false;
		}
		return true;
	}
}
