/*
 * A consignment record exchanged with a SOAP service through ksoap2. For serialization,
 * getProperty and getPropertyInfo map the fixed indexes 0 to 25 to a value and to a name and type,
 * and getPropertyCount reports 26 so that all of them are walked. For parsing, the SoapObject
 * constructor fills fields by element name and leaves absent ones at their defaults. Scalars are
 * accepted either as a SoapPrimitive, whose text is parsed, or as an already typed value. Nested
 * elements are handed to cSenderAddress, to the cService classes and to VectorcParcel.
 */
package cz.zenrario.mobiles5;

import java.util.Hashtable;

import org.ksoap2.serialization.KvmSerializable;
import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapPrimitive;

//=================================================================================================
class cConsign implements KvmSerializable {

  /**
   * "references": <string> Nepovinný vnitřní odkaz zásilky.
   * Optional
   */
  public String references;
  /**
   * "rcountry": <string> Země příjemce.
   */
  public String rcountry;
  /**
   * "rname1": <string> Jméno firmy příjemce.
   */
  public String rname1;    // jmeno firmy
  /**
   * "rstreet": <string> Ulice příjemce.
   */
  public String rstreet;
   /**
   * "pfc": <string> Kód produktu.
   */
  public String pfc;
  /**
   * Second recipient name line, read from rname2 and sent at property index 1.
   */
  public String rname2;
  /**
   * Third name line, sent at property index 2.
   */
  public String rname3;
  /**
   * "rzipcode": <string> Poštovní směrovací číslo příjemce.
   */
  public String rzipcode;
  /**
   * "rcity": <string> Město příjemce.
   */
  public String rcity;
  /**
   * "rphone": <string> Telefon příjemce.
   * Optional
   */
  public String rphone;
  /**
   * "rcontact": <string> Kontaktní osoba příjemce.
   * Optional
   */
  public String rcontact;
  /**
   * "notes": <string> Poznámka. Optional
   */
  public String notes;
  /**
   * "quantity": int. Optional
   */
  public int quantity;
  // Zda je vyplněno <quantity>.
  public boolean quantitySpecified;
  /**
   * "weight": float. Optional
   */
  public float weight;
  // Zda je vyplněno <weight>.
  public boolean weightSpecified;
  /**
   * "date": <string> Datum. Optional
   */
  public String date;
  // Zda je vyplněno <date>.
  public boolean dateSpecified;
  /**
   * "parcels": [<cParcel>]. Kusy zásilky.
   */
  public VectorcParcel parcels;
  /**
   * "sendaddr": <cSenderAddress>. Odesilatel. Optional
   */
  public cSenderAddress sendaddr;
  /**
   * "srv_ade": <string>. Služba ADE. Optional
   */
  public String srv_ade;
  /**
   * "srv_bool": <cServicesBool>. Služby typu ano/ne. Optional
   */
  public cServicesBool srv_bool;
  /**
   * "srv_daw": <cServiceDAW>. Služba DAW. Optional
   */
  public cServiceDAW srv_daw;
  /**
   * "srv_ident": <cServiceIDENT>. Služba IDENT. Optional
   */
  public cServiceIDENT srv_ident;
  /**
   * "srv_ppe": <cServicePPE>. Služba PPE. Optional
   */
  public cServicePPE srv_ppe;
  /** 
   * "srv_sds": <cServiceSDS>. Služba SDS. Optional
   */
  public cServiceSDS srv_sds;
  
  /**
   * Indexes follow wire order, not declaration order, and each one must match the same case in
   * getPropertyInfo. For example, index 13 returns weight boxed as a Float, and getPropertyInfo
   * declares Float.class for index 13. Primitive fields are autoboxed: quantity becomes an Integer
   * and the Specified flags become Booleans.
   */
  @Override
  public Object getProperty(int index) {
    switch (index) {
      case 0:
        return rname1;
      case 1:
        return rname2;
      case 2:
        return rname3;
      case 3:
        return rcountry;
      case 4:
        return rzipcode;
      case 5:
        return rcity;
      case 6:
        return rstreet;
      case 7:
        return rphone;
      case 8:
        return rcontact;
      case 9:
        return references;
      case 10:
        return notes;
      case 11:
        // quantity is returned even when quantitySpecified is false. The flag travels separately,
        // at index 12, for the receiver to interpret.
        return quantity;
      case 12:
        return quantitySpecified;
      case 13:
        return weight;
      case 14:
        return weightSpecified;
      case 15:
        return date;
      case 16:
        return dateSpecified;
      case 17:
        // pfc sits at index 17, after the date fields, even though it is declared among the
        // address fields.
        return pfc;
      case 18:
        return sendaddr;
      case 19:
        return srv_ade;
      case 20:
        return srv_bool;
      case 21:
        return srv_daw;
      case 22:
        return srv_ident;
      case 23:
        return srv_ppe;
      case 24:
        return srv_sds;
      case 25:
        return parcels;
      // Indexes outside 0 to 25 fall through to the null return below.
      default:
        break;
    }
    return null;
  } // public Object getProperty(int index)

