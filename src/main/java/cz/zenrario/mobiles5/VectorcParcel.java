/*
 * Holds a list of cParcel items and exposes it to ksoap2 serialization, where each list element is
 * one property. The SoapObject constructor adds one cParcel for each child whose class is exactly
 * SoapObject and skips null and primitive children. A list index therefore need not match the
 * child's index in the source.
 */
package cz.zenrario.mobiles5;

import java.util.Hashtable;
import java.util.Vector;

import org.ksoap2.serialization.KvmSerializable;
import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;

//=================================================================================================
class VectorcParcel extends Vector<cParcel> implements KvmSerializable {


  public VectorcParcel() {
    super();
  }
  
  public VectorcParcel(SoapObject sop) {
    super();
    if (sop == null) return;    
    
    if (sop != null) {
      for (int i = 0, cnt = sop.getPropertyCount(); i < cnt; i++) {
        Object obj = sop.getProperty(i);
        if (obj == null || !obj.getClass().equals(SoapObject.class))
          continue;
        SoapObject soap = (SoapObject)sop.getProperty(i);
        cParcel ai = new cParcel(soap);
        add(ai);
      } // for      
    } // if
  
  }
  

  @Override
  public Object getProperty(int index) {
    return this.get(index);
  }

  @Override
  public int getPropertyCount() {
    return this.size();
  }

  @Override
  public void getPropertyInfo(int index, Hashtable arg1, PropertyInfo info) {
    // Every index reports the same name and type, so each element is described as an items entry
    // of type cParcel.
    info.name = "items";
    info.type = cParcel.class;
  }

  @Override
  public void setProperty(int index, Object arg1) {
  }

  public String getInnerText()
  {
    return null;
  }

  public void setInnerText(String s)
  {
  }

}
