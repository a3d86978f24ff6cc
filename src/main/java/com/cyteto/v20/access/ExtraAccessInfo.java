package com.cyteto.v20.access;

import com.cyteto.v20.J;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.Value;

/**
 * Information about additional document rights based on the "ExtraAccessInfo" property. General access, individual access, and static
 * access can be defined separately. This is all very special for very special purposes. General access defines rights based on triggering
 * a general access GUI, individual access defines rights based on triggering an individual access GUI, and static access finally defines
 * rights based on static documents referenced from a contact.
 */
public class ExtraAccessInfo {
	
	/**
	 * The property name.
	 */
	public static final String PROPERTY_NAME = "ExtraAccessInfo";
  
	
  /**
   * The general syntax.
   */
	public static final String SYNTAX_GENERAL = "GENERAL";

	
  /**
   * The individual syntax.
   */
	public static final String SYNTAX_INDIVIDUAL = "INDIVIDUAL";

	
  /**
   * The static syntax.
   */
	public static final String SYNTAX_STATIC = "STATIC";

	
	/**
	 * -1 marks a kind of access that was not defined.
	 */
	private byte general = -1;
	private byte individual = -1;
	private byte stat = -1;
  
	
	/**
	 * Constructs the extra access info from a document, if defined.
	 * @param document A document.
	 */
	public ExtraAccessInfo( Document document ) {
    Value propertyValue = document.getProperty( PROPERTY_NAME );
    if ( J.notNull( propertyValue ) ) {
      String fieldName = propertyValue.stringValue();
      // The property names another field whose text holds comma-separated entries such as
      // "GENERAL=3,STATIC=1"; that field must exist and be non-null.
      if ( document.has( fieldName ) && !document.getValue( fieldName ).isNull() ) {
        Iterable<String> tokens = J.tokenize( document.stringValue( fieldName ) , "," );
        for ( String token : tokens ) {
          // Entries with an empty value are skipped, and unknown names are ignored; a repeated
          // name keeps its last value.
          String name = J.beforeFirst( token.trim() , "=" );
          String value = J.afterFirst( token.trim() , "=" );
          if ( J.notEmpty( value ) ) {
            // The number is narrowed to a byte, so values outside -128..127 wrap around.
            byte access = (byte)new Value( value ).intValue();
            if ( name.equals( SYNTAX_GENERAL ) )
              general = access;
            else if ( name.equals( SYNTAX_INDIVIDUAL ) )
              individual = access;
            else if ( name.equals( SYNTAX_STATIC ) )
            	stat = access;
          }
        }
      }
    }
	}
	
	
	/**
	 * Gets the general information.
	 * @return The general info or -1.
	 */
	public byte getGeneral() {
		return general;
	}
	
	
  /**
   * Gets the individual information.
   * @return The individual info or -1.
   */
	public byte getIndividual() {
	  return individual;
	}
  
	
  /**
   * Gets the static information.
   * @return The static info or -1.
   */
  public byte getStatic() {
    return stat;
  }
	
}
