/*
 * Copies a storage position and keeps two stock amounts, one per article and one total, which
 * toString appends to the code.
 */
package cz.zenrario.mobiles5;

class OSkladovaPoziceZasoba extends OSkladovaPozice {
	private double   mnozstviArtiklu, mnozstviCelkem; 

	public OSkladovaPoziceZasoba(OSkladovaPozice pozice, Double artiklZasoba, Double celkZasoba) {
		super();

		this.copyFrom(pozice); 

		// Null amounts count as zero.
		mnozstviArtiklu = artiklZasoba == null ? 0 :  artiklZasoba; 
		mnozstviCelkem  = celkZasoba == null ? 0 : celkZasoba; 
	} 

	@Override
	public String toString() {
		if (mnozstviArtiklu == 0 && mnozstviCelkem == 0) 
			return kod;  
		
		// A static adapter flag picks between showing both amounts and showing only the total.
		if (SkPosZasobaAdapter.inclArtiklZasoba)
			return String.format("%s (%s/%s)", kod, 
				GM.formatQty(mnozstviArtiklu, 0, 4), 
				GM.formatQty(mnozstviCelkem, 0, 4)); 
		else
			return String.format("%s (%s)", kod, GM.formatQty(mnozstviCelkem, 0, 4)); 
	} 
}
