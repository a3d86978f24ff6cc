/*
 * Wraps an auto-number definition Document and exposes its named settings (LENGTH, FILL, IDTYPE,
 * START, MAX and the rest) through has, get and set methods. Each getter reads the document only
 * on its first call and keeps the result in a nullable wrapper field, so a later change made
 * straight on the document is not seen through this object. Each setter writes to the document,
 * adding the key when it is absent, then refreshes its cached value and sets the presence flag to
 * true. Derived values such as getONCHANGEisRESET and getIDTYPE are computed from the raw text and
 * cached the same way.
 */
package com.cyteto.v20.util.autonumber;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.BsmLogger;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.Value;

/**
 * Every has and get pair follows one pattern: a null wrapper field means "not read yet", and the
 * first call fills it from the document.
 */
public class AutoNumberSpecification {
	
	/**
	 * The Document defining the AutoNumber.
	 * Values are read lazily and cached in the fields below.
	 */
	private Document document;

	/**
	 * Filled on the first size() call; a setter that later adds a new key to the document does not
	 * change this cached count.
	 */
	private Integer size;

	/**
	 * A Boolean rather than a boolean, so that null can mean the document has not been asked yet;
	 * after the first hasLENGTH call it holds the real answer.
	 */
	private Boolean hasLENGTH;

	private Integer length;

	private Boolean hasMINLENGTH;

	private Integer minlength;

	private Boolean hasFILL;

	private String fill;

	private Boolean hasLOWERCASE;

	private Boolean lowercase;

	private Boolean hasUPPERCASE;

	private Boolean uppercase;

	private Boolean hasONCHANGE;

	private String onchange;

	/**
	 * Cached result of getONCHANGEisRESET, which is derived from hasONCHANGE and getONCHANGE
	 * rather than read from its own key.
	 */
	private Boolean onchangeIsReset;

	private Boolean hasIDTYPE;

	private IdType idtype;

	private Boolean hasWRAP;

	private Boolean wrap;

	private Boolean hasSTEP;

	private Integer step;

	private Boolean hasSTART;

	private String start;

	private Boolean hasTEXT;

	private String text;

	private Boolean hasMAX;

	private String max;

	private Long maxAsLong;

	private Boolean hasTYPE;

	private String type;

	private Boolean hasSUBTYPE;

	private String subtype;

	/**
	 * Holds the DEFAULT value.
	 */
	private String defaultValue;

	private Boolean hasFIELD;

	private String field;

	private Boolean hasONNULL;

	private String onnull;

	private Boolean hasWITHDOCUMENTTYPE;

	private Boolean withdocumenttype;

	private Boolean hasONLYIF;

	private Boolean hasDEFAULT;

	private Boolean hasONBROKENLINK;

	private String onbrokenlink;

	private String onlyif;

	private Integer startAsInt;
	
	private Boolean hasPOSTEVALUATE;
	
	private String postevaluate;
	
	/** Constructor. */
	public AutoNumberSpecification( Document document ) {
		
		// The document is kept by reference, so setters change the caller's document as well as
		// this view of it.
		this.document = document;
		
	}

	public String getDocumentType() {
		return document.getType();
	}

	public int size() {
    	if (size == null)
    		size = document.size();
    	return size;
    }
    
	public String getName( int index ) {
		return document.getName( index );
	}

	public String stringValue( int index ) {
		return document.stringValue( index );
	}
	    
	public boolean hasLENGTH() {
		if (hasLENGTH == null)
			hasLENGTH = document.has( "LENGTH" );
		return hasLENGTH;
	}

	public int getLENGTH() {
		// Call hasLENGTH first; what intValue returns for a missing key is up to Document, and
		// that result is cached as if it were real.
		if (length == null)
			length = document.intValue( "LENGTH" );
		return length;
	}	

	public void setLENGTH( int length ) {
		// Updating the existing entry or adding a new one keeps a single LENGTH key in the
		// document.
		if (document.has( "LENGTH" ))
			document.setValue( "LENGTH", length );
		else
			document.addValue( "LENGTH", new Value( length ) );
		
		// Refreshing the cache here lets getLENGTH and hasLENGTH return the new value without
		// reading the document again.
		this.length = length;
		hasLENGTH = true;
	}
	
