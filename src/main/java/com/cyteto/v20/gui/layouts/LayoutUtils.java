package com.cyteto.v20.gui.layouts;

import com.cyteto.bsm.api.document.DocumentType;
import com.cyteto.v20.BSM;
import com.cyteto.v20.J;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.BsmLogger;
import com.cyteto.v20.cache.DocumentPoolConfig;
import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.datastore.Datastore;
import com.cyteto.v20.datastore.DatastoreConfiguration;
import com.cyteto.v20.datastore.XMLDatastore;
import com.cyteto.v20.datastore.impl.XMLDatastoreConfig;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.template.DocumentField;
import com.cyteto.v20.document.template.DocumentTemplate;
import com.cyteto.v20.document.template.Templates;
import com.cyteto.v20.document.template.impl.DocumentBasedTemplate;
import com.cyteto.v20.gui.View;
import com.cyteto.v20.gui.selectfield.SelectFilter;
import com.cyteto.v20.gui.selectfield.filter.FieldValueFilter;
import com.cyteto.v20.gui.selectfield.filter.Filters;
import com.cyteto.v20.gui.selectfield.filter.LetterFilter;
import com.cyteto.v20.gui.tabs.AllTab;
import com.cyteto.v20.gui.tabs.Tabs;
import com.cyteto.v20.util.StringList;
import com.cyteto.v20.util.StringUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * Utility methods for client layout handling.
 */
public class LayoutUtils {

  // ------------------------------------------------------------------------
	  
  /**
   * Creates an xml datastore with the name dsName for layouts.
   *
   * @param app
   * @param dsName - The name of the datastore
   * @param fullPathDatastoreName
   * @return the datastore where all layouts are being persisted
   */
  public static Datastore getLayouts( Application app, String dsName, String fullPathDatastoreName ) {

    // The path is resolved through the application; the two false flags are passed as given.
    DatastoreConfiguration config = new XMLDatastoreConfig( dsName, app.fullname( fullPathDatastoreName ), false, false );

    DocumentPoolConfig documentPoolConfig = DocumentPoolConfig.getInstance();

    return new XMLDatastore( app, config, documentPoolConfig );

  }

  // ------------------------------------------------------------------------

  /**
   * Load a layout as document. If document does not exist, it returns null.
   *
   * @param ds
   * @param docType
   * @return null if not exists.
   */
  public static Document getLayout( Datastore ds, String docType ) {

    Document layoutDoc = null;

    try {

      // The layout document is stored under id 0 with the docType as its type, and it is loaded
      // for client "0".
      layoutDoc = ds.load( "0", new DocumentLink( ds.getName(), docType, new Value(Value.STRING) )).getDocument();

    } catch (Exception ex) {

      if ( !( ex instanceof DataNotFoundException ) ) {

        BsmLogger.logger.fatal( "Could not load layout '" + docType + "' from " + ds.getName(), ex );

      }

    }

    if ( layoutDoc == null ) {

      // look for default template based layouts

      DocumentTemplate defaultTemplate = Templates.getTemplate( ds.getApplication(), "Default", docType );

      if ( defaultTemplate != null && defaultTemplate instanceof DocumentBasedTemplate ) {

        Application app = ds.getApplication();

        try {

          layoutDoc = app.load( ((DocumentBasedTemplate) defaultTemplate).getDocumentLink() );

        } catch ( DataNotFoundException ex ) {

          // expected

        }

      }

    }

    return layoutDoc;

  }

  // ------------------------------------------------------------------------

  /**
   * create a htmlpreview of the document for the preview dialog
   *
   * @param doc
   * @return
   */
  public static String createHtmlPreview( Document doc ) {

    // The separator goes between entries, so each label/value pair after the opening tag starts a
    // new table row.
    StringList result = new StringList("</tr><tr>");

    result.add( "<table class=\"pcl_previewtable\"><tr>" );

    // Without a "Tabs" property all visible fields are shown; otherwise only those on the current
    // tab.
    Tabs tabs = ( doc.getProperty( "Tabs" ) == null ) ?
      null :
      new Tabs( doc, AllTab.NONE, null, null );

    for ( int i = 0; i < doc.size(); i++ ) {

      if ( doc.isVisible( i ) ) {

        // if there are no tabs available, we can take all the fields,
        // if there are tabs, we need to see if they are on the current tab,
        // if not drop the field in the preview
        if ( tabs == null || tabs.isFieldOnCurrentTab( doc.getName(i) ) ) {

          // Caption and value are escaped so field content cannot break the preview markup.
          result.add(
            "<td class=\"pcl_previewlabel\">" + escapeHtml( doc.getCaption( i ) ) + "</td><td class=\"pcl_previewvalue\">" + escapeHtml( doc.getLocalizedValue( i ) ) + "</td>"
          );

        }

      }

    }

    result.add( "</tr></table>" );

    return result.toString();

  }

  // ------------------------------------------------------------------------

  private static String escapeHtml( Object value ) {

    // A null value becomes the text "null" rather than throwing.
    String text = String.valueOf( value );

    StringBuilder sb = new StringBuilder( text.length() );

    for ( int i = 0; i < text.length(); i++ ) {

      char c = text.charAt( i );

      // All five HTML-special characters are replaced, so the text is usable both in elements and
      // in quoted attributes.
      switch ( c ) {
        case '&': sb.append( "&amp;" ); break;
        case '<': sb.append( "&lt;" ); break;
        case '>': sb.append( "&gt;" ); break;
        case '"': sb.append( "&quot;" ); break;
        case '\'': sb.append( "&#39;" ); break;
        default: sb.append( c );
      }

    }

    return sb.toString();

  }

  // ------------------------------------------------------------------------

