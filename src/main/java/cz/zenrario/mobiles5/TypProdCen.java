/*
 * Two TypProdCen codes: Cenikove = 0 and Skladove = 1.
 */
package cz.zenrario.mobiles5;

interface TypProdCen {
  final int Cenikove = 0,
            Skladove = 1;
}
