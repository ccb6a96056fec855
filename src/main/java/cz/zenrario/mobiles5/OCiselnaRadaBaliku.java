/*
 * Holds one row of the CiselnaRadaBaliku table and turns it into package numbers and check digits.
 * load(String) clears the object, checks the GUID, queries the row and hands the positioned Cursor
 * to load(Cursor), which fills the fields. saveToXML writes the fields and then the sender
 * company, loaded through OFirma from odesilatelID. The field typ picks the branch in both
 * generatePackNo and getCheckDigit. Static helpers build an 18-digit GS1-128 SSCC and a shortened
 * shipment number, and the service methods derive codes from param1, param3 and dobirka.
 */
package cz.zenrario.mobiles5;

import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import java.io.IOException;

import org.xmlpull.v1.XmlSerializer;

// Třída pro tabulku CiselnaRadaBaliku.
public class OCiselnaRadaBaliku {
	/**
	 * Used only to build the SELECT in load(String).
	 */
	private static final String TBL_NAME = "CiselnaRadaBaliku"; // Nazev tabulky v db
	
	/**
	 * After reset this is "", so isValid stays false until a row with a valid GUID has been
	 * loaded.
	 */
	public String id;					// TEXT, Pk
	public String prepravniSluzbaID;	// TEXT
	/**
	 * A value that no case matches, such as -1 after reset, makes generatePackNo return the joined
	 * prefix unchecked and makes getCheckDigit return "?".
	 */
	public int typ;						// INTEGER, typ stitku
	public String kod;					// TEXT
	public String nazev;				// TEXT
	public String prefix;				// TEXT
	public int cisloOd;					// INTEGER
	public int cisloDo;					// INTEGER
	
	public boolean 	dobirka;			// INTEGER, 1=Dobírka
	public boolean	dobirkaZmenaCeny;	// INTEGER, Dobírka - povolit změnu částky dobírky
	public double	hmotnostBaliku;		// REAL
	/**
	 * generatePackNo appends param1 for types 5 and 19. The service-code methods read param1 and
	 * param3.
	 */
	public String	param1; 			// TEXT
	public String	param2; 			// TEXT
	public String	param3; 			// TEXT
	public String	param4; 			// TEXT
	
	public String prepravceID;			// TEXT
	public String odesilatelID;			// TEXT
	public String zpPlatID;				// TEXT
	public String zpDopravyID;			// TEXT
	
	public String bankaKod;
	public String bankaNazev;
	public String bankaNazevUctu;
	public String bankaCisloUctu;
	public String bankaIBAN;
	
	public boolean generovatSSCC;		// INTEGER, generovat GS1-128 SSCC
	public String typObalu;				// TEXT
	/**
	 * copyFrom does not copy this field, so getChosenPackages on a copy still reads the value the
	 * target had before.
	 */
	public String xmlExData;            // TEXT, rozsirujici data

	public OCiselnaRadaBaliku() {
		reset();
	}
	/**
	 * If aID is not a valid GUID or no row matches, the object keeps the defaults from reset.
	 */
	public OCiselnaRadaBaliku(String aID) {
		load(aID);
	}
	/**
	 * The cursor must already sit on a row. This constructor does not move it.
	 */
	public OCiselnaRadaBaliku(Cursor cr) {
		load(cr);
	}
	
	public boolean isValid() {
		return GM.isGuidValid(id);
	}
	
	// Zjisti zda je dobirka (platba na dobirku) a povolena zmena dobirky
	public boolean canEditCOD() {
		return (dobirka && dobirkaZmenaCeny);
	}
	
	// Nastav objekt na defaultni hodnoty
	public void reset() {
		id = "";
		prepravniSluzbaID = "";
		typ = -1;
		kod = "";
		nazev = "";
		prefix = "";
		cisloOd = 0;
		cisloDo = 0;
		dobirka = false;
		dobirkaZmenaCeny = false;
		hmotnostBaliku = 0;
		param1 = "";
		param2 = "";
		param3 = "";
		param4 = "";
		prepravceID = "";
		odesilatelID = "";
		zpPlatID = "";
		zpDopravyID = "";
		bankaKod = "";
		bankaNazev = "";
		bankaNazevUctu = "";
		bankaCisloUctu = "";
		bankaIBAN = "";
		generovatSSCC = false;
		typObalu = "";
		xmlExData = "";
	}
	
