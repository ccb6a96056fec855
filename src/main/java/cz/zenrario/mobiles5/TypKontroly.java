/*
 * Three TypKontroly codes, 0 to 2, held as interface constants.
 */
package cz.zenrario.mobiles5;

interface TypKontroly {
  final int Nekontrolovat = 0,
            Upozornit     = 1,
            Nepovolit     = 2;
}
