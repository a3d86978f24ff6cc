/*
 * Document view under the fixed ref "Overview" that presents a search result as a list of entries,
 * with the Entries field disabled from construction on. It keeps the last SearchResult given to
 * it, so the "ShowAll" and "FilterList" actions can show that result again. Row actions are
 * forwarded to the views of the referenced rows, and all other actions go to the superclass.
 * requestClose empties the list and description, drops the search result and resets the column
 * size mode, and reopening reuses this same instance.
 */
package com.cyteto.v20.gui.gui5.views;

import com.cyteto.v20.J;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.ApplicationException;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.gui.View;
import com.cyteto.v20.gui.gui5.ColumnSizeMode;
import com.cyteto.v20.gui.gui5.GUI5;
import com.cyteto.v20.gui.gui5.Gui5Application;
import com.cyteto.v20.gui.gui5.Gui5Ref;
import com.cyteto.v20.gui.gui5.protocol.Problem;
import com.cyteto.v20.gui.gui5.protocol.Reply;
import com.cyteto.v20.gui.layouts.Layout;
import com.cyteto.v20.gui.layouts.StandardLayout;
import com.cyteto.v20.gui.layouts.ViewFactory;
import com.cyteto.v20.gui.view.BorderView;
import com.cyteto.v20.search.SearchResult;

import java.util.Map;

public class OverviewView extends AbstractDocumentView {
  
  public static final Gui5Ref REF = new Gui5Ref( "Overview" );
  
  private Layout layout;
  private SearchResult searchResult;
  
  public OverviewView( CollectionDocument collectionDocument ) {
    super( collectionDocument, false, false );
    setRef( REF );
    setCloseOnLogout( false );
    setupList();
  }

  private void setupList() {
    getDocument().setProperty( "Entries", "Enabled", false );
  }
  
  public View createGui4View( Application application )
          throws ApplicationException {
    BorderView view = new BorderView( application );
    view.setRef( REF );
    view.setDocument( getDocument() );
    view.setSupportNewTabs( true );
    ViewFactory.install( getLayout(), getDocument(), view, true );
    return view;
  }

  private Layout getLayout() {
    // Built on first use and then cached, so every createGui4View call installs the same layout.
    if( layout == null ) layout = new StandardLayout( new CollectionDocument( application ) );
    return layout;
  }

  public boolean setSearchResult( SearchResult searchResult ) {
    // Compared by identity, so the method returns true only when a different object was stored and
    // callers can tell whether anything changed.
    if( this.searchResult != searchResult ) {
      this.searchResult = searchResult;
      return true;
    }
    return false;
  }

  protected AbstractDocumentView createNewInstanceForReopen() {
    return this;
  }
  
  @Override
  public void performAction( Gui5Application application,
          String action, Gui5Ref ref, String fieldName,
          Map<String, Value> params, Reply reply ) {
    if( action.startsWith( "RowAction_" ) ) {
      // Strips the prefix, so for example "RowAction_Open" is forwarded as "Open".
      String rowActionName = J.after( action, "RowAction_" );
      try {
        Value entry = params.get( "ref" );
        // A "ref" parameter targets a single row. Without it, the action goes to every selected
        // row of fieldName, and each view is obtained through application.getView with the flag
        // true.
        if( entry != null ) { // action on browsable
          Gui5EnabledView view = application.getView(
                  new Gui5Ref( entry.stringValue() ), true
          );
          view.performAction( application, rowActionName, ref, fieldName, params, reply );
        } else { // action on selected rows
          ValueList selection = getDocument().collectionValue( fieldName ).getSelected();
          for( Value value: selection ) {
            Gui5EnabledView view = application.getView(
                    new Gui5Ref( value.stringValue() ), true
            );
            view.performAction( application, rowActionName, ref, fieldName, params, reply );
          }
        }
      } catch( Exception ex ) {
        reply.addProblem( new Problem( ex, application ) );
      }
      return;
    } else if( action.equals( "ShowAll" ) ) {
      if( searchResult != null ) {
        // Trimming is switched off before the result is shown again with its own filter.
        searchResult.setTrim( false );
        application.showSearchResult(
                reply, searchResult, searchResult.getFilter(), null
        );
      }
      return;
    } else if( action.equals( "FilterList" ) ) {
      String filter = params.get( "pattern" ).stringValue();
      if( searchResult != null ) {
        application.showSearchResult( reply, searchResult, filter, null );
      }
      return;
    }
    super.performAction( application, action, ref, fieldName, params, reply );
  }

  public boolean requestClose( boolean isLogout ) {
    searchResult = null;
    setFieldValue( "Entries", new Value( new ValueList() ) );
    setFieldValue( "Description", new Value( "" ) );
    GUI5.setColumnSizeMode( (Gui5Application)application, ColumnSizeMode.ZeroFour );
    // Returns isLogout, so the result is true only on logout. The clearing above happens in both
    // cases.
    return isLogout;
  }
}