	// Zkopiruj data z objektu cr. Pokud je cr = null tak volej reset()
	public void copyFrom(OCiselnaRadaBaliku cr) {
		// A null source gives the same state as a new empty object.
		if (cr == null) {
			reset();
		} else {
			id = cr.id;
			prepravniSluzbaID = cr.prepravniSluzbaID;
			typ = cr.typ;
			kod = cr.kod;
			nazev = cr.nazev;
			prefix = cr.prefix;
			cisloOd = cr.cisloOd;
			cisloDo = cr.cisloDo;
			dobirka = cr.dobirka;
			dobirkaZmenaCeny = cr.dobirkaZmenaCeny;
			hmotnostBaliku = cr.hmotnostBaliku;
			param1 = cr.param1;
			param2 = cr.param2;
			param3 = cr.param3;
			param4 = cr.param4;
			prepravceID = cr.prepravceID;
			odesilatelID = cr.odesilatelID;
			zpPlatID = cr.zpPlatID;
			zpDopravyID = cr.zpDopravyID;
			bankaKod = cr.bankaKod;
			bankaNazev = cr.bankaNazev;
			bankaNazevUctu = cr.bankaNazevUctu;
			bankaCisloUctu = cr.bankaCisloUctu;
			bankaIBAN = cr.bankaIBAN;
			generovatSSCC = cr.generovatSSCC;
			typObalu = cr.typObalu;
			// xmlExData se nekopiruje
		}
	}
	
	// Nacti data ciselne rady baliku; aID = identifikator ciselne rady baliku
	public void load(String aID) {
		// Resetting first means a failed lookup never leaves values from an earlier load.
		reset();
		if (!GM.isGuidValid(aID))
			return;
		Cursor cr = null;
		try {
			// Only the first returned row is used, even if several rows share the ID.
			cr = DBase.db.rawQuery(String.format("SELECT * FROM %s WHERE ID = '%s'", TBL_NAME, aID), null);
			if (cr.moveToFirst()) {
				load(cr);
			}
		} finally {
			// The close runs in finally, so the cursor is released even when load(Cursor) throws.
			// Errors from close itself are ignored.
			try {
				if (cr != null && !cr.isClosed())
					cr.close();
			} catch (Exception ex) {}
		}
	}
	
	// Nacti data ciselne rady baliku; cr = Cursor s definovanymi radky
	public void load(Cursor cr) {
		reset();
		// A cursor that is closed, or before the first row, or past the last row, leaves only the
		// reset defaults.
		if (cr.isClosed() || cr.isBeforeFirst() || cr.isAfterLast())
			return;
		id = DBase.getString(cr, "ID");
		prepravniSluzbaID = DBase.getString(cr, "PrepravniSluzbaID");
		typ = DBase.getInt(cr, "TypStitku");
		kod = DBase.getString(cr, "Kod");
		nazev = DBase.getString(cr, "Nazev");
		prefix = DBase.getString(cr, "Prefix");
		cisloOd = DBase.getInt(cr, "CisloOd");
		cisloDo = DBase.getInt(cr, "CisloDo");
		dobirka = DBase.getBool(cr, "Dobirka");
		dobirkaZmenaCeny = DBase.getBool(cr, "DobirkaPovolitZmenu");
		hmotnostBaliku = DBase.getDouble(cr, "Vaha");
		param1 = DBase.getString(cr, "DruhZasilky1");
		param2 = DBase.getString(cr, "DruhZasilky2");
		param3 = DBase.getString(cr, "DruhZasilky3");
		param4 = DBase.getString(cr, "DruhZasilky4");
		prepravceID = DBase.getString(cr, "Prepravce");
		odesilatelID = DBase.getString(cr, "Odesilatel");
		zpPlatID = DBase.getString(cr, "ZpusobPlatby");
		zpDopravyID = DBase.getString(cr, "ZpusobDopravy");
		bankaKod = DBase.getString(cr, "BankaKod");
		bankaNazev = DBase.getString(cr, "BankaNazev");
		bankaNazevUctu = DBase.getString(cr, "BankaNazevUctu");
		bankaCisloUctu = DBase.getString(cr, "BankaCisloUctu");
		bankaIBAN = DBase.getString(cr, "BankaIBAN");
		generovatSSCC = DBase.getBool(cr, "GenerovatSSCC");
		// typObalu is not read from the cursor, so after a load it stays "".
		xmlExData = DBase.getString(cr, "XmlExData");
	}
	
