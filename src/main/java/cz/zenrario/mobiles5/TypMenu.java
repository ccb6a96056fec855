/*
 * TypMenu integer codes in two ranges: 0 to 14 for the ordinary entries and 901 to 914 for the
 * Sys_ entries.
 */
package cz.zenrario.mobiles5;

/**
 * The two ranges are far apart, so all fifteen low codes and fourteen Sys_ codes are distinct;
 * code 5 carries the name _nepouzito.
 */
interface TypMenu {
  final int Submenu    = 0,
      Doklad       = 1,
      Adresar      = 2,
      Prehled      = 3,
      DenniZavoz   = 4,
      _nepouzito   = 5,
      StavPokladny = 6,
      DenniReport  = 7,
      SubmenuNavsteva = 8,
      StavSkladu   = 9,
      Trasy        = 10,
      Dotazniky    = 11,
      PrehledPOSM  = 12,
      Aktivity     = 13,
      PrehledAktivit = 14,
  // speciální návrat
      Sys_Back     = 901,
  // systemove funkce
      Sys_About    = 902,
      Sys_DBInfo   = 903,
      Sys_SetupComm= 904,
      Sys_SetupPrnDoc = 905,
      Sys_SetupPrnLabel = 906,
      Sys_SetupPrnArtikl = 907,
      Sys_CommDownload  = 908,
      Sys_CommUpload    = 909,
      Sys_CommUpl_Dnl   = 910,
      Sys_CommDownHist  = 911,
      Sys_CommUplNoImport = 912,
      Sys_SetupWghMachine = 913,
      Sys_Colors = 914;
}
