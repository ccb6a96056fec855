/*
 * Preset navigation text sizes in sp; NavigActivity's diagonal check uses Medium and Large.
 */
package cz.zenrario.mobiles5;

interface NavigSize
{
	final int Small = 18;
	final int Medium = 26;
	final int Large = 44;
}
