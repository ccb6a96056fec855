// Stand-in for the ksoap2 library (org.ksoap2), written for this project from the app's calls.
package org.ksoap2.serialization;

import java.util.Vector;

/** Name and declared type of one property of a KvmSerializable or SoapObject. */
public class PropertyInfo {
	public static final Class<?> STRING_CLASS = String.class;
	public static final Class<?> INTEGER_CLASS = Integer.class;
	public static final Class<?> BOOLEAN_CLASS = Boolean.class;
	public static final Class<?> VECTOR_CLASS = Vector.class;

	public String name;
	public Object type;
}
