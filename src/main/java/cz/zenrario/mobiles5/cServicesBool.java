/*
 * Maps a set of service flags, two amounts and a currency code between a ksoap2 SoapObject and
 * plain public fields. The constructor that takes a SoapObject reads each field by its property
 * name, while getProperty, getPropertyCount and getPropertyInfo expose the same fields by index 0
 * to 36 for outgoing serialization. Every value field except cdx_currency has a companion boolean
 * whose name ends in Specified; the code reads and returns each pair as two separate properties
 * and never sets one from the other. The three index-based methods must stay in step: an index has
 * to name the same field in each, and the count must equal the number of cases.
 */
package cz.zenrario.mobiles5;

import java.util.Hashtable;

import org.ksoap2.serialization.KvmSerializable;
import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapPrimitive;

/**
 * Package-private data holder; ksoap2 drives it through the KvmSerializable methods below, so
 * indices rather than field order decide what gets written.
 */
class cServicesBool implements KvmSerializable
{
	/**
	 * Each flag sits next to its Specified partner; both start false, and the SoapObject
	 * constructor leaves them false when the property is absent or of an unexpected type.
	 */
	public boolean cod, codSpecified; 
	  /**
	   * Unlike the other values this one is a float, read with Float.parseFloat or
	   * Number.floatValue, and reported to ksoap2 as Float.class at index 2.
	   */
	  public float cod_amount; public boolean cod_amountSpecified;
	public boolean exw, exwSpecified; 
	public boolean rod, rodSpecified; 
	public boolean pod, podSpecified; 
	public boolean exc, excSpecified; 
	public boolean ident, identSpecified; 
	public boolean daw, dawSpecified; 
	public boolean ps, psSpecified; 
	public boolean pr, prSpecified; 
	public boolean s10, s10Specified; 
	public boolean s12, s12Specified; 
	public boolean sat, satSpecified; 
	public boolean ow, owSpecified; 
	public boolean srs, srsSpecified; 
	public boolean sds, sdsSpecified; 
	public boolean cdx, cdxSpecified; 
	  /**
	   * Second float amount, handled exactly like cod_amount but at index 34.
	   */
	  public float cdx_amount; public boolean cdx_amountSpecified;
	  /**
	   * The only String field and the only value with no Specified companion; it stays null when
	   * the SoapObject lacks it.
	   */
	  public String cdx_currency;
	
