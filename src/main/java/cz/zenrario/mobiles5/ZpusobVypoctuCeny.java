package cz.zenrario.mobiles5;

/**
 * Price calculation codes 0 to 5; each comment says how the entered price is changed by the
 * entered amount.
 */
interface ZpusobVypoctuCeny {
  int  Nemenit = 0; //  Nechat cenu nezměněnou.
  int  Prirazka = 1; // Přirážka – zadaná cena se navýší o zadanou částku typu rozdíl.
  int  Srazka   = 2; // Srážka – zadaná cena se sníží o zadanou částku typu rozdíl.
  int  Nasobek  = 3; // Součin – zadaná cena se vynásobí zadaným číslem.
  int  Podil    = 4; // Podíl – zadaná cena se vydělí zadaným číslem.
  int  Rozdil   = 5; // Rozdíl – zadaná cena se nastaví zadanou hodnotou.


}
