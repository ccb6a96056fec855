/*
 * Three int codes, 0 to 2, named NejnizsiCena, NejvyssiCena and PodlePoradi.
 */
package cz.zenrario.mobiles5;

interface ZpusobVyberuCeny {
  int  NejnizsiCena  = 0;
  int  NejvyssiCena  = 1;
  int  PodlePoradi   = 2;

}
