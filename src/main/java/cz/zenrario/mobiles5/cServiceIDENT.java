/*
 * Holds a block of nineteen fields (text values, int values and boolean ...Specified flags) and
 * converts it between a ksoap2 SoapObject and indexed properties. Text fields are copied as
 * strings, int fields are parsed from their text, and each flag is read as a boolean; every
 * property is looked up by name and handled on its own. getProperty and getPropertyInfo share the
 * index layout 0 to 18, where each value sits directly before its flag (5 and 6, 8 and 9, up to 17
 * and 18), and getPropertyCount must return that total.
 */
package cz.zenrario.mobiles5;

import java.util.Hashtable;

import org.ksoap2.serialization.KvmSerializable;
import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapPrimitive;

class cServiceIDENT implements KvmSerializable {
	public String name;
	public String country;
	public String zipcode;
	public String city;
	public String street;
	public String date_birth;
	/**
	 * Like the other ...Specified fields, this flag is a separate value: filling date_birth does
	 * not set it, and the constructor reads it from its own property.
	 */
	public boolean date_birthSpecified;
	public String identity;
	/**
	 * int fields default to 0 when absent, so 0 alone cannot tell an absent value from a real
	 * zero; the paired flag is the only marker the class carries.
	 */
	public int ident_doctype;
	public boolean ident_doctypeSpecified;
	public String nation;
	public int spages;
	public boolean spagesSpecified;
	public int ssign;
	public boolean ssignSpecified;
	public int sdealsend;
	public boolean sdealsendSpecified;
	public int sdealrec;
	public boolean sdealrecSpecified;

	public cServiceIDENT() {}

