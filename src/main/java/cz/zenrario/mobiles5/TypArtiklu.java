/*
 * Seven TypArtiklu integer codes, 0 to 6, as implicitly public static final interface fields.
 */
package cz.zenrario.mobiles5;

interface TypArtiklu {
	  final int Jednoduchy = 0,
            Sluzba    = 1,
            Sada      = 2,
            Komplet   = 3,
            Vyrobek   = 4,
            Poplatek  = 5,
            Obal      = 6;
}
