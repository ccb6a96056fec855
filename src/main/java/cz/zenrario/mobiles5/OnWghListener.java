/*
 * Weight callbacks: updates and the finish carry OWeightData, errors carry nothing.
 */
package cz.zenrario.mobiles5;

interface OnWghListener {
	void onWghUpdate(OWeightData ow);
	void onWghFinish(OWeightData ow);
	void onWghError();
}
