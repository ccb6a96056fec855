/*
 * Holds DPD product codes as three-digit strings. checkService decides whether a code is enabled
 * by the comma list in a card's param4, where entries can name single codes or inclusive numeric
 * ranges.
 */
package cz.zenrario.mobiles5;

import java.util.ArrayList;
import java.util.List;

class DPD 
{
	public static final String SD = "271";
	public static final String SD_COD = "275";
	public static final String STD = "101";
	public static final String STD_COD = "109";
	public static final String SAT = "829";
	public static final String SAT_COD = "831";
	
	public static final String B2C = "327";
	public static final String B2C_COD = "329";

	public static final String PICK = "337";
	public static final String PICK_COD = "341";
	
	/**
	 * Each param4 entry is read by its length. 3 means an exact code (case-insensitive). 4 means
	 * its first character is skipped and the last three compared. 6 means an inclusive range, so
	 * "100199" accepts "101" but not "271". 7 means a range after skipping the first character.
	 * Other lengths are ignored. A non-numeric szService can still match by exact code, but it
	 * never matches a range. Returns on the first match.
	 */
	public static boolean checkService(String szService, String param4) 
	{
		List<String> lst = new ArrayList<String>();
		GM.splitToList(",", param4, lst);
		for (String szCode: lst) 
		{
			switch (szCode.length()) 
			{
			case 3: 
				if (szService.equalsIgnoreCase(szCode))
					return true;
				break;
				
			case 4: 
				if (szService.equalsIgnoreCase(szCode.substring(1)))
					return true;
				break;
				
			case 6: 
				try {
					int nService = Integer.parseInt(szService);
					if ((nService >= Integer.parseInt(szCode.substring(0, 3))) && (nService <= Integer.parseInt(szCode.substring(3, 6))))
						return true;
				} catch(NumberFormatException nfe) {}
				break;
				
			case 7: 
				try {
					int nService = Integer.parseInt(szService);
					if ((nService >= Integer.parseInt(szCode.substring(1, 4))) && (nService <= Integer.parseInt(szCode.substring(4, 7))))
						return true;
				} catch(NumberFormatException nfe) {}
				break;
			}
		}
		
		return false;
	}
}
