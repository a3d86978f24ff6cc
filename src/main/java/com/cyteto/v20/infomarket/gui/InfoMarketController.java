/*
 * Handles InfoMarket user actions for a web application: showing keywords, editing, duplicating
 * and starring info nodes, opening documents and offering to create missing keywords. Action
 * events go first to the "ShowKeyWord:" prefix check and then to the ActionListenerHelper.
 * Path-based requests come through the act methods. Each display method shows its result through
 * the application's current view or through show.
 */
package com.cyteto.v20.infomarket.gui;

import com.cyteto.v20.access.Access;
import com.cyteto.v20.access.DirectoryService;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.ExtendedActionListener;
import com.cyteto.v20.application.WebBasedApplication;
import com.cyteto.v20.application.components.ApplicationComponent;
import com.cyteto.v20.datastore.DuplicateKeyException;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.DocumentProperties;
import com.cyteto.v20.flyer.Flyer;
import com.cyteto.v20.gui.View;
import com.cyteto.v20.gui.ViewDialog;
import com.cyteto.v20.gui.cgi.Request;
import com.cyteto.v20.gui.cgi.ServletApplication;
import com.cyteto.v20.gui.cgi.base.AbstractController;
import com.cyteto.v20.infomarket.InfoMarketClient;
import com.cyteto.v20.infomarket.InfoNode;
import com.cyteto.v20.infomarket.KeyWord;
import com.cyteto.v20.infomarket.LastVisitTracker;
import com.cyteto.v20.infomarket.Visitable;
import com.cyteto.v20.infomarket.base.Factory;
import com.cyteto.v20.infomarket.persistence.DocumentBasedInfoNode;
import com.cyteto.v20.util.ActionListenerHelper;
import com.cyteto.v20.util.StringUtils;
import com.cyteto.v20.util.TimeoutException;

import java.awt.event.ActionEvent;

public class InfoMarketController
    extends AbstractController
    implements ExtendedActionListener,
               ApplicationComponent


