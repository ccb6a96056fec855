// Stand-in for the ksoap2 library (org.ksoap2), written for this project from the app's calls.
package org.ksoap2.serialization;

/** Common base of the nodes read from a reply, SoapObject and SoapPrimitive. */
public class AttributeContainer {
}
