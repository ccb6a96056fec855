/*
 * Five TypSklPohybu codes, from None = 0 through Inventura = 4.
 */
package cz.zenrario.mobiles5;

interface TypSklPohybu {
  final int None       = 0,
            Vydej      = 1,
            Prijem     = 2,
            Prevod     = 3,
            Inventura  = 4;
}
