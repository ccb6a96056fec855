/*
 * Three TypVzoru codes, None = 0, ObjednavkaPrijata = 1 and ObjednavkaVydana = 2, numbered
 * independently of TypDokladu.
 */
package cz.zenrario.mobiles5;

interface TypVzoru {
  final int None               = 0,
            ObjednavkaPrijata  = 1,
            ObjednavkaVydana   = 2;
}
