package cz.zenrario.mobiles5;

/**
 * An item of a Spinner or list adapter: the adapter shows name (toString), value is the key.
 */
public class SpinnerInt
{
	public String name;
	public int value;

	public SpinnerInt(String name, int value) {
		this.name = name;
		this.value = value;
	}

	@Override
	public String toString() {
		return name;
	}
}
