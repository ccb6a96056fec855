/*
 * Carries 21 values for SOAP exchange through the ksoap2 KvmSerializable interface: two groups of
 * nine string fields prefixed s and r, a references string, a float weight and a boolean
 * weightSpecified. The SoapObject constructor reads each value by element name. getPropertyCount,
 * getProperty and getPropertyInfo expose the same values by index 0 to 20 for serialization. All
 * three, plus the constructor's names, must agree on order, count and spelling. setProperty has an
 * empty body, so fields change only through the constructor or direct assignment to the public
 * fields.
 */
package cz.zenrario.mobiles5;

import java.util.Hashtable;

import org.ksoap2.serialization.KvmSerializable;
import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapPrimitive;

/**
 * All fields are public and are read directly by index through getProperty, so their declaration
 * order here has no effect; the order that matters is the one in the two switch statements.
 */
class cServicePPE implements KvmSerializable {

	/**
	 * Leaves every string null, weight at 0.0f and weightSpecified false, the same state the
	 * SoapObject constructor leaves for elements it does not find.
	 */
	public cServicePPE() {
	}

	/**
	 * Indexes follow the same order as getPropertyInfo, so index 19 pairs the boxed Float weight
	 * with the name "weight". Any index outside 0 to 20 returns null rather than throwing.
	 */
	@Override
	public Object getProperty(int index) {
		switch (index) {
		case 0: return this.sname1;     
		case 1: return this.sname2;      
		case 2: return this.sname3;      
		case 3: return this.scountry;          
		case 4: return this.szipcode;      
		case 5: return this.scity;      
		case 6: return this.sstreet;       
		case 7: return this.sphone;      
		case 8: return this.scontact;       
		case 9: return this.rname1;    
		case 10: return this.rname2;   
		case 11: return this.rname3;  
		case 12: return this.rcountry;  
		case 13: return this.rzipcode;        
		case 14: return this.rcity;
		case 15: return this.rstreet;
		case 16: return this.rphone;
		case 17: return this.rcontact;
		case 18: return this.references;
		case 19: return this.weight;
		case 20: return this.weightSpecified;
		default: return null;
		}
	}

	/**
	 * This must equal the number of cases in getProperty and getPropertyInfo. Adding a field means
	 * updating this count, both switches and the constructor together, or the serialized element
	 * list falls out of step.
	 */
	@Override
	public int getPropertyCount() {
		return 21;
	}