	// Uloz xml data do streamu serializer
	public void saveToXML(XmlSerializer serializer) throws IllegalArgumentException, IllegalStateException, IOException {
		// Ciselna rada baliku
		serializer.startTag("", "CisRadaBaliku");		// Ciselna rada baliku
		// Only these fields are written. prefix, the number range and the other IDs are left out,
		// apart from the sender written below.
		GM.addXmlElement(serializer, "ID", this.id);								// Identifikator ciselne rady baliku
		GM.addXmlElement(serializer, "PrepravniSluzbaID", this.prepravniSluzbaID);	// Identifikator prepravni sluzby
		// Booleans are written as "1" or "0", and the weight as a quantity with 4 decimal places.
		GM.addXmlElement(serializer, "Typ", String.format("%d", this.typ));		// Typ stitku
		GM.addXmlElement(serializer, "Kod", this.kod);								// Kod ciselne rady baliku
		GM.addXmlElement(serializer, "Nazev", this.nazev);							// Nazev ciselne rady baliku
		GM.addXmlElement(serializer, "Dobirka", (this.dobirka ? "1" : "0"));		// Dobírka
		GM.addXmlElement(serializer, "DobirkaZmena", (this.dobirkaZmenaCeny ? "1" : "0"));	// Povolit změnu částky dobírky
		GM.addXmlElement(serializer, "HmotnostBaliku", GM.formatQty(this.hmotnostBaliku, 4)); // Hmotnost balíku
		GM.addXmlElement(serializer, "Param1", this.param1);						// Vlastní parametr 1
		GM.addXmlElement(serializer, "Param2", this.param2);						// Vlastní parametr 2
		GM.addXmlElement(serializer, "Param3", this.param3);						// Vlastní parametr 3
		GM.addXmlElement(serializer, "Param4", this.param4);						// Vlastní parametr 4
		GM.addXmlElement(serializer, "BankaKod", this.bankaKod);					// Kód banky pro dobírku
		GM.addXmlElement(serializer, "BankaNazev", this.bankaNazev);				// Název banky pro dobírku
		GM.addXmlElement(serializer, "BankaNazevUctu", this.bankaNazevUctu);		// Název bankovního účtu
		GM.addXmlElement(serializer, "BankaCisloUctu", this.bankaCisloUctu);		// Číslo bankovního účtu
		GM.addXmlElement(serializer, "BankaIBAN", this.bankaIBAN);					// IBAN bankovního účtu
		GM.addXmlElement(serializer, "GenerovatSSCC", (this.generovatSSCC ? "1" : "0"));	// Generovat GS1-128 SSCC
		GM.addXmlElement(serializer, "XmlExData", this.xmlExData);					// Xml rozsirujici data
		// Odesilatel
		OFirma of = new OFirma(this.odesilatelID);
		of.saveToXML(serializer, "Odesilatel");
		// This closes CisRadaBaliku only if of.saveToXML has closed every tag it opened.
		serializer.endTag(serializer.getNamespace(), serializer.getName());
	}
	
	@Override
	public String toString() {
		return nazev;
	}

