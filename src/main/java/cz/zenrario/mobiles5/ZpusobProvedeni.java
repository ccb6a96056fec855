package cz.zenrario.mobiles5;

interface ZpusobProvedeni {
  /**
   * None is -1 so it stays apart from the valid codes, which start at 0.
   */
  int  None      = -1;
  int  VydejIPrijem  = 0;//  Doklady PV – SK i PG.
  int  Vydej       = 1;// Pouze doklady SK.

}
