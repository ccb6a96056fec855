/*
 * Integer indices for label texts, numbered without gaps from 0 to 88 in groups of ten, with
 * LABEL_CNT one past the last index. Interface fields are implicitly public static final, so any
 * class in the package that implements or names the interface can use them as compile-time
 * constants.
 */
package cz.zenrario.mobiles5;

/**
 * Package-private, so only code in this package can reach these constants.
 */
interface LangLabel
{
	// 0-9
	final int DOKLAD = 0;
	final int CISLO = 1;
	final int FAKTURA = 2;
	final int OBJ = 3;
	final int PRODEJKA = 4;
	final int PREVODKA = 5;
	final int PRIJEMKA = 6;
	final int VYDEJKA = 7;
	final int DOBROPIS = 8;
	final int DLPRIJ = 9;

	// 10-19
	final int DLVYD = 10;
	final int DODAVATEL = 11;
	final int ODBERATEL = 12;
	final int DODADDR = 13;
	final int ICO = 14;
	final int DIC = 15;
	final int TEL = 16;
	final int BANKSPOJ = 17;
	final int ZPUSOBPLAT = 18;
	final int ZPUSOBDOD = 19;

	// 20-29
	final int DTVYST = 20;
	final int DTSPLAT = 21;
	final int DTDOD = 22;
	final int DTZP = 23;
	final int VARSYM = 24;
	final int CISLOOBJ = 25;
	final int POPIS = 26;
	final int KATALOG = 27;
	final int KOD = 28;
	final int VYROBCE = 29;

	// 30-39
	final int DRUHZBOZI = 30;
	final int POCET = 31;
	final int MJ = 32;
	final int CENAMJ = 33;
	final int CELKBEZDPH = 34;
	final int CELKSDPH = 35;
	final int CENAMJBEZDPH = 36;
	final int CENAMJSPH = 37;
	final int PREDSLEVOU = 38;
	final int POSLEVE = 39;

	// 40-49
	final int ZAKLADSLEVA = 40;
	final int ZAKLADPREDSLEVOU = 41;
	final int ZAKLADPOSLEVE = 42;
	final int DPHSAZBA = 43;
	final int DPHZAKLAD = 44;
	final int DPHDAN = 45;
	final int DPHCELKEM = 46;
	final int SLEVA = 47;
	final int CELKEM = 48;
	final int CELKEMSUM = 49;

	// 50-59
	final int FOOTOBJEDNAL = 50;
	final int FOOTPREVZAL = 51;
	final int FOOTRAZITKO = 52;
	final int FOOTVYSTAVIL = 53;
	final int FOOTPRNDATE = 54;
	final int FOOTPAGECNT = 55;
	final int DATUM = 56;
	final int PAYM = 57;
	final int EODTITLE = 58;
	final int EOD_FAKTURY = 59;

	// 60-69
	final int EOD_PRODEJKY = 60;
	final int EOD_DOBROPISY = 61;
	final int EOD_OBJ = 62;
	final int EOD_PREVODKY = 63;
	final int EOD_PRIJEMKY = 64;
	final int EOD_VYDEJKY = 65;
	final int EOD_DLPRIJ = 66;
	final int EOD_DLVYD = 67;
	final int EOD_VHOTOVOSTI = 68;
	final int ICDPH = 69;

	// 70-79
	final int BEZDPH = 70;
	final int SDPH = 71;
	final int P0SLEVEMJ = 72;
	final int CELKEMCENA = 73;
	final int CELKEMSLEVA = 74;
	final int KUHRADE = 75;
	final int DPH = 76;
	final int FAKTPRIJ = 77;
	final int EOD_FAKTPRIJ = 78;
	final int NAZEV = 79;

	// 80-89
	final int BARVA = 80;
	final int SORTIMENT = 81;
	final int ZNACKA = 82;
	final int STREDISKO = 83;
	final int ZAKAZKA = 84;
	final int CAROVYKOD = 85;
	final int NABPRIJ = 86;
	final int NABVYD = 87;
	final int HMOTNOST = 88;
	/**
	 * LABEL_CNT equals the number of labels (89) because the indices run from 0 to 88 without
	 * gaps; a new label must take index 89 and this count must rise to 90, or anything sized by it
	 * falls short.
	 */
	final int LABEL_CNT = 89;
}