	public boolean hasMINLENGTH() {
		if (hasMINLENGTH == null)
			hasMINLENGTH = document.has( "MINLENGTH" );
		return hasMINLENGTH;
	}

	public int getMINLENGTH() {
		if (minlength == null)
			minlength = document.intValue( "MINLENGTH" );
		return minlength;
	}	

	public boolean hasFILL() {
		if (hasFILL == null)
			hasFILL = document.has( "FILL" );
		return hasFILL;
	}
	
	public String getFILL(){
		if (fill == null)
			fill = document.stringValue( "FILL" );
		return fill;
	}
	
	public void setFILL( String fill ) {
		// FILL is updated through document.set with the raw String, and added as a wrapped Value
		// when it is absent.
		if (document.has( "FILL" ))
			document.set( "FILL", fill );
		else
			document.addValue( "FILL", new Value( fill ) );
		
		this.fill = fill;
		hasFILL = true;
	}

	public boolean hasLOWERCASE() {
		if (hasLOWERCASE == null)
			hasLOWERCASE = document.has( "LOWERCASE" );
		return hasLOWERCASE;
	}
	
	public boolean getLOWERCASE() {
		if (lowercase == null)
			lowercase = document.booleanValue( "LOWERCASE" );
		return lowercase;
	}

	public boolean hasUPPERCASE() {
		if (hasUPPERCASE == null)
			hasUPPERCASE = document.has( "UPPERCASE" );
		return hasUPPERCASE;
	}
	
	public boolean getUPPERCASE() {
		if (uppercase == null)
			uppercase = document.booleanValue( "UPPERCASE" );
		return uppercase;
	}
	
	public boolean hasONCHANGE() {
		if (hasONCHANGE == null)
			hasONCHANGE = document.has( "ONCHANGE" );
		return hasONCHANGE;
	}
	
	public String getONCHANGE() {
		if (onchange == null)
			onchange = document.stringValue( "ONCHANGE" );
		return onchange;
	}
	
	public boolean getONCHANGEisRESET() {
		if (onchangeIsReset == null )
			onchangeIsReset = hasONCHANGE() && getONCHANGE().toUpperCase().equals( "RESET" );
		return onchangeIsReset;
	}
	
	public boolean hasIDTYPE() {
		if (hasIDTYPE == null)
			hasIDTYPE = document.has( "IDTYPE" );
		return hasIDTYPE;
	}
	
	public void setIDTYPE( IdType idtype ) {

		// The enum name is stored, so IdType.DECIMAL becomes the text "DECIMAL", which getIDTYPE
		// maps back with valueOf.
		if (document.has( "IDTYPE" ))
			document.setValue( "IDTYPE", idtype.name() );
		else
			document.addValue( "IDTYPE", idtype.name() );
						
		hasIDTYPE = true;
		this.idtype = idtype;
		
	}
	
	public void makeIdTypeUpperCase() {
		// Only the stored text is normalized; a cached idtype keeps its value, and getIDTYPE
		// applies the same upper-case and trim anyway.
		document.set( "IDTYPE", document.stringValue( "IDTYPE" ).toUpperCase().trim() );
	}
	
	public IdType getIDTYPE() {
		if ( idtype == null ) {
			try { 
				// An absent value falls back to DECIMAL; " decimal " becomes "DECIMAL" before
				// valueOf.
				String value = document.stringValue( "IDTYPE" );
				if ( value == null )
					idtype = IdType.DECIMAL; 
				else
					idtype = IdType.valueOf( value.toUpperCase().trim() ); 
			} catch( Exception ex ) { 
				// A name that matches no IdType constant makes valueOf throw; the fallback is
				// cached, so the message is logged once per instance.
				BsmLogger.logger.fatal( "Wrong IDTYPE=" + document.stringValue( "IDTYPE" ) + " in autonumber. Will use " + IdType.DECIMAL );  
				idtype = IdType.DECIMAL;
			}
		}	
		return idtype;
	}
	
