package com.cyteto.v20.document;

import com.cyteto.v20.document.template.DocumentField;
import com.cyteto.v20.document.template.DocumentTemplate;
import com.cyteto.v20.document.template.impl.DocumentBasedField;
import com.cyteto.v20.document.template.impl.SimpleDocumentField;
import com.cyteto.v20.document.util.DocumentUtils;
import com.cyteto.v20.locale.Translator;

/**
 * Value format based on document field metadata.
 * <p>
 * For collections the field property "DefaultType" decides how the entries are
 * formatted.
 */
public class TemplateBasedValueFormat
  implements ValueFormat {

  // ------------------------------------------------------------------------
  // Fields
  // ------------------------------------------------------------------------

  /**
   * Field where the format is based on.
   */
  private DocumentField field;

  // ------------------------------------------------------------------------
  // Code
  // ------------------------------------------------------------------------

  /**
   * In order to decouple the format from the parent template we remove this
   * relationship here.
   * 
   * @param field The field, whose parent link is to be removed.
   * @return The parent-less document field.
   */
  private static DocumentField unlink( final DocumentField field ) {
    if( field == null ) {
      return field;
    }

    if( !( field instanceof DocumentBasedField ) ) {
      return field;
    }

    // The copy drops the link to the parent template, so this format does not hold the template.
    return new SimpleDocumentField( field );
  }

  /**
   * Establish facility for formatting a value depending on a values documents
   * field definition.
   * 
   * @param template The document template, where a field is about to be used.
   * @param index Index of the field
   */
  public TemplateBasedValueFormat( final DocumentTemplate template,
    final int index ) {

    // Only a DocumentBasedField is copied into a SimpleDocumentField; any other field type, or
    // null, is kept as given. The template must not be null.
    this.field  = unlink( template.getField( index ) );
  }


  /**
   * Establish facility for formatting a value depending on a values documents
   * field definition.
   * 
   * @param template The document template, where a field is about to be used.
   * @param fieldName Name of the field
   */
  public TemplateBasedValueFormat( final DocumentTemplate template,
    final String fieldName ) {

    this.field  = unlink( template.getField( fieldName ) );
  }


  /**
   * Establish a format without a field; values are then formatted by their
   * string representation.
   */
  public TemplateBasedValueFormat() {
  }

  /**
   * @see com.cyteto.v20.document.ValueFormat#format(com.cyteto.v20.locale.Translator,
   *      com.cyteto.v20.document.Value)
   */
  @Override
  public String format( final Translator translator,
    final Value value ) {

    // A null value formats as an empty string before the field is consulted, even when no field is
    // set.
    if( value.isNull() ) {
      return "";
    }

    if( field == null ) {
      // Without a field the value's own string form is used, so the no-argument constructor still
      // formats.
      return value + "";
    }

    // type 7: collection
    if( value.getType() != Value.COLLECTION ) {
      return field.formatAndLocalize( translator, value );
    }

    ValueList collection = value.collectionValue();
    Value     defaultValue = field.getProperty( "DefaultType" );
    // Without a "DefaultType" property the entry type is 0, so every entry goes through
    // formatAndLocalize.
    byte      entryType = defaultValue == null ? Value.STRING
    : Value.type( defaultValue.stringValue() );
    StringBuffer result = new StringBuffer();

    for( int i = 0; i < collection.size(); i++ ) {
      // type 8: document link
      if( entryType == Value.DOCUMENT_LINK ) {

        // Entries without a link are skipped.
        if( collection.get( i ).documentLinkValue() != null ) {
          boolean showType = DocumentUtils.showDocumentTypes( field );

          result.append( translator.getCaption( collection.get( i )
            .documentLinkValue(),
            showType ) );
        }
      } else {
        result.append( field.formatAndLocalize( translator, collection.get(
              i ) ) );
      }

      // Entries are joined with "<br>", so the result is HTML markup. A skipped link entry still
      // gets a separator, so three entries with an empty middle link give "A<br><br>C".
      if( i < collection.size() - 1 ) {
        result.append( "<br>" );
      }
    }

    return result.toString();
  }


  /**
   * @see com.cyteto.v20.document.ValueFormat#parse(com.cyteto.v20.locale.Translator,
   *      java.lang.String, int)
   */
  @Override
  public Value parse( final Translator translator,
    final String userInput, final int gridRow ) {

    return new Value( userInput );
  }

  /**
   * @see com.cyteto.v20.document.ValueFormat#showDocumentTypes()
   */
  @Override
  public boolean showDocumentTypes() {
    // Without a field, as with the no-argument constructor, no document types are shown.
    return field != null && field.showDocumentTypes();
  }
}
