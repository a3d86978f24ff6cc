/*
 * Builds the FieldDescription for one field by merging three sources: the runtime document when
 * one is given, the layout field and its component, and the template field's properties. Later
 * steps override earlier ones, so their order matters. Layout dimensions beat the text row and
 * column settings, and a MONEY subtype replaces the unit with a currency. Without a current
 * document the method falls back to template properties, and it builds state ids from the template
 * or from the reference's entity.
 */
package com.cyteto.v20.gui.util;

import com.cyteto.bsm.api.document.SubType;
import com.cyteto.bsm.api.document.ValueType;
import com.cyteto.bsm.api.gui.FieldDescription;
import com.cyteto.v20.J;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.BsmLogger;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.template.DocumentField;
import com.cyteto.v20.document.template.DocumentTemplate;
import com.cyteto.v20.gui.Dimension;
import com.cyteto.v20.gui.View;
import com.cyteto.v20.gui.cgi.impl.MoneyField;
import com.cyteto.v20.gui.cgi.list.ColumnConfig;
import com.cyteto.v20.gui.cgi.list.ColumnConfigContainer;
import com.cyteto.v20.gui.cgi.list.ListConfig;
import com.cyteto.v20.gui.cgi.list.config.gui5.ColumnConfigUtil;
import com.cyteto.v20.gui.gui5.Gui5Ref;
import com.cyteto.v20.gui.layouts.Buttons;
import com.cyteto.v20.gui.layouts.Field;
import com.cyteto.v20.gui.layouts.base.SimpleButtons;
import com.cyteto.v20.gui.layouts.base.TemplateBasedButtons;
import com.cyteto.v20.gui.runtime.RuntimeField;
import com.cyteto.v20.gui.view.FieldComponent;
import com.cyteto.v20.referencedoc.ReferenceDoc;
import com.cyteto.v20.util.StringList;

public class FieldUtils {


