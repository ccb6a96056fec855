/*
 * Rejects a repeated check of the same key within one second; check and reset share one map of
 * timestamps per key.
 */
package cz.zenrario.mobiles5;

import java.util.HashMap;

class DoubleClickWatch {
	private HashMap<Integer, Long> mapLast = new HashMap<Integer, Long>();
	
	public boolean check(int key) {
		// Rejected calls keep the old timestamp: checks at 0, 600 and 1100 ms return true, false,
		// true.
		if (this.mapLast.containsKey(key) && Math.abs(System.currentTimeMillis() - this.mapLast.get(key).longValue()) < 1000) {
			/* double click */
			return false;
		}
		this.mapLast.put(key, Long.valueOf(System.currentTimeMillis()));
		return true;
	}
	
	public void reset(int key) {
		this.mapLast.put(key, Long.valueOf(0));
	}
}
