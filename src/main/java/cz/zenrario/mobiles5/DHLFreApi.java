/*
 * Holds option codes for a parcel number series and the packaging types that can be offered in a
 * spinner. hasService checks whether a service code appears in the series' comma-separated param4.
 * FillAvailObal adds label/code pairs to an adapter, filtered by a comma-separated list of allowed
 * codes. GetObalName maps a code back to the same label that FillAvailObal shows for it.
 */
package cz.zenrario.mobiles5;

import android.text.TextUtils;
import android.widget.ArrayAdapter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

class DHLFreApi {

    /**
     * Service codes that hasService looks for among the comma-separated entries of param4.
     */
    public static final String
            SRV_DB = "DB",
            SRV_EB = "EB",
            SRV_EXW = "EXW",
            SRV_PPCK = "PPCK",
            SRV_FH = "FH",
            SRV_PACKDET = "PACKDET",
            SRV_INSR = "INSR",
            SRV_OGB = "OGB",
            SRV_COD = "COD";

    /**
     * A null series or empty param4 means no services, so this returns false without splitting;
     * otherwise the code must equal one split entry exactly.
     */
    public static boolean hasService(OCiselnaRadaBaliku aRadaBalíků, String aService) {
        if (aRadaBalíků == null || TextUtils.isEmpty(aRadaBalíků.param4)) return false;
        List<String> slSrv = new ArrayList<String>();
        GM.splitToList(",", aRadaBalíků.param4, slSrv);
        return slSrv.contains(aService);
    }

    /**
     * aParam must not be null. An empty aParam offers all 28 types; otherwise only the listed
     * codes are added, and their order follows the code here, not aParam. Matching is
     * case-sensitive and nothing is trimmed: "BOX, BAG" adds only Box, because the second entry is
     * " BAG". Unknown codes are ignored, repeated codes add one entry, and existing adapter items
     * are kept.
     */
    public static void FillAvailObal(ArrayAdapter<SpinnerString> aAdapter, String aParam) {
        // The length check is needed because "".split(",") yields one empty string, not an empty
        // array; without it an empty aParam would match no type.
        List<String> ahl = aParam.length() <= 0 ? new ArrayList<String>() : Arrays.asList(aParam.split(","));
        if (ahl.isEmpty() || ahl.contains("BOBBIN")) aAdapter.add(new SpinnerString("Cívka", "BOBBIN"));
        if (ahl.isEmpty() || ahl.contains("BUNDLE")) aAdapter.add(new SpinnerString("Svazek", "BUNDLE"));
        if (ahl.isEmpty() || ahl.contains("BAG")) aAdapter.add(new SpinnerString("Pytel (taška)", "BAG"));
        if (ahl.isEmpty() || ahl.contains("SACK")) aAdapter.add(new SpinnerString("Pytel", "SACK"));
        if (ahl.isEmpty() || ahl.contains("BALE")) aAdapter.add(new SpinnerString("Žok", "BALE"));
        if (ahl.isEmpty() || ahl.contains("BOX")) aAdapter.add(new SpinnerString("Box", "BOX"));
        if (ahl.isEmpty() || ahl.contains("CASE")) aAdapter.add(new SpinnerString("Bedna", "CASE"));
        if (ahl.isEmpty() || ahl.contains("CAN")) aAdapter.add(new SpinnerString("Kanystr", "CAN"));
        if (ahl.isEmpty() || ahl.contains("CAGE")) aAdapter.add(new SpinnerString("Klec", "CAGE"));
        if (ahl.isEmpty() || ahl.contains("CRATE")) aAdapter.add(new SpinnerString("Přepravka", "CRATE"));
        if (ahl.isEmpty() || ahl.contains("CARTON")) aAdapter.add(new SpinnerString("Karton", "CARTON"));
        if (ahl.isEmpty() || ahl.contains("PACKAGE")) aAdapter.add(new SpinnerString("Karton (menší)", "PACKAGE"));
        if (ahl.isEmpty() || ahl.contains("DOLLY")) aAdapter.add(new SpinnerString("Kontejner na kolečkách", "DOLLY"));
        if (ahl.isEmpty() || ahl.contains("DRUM")) aAdapter.add(new SpinnerString("Buben", "DRUM"));
        if (ahl.isEmpty() || ahl.contains("BARREL")) aAdapter.add(new SpinnerString("Barel", "BARREL"));
        if (ahl.isEmpty() || ahl.contains("GARMENT_ROLLER")) aAdapter.add(new SpinnerString("Šatník na kolečkách", "GARMENT_ROLLER"));
        if (ahl.isEmpty() || ahl.contains("IBC")) aAdapter.add(new SpinnerString("Kontejner", "IBC"));
        if (ahl.isEmpty() || ahl.contains("OCTABIN")) aAdapter.add(new SpinnerString("Osmihranná krabice", "OCTABIN"));
        if (ahl.isEmpty() || ahl.contains("PALLET_120x100")) aAdapter.add(new SpinnerString("Paleta 120x100", "PALLET_120x100"));
        if (ahl.isEmpty() || ahl.contains("PALLET_200x120")) aAdapter.add(new SpinnerString("Paleta 200x120", "PALLET_200x120"));
        if (ahl.isEmpty() || ahl.contains("PALLET_80x60")) aAdapter.add(new SpinnerString("Půl-paleta", "PALLET_80x60"));
        if (ahl.isEmpty() || ahl.contains("PALLET_120x120")) aAdapter.add(new SpinnerString("Paleta 120x120", "PALLET_120x120"));
        if (ahl.isEmpty() || ahl.contains("PALLET_240x120")) aAdapter.add(new SpinnerString("Paleta 240x120", "PALLET_240x120"));
        if (ahl.isEmpty() || ahl.contains("PALLET_160x120")) aAdapter.add(new SpinnerString("Paleta 160x120", "PALLET_160x120"));
        if (ahl.isEmpty() || ahl.contains("PALLET_120x80")) aAdapter.add(new SpinnerString("P-EUR (bez paletového půlu)", "PALLET_120x80"));
        if (ahl.isEmpty() || ahl.contains("EURO_PALLET")) aAdapter.add(new SpinnerString("P-EUR (s paletovým půlem)", "EURO_PALLET"));
        if (ahl.isEmpty() || ahl.contains("SKELETON_BOX")) aAdapter.add(new SpinnerString("Skeleton box", "SKELETON_BOX"));
        if (ahl.isEmpty() || ahl.contains("ENVELOPE")) aAdapter.add(new SpinnerString("Obálka", "ENVELOPE"));
    }