	/**
	 * Builds 17 characters from ip and the serial padded with '0' to 17 - ip.length(), then
	 * appends a mod-10 check digit.
	 */
	static public String generateSSCC(Context context, String ip, int poradoveCislo) throws Exception {
		final int SSCC_LEN = 17;
		String sscc = String.format("%s%s", ip, GM.RStr(SSCC_LEN - ip.length(), String.format("%d", poradoveCislo), '0'));
		
		// Generuj kontrolni cislo (pozice pocitany od konce)
		// vyp = 0
		// pro i = 1 az 17
		//   je-li i liche
		//     pak vyp = vyp + 3 * hodnota{i}
		//     jinak vyp = vyp + 1 * hodnota{i}
		// 
		// kontrolni cislice = 10 - (vyp mod 10)
		int vyp = 0;
		// i counts from the rightmost character, so the last digit, the third-last and so on get
		// weight 3. Example: "00000000000000012" gives 3*2 + 1*1 = 7, so the check digit is 10 - 7
		// = 3.
		for (int i = 0; i < sscc.length(); i++) {
			if ((i % 2) == 0)
				vyp += 3 * (sscc.charAt(sscc.length() - i - 1) - '0');
			else
				vyp += sscc.charAt(sscc.length() - i - 1) - '0';
		}
		vyp = vyp % 10;
		// A sum ending in 0 gets check digit 0 instead of 10.
		if (vyp == 0)
			sscc += '0';
		else
			sscc += String.format("%d", 10 - vyp);
		
		// Any other length, for example when ip is too long, fails with the errPackNoLen message
		// formatted with 18.
		if (sscc.length() != 18)
			throw new Exception(String.format(context.getString(R.string.errPackNoLen), 18));
		
		return sscc;
	}

