/*
 * Carries six text fields as one ksoap2 value: the SoapObject constructor copies each named
 * property into a field, and the indexed methods give the serializer those fields in order 0 to 5
 * with their wire names. All six are strings, so values are copied without any parsing.
 */
package cz.zenrario.mobiles5;

import java.util.Hashtable;

import org.ksoap2.serialization.KvmSerializable;
import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapPrimitive;

class cServiceDAW implements KvmSerializable {
	public String name;
	public String building;
	public String floor;
	public String room;
	public String phone;
	public String altrec;

	public cServiceDAW() {}

	/**
	 * Reads each property by name, so payload order is irrelevant; an absent, null or non-text
	 * property, or a null SoapObject, leaves the field null.
	 */
	public cServiceDAW(SoapObject soapObject) {
		if (soapObject == null) return;
		
		if (soapObject.hasProperty("name")) {
			Object obj = soapObject.getProperty("name");
			// Exact-class test: only a SoapPrimitive itself takes this branch, and its toString
			// gives the text value.
			if (obj!= null && obj.getClass().equals(SoapPrimitive.class)){
				SoapPrimitive primitive =(SoapPrimitive) obj;
				this.name = primitive.toString();
				} 
			else if (obj!= null && obj instanceof String){
				this.name = (String) obj;
				}
	    }
		if (soapObject.hasProperty("building")) {
			Object obj = soapObject.getProperty("building");
			if (obj!= null && obj.getClass().equals(SoapPrimitive.class)){
				SoapPrimitive primitive =(SoapPrimitive) obj;
				this.building = primitive.toString();
				} 
			else if (obj!= null && obj instanceof String){
				this.building = (String) obj;
				}
	    }
		if (soapObject.hasProperty("floor")) {
			Object obj = soapObject.getProperty("floor");
			if (obj!= null && obj.getClass().equals(SoapPrimitive.class)){
				SoapPrimitive primitive =(SoapPrimitive) obj;
				this.floor = primitive.toString();
				} 
			else if (obj!= null && obj instanceof String){
				this.floor = (String) obj;
				}
	    }
		if (soapObject.hasProperty("room")) {
			Object obj = soapObject.getProperty("room");
			if (obj!= null && obj.getClass().equals(SoapPrimitive.class)){
				SoapPrimitive primitive =(SoapPrimitive) obj;
				this.room = primitive.toString();
				} 
			else if (obj!= null && obj instanceof String){
				this.room = (String) obj;
				}
	    }
		if (soapObject.hasProperty("phone")) {
			Object obj = soapObject.getProperty("phone");
			if (obj!= null && obj.getClass().equals(SoapPrimitive.class)){
				SoapPrimitive primitive =(SoapPrimitive) obj;
				this.phone = primitive.toString();
				} 
			else if (obj!= null && obj instanceof String){
				this.phone = (String) obj;
				}
	    }
		if (soapObject.hasProperty("altrec")) {
			Object obj = soapObject.getProperty("altrec");
			if (obj!= null && obj.getClass().equals(SoapPrimitive.class)){
				SoapPrimitive primitive =(SoapPrimitive) obj;
				this.altrec = primitive.toString();
				} 
			else if (obj!= null && obj instanceof String){
				this.altrec = (String) obj;
				}
	    }
	}

	/**
	 * Index 0 is name through index 5 altrec; the same mapping appears in getPropertyInfo, and
	 * both must change together.
	 */
	@Override public Object getProperty(int index) {
		switch(index){
			case 0: return this.name;
			case 1: return this.building;
			case 2: return this.floor;
			case 3: return this.room;
			case 4: return this.phone;
			case 5: return this.altrec;
			default: return null;
		}
	}

	/**
	 * Six indexed properties, 0 to 5; ksoap2 asks for exactly this many.
	 */
	@Override public int getPropertyCount() {return 6;}

	/**
	 * Declares every property as a String under its wire name; the Hashtable argument is unused
	 * and indexes outside 0 to 5 leave info as passed in.
	 */
	@Override public void getPropertyInfo(int index, Hashtable arg1, PropertyInfo info) {
		switch(index){
			case 0: info.type = PropertyInfo.STRING_CLASS; info.name = "name"; break;
			case 1: info.type = PropertyInfo.STRING_CLASS; info.name = "building"; break;
			case 2: info.type = PropertyInfo.STRING_CLASS; info.name = "floor"; break;
			case 3: info.type = PropertyInfo.STRING_CLASS; info.name = "room"; break;
			case 4: info.type = PropertyInfo.STRING_CLASS; info.name = "phone"; break;
			case 5: info.type = PropertyInfo.STRING_CLASS; info.name = "altrec"; break;
			default:break;
		}
	}

	/**
	 * No inner text; the element content is the six child properties only.
	 */
	@Override public String getInnerText() {return null;}

	@Override public void setInnerText(String s) {}

	/**
	 * Ignores its arguments, so these fields change only through the constructor or direct
	 * assignment.
	 */
	@Override public void setProperty(int index, Object value ) {}
}