	/**
	 * A null SoapObject, or a property that is missing, null or of an unhandled type, leaves that
	 * field at its default of null, 0 or false.
	 */
	public cServiceIDENT(SoapObject soapObject) {
		if (soapObject == null) return;
		
		if (soapObject.hasProperty("name")) {
			Object obj = soapObject.getProperty("name");
			// Exact class check on SoapPrimitive, whose toString gives the element text; a plain
			// String is the fallback branch.
			if (obj!= null && obj.getClass().equals(SoapPrimitive.class)){
				SoapPrimitive primitive =(SoapPrimitive) obj;
				this.name = primitive.toString();
				} 
			else if (obj!= null && obj instanceof String){
				this.name = (String) obj;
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
		if (soapObject.hasProperty("date_birth")) {
			Object obj = soapObject.getProperty("date_birth");
			if (obj!= null && obj.getClass().equals(SoapPrimitive.class)){
				SoapPrimitive primitive =(SoapPrimitive) obj;
				// The birth date stays as the raw text, with no date parsing or format check.
				this.date_birth = primitive.toString();
				} 
			else if (obj!= null && obj instanceof String){
				this.date_birth = (String) obj;
				}
	    }
		if (soapObject.hasProperty("date_birthSpecified")) {
			Object obj = soapObject.getProperty("date_birthSpecified");
			if (obj!= null && obj.getClass().equals(SoapPrimitive.class)){
				SoapPrimitive primitive =(SoapPrimitive) obj;
				// Boolean.parseBoolean accepts "true" in any letter case and maps everything else,
				// including "1", to false.
				this.date_birthSpecified = Boolean.parseBoolean(primitive.toString());
				} 
			else if (obj!= null && obj instanceof Boolean){
				this.date_birthSpecified = (Boolean) obj;
				}
	    }
		if (soapObject.hasProperty("identity")) {
			Object obj = soapObject.getProperty("identity");
			if (obj!= null && obj.getClass().equals(SoapPrimitive.class)){
				SoapPrimitive primitive =(SoapPrimitive) obj;
				this.identity = primitive.toString();
				} 
			else if (obj!= null && obj instanceof String){
				this.identity = (String) obj;
				}
	    }
		if (soapObject.hasProperty("ident_doctype")) {
			Object obj = soapObject.getProperty("ident_doctype");
			if (obj!= null && obj.getClass().equals(SoapPrimitive.class)){
				SoapPrimitive primitive =(SoapPrimitive) obj;
				// Text "3" becomes 3; text such as "3.0" or "abc" makes Integer.parseInt throw
				// NumberFormatException out of the constructor.
				this.ident_doctype = Integer.parseInt(primitive.toString());
				} 
			else if (obj!= null && obj instanceof Number){
				// A boxed Integer is unboxed into the int field.
				this.ident_doctype = (Integer) obj;
				}
	    }
		if (soapObject.hasProperty("ident_doctypeSpecified")) {
			Object obj = soapObject.getProperty("ident_doctypeSpecified");
			if (obj!= null && obj.getClass().equals(SoapPrimitive.class)){
				SoapPrimitive primitive =(SoapPrimitive) obj;
				this.ident_doctypeSpecified = Boolean.parseBoolean(primitive.toString());
				} 
			else if (obj!= null && obj instanceof Boolean){
				this.ident_doctypeSpecified = (Boolean) obj;
				}
	    }
		if (soapObject.hasProperty("nation")) {
			Object obj = soapObject.getProperty("nation");
			if (obj!= null && obj.getClass().equals(SoapPrimitive.class)){
				SoapPrimitive primitive =(SoapPrimitive) obj;
				this.nation = primitive.toString();
				} 
			else if (obj!= null && obj instanceof String){
				this.nation = (String) obj;
				}
	    }
		if (soapObject.hasProperty("spages")) {
			Object obj = soapObject.getProperty("spages");
			if (obj!= null && obj.getClass().equals(SoapPrimitive.class)){
				SoapPrimitive primitive =(SoapPrimitive) obj;
				// Same text-to-int parsing as ident_doctype; spages and its flag in the next
				// property are independent, so either can be present alone.
				this.spages = Integer.parseInt(primitive.toString());
				} 
			else if (obj!= null && obj instanceof Number){
				this.spages = (Integer) obj;
				}
	    }
		if (soapObject.hasProperty("spagesSpecified")) {
			Object obj = soapObject.getProperty("spagesSpecified");
			if (obj!= null && obj.getClass().equals(SoapPrimitive.class)){
				SoapPrimitive primitive =(SoapPrimitive) obj;
				this.spagesSpecified = Boolean.parseBoolean(primitive.toString());
				} 
			else if (obj!= null && obj instanceof Boolean){
				this.spagesSpecified = (Boolean) obj;
				}
	    }
		if (soapObject.hasProperty("ssign")) {
			Object obj = soapObject.getProperty("ssign");
			if (obj!= null && obj.getClass().equals(SoapPrimitive.class)){
				SoapPrimitive primitive =(SoapPrimitive) obj;
				// ssign, sdealsend and sdealrec follow this same parse; a number outside the int
				// range, such as 3000000000, also throws NumberFormatException.
				this.ssign = Integer.parseInt(primitive.toString());
				} 
			else if (obj!= null && obj instanceof Number){
				this.ssign = (Integer) obj;
				}
	    }
		if (soapObject.hasProperty("ssignSpecified")) {
			Object obj = soapObject.getProperty("ssignSpecified");
			if (obj!= null && obj.getClass().equals(SoapPrimitive.class)){
				SoapPrimitive primitive =(SoapPrimitive) obj;
				this.ssignSpecified = Boolean.parseBoolean(primitive.toString());
				} 
			else if (obj!= null && obj instanceof Boolean){
				this.ssignSpecified = (Boolean) obj;
				}
	    }
		if (soapObject.hasProperty("sdealsend")) {
			Object obj = soapObject.getProperty("sdealsend");
			if (obj!= null && obj.getClass().equals(SoapPrimitive.class)){
				SoapPrimitive primitive =(SoapPrimitive) obj;
				this.sdealsend = Integer.parseInt(primitive.toString());
				} 
			else if (obj!= null && obj instanceof Number){
				this.sdealsend = (Integer) obj;
				}
	    }
		if (soapObject.hasProperty("sdealsendSpecified")) {
			Object obj = soapObject.getProperty("sdealsendSpecified");
			if (obj!= null && obj.getClass().equals(SoapPrimitive.class)){
				SoapPrimitive primitive =(SoapPrimitive) obj;
				this.sdealsendSpecified = Boolean.parseBoolean(primitive.toString());
				} 
			else if (obj!= null && obj instanceof Boolean){
				this.sdealsendSpecified = (Boolean) obj;
				}
	    }
		if (soapObject.hasProperty("sdealrec")) {
			Object obj = soapObject.getProperty("sdealrec");
			if (obj!= null && obj.getClass().equals(SoapPrimitive.class)){
				SoapPrimitive primitive =(SoapPrimitive) obj;
				this.sdealrec = Integer.parseInt(primitive.toString());
				} 
			else if (obj!= null && obj instanceof Number){
				this.sdealrec = (Integer) obj;
				}
	    }
		// Fields are read top to bottom, so a malformed int earlier in the payload ends the
		// constructor before later fields such as this flag are read.
		if (soapObject.hasProperty("sdealrecSpecified")) {
			Object obj = soapObject.getProperty("sdealrecSpecified");
			if (obj!= null && obj.getClass().equals(SoapPrimitive.class)){
				SoapPrimitive primitive =(SoapPrimitive) obj;
				this.sdealrecSpecified = Boolean.parseBoolean(primitive.toString());
				} 
			else if (obj!= null && obj instanceof Boolean){
				this.sdealrecSpecified = (Boolean) obj;
				}
	    }
	}

	/**
	 * Returns values by index in the declared order; int and boolean fields come back boxed as
	 * Integer and Boolean, and indexes outside 0 to 18 give null.
	 */
	@Override public Object getProperty(int index) {
		switch(index){
			case 0: return this.name;
			case 1: return this.country;
			case 2: return this.zipcode;
			case 3: return this.city;
			case 4: return this.street;
			case 5: return this.date_birth;
			case 6: return this.date_birthSpecified;
			case 7: return this.identity;
			// Index 8 starts the int-and-flag pairs: the value is here, its flag at 9.
			case 8: return this.ident_doctype;
			case 9: return this.ident_doctypeSpecified;
			case 10: return this.nation;
			case 11: return this.spages;
			case 12: return this.spagesSpecified;
			case 13: return this.ssign;
			case 14: return this.ssignSpecified;
			case 15: return this.sdealsend;
			case 16: return this.sdealsendSpecified;
			case 17: return this.sdealrec;
			case 18: return this.sdealrecSpecified;
			default: return null;
		}
	}

	/**
	 * Matches cases 0 to 18 in getProperty and getPropertyInfo; ksoap2 uses it to bound its index
	 * loop.
	 */
	@Override public int getPropertyCount() {return 19;}

	/**
	 * Gives each index its wire name and a type of String, Integer or Boolean matching the field;
	 * the Hashtable argument is unused, and an unknown index leaves info unchanged.
	 */
	@Override public void getPropertyInfo(int index, Hashtable arg1, PropertyInfo info) {
		switch(index){
			case 0: info.type = PropertyInfo.STRING_CLASS; info.name = "name"; break;
			case 1: info.type = PropertyInfo.STRING_CLASS; info.name = "country"; break;
			case 2: info.type = PropertyInfo.STRING_CLASS; info.name = "zipcode"; break;
			case 3: info.type = PropertyInfo.STRING_CLASS; info.name = "city"; break;
			case 4: info.type = PropertyInfo.STRING_CLASS; info.name = "street"; break;
			case 5: info.type = PropertyInfo.STRING_CLASS; info.name = "date_birth"; break;
			// Flag types are Boolean even for date_birthSpecified, whose paired value at index 5
			// is text.
			case 6: info.type = PropertyInfo.BOOLEAN_CLASS; info.name = "date_birthSpecified"; break;
			case 7: info.type = PropertyInfo.STRING_CLASS; info.name = "identity"; break;
			// The Integer type matches the boxed value getProperty returns for index 8.
			case 8: info.type = PropertyInfo.INTEGER_CLASS; info.name = "ident_doctype"; break;
			case 9: info.type = PropertyInfo.BOOLEAN_CLASS; info.name = "ident_doctypeSpecified"; break;
			case 10: info.type = PropertyInfo.STRING_CLASS; info.name = "nation"; break;
			case 11: info.type = PropertyInfo.INTEGER_CLASS; info.name = "spages"; break;
			case 12: info.type = PropertyInfo.BOOLEAN_CLASS; info.name = "spagesSpecified"; break;
			case 13: info.type = PropertyInfo.INTEGER_CLASS; info.name = "ssign"; break;
			case 14: info.type = PropertyInfo.BOOLEAN_CLASS; info.name = "ssignSpecified"; break;
			case 15: info.type = PropertyInfo.INTEGER_CLASS; info.name = "sdealsend"; break;
			case 16: info.type = PropertyInfo.BOOLEAN_CLASS; info.name = "sdealsendSpecified"; break;
			case 17: info.type = PropertyInfo.INTEGER_CLASS; info.name = "sdealrec"; break;
			case 18: info.type = PropertyInfo.BOOLEAN_CLASS; info.name = "sdealrecSpecified"; break;
			default:break;
		}
	}

	/**
	 * No text content; the data is carried only by the nineteen indexed properties.
	 */
	@Override public String getInnerText() {return null;}

	@Override public void setInnerText(String s) {}

	/**
	 * Leaves fields unchanged; they are set only by the SoapObject constructor or by direct
	 * assignment to the public fields.
	 */
	@Override public void setProperty(int index, Object value ) {}
}
