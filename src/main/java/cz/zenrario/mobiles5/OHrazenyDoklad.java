/*
 * Holds one paid document as public fields: identity, dates, the total, the amount still to pay,
 * and the VAT base and tax amounts for each rate slot. An instance is filled from the attributes
 * of an XML element (loadFromXML) or from an ODoklad (init), and copyFrom copies another instance
 * into it. Each of these starts with reset or an equivalent, so any value the source lacks becomes
 * an empty string, zero or an epoch date. isValid depends only on whether id passes
 * GM.isGuidValid.
 */
package cz.zenrario.mobiles5;

import java.util.GregorianCalendar;

import org.xmlpull.v1.XmlPullParser;

public class OHrazenyDoklad
{
	public OHrazenyDoklad()
	{
		reset();
	}
	
	public String id;
	public int typDokladu;
	public String nazev;
	public String cisloDokladu;
	public String prijatyDoklad;
	public String variabilniSymbol;
	
	/**
	 * Each calendar is created once per instance. The shown methods only change its time and never
	 * swap the object, so another instance cannot end up sharing it.
	 */
	public GregorianCalendar datumVystaveni = new GregorianCalendar();
	public GregorianCalendar datumUhrady = new GregorianCalendar();
	public GregorianCalendar datumSplatnosti = new GregorianCalendar();

	public double cenaCelkem;
	public double zbyvaKUhrade;
	
	public double dph0Zaklad;
	
	public double dph1PrvniZaklad;
	public double dph1PrvniDan;
	
	public double dph1DruhaZaklad;
	public double dph1DruhaDan;
	
	public double dph2Zaklad;
	public double dph2Dan;
	
	public String poznamka;
	
	
	public boolean isValid() { return GM.isGuidValid(id); }
	
	
	
	public void copyFrom(OHrazenyDoklad from)
	{
		// A null source clears this instance instead of throwing.
		if (from == null)
			reset();
		else
		{
			id = from.id;
			typDokladu = from.typDokladu;
			nazev = from.nazev;
			cisloDokladu = from.cisloDokladu;
			variabilniSymbol = from.variabilniSymbol;
			prijatyDoklad = from.prijatyDoklad;

			// Copying the millisecond value keeps the two instances' calendars independent:
			// changing one later does not move the other.
			datumVystaveni.setTimeInMillis(from.datumVystaveni.getTimeInMillis());
			datumUhrady.setTimeInMillis(from.datumUhrady.getTimeInMillis());
			datumSplatnosti.setTimeInMillis(from.datumSplatnosti.getTimeInMillis());
			
			cenaCelkem = from.cenaCelkem;
			zbyvaKUhrade = from.zbyvaKUhrade;
			
			dph0Zaklad = from.dph0Zaklad;
			
			dph1PrvniZaklad = from.dph1PrvniZaklad;
			dph1PrvniDan = from.dph1PrvniDan;
			
			dph1DruhaZaklad = from.dph1DruhaZaklad;
			dph1DruhaDan = from.dph1DruhaDan;
			
			dph2Zaklad = from.dph2Zaklad;
			dph2Dan = from.dph2Dan;
			
			poznamka = from.poznamka;
		}
	}
	
	public void reset()
	{
		id = "";
		typDokladu = 0;
		nazev = "";
		cisloDokladu = "";
		prijatyDoklad = "";
		variabilniSymbol = "";
		
		// Zero milliseconds is the Unix epoch, which stands for an unset date here.
		datumVystaveni.setTimeInMillis(0);
		datumUhrady.setTimeInMillis(0);
		datumSplatnosti.setTimeInMillis(0);
		
		cenaCelkem = 0;
		zbyvaKUhrade = 0;
		
		dph0Zaklad = 0;
		
		dph1PrvniZaklad = 0;
		dph1PrvniDan = 0;
		
		dph1DruhaZaklad = 0;
		dph1DruhaDan = 0;
		
		dph2Zaklad = 0;
		dph2Dan = 0;
		
		poznamka = "";
	}
	
	
	