  /**
   * This method determines the filters for document fields.
   *
   * For fields of type 8 with the property "FilterCombo" (default true), a
   * field value filter is created for each field of the allowed document type
   * which has a "FilterComboType", preceded by a letter filter. For other
   * fields, only a letter filter is set, if "FilterCombo" is true.
   *
   * @param doc
   *        the document the filters are determined for
   * @param field
   *        the number of this field in the document to get the properties from
   *        this document
   * @return a list of filters possible for this document field or null, if no
   *         filters are set.
   */
  public static List<SelectFilter> createDefaultFilters( Document doc, int field ) {

    List<SelectFilter> result = null;

    Application app = doc.getApplication();

    DocumentField df = doc.getField( field );

    // FilterCombo defaults to true for link fields (type 8) and to false for all others.
    if ( df.getType() == Value.DOCUMENT_LINK ) {

      if ( doc.getProperty( field, "FilterCombo", new Value( true ) ).booleanValue() ) {

        result = null;

        String docType = df.getAllowedDocumentType();

        if ( docType != null ) {

          DocumentTemplate template = app.getTemplate( docType );

          if ( template != null ) {

            // look for the fields of the linked template which define a filter type

            for ( int i = 0; i < template.size(); i++ ) {

              DocumentField subField = template.getField( i );

              Value combo = subField.getProperty( "FilterComboType" );

              if ( combo != null ) {

                String type = combo.stringValue();

                // In case of value:<valuelist> or similar stuff

                String parameter = null;

                // Splits at the first colon only, e.g. "value:a:b" gives type "value" and
                // parameter "a:b".
                if ( type.indexOf( ':' ) != -1 ) {

                  parameter = StringUtils.afterFirst( type, ":" );
                  type = StringUtils.beforeFirst( type, ":" );

                }

                // Filter type should be convertible to an enum

                try {

                  // An unknown type name throws, is logged, and only that sub-field is skipped;
                  // the others still add filters.
                  Filters.Type fieldFilterType = Filters.Type.valueOf( type );

                  if ( result == null ) {

                    result = new ArrayList <>();

                  }

                  result.add( new FieldValueFilter(
                    app,                          // Application
                    subField.getName(),           // filterName
                    subField.getCaption(),        // caption
                    Integer.valueOf( i ),         // num - the number of this field within the template
                    fieldFilterType,              // type
                    parameter                     // parameter - may be null
                  ));

                } catch ( Throwable ex ) {

                  BsmLogger.logger.fatal( "Illegal FilterComboType '" + type + "' in "
                          + doc + "." + df.getName(), ex );

                }

              }

            }

          }

        }

        // The letter filter is put first and only when some type filter exists; otherwise null is
        // returned, not an empty list.
        if ( result != null ) {

          // We should add a letter filter, if there is at least one type
          // filter.

          result.add( 0, new LetterFilter() );

        }

      }

    } else {

      if ( doc.getProperty( field, "FilterCombo", new Value( false ) ).booleanValue() ) {

        result = new ArrayList<SelectFilter>();

        result.add( new LetterFilter() );

      }

    }

    return result;

  }

  // ------------------------------------------------------------------------

  /**
   * Create columns string for collection document search results.
   *
   * @param doc
   * @return null if undetermined.
   */
  public static String createSearchResultColumnConfig( CollectionDocument doc ) {

    Application app = doc.getApplication();

    Set<DocumentType> types = doc.getDocumentTypes();

    // An empty collection returns null even if document types are known.
    if ( doc.getDocumentCount() == 0 ) {

      return null;

    }

    return createSearchResultColumnConfig( app, types );

  }

  // ------------------------------------------------------------------------

  public static String createSearchResultColumnConfig( Application app, Set<DocumentType> types ) {

    if ( J.isEmpty( types )) {

      return null;

    }

    // Columns are built only for a single document type; mixed types give null.
    if ( types.size() > 1 ) {

      return null;

    }

    DocumentTemplate template = app.getTemplate( types.iterator().next() );

    if ( template == null ) {

      return null;

    }

    List<String> fieldNames = template.getShowInSearchResult();

    StringList result = new StringList( ", " );

    for ( String fieldName : J.iterable( fieldNames )) {

      DocumentField field = template.getField( fieldName );

      // e.g. fields Name and Amount with ShowSum true give "Name, Amount SUM".
      Value showSum = field.getProperty( "ShowSum" );

      if ( showSum != null && showSum.booleanValue() ) {

        fieldName += " SUM";

      }

      result.add( fieldName );

    }

    // No listed fields gives null, not an empty string.
    if ( !result.isEmpty() ) {

      return result.toString();

    }

    return null;

  }

  // ------------------------------------------------------------------------

  public static Layout getDefaultLayout(View view) {

    Application application = view.getApplication();

    Document doc = view.getDocument();

    return LayoutManager.getInstance( application ).get( application.getClientId(), doc );

  }

  // ------------------------------------------------------------------------

  public static Layout getLayout(View view, String layoutName) {

    Application application = view.getApplication();

    Document doc = view.getDocument();

    return LayoutManager.getInstance( application ).get( application.getClientId(), doc, layoutName );

  }

  // ------------------------------------------------------------------------

  public static void editLayout(View view) throws IOException {

    Application application = view.getApplication();

    Document doc = view.getDocument();

    LayoutManager layoutManager = LayoutManager.getInstance( application );

    Layout layout = getDefaultLayout( view );

    // persist the layout to a temporary xml file
    File file = File.createTempFile("Layout_" + doc.getType() + "_" + LayoutManager.DEFAULT_NAME, ".xml");

    layoutManager.persistLayout( layout, file);

    // download the xml file to client
    BSM.download(application, file);

  }

  // ------------------------------------------------------------------------


}
