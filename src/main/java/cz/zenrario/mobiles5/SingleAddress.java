/*
 * Holds one address as plain strings plus a country code, and derives parts of the street line.
 * parseUlice splits ulice into a street name and house numbers. extractMeestData reads
 * pipe-separated fields from ulice and misto into a MeestAddress and rewrites those two fields to
 * their readable parts.
 */
package cz.zenrario.mobiles5;

import android.text.TextUtils;

class SingleAddress {
    String id;
    String nazev;
    String ulice;
    String misto;
    String psc;
    String kontakt;
    String tel;
    String mail;
    CountryISO kodStatu = new CountryISO();

    String kod;

    String uliceNazev;
    String uliceCislo;
    String uliceCisloPop;
    String uliceCisloOrient;

    public SingleAddress() {
        reset();
    }

    /**
     * Strings become empty rather than null, so the parse methods can call trim and split
     * directly.
     */
    public void reset() {
        id = "";
        nazev = "";
        ulice = "";
        misto = "";
        psc = "";
        kontakt = "";
        tel = "";
        mail = "";
        kodStatu.reset();
        uliceNazev = uliceCislo = uliceCisloPop = uliceCisloOrient = "";
    }

    public void parseUlice() {
        uliceNazev = ulice.trim();
        uliceCislo = uliceCisloPop = uliceCisloOrient = "";

        int i, iEnd = ulice.length();
        // Scans from the end: "Hlavní 12/3" gives orient "3", then the letter 'í' stops the scan
        // with cislo "12/3", pop "12", nazev "Hlavní". With no letter the trimmed text stays the
        // name; of several separators after the last letter, the leftmost wins.
        for (i = ulice.length()-1; i >= 0; i--) {
            if (ulice.charAt(i) == '/' || ulice.charAt(i) == '\\' || ulice.charAt(i) == '-') {
                uliceCisloOrient = ulice.substring(i + 1);
                uliceCisloOrient = uliceCisloOrient.trim();
                iEnd = i;
            } else if (Character.isLetter(ulice.charAt(i))) {
                uliceCislo = ulice.substring(i+1, ulice.length());
                uliceCislo = uliceCislo.trim();
                uliceCisloPop = ulice.substring(i+1, iEnd);
                uliceCisloPop = uliceCisloPop.trim();
                uliceNazev = ulice.substring(0, i+1);
                break;
            }
        }
    }

    // Meest
    MeestAddress extractMeestData() {
        MeestAddress data = new MeestAddress();
        // A negative limit keeps trailing empty fields: "Main|12||R1" gives four parts and ulice
        // becomes "Main 12". Only exactly four parts rewrite ulice.
        String[] lst = ulice.split("\\|", -4);
        if (lst.length == 0)
            data.uliceNazev = ulice;

        if (lst.length > 0)
            data.uliceNazev = lst[0];
        if (lst.length > 1)
            data.uliceCisPop = lst[1];
        if (lst.length > 2)
            data.uliceCisByt = lst[2];
        if (lst.length > 3)
            data.uliceRefId = lst[3];

        if (lst.length == 4) {
            ulice = data.uliceNazev;
            if (!TextUtils.isEmpty(data.uliceCisPop) || !TextUtils.isEmpty(data.uliceCisByt)) {
                ulice += " ";
                if (!TextUtils.isEmpty(data.uliceCisPop))
                    ulice += data.uliceCisPop;
                if (!TextUtils.isEmpty(data.uliceCisByt))
                    ulice += "/" + data.uliceCisByt;
            }
        }

        // "Praha|55" sets mistoRefId to "55" and misto to "Praha"; text without a pipe stays
        // unchanged.
        lst = misto.split("\\|",-2);
        if (lst.length > 1)
            data.mistoRefId = lst[1];
        if (lst.length == 2)
            misto = lst[0];

        return data;
    }
}
