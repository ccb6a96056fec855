/*
 * Four TypCeny integer codes, 0 to 3, held as interface constants.
 */
package cz.zenrario.mobiles5;

interface TypCeny {
  final int BezDane       = 0,
            SDani         = 1,
            PouzeZaklad   = 2, 
            PouzeDan      = 3;
}
