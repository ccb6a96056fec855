package cz.zenrario.mobiles5;

/**
 * Result codes for mapping goods, 0 to 3; the meaning of each value is in its own comment.
 */
interface VysledekPickovani {
  int  None     = 0;// Neprovadito – zboží nebylo namapováno, resp. namapováno s nulovým množstvím.
  int  VLimitech  = 1;//  V limitech – množství namapovaného zboží je v limitech.
  int  NadLimit = 2;//  Nad limit – množství namapovaného zboží je nad limitem.
  int  Zmena = 3;//  Změna – mapování zboží vedlo ke změně v PG.

}
