package cz.zenrario.mobiles5;

/**
 * Holds the settings getConfig fills; strings start empty except NazevZbozi, which starts null.
 */
class FOFRConfig
{
	public String User = "";
    public String PWD = "";
    public String CustID = "";
    
    public String DepoZakladaci = "";
    public boolean PovinneRozmery = false;

    public String NazevZbozi;
    public String SluzbaModul = "";
}
