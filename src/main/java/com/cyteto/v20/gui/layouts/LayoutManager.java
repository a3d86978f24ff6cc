package com.cyteto.v20.gui.layouts;

import com.cyteto.v20.BSM;
import com.cyteto.v20.J;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.Fullname;
import com.cyteto.v20.application.components.ServerComponent;
import com.cyteto.v20.cache.Cache;
import com.cyteto.v20.cache.CacheFactory;
import com.cyteto.v20.condition.ConditionManager;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.gui.layouts.custom.CustomLayout;
import com.cyteto.v20.gui.layouts.custom.xml.LayoutXml;
import com.cyteto.v20.util.CollectionUtils;
import com.cyteto.v20.util.SimpleCompoundKey;
import com.cyteto.v20.util.xml.XStreamFile;

import java.io.File;
import java.io.IOException;
import java.util.Collection;

/**
 * Loads layouts from memory and hard disk
 */
public class LayoutManager implements ServerComponent {

  /**
   * Also the fallback layout key in CacheKey, so an empty key and "Default" share one cache entry.
   */
  public static final String DEFAULT_NAME = "Default";
  public static final String NEW_DOCUMENTS_NAME = "NewDocument";

  /**
   * custom2 is searched before custom1, so files under custom2 override those under custom1.
   */
  public static final String CUSTOM1_PATH = "custom1";
  public static final String CUSTOM2_PATH = "custom2";

  // ------------------------------------------------------------------------

  public static LayoutManager getInstance( Application application ) {

    return application.getComponentOfType( LayoutManager.class );

  }

  // ------------------------------------------------------------------------

  // for documents without template
  private Cache<CacheKey,Layout> special =
    CacheFactory.createSimpleMemorySensitiveCache();

  // for custom layouts
  private Cache<CacheKey,Layout> customs =
    CacheFactory.createSimpleMemorySensitiveCache();

  // for standard layouts
  private Cache<CacheKey,Layout> standards =
    CacheFactory.createSimpleMemorySensitiveCache();

  // ------------------------------------------------------------------------

  public void reload() {

    // special is not cleared, so layouts for documents without a template survive a reload.
    this.customs.clear();
    this.standards.clear();

  }

  // ------------------------------------------------------------------------

  public Layout get( String clientId, Document document ) {

    // all document properties starting with "ConditionalLayout_"
    Collection<String> props = CollectionUtils.getEntriesStartingWith ( document.getProperties().keySet(), "ConditionalLayout_" );

    // Key precedence: a matching conditional property overrides "NewDocument", which overrides
    // "Collection", which overrides "Default".
    String layoutKey = DEFAULT_NAME;

    boolean setNewDocumentLayout = false;

    String dsName = document.getDatastoreName();
    String docType = document.getType();

    if ( document instanceof CollectionDocument ) {

      layoutKey = "Collection";

    }

    // "NewDocument" is chosen only for unsaved documents that have a custom file for it, so
    // standard layouts never become new-document layouts.
    if (
      document.getChangeState().notPersistent() &&
      hasCustomLayout( clientId, dsName, docType, NEW_DOCUMENTS_NAME )
    ) {

      layoutKey = NEW_DOCUMENTS_NAME;

      setNewDocumentLayout = true;

    }

    // if there are conditional layouts, we overwrite the new and normal layout name
    // with the layout (name) of the first property whose condition expression is true
    if ( J.notEmpty( props )) {

      Application app = document.getApplication();

      ConditionManager condMan = ConditionManager.getInstance( app );

      // Properties are checked in the order the collection yields them; the first true condition
      // wins.
      for ( String key : props ) {

        // this is the expression which will be evaluated
        String expression = document.getProperty( key ).toString();

        if ( condMan.isTrue( expression, document )) {

          // its true, so take the name as key for the 'get' call
          layoutKey = J.after( key, "ConditionalLayout_" );

          setNewDocumentLayout = false;

          // only do the first layout which the expression is true
          break;

        }

      }

    }

    Layout layout = get( clientId, document, layoutKey );

    // a new document layout is only flagged, if it is not a standard layout
    if ( setNewDocumentLayout && !layout.isStandardLayout() ) {

      layout.setNewDocumentLayout( true );

    }

    return layout;

  }

  // ------------------------------------------------------------------------

  public Layout get(
    String clientId,
    Document document,
    String layoutKey
  ) {

    String dsName = document.getDatastoreName();
    String docType = document.getType();

    // the template can be null, e.g. for dummy documents
    if ( document.getTemplate() == null ) {

      // the key uses the document itself instead of its type
      CacheKey key = new CacheKey( clientId, dsName, document.toString(), layoutKey );

      // try to get layout from cache
      Layout layout = special.get( key );

      if ( layout == null ) {

        // look for standard layout
        layout = new StandardLayout( document );

        // now try to load a possible custom layout
        if ( hasCustomLayout( clientId, dsName, docType, layoutKey ) ) {

          layout = load( layout, clientId, document, layoutKey );

        }

        // Without this line, we would reparse layout documents
        special.put( key, layout );

      }

      return layout;

    } // end of 'special layout'

    CacheKey key = new CacheKey( clientId, dsName, docType, layoutKey );

    // Try to get layout from cache
    Layout layout = customs.get( key );

    if ( layout == null ) {

      // The standard layout is cached separately, so custom and standard entries for a key can be
      // cleared or rebuilt independently.
      Layout standardLayout = getStandardLayout ( document, clientId, dsName, layoutKey );

      // now, try to find a custom layout
      layout = load( standardLayout, clientId, document, layoutKey );

      // Without this line, we would reparse layout documents
      customs.put( key, layout );

    }

    return layout;

  }

