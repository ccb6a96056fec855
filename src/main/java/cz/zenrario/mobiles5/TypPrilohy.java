/*
 * Two TypPrilohy codes: None = 0 and Podpis = 1.
 */
package cz.zenrario.mobiles5;

interface TypPrilohy {
  final int None    = 0,
            Podpis  = 1;
}
