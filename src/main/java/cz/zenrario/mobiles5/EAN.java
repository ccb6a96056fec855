/*
 * Parses a scanned barcode string into an item code and its extras, steered by configuration
 * fields that must be set before update is called. update can take one of three paths: a weighed
 * code whose code and weight sit at offsets counted from the end; a compound scan read either as
 * GS1 application identifiers or as a tag-delimited part; or a 'code;weight' text. Result fields
 * are cleared at the start of each update, so an instance holds only its last scan. update returns
 * true only from the weighed and tag paths, and copyFrom copies both configuration and the last
 * result.
 */
package cz.zenrario.mobiles5;

import android.text.TextUtils;

import java.text.NumberFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;

public class EAN
{
	// Konfigurace ====================================================
	
	// vahovy EAN: kod a vaha na pozicich dle konfigurace
	public boolean useEANwgh;
	
	// povolene prefixy vahoveho EAN
	public List<String> arrEANpfx = new ArrayList<String>();

	int bcFrom, bcTo;	// offsety jsou v rozsahu 1..n, pocitano od konce kodu
	int wghFrom, wghTo;
	/**
	 * Number of trailing digits of the weight field that lie after the decimal point; 0 reads the
	 * field as a whole number.
	 */
	int wghDecimal;
	
	public boolean useCompoundBC; // slozeny kod (GS1, cast kodu nebo kod;vaha)
	public int useCompoundBC_Len; // minimalni delka kodu pro GS1 / cast kodu
	public boolean useCompoundBC_GS; // ma li se pouzivat kod ve tvaru GS1
	public boolean useCompoundBC_Part; // chci pouze cast kodu
	public String useCompoundBC_PartTagOpen, useCompoundBC_PartTagClose;

	/**
	 * The raw scan as passed to update, kept even when eanCode is cut out of it.
	 */
	public String eanOrgScanned = "";  
	public boolean isGSCode = false;
	public String eanCode = "";
	public double eanWeight = 0;
	
	/**
	 * A millisecond value of 0 in this or dtProduction means no date was parsed; update sets both
	 * that way before parsing.
	 */
	public GregorianCalendar dtExpirace = new GregorianCalendar();
	public String sarze = "";
	public GregorianCalendar dtProduction = new GregorianCalendar();
	public String additionalInfo = "";
	
	/**
	 * Filled only when update runs with noCompoundBC_Part; specialValue17 then holds the six AI 17
	 * characters undecoded.
	 */
	public String specialValue10 = "";
	public String specialValue17 = "";
	
	/**
	 * Marker written into eanCode when update rejects a scan under noCompoundBC_Part.
	 */
	public final static String CODE_NOT_ALLOWED = "CODE_NOT_ALLOWED";

	public EAN()
	{
		reset();
	}
	
	/**
	 * Restores configuration and result defaults; specialValue10/17, dtProduction and
	 * additionalInfo are not touched here, but update clears them itself.
	 */
	public void reset()
	{
		useEANwgh = false;
		arrEANpfx.clear();
		 
		bcFrom = bcTo = wghFrom = wghTo = wghDecimal = 0; 
		
		useCompoundBC = false;
		useCompoundBC_Len = 0;
		useCompoundBC_GS = false;
		useCompoundBC_Part = false;
		useCompoundBC_PartTagOpen = useCompoundBC_PartTagClose = "";
		
		eanOrgScanned = "";
		eanCode = "";
		eanWeight = 0;
		isGSCode = false;
		dtExpirace.setTimeInMillis(0);
		sarze = "";
	}
	
	/**
	 * Prefixes are copied item by item and the expiry by its millisecond value, so the two
	 * instances share neither the list nor the calendar.
	 */
	public void copyFrom(EAN vzor)
	{
		useEANwgh = vzor.useEANwgh;
		arrEANpfx.clear();
		for(String it: vzor.arrEANpfx)
			arrEANpfx.add(it);
		 
		bcFrom = vzor.bcFrom;
		bcTo = vzor.bcTo;
		wghFrom = vzor.wghFrom;
		wghTo = vzor.wghTo;
		wghDecimal = vzor.wghDecimal; 
		
		useCompoundBC = vzor.useCompoundBC;
		useCompoundBC_Len = vzor.useCompoundBC_Len;
		useCompoundBC_GS = vzor.useCompoundBC_GS;
		useCompoundBC_Part = vzor.useCompoundBC_Part;
		useCompoundBC_PartTagOpen = vzor.useCompoundBC_PartTagOpen;
		useCompoundBC_PartTagClose = vzor.useCompoundBC_PartTagClose;

		eanOrgScanned = vzor.eanOrgScanned;
		eanCode = vzor.eanCode;
		eanWeight = vzor.eanWeight;
		isGSCode = vzor.isGSCode;
		dtExpirace.setTimeInMillis(vzor.dtExpirace.getTimeInMillis());
		sarze = vzor.sarze;
	}
	
