/*
 * Int constants 0 and 1 giving the two EET modes as codes.
 */
package cz.zenrario.mobiles5;

interface EETRezim
{
	int BeznyOnline = 0;
	int ZjednodusenyOffline = 1;
}
