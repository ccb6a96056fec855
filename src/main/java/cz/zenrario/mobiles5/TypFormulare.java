/*
 * Eleven consecutive TypFormulare codes, from Default = 0 through Zlato = 10, held as interface
 * constants.
 */
package cz.zenrario.mobiles5;

interface TypFormulare {
  final int Default = 0,
            ARsport = 1,
            Slevy   = 2,
            SlevyBezDodavatele = 3,
            Slevy2  = 4,
            SlevyBezDodavatele2 = 5,
            Obuv    = 6,
            CPI10   = 7,
            CarovyKod = 8,
            Varianty  = 9,
            Zlato     = 10;
}
