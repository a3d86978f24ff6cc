/*
 * Turns a northbar command string, plus form fields from the request, into a GUI action on the
 * given application. handleClick picks a branch by exact command name or by prefix, strips the
 * prefix, and passes the remainder to menus, the toolbar, ribbons, the mini calendar, mail,
 * ballots or the GUI history. quickSearch and helpSearch also store the submitted search fields on
 * the navigation bar or main menu before running. helpSearch builds an HTML result list from a
 * file index and shows it as a message in place of any open dialog.
 */
package com.cyteto.v20.ajax.extjs;

import com.cyteto.v20.access.AccessException;
import com.cyteto.v20.action.Action;
import com.cyteto.v20.application.ApplicationConfig;
import com.cyteto.v20.application.ApplicationException;
import com.cyteto.v20.application.Fullname;
import com.cyteto.v20.application.SystemConfig;
import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.MalformedDocumentLinkException;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.fulltext.Result;
import com.cyteto.v20.fulltext.lucene.FileSearch;
import com.cyteto.v20.fulltext.lucene.LuceneResult;
import com.cyteto.v20.gui.browse.Browseable;
import com.cyteto.v20.gui.cgi.MiniCalendarActions;
import com.cyteto.v20.gui.cgi.Request;
import com.cyteto.v20.gui.cgi.ServletApplication;
import com.cyteto.v20.gui.cgi.impl.DesktopController;
import com.cyteto.v20.gui.cgi.impl.ToolTag;
import com.cyteto.v20.gui.history.GuiHistory;
import com.cyteto.v20.gui.topbar.Ribbons;
import com.cyteto.v20.intro.SearchAction;
import com.cyteto.v20.locale.Loc;
import com.cyteto.v20.locale.LocalizedString;
import com.cyteto.v20.mail.MailViewCreator;
import com.cyteto.v20.mail.mail2.persistency.PersistentMail;
import com.cyteto.v20.mail.util.MailUtils;
import com.cyteto.v20.util.DateTime;
import com.cyteto.v20.util.NumberUtils;
import com.cyteto.v20.util.StringList;
import com.cyteto.v20.util.StringUtils;
import com.cyteto.v20.workflow.ballot.gui.BallotManagerView;
import com.cyteto.v20.workflow.gui.UserInitiatedWorkflows;
import com.cyteto.v20.workflow.gui.WorkflowMessage;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

/**
 * Maps northbar click commands to GUI actions.
 * 
 */
public class NorthbarAdapter {

  /**
   * Translates northbar tool names into the names the toolbar's click expects; it is filled once
   * in the static block and only read afterwards.
   */
  private final static Map<String, String> toolMappings = new HashMap<String, String>();

  static {
    toolMappings.put( "changePassword", "Password" );
    toolMappings.put( "openMailer", "Mail" );
    toolMappings.put( "newSms", "SMS" );
  }

