/*
 * Integer codes for a visit's state, numbered 0 through 6.
 */
package cz.zenrario.mobiles5;

interface StavNavstevy {
    int None = 0;
    int Planovana = 1;
    int Fixni = 2;
    int Uskutecnena = 3;
    int Neuskutecnena = 4;
    int Presunout = 5;
    int Presunuta = 6;
}
