/*
 * Callback interface delivering a success flag and an OFirma result.
 */
package cz.zenrario.mobiles5;

interface AresResultListener
{
    void onResult(boolean ok, OFirma ofirma);
}
