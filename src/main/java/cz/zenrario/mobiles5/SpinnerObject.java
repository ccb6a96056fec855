package cz.zenrario.mobiles5;

/**
 * An item of a Spinner or list adapter: the adapter shows name (toString), value is the the object the item stands for.
 */
public class SpinnerObject
{
	public String name;
	public Object value;

	public SpinnerObject(String name, Object value) {
		this.name = name;
		this.value = value;
	}

	@Override
	public String toString() {
		return name;
	}
}
