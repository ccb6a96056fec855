/*
 * Four TypLogovani codes, from Error = 0 to DetailInfo = 3.
 */
package cz.zenrario.mobiles5;

interface TypLogovani {
  final int Error       = 0,
            Warning     = 1,
            Info        = 2,
            DetailInfo  = 3;
}