	  /**
	   * Leaves every flag false, both amounts 0.0f and cdx_currency null, so a caller sets the
	   * public fields directly before handing the object to ksoap2.
	   */
	  public cServicesBool() {}
	  /**
	   * Copies matching properties out of a received SoapObject by name, so the order of the
	   * checks below is free and need not follow the index order used for serialization.
	   */
	  public cServicesBool(SoapObject so)
	  {
		  // A null SoapObject yields the same all-default object as the no-argument constructor
		  // instead of throwing.
		  if (so == null)
			  return;
		  
		  // Every block tests hasProperty first, so a property the response omits keeps its
		  // default rather than being overwritten.
		  if (so.hasProperty("cod"))
		  {
			  Object obj = so.getProperty("cod");
			  // The class check is an exact match, so only a plain SoapPrimitive takes this
			  // branch; any other object type falls through to the instanceof test and, if that
			  // fails too, is silently ignored.
			  if (obj != null && obj.getClass().equals(SoapPrimitive.class)){
				  SoapPrimitive j =(SoapPrimitive) obj;
				  // Boolean.parseBoolean yields true only for the text true in any letter case;
				  // for example TRUE gives true while 1, yes or an empty string all give false,
				  // with no exception.
				  cod = Boolean.parseBoolean(j.toString());
			  }
			  else if (obj!= null && obj instanceof Boolean){
				  cod = (Boolean) obj;
			  }
		  }
		  if (so.hasProperty("codSpecified"))
		  {
			  Object obj = so.getProperty("codSpecified");
			  if (obj != null && obj.getClass().equals(SoapPrimitive.class)){
				  SoapPrimitive j =(SoapPrimitive) obj;
				  codSpecified = Boolean.parseBoolean(j.toString());
			  }
			  else if (obj!= null && obj instanceof Boolean){
				  codSpecified = (Boolean) obj;
			  }
		  }
		  // The amount block follows the same shape as the flag blocks but parses a number, so its
		  // failure modes differ.
		  if (so.hasProperty("cod_amount"))
		  {
			  Object obj = so.getProperty("cod_amount");
			  if (obj != null && obj.getClass().equals(SoapPrimitive.class)){
				  SoapPrimitive j =(SoapPrimitive) obj;
				  // Text such as 12.50 becomes 12.5f, but text that is not a number, including an
				  // empty string, makes Float.parseFloat throw NumberFormatException, which
				  // escapes the constructor and loses the whole object.
				  cod_amount = Float.parseFloat(j.toString());
			  }
			  else if (obj!= null && obj instanceof Number){
				  cod_amount = ((Number) obj).floatValue();
			  }
		  }
		  if (so.hasProperty("cod_amountSpecified"))
		  {
			  Object obj = so.getProperty("cod_amountSpecified");
			  if (obj != null && obj.getClass().equals(SoapPrimitive.class)){
				  SoapPrimitive j =(SoapPrimitive) obj;
				  cod_amountSpecified = Boolean.parseBoolean(j.toString());
			  }
			  else if (obj!= null && obj instanceof Boolean){
				  cod_amountSpecified = (Boolean) obj;
			  }
		  }

		  // The flag pairs from here to sds repeat the cod and codSpecified pattern with only the
		  // property name and target field changed; a new flag needs a block here plus matching
		  // cases in getProperty and getPropertyInfo.
		  if (so.hasProperty("exw"))
		  {
			  Object obj = so.getProperty("exw");
			  if (obj != null && obj.getClass().equals(SoapPrimitive.class)){
				  SoapPrimitive j =(SoapPrimitive) obj;
				  exw = Boolean.parseBoolean(j.toString());
			  }
			  else if (obj!= null && obj instanceof Boolean){
				  exw = (Boolean) obj;
			  }
		  }
		  if (so.hasProperty("exwSpecified"))
		  {
			  Object obj = so.getProperty("exwSpecified");
			  if (obj != null && obj.getClass().equals(SoapPrimitive.class)){
				  SoapPrimitive j =(SoapPrimitive) obj;
				  exwSpecified = Boolean.parseBoolean(j.toString());
			  }
			  else if (obj!= null && obj instanceof Boolean){
				  exwSpecified = (Boolean) obj;
			  }
		  }

		  if (so.hasProperty("rod"))
		  {
			  Object obj = so.getProperty("rod");
			  if (obj != null && obj.getClass().equals(SoapPrimitive.class)){
				  SoapPrimitive j =(SoapPrimitive) obj;
				  rod = Boolean.parseBoolean(j.toString());
			  }
			  else if (obj!= null && obj instanceof Boolean){
				  rod = (Boolean) obj;
			  }
		  }
		  if (so.hasProperty("rodSpecified"))
		  {
			  Object obj = so.getProperty("rodSpecified");
			  if (obj != null && obj.getClass().equals(SoapPrimitive.class)){
				  SoapPrimitive j =(SoapPrimitive) obj;
				  rodSpecified = Boolean.parseBoolean(j.toString());
			  }
			  else if (obj!= null && obj instanceof Boolean){
				  rodSpecified = (Boolean) obj;
			  }
		  }

		  if (so.hasProperty("pod"))
		  {
			  Object obj = so.getProperty("pod");
			  if (obj != null && obj.getClass().equals(SoapPrimitive.class)){
				  SoapPrimitive j =(SoapPrimitive) obj;
				  pod = Boolean.parseBoolean(j.toString());
			  }
			  else if (obj!= null && obj instanceof Boolean){
				  pod = (Boolean) obj;
			  }
		  }
		  if (so.hasProperty("podSpecified"))
		  {
			  Object obj = so.getProperty("podSpecified");
			  if (obj != null && obj.getClass().equals(SoapPrimitive.class)){
				  SoapPrimitive j =(SoapPrimitive) obj;
				  podSpecified = Boolean.parseBoolean(j.toString());
			  }
			  else if (obj!= null && obj instanceof Boolean){
				  podSpecified = (Boolean) obj;
			  }
		  }

		  if (so.hasProperty("exc"))
		  {
			  Object obj = so.getProperty("exc");
			  if (obj != null && obj.getClass().equals(SoapPrimitive.class)){
				  SoapPrimitive j =(SoapPrimitive) obj;
				  exc = Boolean.parseBoolean(j.toString());
			  }
			  else if (obj!= null && obj instanceof Boolean){
				  exc = (Boolean) obj;
			  }
		  }
		  if (so.hasProperty("excSpecified"))
		  {
			  Object obj = so.getProperty("excSpecified");
			  if (obj != null && obj.getClass().equals(SoapPrimitive.class)){
				  SoapPrimitive j =(SoapPrimitive) obj;
				  excSpecified = Boolean.parseBoolean(j.toString());
			  }
			  else if (obj!= null && obj instanceof Boolean){
				  excSpecified = (Boolean) obj;
			  }
		  }

		  if (so.hasProperty("ident"))
		  {
			  Object obj = so.getProperty("ident");
			  if (obj != null && obj.getClass().equals(SoapPrimitive.class)){
				  SoapPrimitive j =(SoapPrimitive) obj;
				  ident = Boolean.parseBoolean(j.toString());
			  }
			  else if (obj!= null && obj instanceof Boolean){
				  ident = (Boolean) obj;
			  }
		  }
		  if (so.hasProperty("identSpecified"))
		  {
			  Object obj = so.getProperty("identSpecified");
			  if (obj != null && obj.getClass().equals(SoapPrimitive.class)){
				  SoapPrimitive j =(SoapPrimitive) obj;
				  identSpecified = Boolean.parseBoolean(j.toString());
			  }
			  else if (obj!= null && obj instanceof Boolean){
				  identSpecified = (Boolean) obj;
			  }
		  }

		  if (so.hasProperty("daw"))
		  {
			  Object obj = so.getProperty("daw");
			  if (obj != null && obj.getClass().equals(SoapPrimitive.class)){
				  SoapPrimitive j =(SoapPrimitive) obj;
				  daw = Boolean.parseBoolean(j.toString());
			  }
			  else if (obj!= null && obj instanceof Boolean){
				  daw = (Boolean) obj;
			  }
		  }
		  if (so.hasProperty("dawSpecified"))
		  {
			  Object obj = so.getProperty("dawSpecified");
			  if (obj != null && obj.getClass().equals(SoapPrimitive.class)){
				  SoapPrimitive j =(SoapPrimitive) obj;
				  dawSpecified = Boolean.parseBoolean(j.toString());
			  }
			  else if (obj!= null && obj instanceof Boolean){
				  dawSpecified = (Boolean) obj;
			  }
		  }

		  if (so.hasProperty("ps"))
		  {
			  Object obj = so.getProperty("ps");
			  if (obj != null && obj.getClass().equals(SoapPrimitive.class)){
				  SoapPrimitive j =(SoapPrimitive) obj;
				  ps = Boolean.parseBoolean(j.toString());
			  }
			  else if (obj!= null && obj instanceof Boolean){
				  ps = (Boolean) obj;
			  }
		  }
		  if (so.hasProperty("psSpecified"))
		  {
			  Object obj = so.getProperty("psSpecified");
			  if (obj != null && obj.getClass().equals(SoapPrimitive.class)){
				  SoapPrimitive j =(SoapPrimitive) obj;
				  psSpecified = Boolean.parseBoolean(j.toString());
			  }
			  else if (obj!= null && obj instanceof Boolean){
				  psSpecified = (Boolean) obj;
			  }
		  }

		  if (so.hasProperty("pr"))
		  {
			  Object obj = so.getProperty("pr");
			  if (obj != null && obj.getClass().equals(SoapPrimitive.class)){
				  SoapPrimitive j =(SoapPrimitive) obj;
				  pr = Boolean.parseBoolean(j.toString());
			  }
			  else if (obj!= null && obj instanceof Boolean){
				  pr = (Boolean) obj;
			  }
		  }
		  if (so.hasProperty("prSpecified"))
		  {
			  Object obj = so.getProperty("prSpecified");
			  if (obj != null && obj.getClass().equals(SoapPrimitive.class)){
				  SoapPrimitive j =(SoapPrimitive) obj;
				  prSpecified = Boolean.parseBoolean(j.toString());
			  }
			  else if (obj!= null && obj instanceof Boolean){
				  prSpecified = (Boolean) obj;
			  }
		  }

		  if (so.hasProperty("s10"))
		  {
			  Object obj = so.getProperty("s10");
			  if (obj != null && obj.getClass().equals(SoapPrimitive.class)){
				  SoapPrimitive j =(SoapPrimitive) obj;
				  s10 = Boolean.parseBoolean(j.toString());
			  }
			  else if (obj!= null && obj instanceof Boolean){
				  s10 = (Boolean) obj;
			  }
		  }
		  if (so.hasProperty("s10Specified"))
		  {
			  Object obj = so.getProperty("s10Specified");
			  if (obj != null && obj.getClass().equals(SoapPrimitive.class)){
				  SoapPrimitive j =(SoapPrimitive) obj;
				  s10Specified = Boolean.parseBoolean(j.toString());
			  }
			  else if (obj!= null && obj instanceof Boolean){
				  s10Specified = (Boolean) obj;
			  }
		  }

		  if (so.hasProperty("s12"))
		  {
			  Object obj = so.getProperty("s12");
			  if (obj != null && obj.getClass().equals(SoapPrimitive.class)){
				  SoapPrimitive j =(SoapPrimitive) obj;
				  s12 = Boolean.parseBoolean(j.toString());
			  }
			  else if (obj!= null && obj instanceof Boolean){
				  s12 = (Boolean) obj;
			  }
		  }
		  if (so.hasProperty("s12Specified"))
		  {
			  Object obj = so.getProperty("s12Specified");
			  if (obj != null && obj.getClass().equals(SoapPrimitive.class)){
				  SoapPrimitive j =(SoapPrimitive) obj;
				  s12Specified = Boolean.parseBoolean(j.toString());
			  }
			  else if (obj!= null && obj instanceof Boolean){
				  s12Specified = (Boolean) obj;
			  }
		  }

		  if (so.hasProperty("sat"))
		  {
			  Object obj = so.getProperty("sat");
			  if (obj != null && obj.getClass().equals(SoapPrimitive.class)){
				  SoapPrimitive j =(SoapPrimitive) obj;
				  sat = Boolean.parseBoolean(j.toString());
			  }
			  else if (obj!= null && obj instanceof Boolean){
				  sat = (Boolean) obj;
			  }
		  }
		  if (so.hasProperty("satSpecified"))
		  {
			  Object obj = so.getProperty("satSpecified");
			  if (obj != null && obj.getClass().equals(SoapPrimitive.class)){
				  SoapPrimitive j =(SoapPrimitive) obj;
				  satSpecified = Boolean.parseBoolean(j.toString());
			  }
			  else if (obj!= null && obj instanceof Boolean){
				  satSpecified = (Boolean) obj;
			  }
		  }

		  if (so.hasProperty("ow"))
		  {
			  Object obj = so.getProperty("ow");
			  if (obj != null && obj.getClass().equals(SoapPrimitive.class)){
				  SoapPrimitive j =(SoapPrimitive) obj;
				  ow = Boolean.parseBoolean(j.toString());
			  }
			  else if (obj!= null && obj instanceof Boolean){
				  ow = (Boolean) obj;
			  }
		  }
		  if (so.hasProperty("owSpecified"))
		  {
			  Object obj = so.getProperty("owSpecified");
			  if (obj != null && obj.getClass().equals(SoapPrimitive.class)){
				  SoapPrimitive j =(SoapPrimitive) obj;
				  owSpecified = Boolean.parseBoolean(j.toString());
			  }
			  else if (obj!= null && obj instanceof Boolean){
				  owSpecified = (Boolean) obj;
			  }
		  }

		  if (so.hasProperty("srs"))
		  {
			  Object obj = so.getProperty("srs");
			  if (obj != null && obj.getClass().equals(SoapPrimitive.class)){
				  SoapPrimitive j =(SoapPrimitive) obj;
				  srs = Boolean.parseBoolean(j.toString());
			  }
			  else if (obj!= null && obj instanceof Boolean){
				  srs = (Boolean) obj;
			  }
		  }
		  if (so.hasProperty("srsSpecified"))
		  {
			  Object obj = so.getProperty("srsSpecified");
			  if (obj != null && obj.getClass().equals(SoapPrimitive.class)){
				  SoapPrimitive j =(SoapPrimitive) obj;
				  srsSpecified = Boolean.parseBoolean(j.toString());
			  }
			  else if (obj!= null && obj instanceof Boolean){
				  srsSpecified = (Boolean) obj;
			  }
		  }

		  if (so.hasProperty("sds"))
		  {
			  Object obj = so.getProperty("sds");
			  if (obj != null && obj.getClass().equals(SoapPrimitive.class)){
				  SoapPrimitive j =(SoapPrimitive) obj;
				  sds = Boolean.parseBoolean(j.toString());
			  }
			  else if (obj!= null && obj instanceof Boolean){
				  sds = (Boolean) obj;
			  }
		  }
		  if (so.hasProperty("sdsSpecified"))
		  {
			  Object obj = so.getProperty("sdsSpecified");
			  if (obj != null && obj.getClass().equals(SoapPrimitive.class)){
				  SoapPrimitive j =(SoapPrimitive) obj;
				  sdsSpecified = Boolean.parseBoolean(j.toString());
			  }
			  else if (obj!= null && obj instanceof Boolean){
				  sdsSpecified = (Boolean) obj;
			  }
		  }

		  // The cdx group reads its flag, flag Specified, amount and amount Specified in the same
		  // sequence their indices use, 32 to 35.
		  if (so.hasProperty("cdx"))
		  {
			  Object obj = so.getProperty("cdx");
			  if (obj != null && obj.getClass().equals(SoapPrimitive.class)){
				  SoapPrimitive j =(SoapPrimitive) obj;
				  cdx = Boolean.parseBoolean(j.toString());
			  }
			  else if (obj!= null && obj instanceof Boolean){
				  cdx = (Boolean) obj;
			  }
		  }
		  if (so.hasProperty("cdxSpecified"))
		  {
			  Object obj = so.getProperty("cdxSpecified");
			  if (obj != null && obj.getClass().equals(SoapPrimitive.class)){
				  SoapPrimitive j =(SoapPrimitive) obj;
				  cdxSpecified = Boolean.parseBoolean(j.toString());
			  }
			  else if (obj!= null && obj instanceof Boolean){
				  cdxSpecified = (Boolean) obj;
			  }
		  }
		  // Same parsing as cod_amount, including the exception on non-numeric text.
		  if (so.hasProperty("cdx_amount"))
		  {
			  Object obj = so.getProperty("cdx_amount");
			  if (obj != null && obj.getClass().equals(SoapPrimitive.class)){
				  SoapPrimitive j =(SoapPrimitive) obj;
				  cdx_amount = Float.parseFloat(j.toString());
			  }
			  else if (obj!= null && obj instanceof Number){
				  cdx_amount = ((Number) obj).floatValue();
			  }
		  }
		  if (so.hasProperty("cdx_amountSpecified"))
		  {
			  Object obj = so.getProperty("cdx_amountSpecified");
			  if (obj != null && obj.getClass().equals(SoapPrimitive.class)){
				  SoapPrimitive j =(SoapPrimitive) obj;
				  cdx_amountSpecified = Boolean.parseBoolean(j.toString());
			  }
			  else if (obj!= null && obj instanceof Boolean){
				  cdx_amountSpecified = (Boolean) obj;
			  }
		  }

		  // The currency is copied as text without any check of its length or content.
		  if (so.hasProperty("cdx_currency"))
		  {
			  Object obj = so.getProperty("cdx_currency");
			  if (obj != null && obj.getClass().equals(SoapPrimitive.class)){
				  SoapPrimitive j =(SoapPrimitive) obj;
				  // For a SoapPrimitive the stored text is taken as is through toString.
				  cdx_currency = j.toString();
			  }
			  else if (obj!= null && obj instanceof String){
				  cdx_currency = (String) obj;
			  }
		  }

	  }
	