    /**
     * Matching ignores case, so "pallet_80x60" gets the same label as PALLET_80x60; any unlisted
     * code returns "-". aX must not be null.
     */
    public static String GetObalName(String aX) {
        if (aX.equalsIgnoreCase("BOBBIN")) return "Cívka";
        if (aX.equalsIgnoreCase("BUNDLE")) return "Svazek";
        if (aX.equalsIgnoreCase("BAG")) return "Pytel (taška)";
        if (aX.equalsIgnoreCase("SACK")) return "Pytel";
        if (aX.equalsIgnoreCase("BALE")) return "Žok";
        if (aX.equalsIgnoreCase("BOX")) return "Box";
        if (aX.equalsIgnoreCase("CASE")) return "Bedna";
        if (aX.equalsIgnoreCase("CAN")) return "Kanystr";
        if (aX.equalsIgnoreCase("CAGE")) return "Klec";
        if (aX.equalsIgnoreCase("CRATE")) return "Přepravka";
        if (aX.equalsIgnoreCase("CARTON")) return "Karton";
        if (aX.equalsIgnoreCase("PACKAGE")) return "Karton (menší)";
        if (aX.equalsIgnoreCase("DOLLY")) return "Kontejner na kolečkách";
        if (aX.equalsIgnoreCase("DRUM")) return "Buben";
        if (aX.equalsIgnoreCase("BARREL")) return "Barel";
        if (aX.equalsIgnoreCase("GARMENT_ROLLER")) return "Šatník na kolečkách";
        if (aX.equalsIgnoreCase("IBC")) return "Kontejner";
        if (aX.equalsIgnoreCase("OCTABIN")) return "Osmihranná krabice";
        if (aX.equalsIgnoreCase("PALLET_120x100")) return "Paleta 120x100";
        if (aX.equalsIgnoreCase("PALLET_200x120")) return "Paleta 200x120";
        if (aX.equalsIgnoreCase("PALLET_80x60")) return "Půl-paleta";
        if (aX.equalsIgnoreCase("PALLET_120x120")) return "Paleta 120x120";
        if (aX.equalsIgnoreCase("PALLET_240x120")) return "Paleta 240x120";
        if (aX.equalsIgnoreCase("PALLET_160x120")) return "Paleta 160x120";
        if (aX.equalsIgnoreCase("PALLET_120x80")) return "P-EUR (bez paletového půlu)";
        if (aX.equalsIgnoreCase("EURO_PALLET")) return "P-EUR (s paletovým půlem)";
        if (aX.equalsIgnoreCase("SKELETON_BOX")) return "Skeleton box";
        if (aX.equalsIgnoreCase("ENVELOPE")) return "Obálka";
        return "-";
    }
}