	/**
	 * A null argument returns at once and leaves the default state of the no-arg constructor. Each
	 * element is handled on its own, so a missing or unreadable element leaves only that field at
	 * its default.
	 */
	public cServicePPE(SoapObject cServicePPE) {
		if (cServicePPE == null)
			return;

		// The hasProperty guard means getProperty is only called for names the SoapObject actually
		// holds. An element the response omits is skipped, not turned into null.
		if (cServicePPE.hasProperty("sname1")) {
			Object property = cServicePPE.getProperty("sname1");
			if (property!=null ) {
				// The check uses exact class equality, not instanceof, so a subclass of
				// SoapPrimitive misses this branch and falls through to the String test. Any other
				// value type, such as a nested SoapObject, is ignored and the field stays null.
				if (property.getClass().equals(SoapPrimitive.class)) {
					SoapPrimitive primitive =(SoapPrimitive) property;
					// The text content is taken through toString, so an empty element gives an
					// empty string, not null.
					this.sname1 = primitive.toString();
	
				} else if (property!= null && property instanceof String){
					this.sname1 = (String)property;
				}
			}
		}
		if (cServicePPE.hasProperty("sname2")) {
			Object property = cServicePPE.getProperty("sname2");
			if (property!=null ) {
				if (property.getClass().equals(SoapPrimitive.class)) {
					SoapPrimitive primitive =(SoapPrimitive) property;
					this.sname2 = primitive.toString();
	
				} else if (property!= null && property instanceof String){
					this.sname2 = (String)property;
				}
			}
		}
		if (cServicePPE.hasProperty("sname3")) {
			Object property = cServicePPE.getProperty("sname3");
			if (property!=null ) {
				if (property.getClass().equals(SoapPrimitive.class)) {
					SoapPrimitive primitive =(SoapPrimitive) property;
					this.sname3 = primitive.toString();
	
				} else if (property!= null && property instanceof String){
					this.sname3 = (String)property;
				}
			}
		}
		if (cServicePPE.hasProperty("scountry")) {
			Object property = cServicePPE.getProperty("scountry");
			if (property!=null ) {
				if (property.getClass().equals(SoapPrimitive.class)) {
					SoapPrimitive primitive =(SoapPrimitive) property;
					this.scountry = primitive.toString();
	
				} else if (property!= null && property instanceof String){
					this.scountry = (String)property;
				}
			}
		}
		if (cServicePPE.hasProperty("szipcode")) {
			Object property = cServicePPE.getProperty("szipcode");
			if (property!=null ) {
				if (property.getClass().equals(SoapPrimitive.class)) {
					SoapPrimitive primitive =(SoapPrimitive) property;
					this.szipcode = primitive.toString();
	
				} else if (property!= null && property instanceof String){
					this.szipcode = (String)property;
				}
			}
		}
		if (cServicePPE.hasProperty("scity")) {
			Object property = cServicePPE.getProperty("scity");
			if (property!=null ) {
				if (property.getClass().equals(SoapPrimitive.class)) {
					SoapPrimitive primitive =(SoapPrimitive) property;
					this.scity = primitive.toString();
	
				} else if (property!= null && property instanceof String){
					this.scity = (String)property;
				}
			}
		}
		if (cServicePPE.hasProperty("sstreet")) {
			Object property = cServicePPE.getProperty("sstreet");
			if (property!=null ) {
				if (property.getClass().equals(SoapPrimitive.class)) {
					SoapPrimitive primitive =(SoapPrimitive) property;
					this.sstreet = primitive.toString();
	
				} else if (property!= null && property instanceof String){
					this.sstreet = (String)property;
				}
			}
		}
		if (cServicePPE.hasProperty("sphone")) {
			Object property = cServicePPE.getProperty("sphone");
			if (property!=null ) {
				if (property.getClass().equals(SoapPrimitive.class)) {
					SoapPrimitive primitive =(SoapPrimitive) property;
					this.sphone = primitive.toString();
	
				} else if (property!= null && property instanceof String){
					this.sphone = (String)property;
				}
			}
		}
		if (cServicePPE.hasProperty("scontact")) {
			Object property = cServicePPE.getProperty("scontact");
			if (property!=null ) {
				if (property.getClass().equals(SoapPrimitive.class)) {
					SoapPrimitive primitive =(SoapPrimitive) property;
					this.scontact = primitive.toString();
	
				} else if (property!= null && property instanceof String){
					this.scontact = (String)property;
				}
			}
		}
		// The r-prefixed group repeats the s-prefixed pattern field for field, matching indexes 9
		// to 17 in the switches.
		if (cServicePPE.hasProperty("rname1")) {
			Object property = cServicePPE.getProperty("rname1");
			if (property!=null ) {
				if (property.getClass().equals(SoapPrimitive.class)) {
					SoapPrimitive primitive =(SoapPrimitive) property;
					this.rname1 = primitive.toString();
	
				} else if (property!= null && property instanceof String){
					this.rname1 = (String)property;
				}
			}
		}
		if (cServicePPE.hasProperty("rname2")) {
			Object property = cServicePPE.getProperty("rname2");
			if (property!=null ) {
				if (property.getClass().equals(SoapPrimitive.class)) {
					SoapPrimitive primitive =(SoapPrimitive) property;
					this.rname2 = primitive.toString();
	
				} else if (property!= null && property instanceof String){
					this.rname2 = (String)property;
				}
			}
		}
		if (cServicePPE.hasProperty("rname3")) {
			Object property = cServicePPE.getProperty("rname3");
			if (property!=null ) {
				if (property.getClass().equals(SoapPrimitive.class)) {
					SoapPrimitive primitive =(SoapPrimitive) property;
					this.rname3 = primitive.toString();
	
				} else if (property!= null && property instanceof String){
					this.rname3 = (String)property;
				}
			}
		}
		if (cServicePPE.hasProperty("rcountry")) {
			Object property = cServicePPE.getProperty("rcountry");
			if (property!=null ) {
				if (property.getClass().equals(SoapPrimitive.class)) {
					SoapPrimitive primitive =(SoapPrimitive) property;
					this.rcountry = primitive.toString();
	
				} else if (property!= null && property instanceof String){
					this.rcountry = (String)property;
				}
			}
		}
		if (cServicePPE.hasProperty("rzipcode")) {
			Object property = cServicePPE.getProperty("rzipcode");
			if (property!=null ) {
				if (property.getClass().equals(SoapPrimitive.class)) {
					SoapPrimitive primitive =(SoapPrimitive) property;
					this.rzipcode = primitive.toString();
	
				} else if (property!= null && property instanceof String){
					this.rzipcode = (String)property;
				}
			}
		}
		if (cServicePPE.hasProperty("rcity")) {
			Object property = cServicePPE.getProperty("rcity");
			if (property!=null ) {
				if (property.getClass().equals(SoapPrimitive.class)) {
					SoapPrimitive primitive =(SoapPrimitive) property;
					this.rcity = primitive.toString();
	
				} else if (property!= null && property instanceof String){
					this.rcity = (String)property;
				}
			}
		}
		if (cServicePPE.hasProperty("rstreet")) {
			Object property = cServicePPE.getProperty("rstreet");
			if (property!=null ) {
				if (property.getClass().equals(SoapPrimitive.class)) {
					SoapPrimitive primitive =(SoapPrimitive) property;
					this.rstreet = primitive.toString();
	
				} else if (property!= null && property instanceof String){
					this.rstreet = (String)property;
				}
			}
		}
		if (cServicePPE.hasProperty("rphone")) {
			Object property = cServicePPE.getProperty("rphone");
			if (property!=null ) {
				if (property.getClass().equals(SoapPrimitive.class)) {
					SoapPrimitive primitive =(SoapPrimitive) property;
					this.rphone = primitive.toString();
	
				} else if (property!= null && property instanceof String){
					this.rphone = (String)property;
				}
			}
		}
		if (cServicePPE.hasProperty("rcontact")) {
			Object property = cServicePPE.getProperty("rcontact");
			if (property!=null ) {
				if (property.getClass().equals(SoapPrimitive.class)) {
					SoapPrimitive primitive =(SoapPrimitive) property;
					this.rcontact = primitive.toString();
	
				} else if (property!= null && property instanceof String){
					this.rcontact = (String)property;
				}
			}
		}
		// The references element is read as text in the same way and maps to index 18.
		if (cServicePPE.hasProperty("references")) {
			Object property = cServicePPE.getProperty("references");
			if (property!=null ) {
				if (property.getClass().equals(SoapPrimitive.class)) {
					SoapPrimitive primitive =(SoapPrimitive) property;
					this.references = primitive.toString();
	
				} else if (property!= null && property instanceof String){
					this.references = (String)property;
				}
			}
		}
		// weight is parsed from the element text, so "2.5" becomes 2.5f. Text that
		// Float.parseFloat rejects throws NumberFormatException out of this constructor, and the
		// object is never returned.
		if (cServicePPE.hasProperty("weight")) {
			Object property = cServicePPE.getProperty("weight");
			if (property!=null ) {
				if (property.getClass().equals(SoapPrimitive.class)) {
					SoapPrimitive primitive =(SoapPrimitive) property;
					this.weight = Float.parseFloat(primitive.toString());
	
				} else if (property!= null && property instanceof Number){
					this.weight = ((Number)property).floatValue();
				}
			}
		}
		// weightSpecified is read only from its own element. It is not derived from whether weight
		// was present, so the two can disagree.
		if (cServicePPE.hasProperty("weightSpecified")) {
			Object property = cServicePPE.getProperty("weightSpecified");
			if (property!=null ) {
				if (property.getClass().equals(SoapPrimitive.class)) {
					SoapPrimitive primitive =(SoapPrimitive) property;
					// Boolean.parseBoolean returns true only for "true" in any letter case. "1",
					// "yes" or an empty element all give false.
					this.weightSpecified = Boolean.parseBoolean(primitive.toString());
	
				} else if (property!= null && property instanceof Boolean){
					// The cast to Boolean is auto-unboxed into the primitive field.
					this.weightSpecified = (Boolean)property;
				}
			}
		}
	}

