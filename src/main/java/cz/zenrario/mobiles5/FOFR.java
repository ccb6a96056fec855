/*
 * Turns an OCiselnaRadaBaliku record into a FOFRConfig and fills a spinner adapter with the
 * package kinds. getConfig hands param1 and "|" to GM.splitToList and reads positions 0 to 3 into
 * User, CustID, PWD and DepoZakladaci, with an optional fifth item setting PovinneRozmery; param2
 * and param3 give NazevZbozi and SluzbaModul.
 */
package cz.zenrario.mobiles5;

import android.widget.ArrayAdapter;

import java.util.ArrayList;

class FOFR
{


    /**
     * A null obal gives the defaults of FOFRConfig; fewer than four items throw.
     */
    public static FOFRConfig getConfig(OCiselnaRadaBaliku obal) throws Exception
    {
    	FOFRConfig ret = new FOFRConfig();
    	
    	if(obal!=null)
    	{
	    	ArrayList<String> params = new ArrayList<String>();
	    	GM.splitToList("|", obal.param1, params);
	    	
			if(params.size() < 4)
				throw new Exception("Internal ERROR: bad PPL configuration data");

			ret.User = params.get(0);
			ret.CustID = params.get(1);
			ret.PWD = params.get(2);
			ret.DepoZakladaci = params.get(3);
	    	
	    	// True only when a fifth item exists and equals 1; a missing item leaves it false.
	    	ret.PovinneRozmery = params.size() > 4 && params.get(4).equalsIgnoreCase("1");
	    	ret.NazevZbozi = obal.param2;
	    	ret.SluzbaModul = obal.param3;
    	}
    	
    	return ret;
    }

	public static void FillAvailObal(ArrayAdapter<SpinnerString> adapter)
	{
 		// Each entry pairs a Czech label with a code, added in this order starting with COLLI.
 		adapter.add(new SpinnerString("- nespecifikováno - ", "COLLI"));

 		adapter.add(new SpinnerString("Balík", "BALIK"));
 		adapter.add(new SpinnerString("Karton", "KARTON"));
 		adapter.add(new SpinnerString("Bedna", "BEDNA"));
 		adapter.add(new SpinnerString("Kbelík", "KBELÍK"));
 		adapter.add(new SpinnerString("Krabic", "KRABIC"));
 		adapter.add(new SpinnerString("Pneu", "PNEU"));
 		adapter.add(new SpinnerString("Pytel", "PYTEL"));
 		adapter.add(new SpinnerString("Role", "ROLE"));
 		adapter.add(new SpinnerString("Soudek", "SOUDEK"));
 		adapter.add(new SpinnerString("Sud", "SUD"));
 		adapter.add(new SpinnerString("Svazek", "SVAZEK"));

 		adapter.add(new SpinnerString("Vratná europaleta", "V-EUR"));
 		adapter.add(new SpinnerString("Nevratná europaleta", "P-EUR"));
 		adapter.add(new SpinnerString("Nevratná nest.paleta", "P-PAL"));
 		adapter.add(new SpinnerString("Nestandardní paleta", "PALETA"));
	}
    
	
}