  /**
   * Dispatches clicks from a link
   * @param application the application
   * @param command the command
   * @param request the request holding the northbar fields
   */
  public static void handleClick( ServletApplication application, String command, Request request ) {

    // A menu command carries a menu name and then an entry name, separated by underscores; nothing
    // happens if either lookup returns null or the entry has no action.
    if( command.startsWith( "menu_" ) ) {

      command = StringUtils.after( command, "menu_" );
      String menuName = StringUtils.beforeFirst( command, '_' );
      command = StringUtils.afterFirst( command, '_' );
      Browseable menu = application.getDesktop().getNavigationBar().getMainMenu().getMenu( menuName );
      
      if( menu != null ) {
        String entryName = StringUtils.beforeFirst( command, '_' );
        Browseable entry = menu.getChild( entryName );
        if( entry != null ) {
          Action action = entry.getAction();
          
          if( action != null ) {
            action.perform( application );
          }
        }
      }
      
    } else if( command.equals( "back" ) ) {
      application.getGuiHistoryManager().backwards();
    } else if( command.equals( "forward" ) ) {
      application.getGuiHistoryManager().forward();
    } else if( command.equals( "helpSearch" ) ) {
      String keyword = request.get( "phid-northbar_keyword" );
      helpSearch( application, keyword );
    } else if( command.equals( "quickSearch" ) ) {
      String quicksearch = request.get( "phid-northbar_quicksearch" );
      String documentType = request.get( "phid-northbar_documentType" );
      // Boolean's string constructor yields true only for "true" in any letter case, so a missing
      // or other value counts as false.
      boolean queryLogic = new Boolean( request.get( "phid-northbar_queryLogic" ) ); 
      application.getDesktop().getNavigationBar().setLastQuicksearch( quicksearch );
      application.getDesktop().getNavigationBar().setLastDocumentType( documentType );
      application.getDesktop().getNavigationBar().setLastQueryLogic( queryLogic );
      
      // A true query logic selects the "ONE" mode and false the "ALL" mode of the configured
      // search action.
      quickSearch( application, quicksearch, documentType, queryLogic ? "ONE" : "ALL" );
    } else if( command.equals( "createDocument" ) ) {
      String documentType = request.get( "phid-northbar_creatableType" );
      createDocument( application, documentType );
    } else if( command.equals( "intro" ) ) {
      application.showIntro();
    } else if( command.equals( "close_current" ) ) {
      application.close( application.getCurrentView( ) );
    } else if( command.startsWith( "tool_" ) ) {
      
      command = StringUtils.after( command, "tool_" );
      ToolTag toolTag = application.getDesktop().getNavigationBar().getMenu().getToolbar();
      // Mapped names are translated, for example "tool_openMailer" clicks "Mail"; any name not in
      // the map reaches the toolbar unchanged.
      if( toolMappings.containsKey( command ) ) {
        command = toolMappings.get( command );
      }

      toolTag.click( command );
      
    } else if( command.equals( "admin" ) ) {
      String admin = request.get( "phid-northbar_admin" );
      application.performAdminCommand( admin );
    } else if( command.equals( "theme" ) ) {
      String theme = request.get( "phid-theme" );
      application.changeTheme( theme );
    } else if( command.startsWith( "ribbon_" ) ) {
      Ribbons ribbons = application.getComponentOfType( Ribbons.class );
      command = StringUtils.after( command, "ribbon_" );
      ribbons.perform( command );
    } else if( command.startsWith( "minicalendar_" ) ) {
      command = StringUtils.after( command, "minicalendar_" );
      MiniCalendarActions miniCalendarActions = application.getComponentOfType( MiniCalendarActions.class );
      if( miniCalendarActions != null ) {
        try {
          // The text after "minicalendar_" is parsed as a date; a parse failure or any error while
          // selecting is only logged, and nothing happens when no MiniCalendarActions component is
          // returned.
          DateTime date = new DateTime( command, true ); 
          miniCalendarActions.selectDate( date );
        } catch( Exception ex ) {
          application.log( ex );
        }
      }
    } else if( command.equals( "logout" ) ) {
      application.logout();
    } else if( command.equals( "mailer" ) ) {
      DesktopController.mailer( application, false );
    } else if( command.equals( "latestmail" ) ) {
      DesktopController.mailer( application );
    } else if( command.equals( "newmail" ) ) {
      DesktopController.newSMS( application );
    } else if( command.startsWith( "openmail_" ) ) {
      command = StringUtils.after( command, "openmail_" );
      MailViewCreator.showMail( application, command );
    } else if( command.startsWith( "mail_markread_" ) ) {
      command = StringUtils.after( command, "mail_markread_" );
      PersistentMail mail = PersistentMail.load( application, command );
      MailUtils.markRead( mail, application );
    } else if( command.startsWith( "mail_delete_" ) ) {
      command = StringUtils.after( command, "mail_delete_" );
      PersistentMail mail = PersistentMail.load( application, command );
      MailUtils.delete( mail, application );
    } else if( command.startsWith( "mail_reply_" ) ) {
      command = StringUtils.after( command, "mail_reply_" );
      PersistentMail mail = PersistentMail.load( application, command );
      MailUtils.reply( mail, application );
    } else if( command.startsWith( "mail_forward_" ) ) {
      command = StringUtils.after( command, "mail_forward_" );
      PersistentMail mail = PersistentMail.load( application, command );
      MailUtils.forward( mail, application );
    } else if( command.startsWith( "mail_link_" ) ) {
      command = StringUtils.after( command, "mail_link_" );
      // The nested tries keep two outcomes apart: a malformed link is only logged, while a failed
      // lookup or access of a valid link is shown to the user.
      try {
        DocumentLink link = new DocumentLink( command );
        try {
          Document document = application.getDocument( link );
          application.show( document );
        } catch( DataNotFoundException ex ) {
          application.show( ex );
        } catch( AccessException ex ) {
          application.show( ex );
        } catch( ApplicationException ex ) {
          application.show( ex );
        }
      } catch( MalformedDocumentLinkException ex ) {
        application.log( ex );
      }
    } else if( command.equals( "ballots" ) ) {
      application.getComponentOfType( BallotManagerView.class );
    } else if( command.startsWith( "openballot_" ) ) {
      command = StringUtils.after( command, "openballot_" );
      WorkflowMessage workflowMessage = application.getComponentOfType( WorkflowMessage.class );
      workflowMessage.showVotingDialog( command );
    } else if( command.startsWith( "lastaction_" ) ) {
      command = StringUtils.after( command, "lastaction_" );
      try {
        // The number after the prefix counts from one, while GuiHistory.perform takes a zero-based
        // index, so "lastaction_3" performs entry 2; a non-numeric suffix or a failed perform is
        // shown as an error.
        GuiHistory.getInstance( application ).perform( Value.toInt( command ) - 1 );
      } catch( Exception ex ) {
        application.show( ex );
      }
    } else if( command.equals( "initiatedWorkflows" ) ) {
      UserInitiatedWorkflows.show( application, application.getUser() );      
    }

  }

