/*
 * Shows a storage position's code, with its stock quantity appended when an attached detail is
 * nonzero.
 */
package cz.zenrario.mobiles5;

class OSkladovaPoziceEx extends OSkladovaPozice{ 
	OZasobaDetail zasDetail; 
	
	@Override
	public String toString() {
		return zasDetail != null && zasDetail.mnozstvi != 0 ?
			String.format("%s (%s)", kod, GM.formatQty(zasDetail.mnozstvi, 0, 4)) :  kod; 
	} 
}
