// Stand-in for the ksoap2 library (org.ksoap2), written for this project from the app's calls.
package org.ksoap2.serialization;

import java.util.Hashtable;

/**
 * An object written as a complex element: child i is getProperty(i), named and typed by
 * getPropertyInfo(i, ...), for i from 0 to getPropertyCount()-1.
 */
@SuppressWarnings("rawtypes")
public interface KvmSerializable {
	Object getProperty(int index);

	int getPropertyCount();

	void setProperty(int index, Object value);

	void getPropertyInfo(int index, Hashtable properties, PropertyInfo info);

	/** Text written inside the element before its children; null for none. */
	String getInnerText();

	void setInnerText(String s);
}