  /**
   * field, documentField and application must be non-null because they are dereferenced
   * unconditionally. currentDocument, template and fieldComponent may be null. ref is only read
   * for a collection field that has no template and no current document with both a datastore and
   * a type.
   */
  public static FieldDescription createFieldDescription(
      Application application,
      Document parent,
      Field field,
      DocumentTemplate template, Document currentDocument,
      ColumnConfigContainer definition, FieldComponent fieldComponent, 
      Gui5Ref ref, DocumentField documentField ) {

    String fieldName = field.getName();
    FieldDescription fieldDescription = new FieldDescription();

    fieldDescription.setName( fieldName );

    // set unit
    if( currentDocument != null ) {

      // With a runtime document, the unit comes from a RuntimeField built on the document's own
      // index of this field, so the template's Unit property below is only used without a
      // document.
      RuntimeField runtimeField = new RuntimeField( currentDocument,
          currentDocument.getIndex( field.getName() ), fieldComponent );
      fieldDescription.setUnit( runtimeField.getUnit() );

    } else {

      Value unit = documentField.getProperty( "Unit" );
      fieldDescription.setUnit( unit != null ? unit.stringValue() : null );

    }

    // set text rows
    if( fieldComponent != null && fieldComponent.getTextRows() > 0 ) {
      // A positive component value wins, otherwise the document's TextRows property is used; a
      // zero or negative component value counts as unset. Columns follow the same precedence.
      fieldDescription.setTextRows( fieldComponent.getTextRows() );
    } else if( currentDocument != null ) {
      Value textRows = currentDocument.getProperty( fieldName, "TextRows" );
      if( textRows != null ) {
        fieldDescription.setTextRows( textRows.intValue() );
      }
    }

    // set text columns
    if( fieldComponent != null && fieldComponent.getTextColumns() > 0  ) {
      fieldDescription.setTextColumns( fieldComponent.getTextColumns() );
    } else if( currentDocument != null ) {
      Value textColumns = currentDocument.getProperty( fieldName, "TextColumns" );
      if( textColumns != null ) {
        fieldDescription.setTextColumns( textColumns.intValue() );
      }
    }

    // set rows/columns from layout
    Dimension dimension = field.getDimension();
    // Layout dimensions override the values chosen above, but only on positive axes. For example,
    // component rows 3 and a dimension of 0 by 5 leave the columns as they were and set rows to 5.
    if( dimension != null ) {

      // TODO: check if could break runtime fields

      if( dimension.x > 0 ) {
        fieldDescription.setTextColumns( dimension.x );
      }

      if( dimension.y > 0 ) {
        fieldDescription.setTextRows( dimension.y );
      }

    }

    ValueType valueType = ValueType.forLegacy( documentField.getType() );
    fieldDescription.setValueType( valueType );

    // The upload and HTML-editor flags prefer the document's runtime property and fall back to the
    // template property when there is no document or its property is null.
    Value isUpload = null;
    if( currentDocument != null ) {
      isUpload = currentDocument.getProperty( fieldName, "ShowLoadButton" );
    }
    if( isUpload == null ) {
      isUpload = documentField.getProperty( "ShowLoadButton" );
    }
    fieldDescription.setUpload( J.isTrue( isUpload ) );

    // The runtime property is named HtmlEditor, while the template fallback reads isHtmlEditor.
    Value isHtmlEditor = null;
    if( currentDocument != null ) {
      isHtmlEditor = currentDocument.getProperty( fieldName, "HtmlEditor" );
    }
    if( isHtmlEditor == null ) {
      isHtmlEditor = documentField.getProperty( "isHtmlEditor" );
    }
    fieldDescription.setHtmlEditor( J.isTrue( isHtmlEditor ) );

    fieldDescription.setSelectBox( J.isTrue( documentField.getProperty( "IsSelectBox" ) ) );

    // sub type
    Value subType = documentField.getProperty( "SubType" );
    if( J.notNull( subType ) ) {

      // An unknown SubType name is logged together with the valid names and leaves the subtype
      // unset instead of failing the whole description.
      try {
        fieldDescription.setSubType( SubType.valueOf( subType.stringValue() ) );
      } catch( Exception ex ) {

        StringList subTypes = new StringList( ", " );
        for( SubType s : SubType.values() ) {
          subTypes.add( s.toString() );
        }

        BsmLogger.logger.fatal( "SubType: " + subType.stringValue() + " is not a valid subtype. "
            + "Will be ignored. (Field: " + fieldName + "). Valid subtypes are: " + subTypes );
      }

    }

    // unit / curreny etc
    if( fieldDescription.getSubType() == SubType.MONEY ) {
      // This runs after the unit steps above, so for MONEY fields the currency replaces any unit
      // taken from the document or the template.
      fieldDescription.setUnit( MoneyField.getCurrency( application, J.onNull( currentDocument, parent ) ) );
    }

    // Buttons
    Buttons buttons = field.getButtons();
    // Without layout buttons, the template-based buttons are passed on as the buttons value.
    if( buttons == null ) {

      buttons = new TemplateBasedButtons( documentField ).noApp();

    } else if( ValueType.DOCUMENT_LINK == valueType ) {

      // cofigure buttons for document_link on a copy: the layout field's buttons serve gui 4 too
      buttons = new SimpleButtons( buttons );
      // Each of New, Find and Paste is switched off unless its gui5.link system property converts
      // to true; an unset property defaults to "0".
      boolean show = Value.toBoolean( System.getProperty( "gui5.link.ShowNew", "0" ) );
      if( !show ) {
        buttons.setNew( false );
      }

      show = Value.toBoolean( System.getProperty( "gui5.link.ShowFind", "0" ) );
      if( !show ) {
        buttons.setFind( false );
      }

      show = Value.toBoolean( System.getProperty( "gui5.link.ShowPaste", "0" ) );
      if( !show ) {
        buttons.setPaste( false );
      }

    }
    // Other value types keep the layout's Buttons object unchanged. The buttons chosen here are
    // also handed to the list config lookup below.
    fieldDescription.setButtons( buttons );

    // Caption
    fieldDescription.setCaption( documentField.getCaption() );

    if( J.notNull( documentField.getProperty( "DefaultType" ) ) ) {

      // Unlike SubType, DefaultType is parsed without a catch, so a name that is not a ValueType
      // constant makes valueOf throw IllegalArgumentException out of this method.
      ValueType defaultType = ValueType.valueOf( documentField.getProperty( "DefaultType" ).stringValue() );
      fieldDescription.setDefaultType( defaultType );

    }

    if( fieldComponent != null ) {

      // The list configuration is only resolved when a component is present, and currentDocument
      // is passed even when it is null.
      ListConfig listConfig = View.findListConfig( fieldComponent, field, currentDocument, fieldName, buttons );

      fieldDescription.setListConfig( listConfig );

    }

    // set allowed document type
    String allowedDocumentType = documentField.getAllowedDocumentType();
    fieldDescription.setAllowedDocumentType( allowedDocumentType );

    // TODO: stateId may need to depend on definition.
    // stateId
    Value stateId = documentField.getProperty( "StateId" );
    // An explicit StateId property always wins. Otherwise ids are derived only for collection
    // fields and for document links that have a value selection.
    if( J.notNull( stateId ) ) {
      fieldDescription.setStateId( stateId.stringValue() );
    } else {

      if( valueType == ValueType.COLLECTION ) {

        // Collection mit stateId

        String id = null;

        if( template != null ) {
          // The template wins over the runtime document; for example, datastore Default, type
          // Order and field Items give gui_Default_Order_Items.
          id = "gui_" + template.getDatastore() + "_" + template.getType() + "_" + fieldName;
        } else {
          if( currentDocument != null && currentDocument.getDatastoreName() != null
              && currentDocument.getType() != null ) {
            id = "gui_" + currentDocument.getDatastoreName() + "_" + currentDocument.getType() + "_" + fieldName;
          } else {

            // The last resort is the reference's entity: entity Order and field Items give
            // gui_Order_Items, and the UID entity gets no state id.
            if( "UID".equals( ref.getEntity() ) ) {

              // no stateId for the UID entity

            } else {
              id = "gui_" + ref.getEntity() + "_" + fieldName;
            }

          }
        }

        if( id != null ) {
          fieldDescription.setStateId( id );
        }

      } else if( valueType == ValueType.DOCUMENT_LINK
          && documentField.hasValueSelection() ) {

        // Einzewlnes Verknüpfungsfeld - erlaubter document-type

        String id = null;

        // Link ids depend on the allowed type rather than on the field, so all link fields with
        // the same allowed type share one id. A type without a dot, such as Order, uses datastore
        // Default and gives gui_options_Default_Order.
        if( allowedDocumentType != null ) {

          String datastore = "Default";
          String type = allowedDocumentType;

          if( allowedDocumentType.indexOf( '.' ) != -1 ) {
            datastore = J.beforeFirst( allowedDocumentType, "." );
            type = J.afterFirst( allowedDocumentType, "." );
          }

          id = "gui_options_" + datastore + "_" + type;

        }

        if( id != null ) {
          fieldDescription.setStateId( id );
        }

      }

    }

    // Column configuration is only built with a runtime document, and fieldComponent is passed
    // even when it is null.
    if( valueType == ValueType.COLLECTION && currentDocument != null ) {

      // column configuration for collection fields
      ColumnConfig columnConfig = ColumnConfigUtil.columnConfig( currentDocument, fieldComponent, fieldName, null );
      fieldDescription.setColumnConfig( columnConfig );

    }

    // number format
    if( fieldDescription.getValueType().isANumber() ) {

      Value numberFormat = documentField.getProperty( "NumberFormat" );
      if( J.notNull( numberFormat ) ) {
        fieldDescription.setNumberFormat( numberFormat.stringValue() );
      }

      Value precision = documentField.getProperty( "Precision" );
      if( precision != null ) {
        fieldDescription.setPrecision( precision.intValue() );
      }

    }

    // valueSelection
    fieldDescription.setValueSelection( documentField.hasValueSelection() );

    // When the template leaves these unset, hours and days are shown and months are hidden.
    fieldDescription.setShowHours( documentField.getProperty( "ShowHours", new Value( true ) ).booleanValue() );
    fieldDescription.setShowDays( documentField.getProperty( "ShowDays", new Value( true ) ).booleanValue() );
    fieldDescription.setShowMonths( documentField.getProperty( "ShowMonths", new Value( false ) ).booleanValue() );

    fieldDescription.setHoursPerDay( application.getUserHoursPerDay() );

    if( fieldComponent != null ) {
      fieldDescription.setSecret( fieldComponent.getSecret() );
    }

    Value size = documentField.getProperty( "Size" );
    if( J.notNull( size ) ) {
      fieldDescription.setSize( size.intValue() );
    }
    
    Value isLink = documentField.getProperty( "IsLink" );
    if( J.notNull( isLink ) ) {
      fieldDescription.setIsLink( isLink.booleanValue() );
    }

    Value linkPrefix = documentField.getProperty( "LinkPreference" );
    if( J.notNull( linkPrefix ) ) {
      fieldDescription.setLinkPrefix( linkPrefix.stringValue() );
    }

    Value selectionGroupSeparator = documentField.getProperty( "SelectionGroupSeparator" );
    if( J.notNull( selectionGroupSeparator ) ) {
      fieldDescription.setSelectionGroupSeparator( selectionGroupSeparator.stringValue() );
    }

    // Tooltips are looked up by client, language, document type and field. The template's type
    // takes precedence over the document's, and without either no tooltip is set.
    String documentType = null;
    if( template != null ) {
      documentType = template.getType();
    } else if( currentDocument != null ) {
      documentType = currentDocument.getDocumentType();
    }

    if( J.notNull( documentType ) ) {

      String tooltip = ReferenceDoc.getTooltip( application.getClientId(), application.getLanguage(), documentType,
          fieldName );
      fieldDescription.setTooltip( tooltip );

    }

    return fieldDescription;

  }


}
