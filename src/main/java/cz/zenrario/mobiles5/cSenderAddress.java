/*
 * Holds a seven-part sender address as strings and converts it both ways for ksoap2: the
 * SoapObject constructor copies each named property into its field, and the indexed getters let
 * the serializer emit the same fields in order 0 to 6. getProperty, getPropertyInfo and
 * getPropertyCount share one index layout, so adding or reordering a field means changing all
 * three together.
 */
package cz.zenrario.mobiles5;

import java.util.Hashtable;

import org.ksoap2.serialization.KvmSerializable;
import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapPrimitive;

class cSenderAddress implements KvmSerializable {
	public String name1;
	public String name2;
	public String name3;
	public String country;
	public String zipcode;
	public String city;
	public String street;

	public cSenderAddress() {}

	/**
	 * A null SoapObject or a missing, null or non-text property leaves the matching field null;
	 * the seven properties are read independently by name, so their order and presence in the
	 * payload do not matter.
	 */
	public cSenderAddress(SoapObject soapObject) {
		if (soapObject == null) return;
		
		if (soapObject.hasProperty("name1")) {
			Object obj = soapObject.getProperty("name1");
			// SoapPrimitive is matched by exact class and read through toString; a value already
			// delivered as a String is copied as is.
			if (obj!= null && obj.getClass().equals(SoapPrimitive.class)){
				SoapPrimitive primitive =(SoapPrimitive) obj;
				this.name1 = primitive.toString();
				} 
			else if (obj!= null && obj instanceof String){
				this.name1 = (String) obj;
				}
	    }
		if (soapObject.hasProperty("name2")) {
			Object obj = soapObject.getProperty("name2");
			if (obj!= null && obj.getClass().equals(SoapPrimitive.class)){
				SoapPrimitive primitive =(SoapPrimitive) obj;
				this.name2 = primitive.toString();
				} 
			else if (obj!= null && obj instanceof String){
				this.name2 = (String) obj;
				}
	    }
		if (soapObject.hasProperty("name3")) {
			Object obj = soapObject.getProperty("name3");
			if (obj!= null && obj.getClass().equals(SoapPrimitive.class)){
				SoapPrimitive primitive =(SoapPrimitive) obj;
				this.name3 = primitive.toString();
				} 
			else if (obj!= null && obj instanceof String){
				this.name3 = (String) obj;
				}
	    }
		if (soapObject.hasProperty("country")) {
			Object obj = soapObject.getProperty("country");
			if (obj!= null && obj.getClass().equals(SoapPrimitive.class)){
				SoapPrimitive primitive =(SoapPrimitive) obj;
				this.country = primitive.toString();
				} 
			else if (obj!= null && obj instanceof String){
				this.country = (String) obj;
				}
	    }
		if (soapObject.hasProperty("zipcode")) {
			Object obj = soapObject.getProperty("zipcode");
			if (obj!= null && obj.getClass().equals(SoapPrimitive.class)){
				SoapPrimitive primitive =(SoapPrimitive) obj;
				this.zipcode = primitive.toString();
				} 
			else if (obj!= null && obj instanceof String){
				this.zipcode = (String) obj;
				}
	    }
		if (soapObject.hasProperty("city")) {
			Object obj = soapObject.getProperty("city");
			if (obj!= null && obj.getClass().equals(SoapPrimitive.class)){
				SoapPrimitive primitive =(SoapPrimitive) obj;
				this.city = primitive.toString();
				} 
			else if (obj!= null && obj instanceof String){
				this.city = (String) obj;
				}
	    }
		if (soapObject.hasProperty("street")) {
			Object obj = soapObject.getProperty("street");
			if (obj!= null && obj.getClass().equals(SoapPrimitive.class)){
				SoapPrimitive primitive =(SoapPrimitive) obj;
				this.street = primitive.toString();
				} 
			else if (obj!= null && obj instanceof String){
				this.street = (String) obj;
				}
	    }
	}

	/**
	 * Index order here is the order ksoap2 writes properties when it walks 0 to getPropertyCount()
	 * - 1; e.g. index 4 yields zipcode, and any index outside 0 to 6 yields null.
	 */
	@Override public Object getProperty(int index) {
		switch(index){
			case 0: return this.name1;
			case 1: return this.name2;
			case 2: return this.name3;
			case 3: return this.country;
			case 4: return this.zipcode;
			case 5: return this.city;
			case 6: return this.street;
			default: return null;
		}
	}

	/**
	 * Must equal the number of cases handled in getProperty and getPropertyInfo.
	 */
	@Override public int getPropertyCount() {return 7;}

	/**
	 * Every index declares a String type, with the name used as the wire element name; the
	 * Hashtable argument is unused and an out-of-range index leaves info unchanged.
	 */
	@Override public void getPropertyInfo(int index, Hashtable arg1, PropertyInfo info) {
		switch(index){
			case 0: info.type = PropertyInfo.STRING_CLASS; info.name = "name1"; break;
			case 1: info.type = PropertyInfo.STRING_CLASS; info.name = "name2"; break;
			case 2: info.type = PropertyInfo.STRING_CLASS; info.name = "name3"; break;
			case 3: info.type = PropertyInfo.STRING_CLASS; info.name = "country"; break;
			case 4: info.type = PropertyInfo.STRING_CLASS; info.name = "zipcode"; break;
			case 5: info.type = PropertyInfo.STRING_CLASS; info.name = "city"; break;
			case 6: info.type = PropertyInfo.STRING_CLASS; info.name = "street"; break;
			default:break;
		}
	}

	/**
	 * No text content; all data lives in the indexed properties.
	 */
	@Override public String getInnerText() {return null;}

	@Override public void setInnerText(String s) {}

	/**
	 * Leaves fields unchanged; they are filled only by the SoapObject constructor or by writing
	 * the public fields directly.
	 */
	@Override public void setProperty(int index, Object value ) {}
}