	public boolean hasWRAP() {
		if (hasWRAP == null)
			hasWRAP = document.has( "WRAP" );
		return hasWRAP;
	}
	
	public boolean getWRAP() {
		if (wrap == null)
			wrap = document.booleanValue( "WRAP" );
		return wrap;
	}
	
	public void setWRAP( boolean wrap ) {

		if (document.has( "WRAP" ))
			document.set( "WRAP", wrap );
		else
			document.addValue( "WRAP", new Value( wrap ) );
						
		this.wrap = wrap;
		hasWRAP = true;
	}
	
	public boolean hasSTEP() {
		if (hasSTEP == null)
			hasSTEP = document.has( "STEP" );
		return hasSTEP;
	}
	
	public void setSTEP( int step ) {
		// Like setLENGTH, an existing STEP is updated in place, otherwise a new Value is added,
		// and the cache follows.
		if (document.has( "STEP" ))
			document.setValue( "STEP", step );
		else
			document.addValue( "STEP", new Value( step ) );
		
		this.step = step;
		hasSTEP = true;
	}
	
	public int getSTEP() {
		if (step == null)
			step = document.intValue( "STEP" );
		return step;
	}

	public boolean hasSTART() {
		if (hasSTART == null)
			hasSTART = document.has( "START" );
		return hasSTART;
	}

	public String getSTART() {
		if (start == null)
			start = document.stringValue( "START" );
		return start;
	}
	
	/**
	 * The int cache is separate from the text cache; setSTART clears it, so the value is read again
	 * from the document after a later setSTART.
	 */
	public int getSTARTAsInt() {
		if (startAsInt == null)
			startAsInt = document.intValue( "START" );
		return startAsInt;
	}
	
	/**
	 * The text cache is updated and startAsInt is cleared, so it is read again from the document.
	 */
	public void setSTART( String start ) {
		// START is stored as plain text, so getSTART returns it unchanged, and getSTARTAsInt
		// parses it again after the reset below.
		if (document.has( "START" ))
			document.setValue( "START", start );
		else
			document.addValue( "START", start );
		
		this.start = start;
		startAsInt = null;
		hasSTART = true;
	}

	public boolean hasTEXT() {
		if (hasTEXT == null)
			hasTEXT = document.has( "TEXT" );
		return hasTEXT;
	}
	
	public String getTEXT() {
		if (text == null)
			text = document.stringValue( "TEXT" );
		return text;
	}

	public void setTEXT( String text ) {
		if (document.has( "TEXT" ))
			document.setValue( "TEXT", text );
		else
			document.addValue( "TEXT", text );
		
		this.text = text;
		hasTEXT = true;
	}
	
	public boolean hasMAX() {
		if (hasMAX == null)
			hasMAX = document.has( "MAX" );
		return hasMAX;
	}
	
	public String getMAX() {
		if (max == null)
			max = document.stringValue( "MAX" );
		return max;
	}
	
	/**
	 * This parsed cache is not tied to the text cache for MAX.
	 */
	public long getMAXAsLong() {
		if (maxAsLong == null)
			maxAsLong = document.longValue( "MAX" );
		return maxAsLong;
	}

	public boolean hasTYPE() {
		if (hasTYPE == null)
			hasTYPE = document.has( "TYPE" );
		return hasTYPE;
	}
	
	public String getTYPE() {
		if (type == null)
			type = document.stringValue( "TYPE" );
		return type;
	}
	
	public Application getApplication() {
		// Passes the document's Application through for callers that only hold the specification.
		return document.getApplication();
	}
	
	public boolean hasSUBTYPE() {
		if (hasSUBTYPE == null)
			hasSUBTYPE = document.has( "SUBTYPE" );
		return hasSUBTYPE;
	}
	
	public String getSUBTYPE() {
		if (subtype == null)
			subtype = document.stringValue( "SUBTYPE" );
		return subtype;
	}
	
	/**
	 * SUBTYPE is written as plain text; the cache and flag are updated after the document write.
	 */
	public void setSUBTYPE( String subtype ) {
		if (document.has( "SUBTYPE" ))
			document.setValue( "SUBTYPE", subtype );
		else
			document.addValue( "SUBTYPE", subtype );
		
		this.subtype = subtype;
		hasSUBTYPE = true;
	}
	
