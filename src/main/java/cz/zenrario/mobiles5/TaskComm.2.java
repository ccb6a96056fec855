package cz.zenrario.mobiles5;

import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.util.Xml;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import org.xmlpull.v1.XmlSerializer;

class TaskComm extends AsyncTask<Void, Integer, Void> {
	private String strLastErr = "";
	private Context context = null;
	
	String getShipmentXML(final OCiselnaRadaBaliku cisRada, final ODoklad doklad, 
			final SingleAddress from, final SingleAddress to, final ArrayList<ODokladBalik> packs, final int nTotPackCnt) {
		// Returns "" when there is no parcel series or its type has no root element; callers get
		// the same "" on a failure.
		if (cisRada==null)
			return "";
		String xml="";
		try {
			String rootElement="";
			// the parcel series type selects the carrier's root element
			switch (cisRada.typ) {
				case 1: rootElement = "GLS"; break;
				case 14: rootElement = "DHLFSK"; break;
				case 27: rootElement = "DHLFREAPI"; break;
				case 11: rootElement = "MeestParcel"; break;
				case 12: rootElement = "Zasilkovna"; break;
				case 22: rootElement = "SPS"; break;
				case 23: rootElement = "RABEN"; break;
				case 24: rootElement = "Kuryr123"; break;
				case 25: rootElement = "JAPO"; break;
				default: return "";
			}
			// COD is 0 without cash on delivery, the document default when the series forbids
			// editing it, otherwise the value stored under COD in xmlInfo.
			double cod=0;
			if (!cisRada.dobirka) 
				cod = 0;
			else {
				if (!cisRada.canEditCOD()) 
					cod = doklad.getDefaultCOD();
				else
					cod = GM.parseQty(GM.getXmlValue(doklad.xmlInfo, "COD"));
			}
			StringWriter writer = new StringWriter();
			XmlSerializer xmlSerializer = Xml.newSerializer();
			xmlSerializer.setOutput(writer);
			xmlSerializer.startDocument("UTF-8", null);
			xmlSerializer.startTag("", rootElement);
			GM.addXmlElement(xmlSerializer, "PrepravniSluzbaID", cisRada.prepravniSluzbaID);
			GM.addXmlElement(xmlSerializer, "PrepravceStatISO2", new CountryISO(new OFirma(cisRada.prepravceID).provStatKod).ISO2);
			GM.addXmlElement(xmlSerializer, "PackCnt", String.format("%d", nTotPackCnt));
			GM.addXmlElement(xmlSerializer, "PackWgh", GM.formatQty(doklad.getBalikHmotnost(nTotPackCnt)));
			GM.addXmlElement(xmlSerializer, "TotWgh", GM.formatQty(doklad.hmotnostBalikuCelkem));
			GM.addXmlElement(xmlSerializer, "Cislo", doklad.cisloDokladu);
			GM.addXmlElement(xmlSerializer, "VarSym", doklad.getVarSymProExpedici(cisRada));
			// COD is left empty without cash on delivery; GLS (type 1) formats it with 0 to 2
			// decimals, the other carriers with 4.
			GM.addXmlElement(xmlSerializer, "COD", !cisRada.dobirka ? "" : cisRada.typ==1 ? GM.formatQty(cod, 0, 2) : GM.formatQty(cod, 4));
			// GLS gets the total with 2 decimals, every other carrier with 4.
			GM.addXmlElement(xmlSerializer, "CenaCelkem", GM.formatQty(doklad.cenaCelkem, cisRada.typ==1 ? 2 : 4));
			GM.addXmlElement(xmlSerializer, "KodMeny", doklad.kodMeny);
			// SPS (22) and DHLFSK (14) take the note from doklad.param, the others from poznamka.
			GM.addXmlElement(xmlSerializer, "Note", GM.substring(30, cisRada.typ!=22 && cisRada.typ!=14 ? doklad.poznamka : doklad.param));
			GM.addXmlElement(xmlSerializer, "Descr", GM.substring(30, doklad.nazev));
			GM.addXmlElement(xmlSerializer, "ExParam", doklad.param);
			GM.addXmlElement(xmlSerializer, "FromKod", GM.substring(30, from.kod));
			GM.addXmlElement(xmlSerializer, "FromNazev", GM.substring(30, from.nazev));
			GM.addXmlElement(xmlSerializer, "FromKontakt", GM.substring(30, from.kontakt));
			GM.addXmlElement(xmlSerializer, "FromUlice", GM.substring(40, from.ulice));
			// Only DHLFREAPI sends the street name and house number as separate elements.
			if (cisRada.typ==27) {
				GM.addXmlElement(xmlSerializer, "FromUliceNazev", GM.substring(40, from.uliceNazev));
				GM.addXmlElement(xmlSerializer, "FromUliceCislo", GM.substring(40, from.uliceCislo));
			}
			GM.addXmlElement(xmlSerializer, "FromMisto", GM.substring(50, from.misto));
			GM.addXmlElement(xmlSerializer, "FromPsc", GM.substring(10, from.psc));
			GM.addXmlElement(xmlSerializer, "FromStatISO2", GM.substring(3, from.kodStatu.ISO2));
			GM.addXmlElement(xmlSerializer, "FromTel", GM.substring(20, from.tel));
			GM.addXmlElement(xmlSerializer, "FromMail", GM.substring(255, from.mail));
			GM.addXmlElement(xmlSerializer, "ToKod", GM.substring(30, to.kod));
			GM.addXmlElement(xmlSerializer, "ToNazev", GM.substring(30, to.nazev));
			GM.addXmlElement(xmlSerializer, "ToKontakt", GM.substring(30, to.kontakt));
			GM.addXmlElement(xmlSerializer, "ToUlice", GM.substring(40, to.ulice));
			if (cisRada.typ==27) {
				GM.addXmlElement(xmlSerializer, "ToUliceNazev", GM.substring(40, to.uliceNazev));
				GM.addXmlElement(xmlSerializer, "ToUliceCislo", GM.substring(40, to.uliceCislo));
			}
			GM.addXmlElement(xmlSerializer, "ToMisto", GM.substring(50, to.misto));
			GM.addXmlElement(xmlSerializer, "ToPsc", GM.substring(10, to.psc));
			GM.addXmlElement(xmlSerializer, "ToStatISO2", GM.substring(3, to.kodStatu.ISO2));
			GM.addXmlElement(xmlSerializer, "ToTel", GM.substring(20, to.tel));
			GM.addXmlElement(xmlSerializer, "ToMail", GM.substring(255, to.mail));
			switch (cisRada.typ) {
			
			case 27: // DHLFREAPI
			case 14: // DHLFSK
				
				GM.addXmlElement(xmlSerializer, "ProdType", cisRada.param3);
				GM.addXmlElement(xmlSerializer, "AddSvc", cisRada.param4);
				GM.addXmlElement(xmlSerializer, "PackType", cisRada.typObalu); 
				GM.addXmlElement(xmlSerializer, "Vyska", GM.getXmlValue(doklad.xmlInfo, "Vyska"));
				GM.addXmlElement(xmlSerializer, "Delka", GM.getXmlValue(doklad.xmlInfo, "Delka"));
				GM.addXmlElement(xmlSerializer, "Sirka", GM.getXmlValue(doklad.xmlInfo, "Sirka"));
				{
					// The DHL pickup address is built from the firm given by the series'
					// odesilatelID, not from the from address.
					SingleAddress pickup = doklad.getFromAddr(new OFirma(cisRada.odesilatelID), false);
					GM.addXmlElement(xmlSerializer, "PickupNazev", GM.substring(30, pickup.nazev));
					GM.addXmlElement(xmlSerializer, "PickupKontakt", GM.substring(30, pickup.kontakt));
					GM.addXmlElement(xmlSerializer, "PickupUlice", GM.substring(40, pickup.ulice));
					GM.addXmlElement(xmlSerializer, "PickupUliceCislo", pickup.uliceCisloPop);
					GM.addXmlElement(xmlSerializer, "PickupMisto", GM.substring(50, pickup.misto));
					GM.addXmlElement(xmlSerializer, "PickupPsc", GM.substring(10, pickup.psc));
					GM.addXmlElement(xmlSerializer, "PickupStatISO2", GM.substring(3, pickup.kodStatu.ISO2));
					GM.addXmlElement(xmlSerializer, "PickupTel", GM.substring(20, pickup.tel));
					GM.addXmlElement(xmlSerializer, "PickupMail", GM.substring(255, pickup.mail));
				}
				break;
			case 24: // Kuryr123
				GM.addXmlElement(xmlSerializer, "AddSvc", cisRada.param1);
				// continues with the MeestParcel data
			case 11: // MeestParcel
				{
					double deliveryCost = 0;
					Cursor c=null;
					try {
						// Sums only positive line totals of this document's items whose article
						// has TypArtiklu 1; with no matching rows the delivery cost stays 0.
						String sqlSum = String.format("SELECT SUM(CenaCelkem) FROM DokladPolozka WHERE Doklad = ? AND CenaCelkem>0 AND Artikl IN (SELECT ID FROM Artikl WHERE TypArtiklu = %d)", 1);
						c = DBase.db.rawQuery(sqlSum, new String[]{String.valueOf(doklad.id)});
						if (c!=null && c.moveToFirst())
							deliveryCost = DBase.getDouble(c, 0);
						c.close();
						MeestAddress md = to.extractMeestData();
						GM.addXmlElement(xmlSerializer, "ApiKey", cisRada.param2);
						GM.addXmlElement(xmlSerializer, "DelivCost", GM.formatQty(deliveryCost, 4));
						GM.addXmlElement(xmlSerializer, "AdrNazev", to.nazev);
						GM.addXmlElement(xmlSerializer, "AdrKontakt", to.kontakt);
						GM.addXmlElement(xmlSerializer, "AdrUlice", md.uliceNazev);
						GM.addXmlElement(xmlSerializer, "AdrUliceHouse", md.uliceCisPop);
						GM.addXmlElement(xmlSerializer, "AdrUliceApart", md.uliceCisByt);
						GM.addXmlElement(xmlSerializer, "AdrUliceId", md.uliceRefId);
						GM.addXmlElement(xmlSerializer, "AdrMisto", to.misto);
						GM.addXmlElement(xmlSerializer, "AdrMistoId", md.mistoRefId);
						GM.addXmlElement(xmlSerializer, "AdrPsc", to.psc);
						GM.addXmlElement(xmlSerializer, "AdrStat", to.kodStatu.ISO2);
						GM.addXmlElement(xmlSerializer, "AdrTel", to.tel);
						GM.addXmlElement(xmlSerializer, "AdrMail", to.mail);						
						for (final ODokladBalik b:packs) {
							for (final ODokladBalikDetail bd:b.mapDetails.values()) {
								bd.saveToXML(xmlSerializer, true);
							}
						}
					}
					catch (Throwable tt) {
						throw tt;
					}
					finally {
						try {
							if (c != null && !c.isClosed())	c.close();
						}
						catch (Exception e) {
						}
					}
				}
				break;
			case 12: // Zasilkovna
				GM.addXmlElement(xmlSerializer, "AddSvc", cisRada.param4);
				GM.addXmlElement(xmlSerializer, "ToUliceNazev", to.uliceNazev);
				GM.addXmlElement(xmlSerializer, "ToUliceCislo", to.uliceCislo);
				break;
			case 22: // SPS
				GM.addXmlElement(xmlSerializer, "ProdType", cisRada.param3);
				GM.addXmlElement(xmlSerializer, "AddSvc", cisRada.param4);
				break;
			case 23: // RABEN
				GM.addXmlElement(xmlSerializer, "PopisZbozi", cisRada.param2);
				GM.addXmlElement(xmlSerializer, "ProdType", cisRada.param3);
				GM.addXmlElement(xmlSerializer, "AddSvc", cisRada.param4);
				for (final ODokladBalik b:packs) {
					// Same GUID rule as for type 27 below: a missing or invalid tmpID is replaced
					// and kept on the pack.
					if (!GM.isGuidValid(b.tmpID))
						b.tmpID = GM.newGuid();
					xmlSerializer.startTag("", "Balik"); 
						GM.addXmlElement(xmlSerializer, "ID", b.tmpID);
						GM.addXmlElement(xmlSerializer, "XmlExData", b.xmlExData);
					xmlSerializer.endTag(xmlSerializer.getNamespace(), xmlSerializer.getName()); 
				}
				break;
			case 1: // GLS
				{
					GregorianCalendar gc = new GregorianCalendar();
					GM.addXmlElement(xmlSerializer, "AddSvc", cisRada.param1);
					// Calendar.MONTH is zero-based, so January reads 0 and is written as 01.
					GM.addXmlElement(xmlSerializer, "Pickupdate", String.format("%04d-%02d-%02d", gc.get(Calendar.YEAR), gc.get(Calendar.MONTH)+1, gc.get(Calendar.DAY_OF_MONTH)));
					// Timestamp is the same local time written as yyyyMMddHHmmss without
					// separators, with a 24-hour clock.
					GM.addXmlElement(xmlSerializer, "Timestamp", String.format("%04d%02d%02d%02d%02d%02d", gc.get(Calendar.YEAR), gc.get(Calendar.MONTH)+1, gc.get(Calendar.DAY_OF_MONTH), gc.get(Calendar.HOUR_OF_DAY), gc.get(Calendar.MINUTE), gc.get(Calendar.SECOND)));
					GM.addXmlElement(xmlSerializer, "Content", "");
				}
				break;
			case 25: // JAPO
				for (final ODokladBalik db : packs) 
					for (final ODokladBalikDetail bd:db.mapDetails.values()) 
						bd.saveToXML(xmlSerializer, true);
				break;
			}
			// Type 27 shares the DHL case with type 14, so its Balik list is written here after
			// the switch; type 14 never gets Balik elements.
			if (cisRada.typ==27) {
				for (final ODokladBalik b:packs) {
					// A pack without a valid tmpID gets a new GUID stored on the pack object
					// itself, so the ID written here stays with that pack afterwards.
					if (!GM.isGuidValid(b.tmpID))
						b.tmpID = GM.newGuid();
					xmlSerializer.startTag("", "Balik"); 
						GM.addXmlElement(xmlSerializer, "ID", b.tmpID);
						GM.addXmlElement(xmlSerializer, "XmlExData", b.xmlExData);
					// endTag with the serializer's current namespace and name closes the innermost
					// open element, which here is Balik.
					xmlSerializer.endTag(xmlSerializer.getNamespace(), xmlSerializer.getName()); 
				}
			}
			// Closes the root carrier element opened by startTag(rootElement).
			xmlSerializer.endTag(xmlSerializer.getNamespace(), xmlSerializer.getName()); 
			xmlSerializer.endDocument();
			xmlSerializer.flush(); 
			xml = writer.toString();
		}
		catch (Exception e) {
			synchronized (strLastErr) {
				strLastErr = String.format("%s\n\n%s", context.getString(R.string.errExportData), e.getMessage());
			}
			publishProgress(-3);
		}
		return xml;
	}	

}