  /**
   * Creates a document from a template by document type and shows it.
   * @param application the application
   * @param documentType the document type
   */
  public static void createDocument( ServletApplication application, String documentType ) {
    // Without a template for the type this does nothing, so an unknown type from the request is
    // silently ignored.
    if( application.hasTemplate( documentType ) ) {
      try {
        Document document = application.create( documentType );
        // Both flags are cleared before showing the newly created document.
        document.setUnchanged();
        document.setUntouched();
        application.show( document );
      } catch( ApplicationException ex ) {
        application.show( ex );
      }
    }
  }

  /**
   * Performs the quick search and creates the Result view.
   * @param application the application
   * @param keyword the keyword
   */
  private static void quickSearch( ServletApplication application, String keyword, String documentType, String queryLogic ) {
    // The search action is resolved by the name held in the application configuration and cast to
    // SearchAction.
    ApplicationConfig applicationConfig = application.getComponentOfType( ApplicationConfig.class );
    try {
      SearchAction searchAction = ( SearchAction )application.getComponentOfName( applicationConfig.getSearchAction() );
      searchAction.search( keyword, queryLogic, documentType );
    } catch( ClassNotFoundException ex ) {
      // A ClassNotFoundException while resolving the configured name is logged with a note, and no
      // search runs.
      application.log( ex, "Misconfigured search action" );
    }
  }

  public static void helpSearch( ServletApplication application, String keyword ) {
    // The keyword is stored on the main menu even when empty, but an empty keyword runs no search
    // and shows no message.
    application.getDesktop().getNavigationBar().getMainMenu().setKeyword( keyword );
    if( !StringUtils.isEmpty( keyword ) ) {
      // Lines of the result are joined with "<br>", which is why an extra "<br>" entry after the
      // count line gives a blank gap.
      StringList result = new StringList( "<br>" );
      try {
        SystemConfig systemConfig = application.getComponentOfType( SystemConfig.class );
        // The index is read from "doc/lucene-index" under the configured WAP directory.
        Collection<LuceneResult> hits = FileSearch.search( application, Fullname.fullname( systemConfig.getWAPDir() + "/doc/lucene-index" ), keyword );
        result.add( new LocalizedString( "System", "Found $0 pages", NumberUtils.formatInt( hits.size() ) ).toString( application ) );
        result.add( "<br>" );
        // Four spellings of the keyword are prepared so the teaser highlight matches common letter
        // cases; for "heLLo" they are "heLLo", "HELLO", "Hello" and "hello". A one-letter keyword
        // keeps its upper-case form as the capitalized variant.
        String Keyword = keyword.toUpperCase();
        if( Keyword.length() > 1 ) {
          Keyword = Keyword.charAt( 0 ) + Keyword.substring( 1 ).toLowerCase();
        }
        String KEYWORD = keyword.toUpperCase();
        String _keyword = keyword.toLowerCase();
        String highlight = "<strong>" + keyword + "</strong>";
        String _highlight = "<strong>" + _keyword + "</strong>";
        String HIGHLIGHT = "<strong>" + KEYWORD + "</strong>";
        String Highlight = "<strong>" + Keyword + "</strong>";
        // The DocAlias system property becomes the first path segment of each hit's link, which
        // opens in the "doc" target.
        String docAlias = application.getSystemProperty( "DocAlias" ).stringValue();
        // Each hit becomes three blocks: the underlined bold title as a link, the highlighted
        // teaser, and the path followed by the relevance as a percentage.
        for( Result hit : hits ) {
          StringBuffer line = new StringBuffer();
          line.append( "<div style=\"font-weight:bold;text-decoration:underline\">" );
          line.append( "<a href=\"/" + docAlias + "/" + hit.getPath( ) + "\" target=\"doc\" >" );
          line.append( hit.getTitle() );
          line.append( "</a>" );
          line.append( "</div>" );
          line.append( "<div>" );
          // Replacements run in a fixed order: as typed, upper case, capitalized, lower case.
          String teaser = StringUtils.replace( hit.getTeaser(), keyword, highlight );
          teaser = StringUtils.replace( teaser, KEYWORD, HIGHLIGHT );
          teaser = StringUtils.replace( teaser, Keyword, Highlight );
          teaser = StringUtils.replace( teaser, _keyword, _highlight );
          line.append( teaser );
          line.append( "</div>" );
          line.append( "<div style=\"color:green\">" );
          line.append( hit.getPath() );
          // Relevance is scaled by 100 and rounded with zero decimal places, so 0.873 is shown as
          // 87%.
          line.append( " &nbsp;&nbsp;&nbsp; " + Loc.system( "relevance" ).toString( application ) + " " + Value.round( 100.0 * hit.getRelevance(), 0 ) + "%" );
          line.append( "</div>" );
          result.add( line.toString() );
        }
      } catch( Exception ex ) {
        application.log( ex );
      }
      // The "Dialog" view is closed before the result is shown as a message.
      application.close( "Dialog" );
      application.showMessage( result.toString() );
    }
  }

}