	/**
	 * Values offered by ksoap2 through this method are discarded, so data reaches the fields only
	 * via the SoapObject constructor or direct assignment.
	 */
	@Override
	public void setProperty(int index, Object value)
	{
	}

	/**
	 * Returns the field at index w, autoboxed to Boolean, Float or String, for ksoap2 to write
	 * out.
	 */
	@Override
	public Object getProperty(int w)
	{
	    // The case numbers are the serialization order; renumbering them changes the order of
	    // elements in the outgoing message, and each number must match the name given for it in
	    // getPropertyInfo.
	    switch(w) {
	    case 0: return cod;
	    case 1: return codSpecified;
	    // A float returned here becomes a boxed Float, which agrees with the Float.class type
	    // declared at index 2.
	    case 2: return cod_amount;
	    case 3: return cod_amountSpecified;
	    case 4: return exw;
	    case 5: return exwSpecified;
	    case 6: return rod;
	    case 7: return rodSpecified;
	    case 8: return pod;
	    case 9: return podSpecified;
	    case 10: return exc;
	    case 11: return excSpecified;
	    case 12: return ident;
	    case 13: return identSpecified;
	    case 14: return daw;
	    case 15: return dawSpecified;
	    case 16: return ps;
	    case 17: return psSpecified;
	    case 18: return pr;
	    case 19: return prSpecified;
	    case 20: return s10;
	    case 21: return s10Specified;
	    case 22: return s12;
	    case 23: return s12Specified;
	    case 24: return sat;
	    case 25: return satSpecified;
	    case 26: return ow;
	    case 27: return owSpecified;
	    case 28: return srs;
	    case 29: return srsSpecified;
	    case 30: return sds;
	    case 31: return sdsSpecified;
	    case 32: return cdx;
	    case 33: return cdxSpecified;
	    case 34: return cdx_amount;
	    case 35: return cdx_amountSpecified;
	    case 36: return cdx_currency;
	    }
	    // Any index outside 0 to 36 gets null rather than an exception.
	    return null;
	}