	public String sname1;
	public String sname2;
	public String sname3;
	public String scountry;
	public String szipcode;
	public String scity; 
	public String sstreet;
	public String sphone;
	public String scontact;
	public String rname1;
	public String rname2;
	public String rname3;
	public String rcountry;
	public String rzipcode;
	public String rcity;
	public String rstreet;
	public String rphone;
	public String rcontact;
	public String references; 
	/**
	 * weight stays 0.0f when its element is absent, so 0.0f cannot tell a missing weight from a
	 * zero one.
	 */
	public float weight;
	public boolean weightSpecified;

	/**
	 * Supplies the element name and type that the serializer pairs with getProperty at the same
	 * index. The names match those the constructor looks up, so a serialized object can be read
	 * back by the same constructor.
	 */
	@SuppressWarnings("rawtypes")
	@Override
	public void getPropertyInfo(int index, Hashtable properties, PropertyInfo info) {
		switch (index){
		case 0:
			// The s-prefixed and r-prefixed string fields all declare STRING_CLASS, matching the
			// String values getProperty returns for indexes 0 to 18.
			info.type = PropertyInfo.STRING_CLASS;
			info.name = "sname1";		
			break;   
		case 1:
			info.type = PropertyInfo.STRING_CLASS;
			info.name = "sname2";		
			break;
		case 2:
			info.type = PropertyInfo.STRING_CLASS;
			info.name = "sname3";		
			break;
		case 3:
			info.type = PropertyInfo.STRING_CLASS;
			info.name = "scountry";		
			break;
		case 4:
			info.type = PropertyInfo.STRING_CLASS;
			info.name = "szipcode";		
			break;
		case 5:
			info.type = PropertyInfo.STRING_CLASS;
			info.name = "scity";		
			break;
		case 6:
			info.type = PropertyInfo.STRING_CLASS;
			info.name = "sstreet";		
			break;   
		case 7:
			info.type = PropertyInfo.STRING_CLASS;
			info.name = "sphone";		
			break;  
		case 8:
			info.type = PropertyInfo.STRING_CLASS;
			info.name = "scontact";		
			break;
		case 9:
			info.type = PropertyInfo.STRING_CLASS;
			info.name = "rname1";		
			break;
		case 10:
			info.type = PropertyInfo.STRING_CLASS;
			info.name = "rname2";		
			break;
		case 11:
			info.type = PropertyInfo.STRING_CLASS;
			info.name = "rname3";		
			break;
		case 12:
			info.type = PropertyInfo.STRING_CLASS;
			info.name = "rcountry";		
			break;
		case 13:
			info.type = PropertyInfo.STRING_CLASS;
			info.name = "rzipcode";		
			break;
		case 14:
			info.type = PropertyInfo.STRING_CLASS;
			info.name = "rcity";		
			break;
		case 15:
			info.type = PropertyInfo.STRING_CLASS;
			info.name = "rstreet";		
			break;   
		case 16:
			info.type = PropertyInfo.STRING_CLASS;
			info.name = "rphone";		
			break;  
		case 17:
			info.type = PropertyInfo.STRING_CLASS;
			info.name = "rcontact";		
			break;
		case 18:
			info.type = PropertyInfo.STRING_CLASS;
			info.name = "references";		
			break;
		case 19:
			// Float.class matches the boxed Float that getProperty returns for index 19.
			info.type = Float.class;
			info.name = "weight";		
			break;   
		case 20:
			// BOOLEAN_CLASS matches the boxed Boolean from getProperty index 20.
			info.type = PropertyInfo.BOOLEAN_CLASS;
			info.name = "weightSpecified";		
			break;  
		// For an out-of-range index, info is left exactly as the caller passed it.
		default:
			break;

		}
	}

	/**
	 * The body is empty, so writes by index leave every field unchanged. Only the SoapObject
	 * constructor or direct field assignment sets values.
	 */
	@Override
	public void setProperty(int index, Object value) {
	}


	/**
	 * No inner text is kept; this always returns null and setInnerText discards its argument.
	 */
	@Override
	public String getInnerText() {
		return null;
	}

	@Override
	public void setInnerText(String innerText) {

	}

}