	/**
	 * The number is built from the field prefix plus idUkonSkl padded with '0' to
	 * lenPoradoveCislo. The local prefix hides the field. strana matters only for type 2 with
	 * dobirka set.
	 */
	public String generatePackNo(Context context, int idUkonSkl, int lenPoradoveCislo, int strana)
		throws Exception {

		String prefix = String.format("%s%s", this.prefix, GM.RStr(lenPoradoveCislo, String.format("%d", idUkonSkl), '0'));

		switch (typ) {
			// Types 1, 3, 4, 10 and 16 only check the length and add no check digit. getCheckDigit
			// computes those digits separately.
			case 1:		// delka 11
				if (prefix.length() != 11)
					throw new Exception(String.format(context.getString(R.string.errPackNoLen), 11));
				return prefix;
			case 3:		// delka 14
				if (prefix.length() != 14)
					throw new Exception(String.format(context.getString(R.string.errPackNoLen), 14));
				return prefix;
			case 4:		// delka 11
				if (prefix.length() != 11)
					throw new Exception(String.format(context.getString(R.string.errPackNoLen), 11));
				return prefix;
			case 16:	// delka 13
				if (prefix.length() != 13)
					throw new Exception(String.format(context.getString(R.string.errPackNoLen), 13));
				return prefix;
			case 5:		// vahovany kontrolni soucet mod 11 + param1 (delka 13)
			{
				// The weights go on the characters from index 2 on, at most nine of them. Example:
				// if only the ninth of these is 1, sum = 7, 7 % 11 = 7 and cc = 4.
				final int[] cnt = { 1, 8, 6, 4, 2, 3, 5, 9, 7 };
				int sum = 0;
				for (int i = 0; i < prefix.length() - 2; i++) {
					if (i >= 9)
						break;
					sum += (prefix.charAt(i + 2) - '0') * cnt[i]; 
				}
				int cc = (11 - (sum % 11));
				// A result of 11 becomes 5 and 10 becomes 0, so cc is always a single digit.
				if (cc == 11) 
					cc = 5; 
				else if (cc == 10) 
					cc = 0;

				prefix += String.format("%d%s", cc, param1);
				// For the total to be 13, the joined prefix must have 12 - param1.length()
				// characters.
				if (prefix.length() != 13)
					throw new Exception(String.format(context.getString(R.string.errPackNoLen), 13));
				return prefix;
			}
			case 10:	// delka 12
				if (prefix.length() != 12)
					throw new Exception(String.format(context.getString(R.string.errPackNoLen), 12));
				return prefix;
			case 2:		// delka 18 vcetne kontrolni cislice
				StringBuilder prefixBuf = new StringBuilder(prefix);
				int idx;
				
				// Characters 8 and 9 are swapped: with strana 0, 54/66/04/68 become 73/75/77/79,
				// and any other strana swaps them back. The prefix must have at least 10
				// characters, or substring throws.
				if (dobirka) {
					idx = 8;
					String f10 = prefix.substring(idx, idx + 2);
					if (strana == 0) {
						if (f10.equals("54"))
							prefixBuf.replace(idx, idx + f10.length(), "73");
						else if (f10.equals("66"))
							prefixBuf.replace(idx, idx + f10.length(), "75");
						else if (f10.equals("04"))
							prefixBuf.replace(idx, idx + f10.length(), "77");
						else if (f10.equals("68"))
							prefixBuf.replace(idx, idx + f10.length(), "79");
					} else {
						if (f10.equals("73"))
							prefixBuf.replace(idx, idx + f10.length(), "54");
						else if (f10.equals("75"))
							prefixBuf.replace(idx, idx + f10.length(), "66");
						else if (f10.equals("77"))
							prefixBuf.replace(idx, idx + f10.length(), "04");
						else if (f10.equals("79"))
							prefixBuf.replace(idx, idx + f10.length(), "68");
					}
				}
				
				// The first two characters are left out of the checksum only. prefixBuf keeps
				// them, and the digit is appended to it.
				idx = 2;			// Preskocit prvni dva znaky
				prefix = prefixBuf.substring(idx);
				
				// Konverze znaku
				prefix = prefix.toUpperCase();
				// Each letter maps to a digit in a cycle of ten (A/K/U to 2, B/L/V to 3, ..., J/T
				// to 1). Any character that is not a letter stays unchanged.
				StringBuilder numbers = new StringBuilder(prefix);
				char ch;
				for (int i = 0; i < numbers.length(); i++) {
					ch = Character.toUpperCase(numbers.charAt(i));
					switch (ch) {
						case 'A':
						case 'K':
						case 'U':
							ch = '2';
							break;
						case 'B':
						case 'L':
						case 'V':
							ch = '3';
							break;
						case 'C':
						case 'M':
						case 'W':
							ch = '4';
							break;
						case 'D':
						case 'N':
						case 'X':
							ch = '5';
							break;
						case 'E':
						case 'O':
						case 'Y':
							ch = '6';
							break;
						case 'F':
						case 'P':
						case 'Z':
							ch = '7';
							break;
						case 'G':
						case 'Q':
							ch = '8';
							break;
						case 'H':
						case 'R':
							ch = '9';
							break;
						case 'I':
						case 'S':
							ch = '0';
							break;
						case 'J':
						case 'T':
							ch = '1';
							break;
						default:
							// nic nemen
							continue;
					}
					numbers.setCharAt(i, ch);
				}

				// Vypocti kontrolni cislici
				int s = 0;
				int cd = 0;
				
				// Even positions from the left are summed once and odd positions twice. Example:
				// "123" gives s = 4 and cd = 2, so (4 + 4) % 10 = 8 and the digit is 2.
				for (int i = 0; i < numbers.length(); i++) {
					if ((i % 2) == 0)
						s += numbers.charAt(i) - '0';
					else
						cd += numbers.charAt(i) - '0';
				}				
				cd = (s + 2 * cd) % 10;

				if (cd == 0)
					prefixBuf.append('0');
				else
					prefixBuf.append(String.format("%d", 10 - cd));

				// The joined prefix must have 17 characters to give 18 with the digit.
				if (prefixBuf.length() != 18)
					throw new Exception(String.format(context.getString(R.string.errPackNoLen), 18));
				return prefixBuf.toString();
			case 19:	// vahovany kontrolni soucet mod 11 + kod zeme (delka 13)
			{
				final int[] vahy = { 8, 6, 4, 2, 3, 5, 9, 7 };
				int sum = 0;
				// The same as type 5, but with eight weights, starting at index 2.
				for (int i = 0; i < prefix.length() - 2 && i < 8; i++) {
					sum += (prefix.charAt(i + 2) - '0') * vahy[i];
				}
				int cc = (11 - (sum % 11));
				if (cc == 11)
					cc = 5;
				else if (cc == 10)
					cc = 0;

				// An empty param1 falls back to "SK". Otherwise param1 is upper-cased and must
				// bring the total to 13.
				prefix += String.format("%d%s", cc, TextUtils.isEmpty(param1) ? "SK" : param1.toUpperCase());
				if (prefix.length() != 13)
					throw new Exception(String.format(context.getString(R.string.errPackNoLen), 13));
				return prefix;
			}
			// The number is returned unchanged and its length is not checked.
			case 0:		// žádný
			default:	// další
				return prefix;
		}
	}
	
