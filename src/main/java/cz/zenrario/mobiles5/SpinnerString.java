package cz.zenrario.mobiles5;

/**
 * An item of a Spinner or list adapter: the adapter shows name (toString), value is the key (GUID, code, address ...).
 */
public class SpinnerString
{
	public String name;
	public String value;

	public SpinnerString(String name, String value) {
		this.name = name;
		this.value = value;
	}

	@Override
	public String toString() {
		return name;
	}
}
