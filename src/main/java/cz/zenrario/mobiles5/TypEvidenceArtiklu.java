/*
 * Four TypEvidenceArtiklu codes, from Neni = 0 to Exspirace = 3.
 */
package cz.zenrario.mobiles5;

interface TypEvidenceArtiklu {
	  final int Neni             = 0,
            VyrobniCisla   = 1,
            VyrobniSerie   = 2,
            Exspirace      = 3;
}