	/**
	 * Returns one check character for the given digits according to typ, or "?" for types without
	 * a rule here.
	 */
	public String getCheckDigit(String prefix) {
		int cd;
		switch (typ) {
			case 1:
				cd = 0;
				int s = 0;
				// Positions are 1-based. Odd positions are weighted 3, and 1 is added. Example:
				// "12" gives 3*1 + 2 + 1 = 6, so the digit is 4.
				for (int i = 1; i <= prefix.length(); i++) {
					int cislo = prefix.charAt(i - 1) - '0';
					if ((i % 2) == 0)
						cd += cislo;
					else
						s += cislo;
				}				
				cd = (s * 3 + cd + 1) % 10;
				if (cd > 0)
					cd = 10 - cd;
				return String.format("%c", cd + '0');
			case 3:     // alfanumericka kontrolni cislice (mod 37/36)
				// This is a mod-37/36 check over 36 symbols. The running value starts at 36,
				// reduces after the add, doubles, then reduces by 37. Example: "1" gives 36 + 1 =
				// 37 -> 1, then 2, then 37 - 2 = 35, which is 'Z'.
				String alphabet = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ";
				cd = alphabet.length();
				
				for (int i = 0; i < prefix.length(); i++) {
					// Characters that are not digits or capital letters are treated as lowercase
					// letters.
					int hval = prefix.charAt(i);
					if (hval >= '0' && hval <= '9')
						hval -= '0';
					else if (hval >= 'A' && hval <= 'Z')
						hval -= 'A' - 10;
					else
						hval -= 'a' - 10;
						
					cd += hval;
					if (cd > alphabet.length())
						cd -= alphabet.length();
					cd *= 2;
					if (cd > alphabet.length())
						cd -= alphabet.length() + 1;
				}
				cd = alphabet.length() + 1 - cd;
				// A final value of 36 stands for '0'.
				if (cd == alphabet.length())
					cd = 0;
				return String.format("%c", cd < 10 ? '0' + cd : 'A' + cd - 10);
			case 16:
				cd = 0;
				s = 0;
				// Here even 0-based positions (odd 1-based positions) get weight 3, with no +1.
				// Example: "12" gives 3 + 2 = 5, so the digit is 5.
				for (int i = 0; i < prefix.length(); i++) {
					int cislo = prefix.charAt(i) - '0';
					if ((i % 2) == 0)
						cd += cislo;
					else
						s += cislo;
				}				
				cd = (cd * 3 + s) % 10;
				if (cd > 0)
					cd = 10 - cd;
				return String.format("%c", cd + '0');
			case 4:
				cd = 0;
				s = 0;
				for (int i = 0; i < prefix.length(); i++) {
					int cislo = prefix.charAt(i) - '0';
					if ((i % 2) == 0)
						cd += cislo;
					else
						s += cislo;
				}				
				// This is the same as type 16 but adds 1. For "12" that is 6, so the digit is 4.
				cd = (cd * 3 + s + 1) % 10;
				if (cd > 0)
					cd = 10 - cd;
				return String.format("%c", cd + '0');
			default:
				return "?";
		}
	}
	
