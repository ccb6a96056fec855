/*
 * Four TypZaokrouhleni codes, from Normalni = 0 through Nasobky = 3.
 */
package cz.zenrario.mobiles5;

interface TypZaokrouhleni {
  final int Normalni       = 0,
            SeznamCislic   = 1,
            Koncovka       = 2,
            Nasobky        = 3;
}