{


  private InfoMarketClient market;
  private ActionListenerHelper actionHelper =
      new ActionListenerHelper( this );

  private DirectoryService directoryService;
  private Flyer flyer;
  private Factory factory;
  private LastVisitTracker lastVisitTracker;


  public InfoMarketController( WebBasedApplication application,
                               InfoMarketClient market,
                               DirectoryService directoryService,
                               Factory factory,
                               LastVisitTracker lastVisitTracker ) {
    // The flyer is fetched from the application once, here, and is passed to every KeyWordView
    // this controller creates.
    super( application, ServletApplication.LATE_PERFORMER );
    this.market = market;
    this.directoryService = directoryService;
    this.factory = factory;
    this.lastVisitTracker = lastVisitTracker;
    this.flyer = application.getComponentOfType(
        com.cyteto.v20.flyer.Flyer.class);
  }


  @Override
  public void actionPerformed( ActionEvent e )
      throws Exception {
    String command = e.getActionCommand();

    // For example, the command "ShowKeyWord:news" loads "news" and shows it, and show reports an
    // error if the load returns null.
    if ( command.startsWith( "ShowKeyWord:" ) ) {
      show( market.load( StringUtils.after( command, "ShowKeyWord:" ) ) );
    }

    // Runs for every command, including "ShowKeyWord:" ones that were already handled above.
    actionHelper.handle( e );
  }


  public void show( Visitable visitable ) {
    View v = application.getCurrentView();
    if ( visitable == null ) {

      v.showError( "InfoMarket", "Keyword does no longer exist" );

    } else if ( visitable instanceof KeyWord ) {
      // Only servlet applications display keywords. The loop closes every KeyWordView still in the
      // GUI history before the new one is shown, so at most one KeyWordView remains open.
      if ( application instanceof ServletApplication ) {
        ServletApplication sa = (ServletApplication) application;
        v = sa.getGuiHistoryManager().getView( KeyWordView.class );
        while ( v != null ) {
          sa.close( v );
          v = sa.getGuiHistoryManager().getView( KeyWordView.class );
        }
        sa.show( new KeyWordView( application, market,
            (KeyWord) visitable, this, flyer, factory, lastVisitTracker ) );
      }

    } else {

      System.out.println( "Implement external key words" );

    }
  }


  public void showKeyWord( String keyWord ) {
    // The result is cast before the null check; a null result passes the cast and then hits the
    // error branch.
    KeyWord kw = (KeyWord) market.load( keyWord );
    View v = application.getCurrentView();
    if ( kw == null ) {
      v.showError( "InfoMarket", "Keyword does no longer exist" );
      return;
    }
    show( kw );
  }


  public void random( ActionEvent e, View ec ) {
    KeyWord k = market.getRandomKeyWord();

    // no key word available, nothing to show
    if ( k == null )
      return;

    show( k );
  }


  public void editInfoNode( InfoNode node, boolean newEntry ) {
    InfoNodeView iv =
        new InfoNodeView( application, market, node, this, newEntry,
            directoryService, factory );
    application.show( iv );
  }


  public void duplicateInfoNode( InfoNode node ) {
    // The copy gets the current user as owner and opens in the editor as a new entry; the original
    // node is not changed.
    InfoNode n = node.duplicate();
    n.setOwnerId( application.getUser().getId() );
    InfoNodeView iv =
        new InfoNodeView( application, market, n, this, true,
            directoryService, factory );
    application.show( iv );
  }


  /**
   * Every method is handled only in the main phase, with no pre- or post-handling.
   */
  public boolean isPreHandle( String method ) {
    return false;
  }


  public boolean isHandle( String method ) {
    return true;
  }


  public boolean isPostHandle( String method ) {
    return false;
  }


  public void preHandle() {}


  /**
   * If nothing is stored under remainingPath, the user is asked whether to create a keyword with
   * that name rather than being shown an error.
   */
  public void actShowKeyWord( Request request, String remainingPath, String action ) {
    Visitable visitable = market.load( remainingPath );
    if ( visitable != null ) {
      show( visitable );
    } else {
      View v = application.getCurrentView();
      v.showDialog( new CreateKewWordDialog( application, remainingPath ) );
    }
  }


  public void actShowDocument( Request request, String remainingPath, String action ) {
    try {
      DocumentLink id = new DocumentLink( remainingPath );
      Document document = application.getDocument( id );
      // The document is shown only at access level 2 or above. Any failure, including a bad link,
      // is reported as an error.
      if ( document.getAccess() >= Access.READ ) {
        application.show( document );
      }
    } catch ( Exception e ) {
      application.getCurrentView().showError( "InfoMarket", "Document could not be shown" );
    }
  }


  public void confirmCreateYes( ActionEvent e, View v ) {
    // The cast requires the current view's dialog to be the CreateKewWordDialog opened by
    // actShowKeyWord, since the keyword name is read back from it. The new node is owned by the
    // current user and opens as a new entry.
    InfoNode node = factory.createNode( application.getUser().getId(),
        ((CreateKewWordDialog) v.getDialog()).getKeyWord(), true );
    editInfoNode( node, true );
  }


  /**
   * Yes/no confirmation that carries the missing keyword's name and fires
   * "actionEvent:ConfirmCreate" when answered.
   */
  private class CreateKewWordDialog
      extends ViewDialog
  {

    private String keyWord;

    public CreateKewWordDialog( Application application, String keyWord ) {
      super( CONFIRM,
          application.getCaption( "InfoMarket", "Key word does not exists. Create it?" ),
          "actionEvent:ConfirmCreate", ViewDialog.yesNoOptions(), ViewDialog.yesNoCaptions( application ) );
      this.keyWord = keyWord;
    }

    public String getKeyWord() {
      return keyWord;
    }
  }

  public void editProperties(InfoNode node)
  {
    // Only nodes backed by a document have properties to edit; other nodes are ignored.
    if (node instanceof DocumentBasedInfoNode)
    {
      DocumentProperties pv =
              new DocumentProperties(
                      application,
                      ((DocumentBasedInfoNode)node).getDocument(),
                      true );
      application.show(pv.getView());
    }
  }
  /**
   * Timeout and duplicate-key failures from the market are passed up to the caller unchanged.
   */
  public void addStar(InfoNode node) throws TimeoutException, DuplicateKeyException
  {
       market.addStar(node);
  }

}