	// načte OHrazenyDoklad z atributů aktuálního XML elementu
	public void loadFromXML(XmlPullParser parser) throws Exception
	{
		// Resetting first means attributes missing from this element keep default values and
		// nothing from an earlier load survives.
		reset();
	  int cnt = parser.getAttributeCount();
	  for (int no = 0; no < cnt; no++)
	  {
	  	String attrName = parser.getAttributeName(no);
	  	String attrValue = parser.getAttributeValue(no);
	  	// Names are matched ignoring case, and unknown attributes are skipped. DPH11 fills the
	  	// first reduced-rate slot and DPH12 the second. A non-numeric TypDokladu makes parseInt
	  	// throw, leaving attributes read before it already set.
	  	if (attrName.equalsIgnoreCase("ID"))
	  		id = attrValue;
	  	else if (attrName.equalsIgnoreCase("TypDokladu"))
	  		typDokladu = Integer.parseInt(attrValue);
	  	else if (attrName.equalsIgnoreCase("Nazev"))
	  		nazev = attrValue;
	  	else if (attrName.equalsIgnoreCase("Cislo"))
	  		cisloDokladu = attrValue;
	  	else if (attrName.equalsIgnoreCase("VarSym"))
	  		variabilniSymbol = attrValue;
	  	else if (attrName.equalsIgnoreCase("PrijatyDoklad"))
	  		prijatyDoklad = attrValue;
	  	else if (attrName.equalsIgnoreCase("DatumVystaveni"))
	  		datumVystaveni.setTimeInMillis(DBase.ensureDbTimeInMillis(attrValue));
	  	else if (attrName.equalsIgnoreCase("DatumUhrady"))
	  		datumUhrady.setTimeInMillis(DBase.ensureDbTimeInMillis(attrValue));
	  	else if (attrName.equalsIgnoreCase("DatumSplatnosti"))
	  		datumSplatnosti.setTimeInMillis(DBase.ensureDbTimeInMillis(attrValue));
	  	else if (attrName.equalsIgnoreCase("CenaCelkem"))
	  		cenaCelkem = GM.parseQty(attrValue);
	  	else if (attrName.equalsIgnoreCase("ZbyvaKUhrade"))
	  		zbyvaKUhrade = GM.parseQty(attrValue);
	  	else if (attrName.equalsIgnoreCase("DPH0Zaklad"))
	  		dph0Zaklad = GM.parseQty(attrValue);
	  	else if (attrName.equalsIgnoreCase("DPH11Zaklad"))
	  		dph1PrvniZaklad = GM.parseQty(attrValue);
	  	else if (attrName.equalsIgnoreCase("DPH11Dan"))
	  		dph1PrvniDan = GM.parseQty(attrValue);
	  	else if (attrName.equalsIgnoreCase("DPH12Zaklad"))
	  		dph1DruhaZaklad = GM.parseQty(attrValue);
	  	else if (attrName.equalsIgnoreCase("DPH12Dan"))
	  		dph1DruhaDan = GM.parseQty(attrValue);
	  	else if (attrName.equalsIgnoreCase("DPH2Zaklad"))
	  		dph2Zaklad = GM.parseQty(attrValue);
	  	else if (attrName.equalsIgnoreCase("DPH2Dan"))
	  		dph2Dan = GM.parseQty(attrValue);
	  	else if (attrName.equalsIgnoreCase("Poznamka"))
	  		poznamka = attrValue;
	  }
	}
	
	
	public void init(ODoklad objDoklad)
	{
		// After reset, datumUhrady stays at the epoch, because ODoklad supplies no payment date
		// here. Any VAT slot with no matching entry in arrDPH stays zero.
		reset();
		id = objDoklad.id;
		typDokladu = objDoklad.typDokladu;
		nazev = objDoklad.nazev;
		cisloDokladu = objDoklad.cisloDokladu;
		prijatyDoklad = objDoklad.prijatyDoklad;
		variabilniSymbol = objDoklad.variabilniSymbol;
		datumVystaveni.setTimeInMillis(objDoklad.datumVytvoreni.getTimeInMillis());
		datumSplatnosti.setTimeInMillis(objDoklad.datumSplatDod.getTimeInMillis());
		cenaCelkem = objDoklad.cenaCelkem;
		// The check is "> 0", so a negative value also falls back to the total. For example,
		// zbyvaKUhrade 0 with cenaCelkem 1210 gives 1210.
		zbyvaKUhrade = (objDoklad.zbyvaKUhrade > 0 ? objDoklad.zbyvaKUhrade : objDoklad.cenaCelkem); //není-li zbývá k úhradě vyplněno, použije se celková cena
		for (ODokladPolozkaDPH objDPHP : objDoklad.arrDPH) //naplnit údaje o základu a dani DPH
		{
			// Kind 1 fills dph2, kind 2 stores only a base in dph0, and kind 0 is split by
			// povahaID. Any other kind is ignored. If several entries map to the same slot, the
			// last one overwrites the earlier ones.
			switch (objDPHP.sazbaDPH.druhSazbyDPH)
			{
				case 1:
					dph2Zaklad = objDPHP.cenaZaklad;
					dph2Dan = objDPHP.cenaDPH;
					break;
				case 0:
					if (GM.isGuidValid(objDPHP.sazbaDPH.povahaID))
					{ //druháDPH snížená
						dph1DruhaZaklad = objDPHP.cenaZaklad;
						dph1DruhaDan = objDPHP.cenaDPH;
					}
					else //prvníDPH snížená
					{
						dph1PrvniZaklad = objDPHP.cenaZaklad;
						dph1PrvniDan = objDPHP.cenaDPH;
					}
					break;
				case 2:
					dph0Zaklad = objDPHP.cenaZaklad;
					break;
			}
		}
		poznamka = objDoklad.poznamka;
	}
}
