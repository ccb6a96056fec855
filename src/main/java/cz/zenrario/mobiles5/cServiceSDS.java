package cz.zenrario.mobiles5;

import java.util.Hashtable;

import org.ksoap2.serialization.KvmSerializable;
import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapPrimitive;

/**
 * GLS ShopDelivery service: the id of the ParcelShop that receives the consignment.
 */
class cServiceSDS implements KvmSerializable {
	public String id;

	public cServiceSDS() {}

	/**
	 * A missing property leaves the field null, and a null argument leaves every field null.
	 */
	public cServiceSDS(SoapObject soapObject) {
		if (soapObject == null) return;

		if (soapObject.hasProperty("id")) {
			Object obj = soapObject.getProperty("id");
			if (obj!= null && obj.getClass().equals(SoapPrimitive.class)){
				SoapPrimitive primitive =(SoapPrimitive) obj;
				this.id = primitive.toString();
				} 
			else if (obj!= null && obj instanceof String){
				this.id = (String) obj;
				}
		}
	}

	@Override public Object getProperty(int index) {
		switch(index){
			case 0: return this.id;
			default: return null;
		}
	}

	@Override public int getPropertyCount() {return 1;}

	@Override public void getPropertyInfo(int index, Hashtable arg1, PropertyInfo info) {
		switch(index){
			case 0: info.type = PropertyInfo.STRING_CLASS; info.name = "id"; break;
			default:break;
		}
	}

	@Override public String getInnerText() {return null;}

	@Override public void setInnerText(String s) {}

	@Override public void setProperty(int index, Object value ) {}
}
