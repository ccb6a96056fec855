package cz.zenrario.mobiles5;

class PriceLevel implements Cloneable {
	public String strShort;
	public double unitPrice; 
	public boolean bWithVAT;
	
	public PriceLevel() { reset(); }
	public PriceLevel(PriceLevel pr) { copyFrom(pr); }
	
	public void reset() {
		strShort = "";
		unitPrice = 0D; 
		bWithVAT = false;
	}

	/**
	 * pr must not be null, unlike OZpusobPlatby.copyFrom.
	 */
	public void copyFrom(PriceLevel pr) {
		strShort = pr.strShort;
		unitPrice = pr.unitPrice; 
		bWithVAT = pr.bWithVAT;
	}
	
	@Override
	public Object clone() throws CloneNotSupportedException {
		// Shallow copy. All fields are primitives or immutable Strings.
		return super.clone();
	}
	
	@Override
	public String toString() {
		return strShort;
	}

	/**
	 * Kontrola jestli cena ceníku <b>pr</b> po slevě <b><u>NENÍ MENŠÍ</u></b> než tato cena<br>
	 * 
	 * @param pr	ceník s kontrolovanou cenou
	 * @param fRbat	Procentuální sleva, kterou zadal uživatel na položce, anebo 0.
	 * @param fTyp		Sazba DPH v procentech.
	 * @return Vrací false v případě že musíme přepočítat požadavek uživatele na jinou cenu.
	 */

	public boolean checkMinPrice(PriceLevel pr, double fRbat, double fTyp) {
		// A zero minimum means no limit.
		if(unitPrice == 0D) return true;
	
		double fPrice = pr.unitPrice;
		// The discount is applied first, then VAT is converted to this level's basis. Example: 100
		// net, 10 % off gives 90, with 21 % VAT 108.9.
		if(fRbat != 0D) fPrice -= (fPrice * fRbat) / 100D;
		if(bWithVAT != pr.bWithVAT) { 
			if(bWithVAT) fPrice += (fPrice * fTyp) / 100D;
			else fPrice = GM.getNetPrice(fPrice, fTyp);
		}
		
		return this.unitPrice <= fPrice;
	}


	/**
	 * Zajištění, že cena neklesne pod minimální cenu.
	 * @param hlv		Ceník s minimální cenou.
	 * @param pr		Ceník, ze kterého se převezmou údaje při zadané slevě.
	 * @param fRbat		Procentuální sleva, kterou zadal uživatel na položce, anebo 0.
	 * @param fTyp		Sazba DPH v procentech.
	 */

	public void ensureMinPrice(PriceLevel hlv, PriceLevel pr, double fRbat, double fTyp) {
		if(hlv.checkMinPrice(this, fRbat, fTyp) == true)
			return;

		// With no discount the minimum level is taken as is.
		if(fRbat <= 0D) {
			copyFrom(hlv);

		} else {
			// Přepočítáme cenu podle MINLEV se zadanou slevou.
			copyFrom(pr);
			// The minimum is grossed up so the discount brings it back to it. Example: minimum 90
			// at 10 % off gives 100.
			this.unitPrice = hlv.unitPrice;
			if(bWithVAT != hlv.bWithVAT) { 
				if(bWithVAT) this.unitPrice += (this.unitPrice * fTyp) / 100D;
				else this.unitPrice = GM.getNetPrice(this.unitPrice, fTyp);
			}

			if(fRbat != 0D)
				this.unitPrice = (this.unitPrice * 100D) / (100D - fRbat);

			// Rounds only when a VAT conversion or a discount changed the value.
			if(this.bWithVAT != hlv.bWithVAT || fRbat != 0D)
				this.unitPrice = GM.round(this.unitPrice, 2, 2);
		}
	}

}