  @Override
  public void setProperty(int index, Object arg1) {
  }


  /**
   * Indexes outside 0 to 25 leave info untouched. Adding a field means adding a case here and in
   * getProperty, and raising the count in getPropertyCount.
   */
  @Override
  public void getPropertyInfo(int index, Hashtable arg1, PropertyInfo info) {
    switch (index) {
      case 0:
        info.type = PropertyInfo.STRING_CLASS;
        info.name = "rname1";
        break;
      case 1:
        info.type = PropertyInfo.STRING_CLASS;
        info.name = "rname2";
        break;
      case 2:
        info.type = PropertyInfo.STRING_CLASS;
        info.name = "rname3";
        break;
      case 3:
        info.type = PropertyInfo.STRING_CLASS;
        info.name = "rcountry";
        break;
      case 4:
        info.type = PropertyInfo.STRING_CLASS;
        info.name = "rzipcode";
        break;
      case 5:
        info.type = PropertyInfo.STRING_CLASS;
        info.name = "rcity";
        break;
      case 6:
        info.type = PropertyInfo.STRING_CLASS;
        info.name = "rstreet";
        break;
      case 7:
        info.type = PropertyInfo.STRING_CLASS;
        info.name = "rphone";
        break;
      case 8:
        info.type = PropertyInfo.STRING_CLASS;
        info.name = "rcontact";
        break;
      case 9:
        info.type = PropertyInfo.STRING_CLASS;
        info.name = "references";
        break;
      case 10:
        info.type = PropertyInfo.STRING_CLASS;
        info.name = "notes";
        break;
      case 11:
        info.type = PropertyInfo.INTEGER_CLASS;
        info.name = "quantity";
        break;
      case 12:
        info.type = PropertyInfo.BOOLEAN_CLASS;
        info.name = "quantitySpecified";
        break;
      case 13:
        // Declared with Float.class to match the Float that getProperty boxes for index 13.
        info.type = Float.class;
        info.name = "weight";
        break;
      case 14:
        info.type = PropertyInfo.BOOLEAN_CLASS;
        info.name = "weightSpecified";
        break;
      case 15:
        info.type = PropertyInfo.STRING_CLASS;
        info.name = "date";
        break;
      case 16:
        info.type = PropertyInfo.BOOLEAN_CLASS;
        info.name = "dateSpecified";
        break;
      case 17:
        info.type = PropertyInfo.STRING_CLASS;
        info.name = "pfc";
        break;
      case 18:
        info.type = cSenderAddress.class;
        info.name = "sendaddr";
        break;
      case 19:
        info.type = PropertyInfo.STRING_CLASS;
        info.name = "srv_ade";
        break;
      case 20:
        info.type = cServicesBool.class;
        info.name = "srv_bool";
        break;
      case 21:
        info.type = cServiceDAW.class;
        info.name = "srv_daw";
        break;
      case 22:
        info.type = cServiceIDENT.class;
        info.name = "srv_ident";
        break;
      case 23:
        info.type = cServicePPE.class;
        info.name = "srv_ppe";
        break;
      case 24:
        info.type = cServiceSDS.class;
        info.name = "srv_sds";
        break;
      case 25:
        // parcels is declared as a vector. VectorcParcel then describes each of its elements as an
        // items entry of type cParcel.
        info.type = PropertyInfo.VECTOR_CLASS;
        info.name = "parcels";
        break;
    } // switch (index)
  } // public void getPropertyInfo(int index, Hashtable arg1, PropertyInfo info)

  /**
   * Empty consignment for building a request: strings and nested objects are null, numbers are 0
   * and flags are false.
   */
  public cConsign() {
    super();
  }
  