  // ------------------------------------------------------------------------

  /**
   * Load a custom layout from hard disk, or fall back to the cached standard layout.
   */
  private Layout load (
    Layout parent,
    String clientId,
    Document document,
    String layoutKey
  ) {

    Layout result = null;

    // Lookup order: custom2 per client, custom2 shared "*", custom1 per client, custom1 shared.
    result = loadFrom ( parent, CUSTOM2_PATH, clientId, document, layoutKey );

    if ( result != null ) {

      return result;

    }

    result = loadFrom ( parent, CUSTOM2_PATH, "*", document, layoutKey );

    if ( result != null ) {

      return result;

    }

    result = loadFrom ( parent, CUSTOM1_PATH, clientId, document, layoutKey );

    if ( result != null ) {

      return result;

    }

    result = loadFrom ( parent, CUSTOM1_PATH, "*", document, layoutKey );

    if ( result != null ) {

      return result;

    }

    // No custom layout exists (we MUST always return a layout)
    return getStandardLayout ( document, clientId, document.getDatastoreName(), layoutKey );

  }

  // ------------------------------------------------------------------------

  private Layout getStandardLayout (
    Document document,
    String clientId,
    String dsName,
    String layoutKey
  ) {

    CacheKey key = new CacheKey( clientId, dsName, document.getType(), layoutKey );

    Layout result = standards.get( key );

    if ( result == null ) {

      result = new StandardLayout( document );

      standards.put( key, result );

    }

    return result;

  }

  // ------------------------------------------------------------------------

  private Layout loadFrom(
    Layout parent,
    String customPath,
    String client,
    Document document,
    String layoutKey
  ) {

    String dsName = document.getDatastoreName();
    String docType = document.getType();

    File path = createPath( customPath, dsName, client );

    File layoutFile = new File ( path, CustomLayout.createFilename( docType, layoutKey ));

    // A missing file is normal and returns null so the caller tries the next path.
    if ( layoutFile.exists() ) {

      try {

        return CustomLayout.load( parent, layoutFile, client, document );

      } catch ( java.io.IOException ex ) {

        // A broken file is logged and skipped, so a lower-priority file or the standard layout is
        // used.
        BSM.fatal( ex, "Error in loading layout file " + layoutFile.getAbsolutePath() );

        return null;

      }

    } else {

      return null;

    }

  }

  // ------------------------------------------------------------------------

  private File createPath( String base, String dsName, String client ) {

    // An empty client maps to "0", the same default CacheKey uses, so files and cache entries
    // match.
    client = J.onEmpty( client, "0" );

    // "*" selects the shared datastore folder; any other client gets a cl_<client> subfolder, e.g.
    // client 7 gives custom1/gui/layouts/<ds>/cl_7.
    if ( client.equals( "*" )) {

      return new File( Fullname.fullname( base + "/gui/layouts/" + J.onEmpty( dsName, "NoDatastore" )));

    } else {

      return new File( Fullname.fullname(
        base + "/gui/layouts/" + J.onEmpty( dsName, "NoDatastore" ) + "/" +
        "cl_" + client
      ));

    }

  }

  // ------------------------------------------------------------------------

  class CacheKey extends SimpleCompoundKey {

    public CacheKey( String client, String dsName, String docType, String layoutKey ) {

      // Empty parts are normalized so null and "" produce the same key; docType is used as given.
      super (
        J.onEmpty( client, "0" ),
        J.onEmpty( dsName, "NoDatastore" ),
        docType,
        J.onEmpty( layoutKey, "Default" )
      );

    }

  }

  // ------------------------------------------------------------------------

  /**
   * Persist any layout to an xml file.
   *
   * @param layout
   * @param xfile
   */
  public void persistLayout ( Layout layout, File xfile ) throws IOException {

    // Writes the given layout to xfile; it does not change any cache.
    XStreamFile file = new XStreamFile( xfile );

    LayoutXml layoutXml = new LayoutXml (
      layout,
      xfile.getName()
    );

    layoutXml.marshal ( file );

  }

  /**
   * Must search the same four paths, in the same order, as load, or the two can disagree about
   * which layout exists.
   */
  public boolean hasCustomLayout( String client, String dsName, String docType, String layoutName ) {

    File path = createPath( CUSTOM2_PATH, dsName, client );
    File layoutFile = new File ( path, CustomLayout.createFilename( docType, layoutName ) );

    if ( layoutFile.exists() ) {
      return true;
    }

    path = createPath( CUSTOM2_PATH, dsName, "*" );
    layoutFile = new File ( path, CustomLayout.createFilename( docType, layoutName ) );

    if ( layoutFile.exists() ) {
      return true;
    }

    path = createPath( CUSTOM1_PATH, dsName, client );
    layoutFile = new File ( path, CustomLayout.createFilename( docType, layoutName ) );

    if ( layoutFile.exists() ) {
      return true;
    }

    path = createPath( CUSTOM1_PATH, dsName, "*" );
    layoutFile = new File ( path, CustomLayout.createFilename( docType, layoutName ) );

    if ( layoutFile.exists() ) {
      return true;
    }

    return false;

  }

  // ------------------------------------------------------------------------

}
