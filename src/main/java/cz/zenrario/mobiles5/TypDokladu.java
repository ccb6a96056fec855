/*
 * Twenty-three consecutive TypDokladu codes, from None = 0 up to NabidkaVydana = 22, held as
 * implicitly public static final interface fields.
 */
package cz.zenrario.mobiles5;

/**
 * These values differ from the same-named TypVzoru constants: ObjednavkaVydana is 20 here but 2
 * there, so the two sets are not interchangeable.
 */
interface TypDokladu {
  final int None               =  0,
            ObjednavkaPrijata  =  1,
            FakturaVydana      =  2,
            Dobropis           =  3,
            DodaciListPrijaty  =  4,
            DodaciListVydany   =  5,
            Prijemka           =  6,
            Vydejka            =  7,
            Prevodka           =  8,
            PokladniDokladPrijem =  9,
            PokladniDokladVydej  = 10,
            Prodejka           = 11,
            InventurniDoklad   = 12,
            FakturaPrijata     = 13,
            Kontrola           = 14,
            Expedice           = 15,
            ExpediceBaleni     = 16,
            ExpedicePickovani  = 17,
            MiniInventura      = 18,
            Vyrobka            = 19,
            ObjednavkaVydana   = 20,
            NabidkaPrijata     = 21,
            NabidkaVydana      = 22;
}
