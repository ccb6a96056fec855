/*
 * Pairs a page size code with its width and height as doubles.
 */
package cz.zenrario.mobiles5;

class PageData {
	public int size;
	public double width;
	public double height;
	
	public PageData(int size, double width, double height) {
		this.size = size;
		this.width = width;
		this.height = height;
	}
}
