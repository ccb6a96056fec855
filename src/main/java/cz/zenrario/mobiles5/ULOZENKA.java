/*
 * Decodes service flags from a string in which each character position, named by a constant, holds
 * '1' when that service is on.
 */
package cz.zenrario.mobiles5;

//*************************************************************************************
class ULOZENKA {

    public final static int PLATBAKARTOU  = 0;
    public final static int PLNOLETOST    = 1;
    public final static int SERVICE_CNT   = 2;

    /**
     * A null string or one too short to reach the index reads as off; for "01", PLNOLETOST is on
     * and PLATBAKARTOU is off.
     */
    public static boolean getService(String current, int serviceIndex) {
      if (current != null) {
        if (current.length() > serviceIndex && current.charAt(serviceIndex) == '1')
          return true;
      }
      return false;
    }


}
