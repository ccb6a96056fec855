/*
 * Extends the pick document with a pocetPolozekDone counter, starting at zero.
 */
package cz.zenrario.mobiles5;

class OPickupDokladEx extends OPickupDoklad {

	int pocetPolozekDone = 0;
}
