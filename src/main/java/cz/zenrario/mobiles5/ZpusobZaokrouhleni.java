package cz.zenrario.mobiles5;

/**
 * Rounding codes 0 to 2. They apply only when the computed price has more decimal places than
 * configured.
 */
interface ZpusobZaokrouhleni {
  int  Matematicky = 0; //  Matematicky – pokud cena po vypočtení má více desetinných míst než zadáno, provede matematické zaokrouhlení.
  int  Nahoru  = 1; // Nahoru – pokud cena po vypočtení má více desetinných míst než zadáno, zaokrouhlí na vyšší hodnotu.
  int  Dolu    = 2; // Dolů – pokud cena po vypočtení má více desetinných míst než zadáno, zaokrouhlí na nižší hodnotu.


}
