/*
 * Two TypPredkontace codes: Prijmova = 0 and Vydajova = 1.
 */
package cz.zenrario.mobiles5;

interface TypPredkontace {
  final int Prijmova = 0,
            Vydajova = 1;
}