  /**
   * A null SoapObject returns at once, so every field keeps its default. The same holds for each
   * element missing from the response.
   */
  public cConsign(SoapObject sop) {
    super();
    if (sop == null) return;    
    
    Object obj;
    // Each scalar follows one pattern. hasProperty guards the lookup. A SoapPrimitive is converted
    // from its text, and a value that already has the field's type is used as it is. Any other
    // value, or null, leaves the field unset.
    if (sop.hasProperty("rname1")) {
      obj = sop.getProperty("rname1");
      if (obj!=null && obj.getClass().equals(SoapPrimitive.class))
          rname1 = ((SoapPrimitive)obj).toString();
      else if (obj!=null && obj instanceof String){
          rname1 = (String) obj;
      }
    }
    if (sop.hasProperty("rname2")) {
      obj = sop.getProperty("rname2");
      if (obj!=null && obj.getClass().equals(SoapPrimitive.class)) {
          rname2 = ((SoapPrimitive)obj).toString();
      }
      else if (obj!=null && obj instanceof String) {
          rname2 = (String) obj;
      }
    }
    if (sop.hasProperty("rname3")) {
      obj = sop.getProperty("rname3");
      if (obj!=null && obj.getClass().equals(SoapPrimitive.class)) {
          rname3 = ((SoapPrimitive)obj).toString();
      }
      else if (obj!=null && obj instanceof String) {
          rname3 = (String) obj;
      }
    }
    if (sop.hasProperty("rcountry")) {
      obj = sop.getProperty("rcountry");
      if (obj!=null && obj.getClass().equals(SoapPrimitive.class)) {
          rcountry = ((SoapPrimitive)obj).toString();
      }
      else if (obj!=null && obj instanceof String) {
          rcountry = (String) obj;
      }
    }
    // The zip code is kept as text, exactly as received, so a value such as "01234" keeps its
    // leading zero.
    if (sop.hasProperty("rzipcode")) {
      obj = sop.getProperty("rzipcode");
      if (obj!=null && obj.getClass().equals(SoapPrimitive.class)) {
        rzipcode = ((SoapPrimitive)obj).toString();
      }
      else if (obj!=null && obj instanceof String) {
        rzipcode = (String) obj;
      }
    }
    if (sop.hasProperty("rcity")) {
      obj = sop.getProperty("rcity");
      if (obj!=null && obj.getClass().equals(SoapPrimitive.class)) {
          rcity = ((SoapPrimitive)obj).toString();
      }
      else if (obj!=null && obj instanceof String) {
          rcity = (String) obj;
      }
    }
    if (sop.hasProperty("rstreet")) {
      obj = sop.getProperty("rstreet");
      if (obj!=null && obj.getClass().equals(SoapPrimitive.class)) {
          rstreet = ((SoapPrimitive)obj).toString();
      }
      else if (obj!=null && obj instanceof String) {
          rstreet = (String) obj;
      }
    }
    if (sop.hasProperty("rphone")) {
      obj = sop.getProperty("rphone");
      if (obj!=null && obj.getClass().equals(SoapPrimitive.class)) {
        rphone = ((SoapPrimitive)obj).toString();
      }
      else if (obj!=null && obj instanceof String) {
        rphone = (String) obj;
      }
    }
    if (sop.hasProperty("rcontact")) {
      obj = sop.getProperty("rcontact");
      if (obj!=null && obj.getClass().equals(SoapPrimitive.class)) {
        rcontact = ((SoapPrimitive)obj).toString();
      }
      else if (obj!=null && obj instanceof String) {
        rcontact = (String) obj;
      }
    }
    if (sop.hasProperty("references")) {
      obj = sop.getProperty("references");
      if (obj!=null && obj.getClass().equals(SoapPrimitive.class)) {
        references = ((SoapPrimitive)obj).toString();
      }
      else if (obj!=null && obj instanceof String) {
        references = (String) obj;
      }
    }
    if (sop.hasProperty("notes")) {
      obj = sop.getProperty("notes");
      if (obj!=null && obj.getClass().equals(SoapPrimitive.class)) {
        notes = ((SoapPrimitive)obj).toString();
      }
      else if (obj!=null && obj instanceof String) {
        notes = (String) obj;
      }
    }
    if (sop.hasProperty("quantity")) {
      obj = sop.getProperty("quantity");
      if (obj!=null && obj.getClass().equals(SoapPrimitive.class)) {
        // The text must be a plain integer: "3" gives 3, while empty or non-numeric text throws
        // NumberFormatException out of the constructor.
        quantity = Integer.parseInt(((SoapPrimitive)obj).toString());
      }
      else if (obj!=null && obj instanceof Number) {
        quantity = (Integer) obj;
      }
    }
    if (sop.hasProperty("quantitySpecified")) {
      obj = sop.getProperty("quantitySpecified");
      if (obj != null && obj.getClass().equals(SoapPrimitive.class)) {
          // Boolean.parseBoolean gives true only for "true", in any letter case. Text such as "1"
          // or "yes" gives false.
          quantitySpecified = Boolean.parseBoolean(((SoapPrimitive) obj).toString());
      }
      else if (obj != null && obj instanceof Boolean) {
          quantitySpecified = (Boolean) obj;
      }
    }
    if (sop.hasProperty("weight")) {
      obj = sop.getProperty("weight");
      if (obj!=null && obj.getClass().equals(SoapPrimitive.class)) {
          // "2.5" parses to 2.5f. Text that is not a number throws NumberFormatException out of
          // the constructor.
          weight = Float.parseFloat(((SoapPrimitive)obj).toString());
      }
      else if (obj!=null && obj instanceof Number) {
          // Any numeric type is accepted here and narrowed with floatValue; for example, a Double
          // 2.5 becomes 2.5f.
          weight = ((Number) obj).floatValue();
      }
    }
    if (sop.hasProperty("weightSpecified")) {
      obj = sop.getProperty("weightSpecified");
      if (obj != null && obj.getClass().equals(SoapPrimitive.class)) {
          weightSpecified = Boolean.parseBoolean(((SoapPrimitive) obj).toString());
      }
      else if (obj != null && obj instanceof Boolean) {
        weightSpecified = (Boolean) obj;
      }
    }
    if (sop.hasProperty("date")) {
      obj = sop.getProperty("date");
      if (obj!=null && obj.getClass().equals(SoapPrimitive.class)) {
        date = ((SoapPrimitive)obj).toString();
      }
      else if (obj!=null && obj instanceof String) {
        date = (String) obj;
      }
    }
    if (sop.hasProperty("dateSpecified")) {
      obj = sop.getProperty("dateSpecified");
      if (obj != null && obj.getClass().equals(SoapPrimitive.class)) {
        dateSpecified = Boolean.parseBoolean(((SoapPrimitive) obj).toString());
      }
      else if (obj != null && obj instanceof Boolean) {
        dateSpecified = (Boolean) obj;
      }
    }
    if (sop.hasProperty("pfc")) {
      obj = sop.getProperty("pfc");
      if (obj!=null && obj.getClass().equals(SoapPrimitive.class)) {
        pfc = ((SoapPrimitive)obj).toString();
      }
      else if (obj!=null && obj instanceof String) {
        pfc = (String) obj;
      }
    }
    if (sop.hasProperty("sendaddr")) {
      // The element must be a complex SoapObject. A primitive value here would throw
      // ClassCastException on the cast.
      SoapObject sAddress = (SoapObject) sop.getProperty("sendaddr");
      sendaddr =new cSenderAddress(sAddress);
    }
    if (sop.hasProperty("srv_ade")) {
      obj = sop.getProperty("srv_ade");
      if (obj!=null && obj.getClass().equals(SoapPrimitive.class)) {
        srv_ade = ((SoapPrimitive)obj).toString();
      }
      else if (obj!=null && obj instanceof String) {
        srv_ade = (String) obj;
      }
    }
    // Each service element is cast to SoapObject and parsed by its own class, under the same rule
    // as sendaddr.
    if (sop.hasProperty("srv_bool")) {
      SoapObject aAddress = (SoapObject) sop.getProperty("srv_bool");
      srv_bool =new cServicesBool(aAddress);
    }
    
    if (sop.hasProperty("srv_daw")) {
      SoapObject aAddress = (SoapObject) sop.getProperty("srv_daw");
      srv_daw =new cServiceDAW(aAddress);
    }
    
    if (sop.hasProperty("srv_ident")) {
      SoapObject aAddress = (SoapObject) sop.getProperty("srv_ident");
      srv_ident =new cServiceIDENT(aAddress);
    }
    
    if (sop.hasProperty("srv_ppe")) {
      SoapObject aAddress = (SoapObject) sop.getProperty("srv_ppe");
      srv_ppe =new cServicePPE(aAddress);
    }
    
    if (sop.hasProperty("srv_sds")) {
      SoapObject aAddress = (SoapObject) sop.getProperty("srv_sds");
      srv_sds = new cServiceSDS(aAddress);
    }
    
    // The parcels element becomes a VectorcParcel, which keeps only the children that are
    // themselves SoapObjects.
    if (sop.hasProperty("parcels")) {
      SoapObject aItems = (SoapObject) sop.getProperty("parcels");
      parcels =new VectorcParcel(aItems);
    }
    
  } // public cConsign(SoapObject sop) 

  @Override
  public int getPropertyCount() {
    // Must equal the number of cases in getProperty and getPropertyInfo, which cover indexes 0 to
    // 25.
    return 26;
  }
  
  public String getInnerText()
  {
    return null;
  }

  public void setInnerText(String s)
  {
  }


  
}
