/*
 * Index constants for the form languages, with LANG_CNT their count.
 */
package cz.zenrario.mobiles5;

/**
 * form language indexes
 */
interface JazykFormulare {

    public static final int CZ = 0, SK = 1, PL = 2, DE = 3, EN = 4, FR = 5, IT = 6, LANG_CNT = 7;

}