	// noCompoundBC_Part: AI 10/17 jdou do specialValue10/17, AI 240 do eanCode
	// a nevyhovujici kod se oznaci jako CODE_NOT_ALLOWED
	public boolean update(String svalue, boolean noCompoundBC_Part)
	{
		eanOrgScanned = svalue;
		
		// default assignment, do not choke subsequent logic
		eanCode = eanOrgScanned;
		eanWeight = 1; 
		isGSCode = false;
		dtExpirace.setTimeInMillis(0);
		sarze = "";		
		specialValue10 ="";
		specialValue17 ="";
		dtProduction.setTimeInMillis(0);
		additionalInfo = "";
		
		// Offsets are inclusive at both ends and 1 is the last character; e.g. scan 2812345001234
		// (13 chars) with bcFrom 7, bcTo 12, wghFrom 2, wghTo 6 and wghDecimal 3 gives eanCode
		// 812345 and weight field 00123, read as 0.123.
		if(useEANwgh)
		{
			// kontrola offsetu z konfigurace vuci delce kodu
			if(bcFrom >            eanOrgScanned.length() ||
		       bcFrom <
		       1 ||
		       bcTo >            eanOrgScanned.length() ||
		       bcTo <     1 ||
		       bcTo<=     bcFrom ||
		       wghFrom >            eanOrgScanned.length()    ||
		       wghFrom <     1 ||
		       wghTo >            eanOrgScanned.length()    ||
		       wghTo <     1 ||
		       wghTo<=     wghFrom )
					return false; // invalid EAN 

			// kontrola prefixu
			String upSVal = eanOrgScanned.toUpperCase();
			// Only the scan is uppercased, so letters in a prefix match only in uppercase; an
			// empty prefix list rejects every scan.
			boolean pfxOK = false;
			for(int i=0; i< arrEANpfx.size(); i++)
				if(upSVal.startsWith(arrEANpfx.get(i)))
				{
					pfxOK = true;
					break;
				}
			if( !pfxOK ) 
				return false; // invalid EAN 
			
			// The end index adds 1 back because substring's end is exclusive while offset wghFrom
			// itself belongs to the field.
			String s = eanOrgScanned.substring(eanOrgScanned.length() -wghTo, eanOrgScanned.length() -wghFrom +1);
			if( wghDecimal > 0 )
			{
				StringBuilder sb = new StringBuilder(s);
				// With more digits than decimals the point goes in before the last wghDecimal
				// digits; otherwise the field is left-padded with zeros to wghDecimal digits and
				// prefixed with 0., e.g. 5 with 3 decimals becomes 0.005.
				if( wghDecimal < sb.length() )
					sb.insert(sb.length() -wghDecimal, '.');
				else
				{
					for( int i=0; i < wghDecimal-s.length(); i++ )
						sb.insert(0, '0');
					sb.insert(0, "0.");
				}
				s = sb.toString();
			}
			// A parse failure is swallowed, leaving the default weight 1 set at the start.
			try{ eanWeight = GM.round(Double.parseDouble(s), wghDecimal); }catch(Exception e){}
			if(eanWeight==0) eanWeight = 1; // nulova vaha -> 1
            // Same end-relative, inclusive slicing as the weight field.
            eanCode = eanOrgScanned.substring(eanOrgScanned.length() -bcTo, eanOrgScanned.length() -bcFrom +1);
			
			return true;
		}
		else if( useCompoundBC && useCompoundBC_Len <= eanOrgScanned.length() )
		{
			if( useCompoundBC_GS )
			{
				int i,j;
				String AI;
				i = 0;
				// Each pass reads one AI and its data and moves i past them; e.g. (01), 14 digits,
				// (10)ABC reads the GTIN from index 4, moves i to 18, reads AI 10, then stores ABC
				// in sarze and sets i to the length, ending the loop.
				while( i+2 < eanOrgScanned.length() )
				{
					// preflight
					// eat optional separator
					if(eanOrgScanned.charAt(i) == (char)241 || eanOrgScanned.charAt(i) == 0x1d)
						i++;
					// A bracketed AI is three digits for 240 and two otherwise, and i also skips
					// the brackets: (01) advances 4, (240) advances 5.
					if(eanOrgScanned.charAt(i) == '(' && i+3 < eanOrgScanned.length() )
					{
						if(  i+4 < eanOrgScanned.length() && eanOrgScanned.substring(i+1, i+4).equals("240") )
						{
							AI = eanOrgScanned.substring(i+1, i+4);
							i += 5;
						}
						else
						{
							AI = eanOrgScanned.substring(i+1, i+3);
							i += 4;
						}
					}
					else if( i+3 < eanOrgScanned.length() && eanOrgScanned.substring(i, i+3).equals("240") )
					{
						AI = eanOrgScanned.substring(i, i+3);
						i += 3;
					}
					else
					{
					    // Without brackets only 240 is read as three digits; every other AI is
					    // taken as two.
					    AI = eanOrgScanned.substring(i, i+2);
					    i += 2;
					}
					// end preflight
					
				    if( AI.equalsIgnoreCase("00") )
				    {
				    	// SSCC
				    	isGSCode = true;
				    	// SSCC has a fixed length of 18 characters and GTIN one of 14. A scan too
				    	// short for them is rejected.
				    	if( i+18 > eanOrgScanned.length() )
				    	{
				    		// A field cut short by the end of the scan stops parsing; with
				    		// noCompoundBC_Part the code is also marked as not allowed, as in the
				    		// fixed-length branches below.
				    		if( noCompoundBC_Part )
				    			eanCode = CODE_NOT_ALLOWED;
				    		return false;
				    	}
				    	eanCode = eanOrgScanned.substring(i, i + 18);
				    	i += 18;
				    }
					else if( AI.equalsIgnoreCase("01") ||
							 AI.equalsIgnoreCase("02") )
					{
						// GTIN
						isGSCode = true;
						if( i+14 > eanOrgScanned.length() )
						{
							if( noCompoundBC_Part )
								eanCode = CODE_NOT_ALLOWED;
							return false;
						}
						eanCode = eanOrgScanned.substring(i, i + 14);
						i += 14;
					}
					else if( AI.equalsIgnoreCase("10") ||
					         AI.equalsIgnoreCase("21") )
					{
						// BATCH(LOT),
						// Serial number
						boolean bFound = false;
						// A variable-length field runs up to the next separator or '(' or to the
						// end of the scan.
						for( j = i; j < eanOrgScanned.length(); j++)
						{
							if(eanOrgScanned.charAt(j) == (char)241 || eanOrgScanned.charAt(j) == 0x1d || eanOrgScanned.charAt(j) == '(')
							{
								bFound = true;
								break;
							}
						}
						
						if(bFound)
						{
							// Only AI 10 is diverted under noCompoundBC_Part; AI 21 always goes to
							// sarze, and a later 10 or 21 overwrites an earlier value there.
							if(noCompoundBC_Part && AI.equalsIgnoreCase("10"))
								specialValue10 = eanOrgScanned.substring(i, j);
							else
								sarze = eanOrgScanned.substring(i, j);
						}
						else 
						{
							if(noCompoundBC_Part && AI.equalsIgnoreCase("10"))
								specialValue10 = eanOrgScanned.substring(i);
							else
								sarze = eanOrgScanned.substring(i);
							// Setting j to the length makes i = j end the loop.
							j = eanOrgScanned.length();
						}
						i = j;
					}
					else if( AI.equalsIgnoreCase("17") ||
							 AI.equalsIgnoreCase("15") ||
							 AI.equalsIgnoreCase("16") )
					{
						// EXPIRATION, BEST BEFORE, SELL BY
						if( i+6 > eanOrgScanned.length() )
						{
							if( noCompoundBC_Part )
								eanCode = CODE_NOT_ALLOWED;
							return false;
						}
						// AIs 15 and 16 are still decoded into dtExpirace under noCompoundBC_Part,
						// the same field AI 17 fills otherwise.
						if(noCompoundBC_Part && AI.equalsIgnoreCase("17"))
							specialValue17 = eanOrgScanned.substring(i, i+6);
						else
						{
							int Y, M, D;
							// The two-digit year maps into 2000 to 2099 and the month drops by one
							// because GregorianCalendar months start at 0; non-digit characters
							// make parseInt throw, which update does not catch.
							Y = Integer.parseInt(eanOrgScanned.substring(i, i+2)) + 2000;
							M = Integer.parseInt(eanOrgScanned.substring(i+2, i+4)) - 1;
							D = Integer.parseInt(eanOrgScanned.substring(i+4, i+6));
							// Day 00 means the last day of the month: setting day 1 first puts the
							// calendar in that month so getActualMaximum reports its length, e.g.
							// 30 for month 04.
							if( D == 0 )
							{
								dtExpirace.set(Y, M, 1);
								dtExpirace.set(Y, M, dtExpirace.getActualMaximum(GregorianCalendar.DAY_OF_MONTH));
							}
							else
								dtExpirace.set(Y, M, D);
						}
						i += 6;
					}
					else if( AI.equalsIgnoreCase("11") ) // production date
					{
						if( i+6 > eanOrgScanned.length() )
						{
							if( noCompoundBC_Part )
								eanCode = CODE_NOT_ALLOWED;
							return false;
						}
						int Y, M, D;
						Y = Integer.parseInt(eanOrgScanned.substring(i, i+2)) + 2000;
						M = Integer.parseInt(eanOrgScanned.substring(i+2, i+4)) - 1;
						D = Integer.parseInt(eanOrgScanned.substring(i+4, i+6));
						dtProduction.set(Y,M,D);
						i += 6;
					}
					else if(AI.equalsIgnoreCase("240")) // additional info
					{
						boolean bFound = false;
						for( j = i; j < eanOrgScanned.length(); j++)
						{
							if( eanOrgScanned.charAt(j) == (char)241 || eanOrgScanned.charAt(j) == 0x1d || eanOrgScanned.charAt(j) == '(')
							{
								bFound = true;
								break;
							}
						}
		
						if(bFound)
						{
							if( !noCompoundBC_Part )
								additionalInfo = eanOrgScanned.substring(i, j);
							else
								eanCode =   eanOrgScanned.substring(i, j);
						}
						else  
						{
							if( !noCompoundBC_Part )
								additionalInfo = eanOrgScanned.substring(i);
							else
								eanCode = eanOrgScanned.substring(i); 
							j = eanOrgScanned.length();
						}
						i = j;
					}
					else if(AI.equalsIgnoreCase("91")||
							AI.equalsIgnoreCase("92")||
							AI.equalsIgnoreCase("93")||
							AI.equalsIgnoreCase("94")||
							AI.equalsIgnoreCase("95")||
							AI.equalsIgnoreCase("96")||
							AI.equalsIgnoreCase("97")||
							AI.equalsIgnoreCase("98")||
							AI.equalsIgnoreCase("99")) // company internals
					{
						// AIs 91 to 99 are skipped together with their data up to the next
						// separator or '('.
						boolean bFound = false;
						for( j = i; j < eanOrgScanned.length(); j++)
						{
							if( eanOrgScanned.charAt(j) == (char)241 || eanOrgScanned.charAt(j) == 0x1d || eanOrgScanned.charAt(j) == '(' )
							{
								bFound = true;
								break;
							}
						}
		
						if( bFound )  
							i = j;
						else
							i = eanOrgScanned.length();
					}
				}
			}
			else if( useCompoundBC_Part && (!TextUtils.isEmpty(useCompoundBC_PartTagOpen) || !TextUtils.isEmpty(useCompoundBC_PartTagClose)) )
			{
				// Text after the first opening tag is kept; if the opening tag is absent the whole
				// scan stays.
				if(!TextUtils.isEmpty(useCompoundBC_PartTagOpen))
				{
					int idx = svalue.indexOf(useCompoundBC_PartTagOpen);
					if( idx >= 0 )
						svalue = svalue.substring(idx + useCompoundBC_PartTagOpen.length());
				}

				if(!TextUtils.isEmpty(useCompoundBC_PartTagClose))
				{
					int idx = svalue.indexOf(useCompoundBC_PartTagClose);
					// The closing tag cuts only when found past position 0; e.g. tags [ and ] turn
					// ab[123]cd into 123.
					if( idx > 0 )
						svalue = svalue.substring(0, idx);
				}
				
				eanCode = svalue;
				return true;
			}
		}
		else if( useCompoundBC && eanOrgScanned.matches(".*;.*"))
		{
			String vals[] = eanOrgScanned.split(";", -1);
			eanCode = vals[0];
			// A weight with a decimal comma is read in German format; otherwise US format is tried
			// first, then German. Either way the method returns false.
			NumberFormat fmt = NumberFormat.getNumberInstance(vals[1].indexOf(',') < 0 ? Locale.US : Locale.GERMANY);
			
			// e.g. 4006;1,5 is read with German format and 4006;1.5 with US format, both giving
			// 1.5; an empty weight fails both parses and keeps weight 1.
			try
			{
				eanWeight = fmt.parse(vals[1]).doubleValue();
				return false;
			}
			catch(ParseException e1)
			{
				e1.printStackTrace();
				fmt = NumberFormat.getNumberInstance(Locale.GERMANY);
				
				try
				{
					eanWeight = fmt.parse(vals[1]).doubleValue();
					return false;
				}
				catch(ParseException e2)
				{
					e2.printStackTrace();
				}
			}
		}

		// Under noCompoundBC_Part the scan is rejected unless eanCode differs from the raw scan
		// and both specialValue10 and specialValue17 were filled.
		if( noCompoundBC_Part &&
				(eanCode.equals(eanOrgScanned) ||
				specialValue10.length() == 0 ||
				specialValue17.length() == 0))
			eanCode = CODE_NOT_ALLOWED; 

		// Every path reaching this line returns false, including a GS1 scan parsed to its end.
		return false;
	}
}