	// Prevede cislo zasilky na zkracene cislo zasilky UPS (6 znaku + 5 znaku kodovanych v soustave o zakladu 26, s mezerami)
	public static String getUPSShipmentNumber(String shipmentNumber) {
		// Input shorter than 18 characters returns "".
		if (shipmentNumber == null || shipmentNumber.length() < 18)
			return "";
		try {
			final String znaky = "34789BCDFGHJKLMNPQRSTVWXYZ";
			StringBuilder sb = new StringBuilder(20);
			// Characters 2 to 7 are kept as they are. Characters 10 to 16 are read as one decimal
			// number.
			sb.append(shipmentNumber.substring(2, 8));
			int n = Integer.parseInt(shipmentNumber.substring(10, 17));
			// The number is written as five base-26 symbols, most significant first. Example: 27
			// becomes indices 0,0,0,1,1, which is "33344".
			int num = n / (26 * 26 * 26 * 26);
			n -= num * 26 * 26 * 26 * 26;
			sb.append(znaky.charAt(num));
			num = n / (26 * 26 * 26);
			n -= num * 26 * 26 * 26;
			sb.append(znaky.charAt(num));
			num = n / (26 * 26);
			n -= num * 26 * 26;
			sb.append(znaky.charAt(num));
			num = n / 26;
			sb.append(znaky.charAt(num));
			sb.append(znaky.charAt(n - num * 26));
			// The spaces go in after 4 characters and again after the next four. Example:
			// "ABCDEF33344" becomes "ABCD EF33 344".
			sb.insert(4, " ");
			sb.insert(9, " ");
			return sb.toString();
		} catch (Exception e) {
			// A non-numeric part, or a value too large for five symbols, ends up here as "".
			return "";
		}
	}

	public int GetDHLParcelSKService() {
		int res = 0;

		// An empty or non-integer param3 gives 0.
		if (!TextUtils.isEmpty(param3)) {
			try {
				res = Integer.parseInt(param3);
			} catch (NumberFormatException ex) {
			}
		}
		return res;
	}

	public String GetDPDServiceID(int refundovanaSazbaDPH) {
		// The base is 327 when param1 equals PRIVATE in any letter case, and 101 otherwise.
		String serviceID = param1.equalsIgnoreCase("PRIVATE") ? "327" : "101";
		if (!TextUtils.isEmpty(param3)) {
			try {
				int i = Integer.parseInt(param3);
				// param3 replaces the base only if it parses to an integer from 100 to 1000
				// inclusive.
				if (i >= 100 && i <= 1000)
					serviceID = param3;
			} catch (Exception ex) {
			}
		}
		// For each known pair, the second code is chosen only when dobirka is set and
		// refundovanaSazbaDPH is 0. Example: base 327 with dobirka and rate 0 gives 329, and with
		// rate 1 gives 327. Codes outside the pairs are returned as they are.
		if (serviceID.equals("101") || serviceID.equals("109")) {
			serviceID = (dobirka && refundovanaSazbaDPH == 0) ? "109" : "101";
		} else if (serviceID.equals("327") || serviceID.equals("329")) {
			serviceID = (dobirka && refundovanaSazbaDPH == 0) ? "329" : "327";
		} else if (serviceID.equals("829") || serviceID.equals("831")) {
			serviceID = (dobirka && refundovanaSazbaDPH == 0) ? "831" : "829";
		} else if (serviceID.equals("271") || serviceID.equals("275")) {
			serviceID = (dobirka && refundovanaSazbaDPH == 0) ? "275" : "271";
		} else if (serviceID.equals("337") || serviceID.equals("341")) {
			serviceID = (dobirka && refundovanaSazbaDPH == 0) ? "341" : "337";
		}
		return serviceID;
	}
		
	public String getChosenPackages() {
		// Reads Data inside xmlExData, then VybraneObaly inside that.
		return GM.getXmlValue(GM.getXmlValue(xmlExData, "Data"), "VybraneObaly");
	}
}
