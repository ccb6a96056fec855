/*
 * Maps one parcel record between a ksoap2 SoapObject and Java fields: the SoapObject constructor
 * reads each named property into a field, and getPropertyCount, getPropertyInfo and getProperty
 * expose the same six fields by index so ksoap2 can serialize them. Each index from 0 to 5 must
 * mean the same field in getProperty and getPropertyInfo, and the count must stay 6, or names and
 * values get mismatched.
 */
package cz.zenrario.mobiles5;

import java.util.Hashtable;

import org.ksoap2.serialization.KvmSerializable;
import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapPrimitive;

class cParcel implements KvmSerializable {
	public String number;
	public String reference;
	public float weight;
	public boolean weightSpecified;
	public String srv_ade;
	public cServicesBool srv_bool;

	public cParcel() {}

	/**
	 * Also sets weightSpecified, so the weight is flagged as given; the double is narrowed to
	 * float, e.g. 2.5 stays exact while 0.1 becomes the nearest float.
	 */
	public cParcel(double weight) {
		this.weightSpecified = true;
		this.weight = (float) weight;
	}

	/**
	 * Properties that are absent, null or of another type leave their field at its default (null,
	 * 0 or false); a null SoapObject yields an all-default parcel.
	 */
	public cParcel(SoapObject soapObject) {
		if (soapObject == null) return;
		
		if (soapObject.hasProperty("number")) {
			Object obj = soapObject.getProperty("number");
			// Exact class match rather than instanceof; a plain String is the second accepted
			// form.
			if (obj!= null && obj.getClass().equals(SoapPrimitive.class)){
				SoapPrimitive primitive =(SoapPrimitive) obj;
				this.number = primitive.toString();
				} 
			else if (obj!= null && obj instanceof String){
				this.number = (String) obj;
				}
	    }
		if (soapObject.hasProperty("reference")) {
			Object obj = soapObject.getProperty("reference");
			if (obj!= null && obj.getClass().equals(SoapPrimitive.class)){
				SoapPrimitive primitive =(SoapPrimitive) obj;
				this.reference = primitive.toString();
				} 
			else if (obj!= null && obj instanceof String){
				this.reference = (String) obj;
				}
	    }
		if (soapObject.hasProperty("weight")) {
			Object obj = soapObject.getProperty("weight");
			if (obj!= null && obj.getClass().equals(SoapPrimitive.class)){
				SoapPrimitive primitive =(SoapPrimitive) obj;
				// Text "2.5" gives 2.5f; non-numeric text makes parseFloat throw
				// NumberFormatException out of the constructor.
				this.weight = Float.parseFloat(primitive.toString());
				} 
			else if (obj!= null && obj instanceof Number){
				this.weight = ((Number) obj).floatValue();
				}
	    }
		// Read independently of weight, so a payload with a weight but no flag leaves
		// weightSpecified false.
		if (soapObject.hasProperty("weightSpecified")) {
			Object obj = soapObject.getProperty("weightSpecified");
			if (obj!= null && obj.getClass().equals(SoapPrimitive.class)){
				SoapPrimitive primitive =(SoapPrimitive) obj;
				this.weightSpecified = Boolean.parseBoolean(primitive.toString());
				} 
			else if (obj!= null && obj instanceof Boolean){
				this.weightSpecified = (Boolean) obj;
				}
	    }
		if (soapObject.hasProperty("srv_ade")) {
			Object obj = soapObject.getProperty("srv_ade");
			if (obj!= null && obj.getClass().equals(SoapPrimitive.class)){
				SoapPrimitive primitive =(SoapPrimitive) obj;
				this.srv_ade = primitive.toString();
				} 
			else if (obj!= null && obj instanceof String){
				this.srv_ade = (String) obj;
				}
	    }
		if (soapObject.hasProperty("srv_bool")) {
			SoapObject srvBoolObject =(SoapObject)soapObject.getProperty("srv_bool");
			this.srv_bool = new cServicesBool(srvBoolObject);
	    }
	}

	@Override public Object getProperty(int index) {
		switch(index){
			case 0: return this.number;
			case 1: return this.reference;
			// Primitive fields come back boxed as Float and Boolean.
			case 2: return this.weight;
			case 3: return this.weightSpecified;
			case 4: return this.srv_ade;
			case 5: return this.srv_bool;
			default: return null;
		}
	}

	@Override public int getPropertyCount() {return 6;}

	@Override public void getPropertyInfo(int index, Hashtable arg1, PropertyInfo info) {
		switch(index){
			case 0: info.type = PropertyInfo.STRING_CLASS; info.name = "number"; break;
			case 1: info.type = PropertyInfo.STRING_CLASS; info.name = "reference"; break;
			case 2: info.type = Float.class; info.name = "weight"; break;
			case 3: info.type = PropertyInfo.BOOLEAN_CLASS; info.name = "weightSpecified"; break;
			case 4: info.type = PropertyInfo.STRING_CLASS; info.name = "srv_ade"; break;
			case 5: info.type = cServicesBool.class; info.name = "srv_bool"; break;
			default:break;
		}
	}

	@Override public String getInnerText() {return null;}

	@Override public void setInnerText(String s) {}

	@Override public void setProperty(int index, Object value ) {}
}