	public boolean hasDEFAULT() {
		if (hasDEFAULT == null)
			hasDEFAULT = document.has( "DEFAULT" );
		return hasDEFAULT;
	}

	public String getDEFAULT() {
		if (defaultValue == null)
			defaultValue = document.stringValue( "DEFAULT" );
		return defaultValue;
	}
	
	public boolean hasFIELD() {
		if (hasFIELD == null)
			hasFIELD = document.has( "FIELD" );
		return hasFIELD;
	}
	
	public String getFIELD() {
		if (field == null)
			field = document.stringValue( "FIELD" );
		return field;
	}

	public boolean hasONNULL() {
		if (hasONNULL == null)
			hasONNULL = document.has( "ONNULL" );
		return hasONNULL;
	}
	
	public String getONNULL() {
		if (onnull == null)
			onnull = document.stringValue( "ONNULL" );
		return onnull;
	}

	public void setONNULL( String onnull ) {
		// ONNULL is updated through document.set and added as a wrapped Value when it is absent,
		// like FILL and ONBROKENLINK.
		if (document.has( "ONNULL" ))
			document.set( "ONNULL", onnull );
		else
			document.addValue( "ONNULL", new Value( onnull ) );
		
		this.onnull = onnull;
		hasONNULL = true;
	}

	public boolean hasWITHDOCUMENTTYPE() {
		if (hasWITHDOCUMENTTYPE == null)
			hasWITHDOCUMENTTYPE = document.has( "WITHDOCUMENTTYPE" );
		return hasWITHDOCUMENTTYPE;
	}
	
	public boolean getWITHDOCUMENTTYPE() {
		if ( withdocumenttype == null )
			withdocumenttype = document.booleanValue( "WITHDOCUMENTTYPE" );
		return withdocumenttype;
	}
	
	public void setWITHDOCUMENTTYPE( boolean withdocumenttype ) {

		// The boolean goes into the document as well as the cache, so getWITHDOCUMENTTYPE returns
		// it without reading the key again.
		if (document.has( "WITHDOCUMENTTYPE" ))
			document.set( "WITHDOCUMENTTYPE", withdocumenttype );
		else
			document.addValue( "WITHDOCUMENTTYPE", new Value( withdocumenttype ) );
						
		this.withdocumenttype = withdocumenttype;
		hasWITHDOCUMENTTYPE = true;
		
	}
	
	public boolean hasONLYIF() {
		if ( hasONLYIF == null )
			hasONLYIF = document.has( "ONLYIF" );
		return hasONLYIF;
	}
	
	public String getONLYIF() {
		if (onlyif == null)
			onlyif = document.stringValue( "ONLYIF" );
		return onlyif;
	}
	
	public boolean hasONBROKENLINK() {
		if ( hasONBROKENLINK == null )
			hasONBROKENLINK = document.has( "ONBROKENLINK" );
		return hasONBROKENLINK;
	}
	
	public String getONBROKENLINK() {
		if (onbrokenlink == null)
			onbrokenlink = document.stringValue( "ONBROKENLINK" );
		return onbrokenlink;
	}
	
	public void setONBROKENLINK( String onbrokenlink ) {
		// The new value and presence flag are cached after the document write, so getONBROKENLINK
		// does not read it again.
		if (document.has( "ONBROKENLINK" ))
			document.set( "ONBROKENLINK", onbrokenlink );
		else
			document.addValue( "ONBROKENLINK", new Value( onbrokenlink ) );
		this.onbrokenlink = onbrokenlink;
		hasONBROKENLINK = true;
	}
	
	public boolean hasPOSTEVALUATE() {
		if ( hasPOSTEVALUATE == null )
			hasPOSTEVALUATE = document.has( "POSTEVALUATE" );
		return hasPOSTEVALUATE;
	}
	
	/**
	 * Read-only here, like ONLYIF and TYPE; no setter writes this key.
	 */
	public String getPOSTEVALUATE() {
		if (postevaluate == null)
			postevaluate = document.stringValue( "POSTEVALUATE" );
		return postevaluate;
	}
	

}