	/**
	 * Tells ksoap2 how many indices to walk, from 0 up to the count minus one.
	 */
	@Override
	public int getPropertyCount()
	{
		// 37 covers 18 flag or amount fields with their 18 Specified partners plus cdx_currency;
		// adding a field without raising this number leaves it out of serialization, and raising
		// it without a matching case makes getProperty return null for the new index.
		return 37;
	}

	/**
	 * Fills info with the element name and type ksoap2 uses when writing the value at index; the
	 * properties table is not used.
	 */
	@Override
	public void getPropertyInfo(int index, Hashtable properties, PropertyInfo info)
	{
	    // An index with no case leaves info as the caller passed it, so names and types exist only
	    // for 0 to 36.
	    switch(index) {
	    case 0: info.type = PropertyInfo.BOOLEAN_CLASS; info.name="cod"; break;
	    case 1: info.type = PropertyInfo.BOOLEAN_CLASS; info.name="codSpecified"; break;
	    // The two amounts are the only entries typed as Float.class; every other entry uses the
	    // ksoap2 constants for boolean or string.
	    case 2: info.type = Float.class; info.name="cod_amount"; break;
	    case 3: info.type = PropertyInfo.BOOLEAN_CLASS; info.name="cod_amountSpecified"; break;
	    case 4: info.type = PropertyInfo.BOOLEAN_CLASS; info.name="exw"; break;
	    case 5: info.type = PropertyInfo.BOOLEAN_CLASS; info.name="exwSpecified"; break;
	    case 6: info.type = PropertyInfo.BOOLEAN_CLASS; info.name="rod"; break;
	    case 7: info.type = PropertyInfo.BOOLEAN_CLASS; info.name="rodSpecified"; break;
	    case 8: info.type = PropertyInfo.BOOLEAN_CLASS; info.name="pod"; break;
	    case 9: info.type = PropertyInfo.BOOLEAN_CLASS; info.name="podSpecified"; break;
	    case 10: info.type = PropertyInfo.BOOLEAN_CLASS; info.name="exc"; break;
	    case 11: info.type = PropertyInfo.BOOLEAN_CLASS; info.name="excSpecified"; break;
	    case 12: info.type = PropertyInfo.BOOLEAN_CLASS; info.name="ident"; break;
	    case 13: info.type = PropertyInfo.BOOLEAN_CLASS; info.name="identSpecified"; break;
	    case 14: info.type = PropertyInfo.BOOLEAN_CLASS; info.name="daw"; break;
	    case 15: info.type = PropertyInfo.BOOLEAN_CLASS; info.name="dawSpecified"; break;
	    case 16: info.type = PropertyInfo.BOOLEAN_CLASS; info.name="ps"; break;
	    case 17: info.type = PropertyInfo.BOOLEAN_CLASS; info.name="psSpecified"; break;
	    case 18: info.type = PropertyInfo.BOOLEAN_CLASS; info.name="pr"; break;
	    case 19: info.type = PropertyInfo.BOOLEAN_CLASS; info.name="prSpecified"; break;
	    case 20: info.type = PropertyInfo.BOOLEAN_CLASS; info.name="s10"; break;
	    case 21: info.type = PropertyInfo.BOOLEAN_CLASS; info.name="s10Specified"; break;
	    case 22: info.type = PropertyInfo.BOOLEAN_CLASS; info.name="s12"; break;
	    case 23: info.type = PropertyInfo.BOOLEAN_CLASS; info.name="s12Specified"; break;
	    case 24: info.type = PropertyInfo.BOOLEAN_CLASS; info.name="sat"; break;
	    case 25: info.type = PropertyInfo.BOOLEAN_CLASS; info.name="satSpecified"; break;
	    case 26: info.type = PropertyInfo.BOOLEAN_CLASS; info.name="ow"; break;
	    case 27: info.type = PropertyInfo.BOOLEAN_CLASS; info.name="owSpecified"; break;
	    case 28: info.type = PropertyInfo.BOOLEAN_CLASS; info.name="srs"; break;
	    case 29: info.type = PropertyInfo.BOOLEAN_CLASS; info.name="srsSpecified"; break;
	    case 30: info.type = PropertyInfo.BOOLEAN_CLASS; info.name="sds"; break;
	    case 31: info.type = PropertyInfo.BOOLEAN_CLASS; info.name="sdsSpecified"; break;
	    case 32: info.type = PropertyInfo.BOOLEAN_CLASS; info.name="cdx"; break;
	    case 33: info.type = PropertyInfo.BOOLEAN_CLASS; info.name="cdxSpecified"; break;
	    case 34: info.type = Float.class; info.name="cdx_amount"; break;
	    case 35: info.type = PropertyInfo.BOOLEAN_CLASS; info.name="cdx_amountSpecified"; break;
	    // The currency is the last index, so it is written after the cdx amount pair.
	    case 36: info.type = PropertyInfo.STRING_CLASS; info.name="cdx_currency"; break;
	    }
	}

	/**
	 * Inner text passed in is ignored; the object carries only named child properties.
	 */
	@Override
	public void setInnerText(String s)
	{
	}

	/**
	 * Reports no inner text, so the element's content comes entirely from the 37 indexed
	 * properties.
	 */
	@Override
	public String getInnerText()
	{
		// A null result here means no text node is added alongside the child elements.
		return null;
	}
}
