/*
 * An OArtikl that also carries qty and expQty, both zeroed before load runs.
 */
package cz.zenrario.mobiles5;

class OArtiklSelect extends OArtikl { 
    public double qty; 
    public double expQty; 

    public OArtiklSelect(String idStr) { 
    	super();
        qty = 0; 
        expQty = 0; 
        load(idStr); 
    }
    
}
