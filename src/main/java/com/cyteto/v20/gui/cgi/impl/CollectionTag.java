package com.cyteto.v20.gui.cgi.impl;

import com.cyteto.bsm.webgui.runtime.GuiRuntime;
import com.cyteto.bsm.webgui.runtime.GuiRuntimeException;
import com.cyteto.v20.access.Access;
import com.cyteto.v20.access.AccessException;
import com.cyteto.v20.application.ApplicationException;
import com.cyteto.v20.application.Constants;
import com.cyteto.v20.application.Server;
import com.cyteto.v20.archive.ArchiveManagerContainer;
import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.datastore.DatastoreException;
import com.cyteto.v20.datastore.DuplicateKeyException;
import com.cyteto.v20.datastore.NoDatastoreException;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.FileManager;
import com.cyteto.v20.document.Sorting;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.document.access.DocumentAcl;
import com.cyteto.v20.document.properties.FieldProperties;
import com.cyteto.v20.document.template.DocumentField;
import com.cyteto.v20.document.template.DocumentTemplate;
import com.cyteto.v20.document.template.Templates;
import com.cyteto.v20.document.util.CollectionReturnCode;
import com.cyteto.v20.document.util.DocumentUtils;
import com.cyteto.v20.document.util.NavigatorMenuPlugin;
import com.cyteto.v20.gui.MultiUploadDialog;
import com.cyteto.v20.gui.NavigatorNode;
import com.cyteto.v20.gui.Pastable;
import com.cyteto.v20.gui.SearchResultView;
import com.cyteto.v20.gui.SimpleSelectorView;
import com.cyteto.v20.gui.View;
import com.cyteto.v20.gui.ViewDialog;
import com.cyteto.v20.gui.cgi.ExtendedInteractiveTag;
import com.cyteto.v20.gui.cgi.FileServlet;
import com.cyteto.v20.gui.cgi.InteractiveTag;
import com.cyteto.v20.gui.cgi.Request;
import com.cyteto.v20.gui.cgi.ServletApplication;
import com.cyteto.v20.gui.cgi.html.Image;
import com.cyteto.v20.gui.cgi.html.Link;
import com.cyteto.v20.gui.cgi.html.PaneImpl;
import com.cyteto.v20.gui.cgi.html.Text;
import com.cyteto.v20.gui.cgi.list.CurrentlyOpenedEntry;
import com.cyteto.v20.gui.cgi.list.impl.StandardListModel;
import com.cyteto.v20.gui.cgi.list.util.ListUtils;
import com.cyteto.v20.gui.gui5.migration.Migration;
import com.cyteto.v20.gui.layouts.Buttons;
import com.cyteto.v20.gui.multiselect.IncludeTarget;
import com.cyteto.v20.gui.multiselect.MultiSelectUtils;
import com.cyteto.v20.gui.selectfield.Selectfield;
import com.cyteto.v20.gui.velocity.engine.TemplateManager;
import com.cyteto.v20.locale.LocalizedSorting;
import com.cyteto.v20.locale.LocalizedString;
import com.cyteto.v20.report.OutputFormat;
import com.cyteto.v20.report.ReportManager;
import com.cyteto.v20.report.selection.impl.DefaultReportSelection;
import com.cyteto.v20.util.BaseException;
import com.cyteto.v20.util.DateTime;
import com.cyteto.v20.util.EventSender;
import com.cyteto.v20.util.StringUtils;

import java.io.File;
import java.io.PrintWriter;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.velocity.VelocityContext;

/**
 * Represents a collection of values.
 */
public class CollectionTag
    extends PaneImpl
    implements Constants, ExtendedInteractiveTag, InteractiveTag, Pastable,
               DocumentAcl, IncludeTarget {

  /**
   * Source of captions, system properties, documents, the clipboard and the servlet URL; the
   * constructor registers this tag with it.
   */
  protected ServletApplication application;

  // --- Implementation of interface InteractiveTag

  /** The unique tag id */
  public String id;

  /**
   * The id returned here is embedded in every generated parameter name; preHandle, postHandle and
   * getSelected compare it with the text between the third character and the first dot of each
   * name.
   */
  @Override
  public String getId() {
    return id;
  }

  @Override
  public void setId( String id ) {
    this.id = id;
  }

  /**
   * Enclosing view tag; its view runs configured actions, shows errors from remove and
   * BaseException, and hosts the navigator and find selectors.
   */
  protected ViewTag viewTag;


  /** Viewmode provides a compact list view of a collection. */
  public final static byte VIEWMODE_LIST = 0;

  /** Viewmode provides a table based view of a collection. */
  public final static byte VIEWMODE_TABLE = 1;


  /**
   * Chooses between list and table rendering in show; it starts as VIEWMODE_LIST and changes only
   * through setViewmode.
   */
  protected byte viewmode = VIEWMODE_LIST;

  /**
   * Editor paired with this collection: insert adds its value and copyUp moves an entry back into
   * it. When null, the toolbar gets no copy-down button and no copy-up arrows are drawn.
   */
  protected ValueEditorTag valueEditor;

  /**
   * Built in the constructor from the navigator node's child count, framed by non-breaking spaces
   * and shown in italics.
   */
  protected Text titleText;

  /**
   * Pending dialog; show draws it once at the top of the next render and then clears it, so a
   * later showDialog call before that render replaces an earlier one.
   */
  protected ViewDialog viewDialog;

  /**
   * One Link instance shared by every entry; each rendering branch sets its text, href and TARGET
   * again, because values left from the previous entry would otherwise carry over.
   */
  protected Link link;

  /**
   * Shows the 1-based position of an entry, as in "[1]" for collection index 0.
   */
  protected Text indexText;

  // Cached images
  protected Image documentImage;
  /**
   * Cached icons reused for every entry; documentImage has its source replaced per entry with the
   * linked document's icon.
   */
  protected Image folderImage;
  /**
   * Status markers: only one of these is drawn for a link, chosen by whether it resolves and what
   * access it grants.
   */
  protected Image brokenLinkImage, readonlyImage, accessDeniedImage;
  /**
   * Marker drawn before plain values that are neither files nor URLs.
   */
  protected Image valueImage;
  protected Image wwwImage;
  /**
   * copyUpImage links to the CopyUp command; gotoImage opens a writable linked document in table
   * view.
   */
  protected Image copyUpImage, gotoImage;
  /**
   * Represent BOOLEAN values in table view, for both single values and document columns.
   */
  protected Image checkedImage, uncheckedImage;


  /**
   * When true, the full list view prints a checkbox per entry, named Check.<index>.
   */
  protected boolean selectables;
  /**
   * Controls the toolbar and also decides whether the closed preview can appear and whether table
   * rows get a checkbox cell.
   */
  protected boolean showToolbar;
  /**
   * Created only when showToolbar is true; otherwise it stays null.
   */
  protected CollectionToolbarTag toolbarTag;
  protected boolean isSubView;
  /**
   * Key into the application's query cache that navigator uses to fetch the collection to show.
   */
  protected String queryName;
  /**
   * Owner of the displayed collection; every render and handler reads
   * document.collectionValue(index) again instead of caching the list.
   */
  protected Document document;
  /**
   * Position of the collection field inside document; with -1 the constructor reads none of the
   * field properties.
   */
  protected int index;
  /**
   * True shows the full editable listing; false, together with a toolbar, shows only a closed
   * preview. getSelected reads checkboxes only while expanded.
   */
  protected boolean isExpanded;
  /**
   * Passed to the toolbar and to StandardListModel.deleteImpl when entries are removed.
   */
  protected boolean deleteDocuments = false;

  protected boolean preferURL;

  /**
   * Hex colour without a leading '#'; printLine adds the '#' when writing BGCOLOR attributes.
   */
  protected String bgColor;

  /**
   * True by default; the system property UseSmallPreviewInClosedMode can turn the closed-mode
   * entry preview into a plain element count.
   */
  private boolean useSmallPreviewInClosedMode = true;

  /** True if type of links shall be shown. */
  private boolean showTypeOfLinks;

  /**
   * Event sender notified when the collection changes.
   */
  private EventSender eventSender;

  /**
   * Default type specified by the collection's properties.
   */
  private Value defaultType;

  /**
   * Number of entries shown per page; More and Less change it in steps of scrollIncrease.
   */
  private int scrollAmount;
  /**
   * Step for More and Less, and the lower bound that Less keeps scrollAmount at.
   */
  private int scrollIncrease;
  /**
   * Zero-based collection index of the first displayed entry; show and the paging commands clamp
   * it to the collection size.
   */
  private int scrollPosition;

  // Action that allows replacing the default navigator behavior
  private String navigatorAction;

  /**
   * Handed to Migration.createNew when the toolbar's New command runs.
   */
  private String newAction;

  /**
   * When set, selecting an entry performs this view action instead of reloading and showing the
   * linked document.
   */
  private String openAction;

  /**
   * When set together with viewTag, the Find command performs this view action instead of opening
   * the standard selector.
   */
  private String findAction;

  /**
   * Used by checkAdd to validate added values and to build the error message for a rejected value.
   */
  private FieldProperties fieldProperties;

  /**
   * Passed to the toolbar; printLine also passes it to the images it shows.
   */
  private boolean supportGui4;


  /**
   * Reads the field's display properties from document at index, builds the cached images and,
   * when showToolbar is true, the toolbar. Scroll, selection and expansion state start from the
   * arguments.
   */
  public CollectionTag(
      final ServletApplication application,
      final FieldProperties collectionProperties,
      final Document document,
      final NavigatorNode currentNode, final ValueEditorTag valueEditor,
      final int scroll, final boolean selectables, final boolean showToolbar,
      final boolean isSubView, final String queryName, final int index,
      final boolean expanded, final ViewTag viewTag,
      final boolean deleteDocuments,
      final boolean showTypeOfLinks,
      TemplateManager templateManager,
      boolean supportGui4,
      Buttons buttons ) {
    super();
    this.application = application;
    this.document = document;
    this.fieldProperties = collectionProperties;
    this.valueEditor = valueEditor;

    // Both start from the same value, so the first More doubles the page: with scroll 10,
    // successive More commands give 20, 30 and so on.
    this.scrollAmount = scroll;
    this.scrollIncrease = scroll;

    this.selectables = selectables;
    this.showToolbar = showToolbar;
    this.isSubView = isSubView;
    this.queryName = queryName;
    this.index = index;
    this.isExpanded = expanded;
    this.viewTag = viewTag;
    this.deleteDocuments = deleteDocuments;
    this.showTypeOfLinks = showTypeOfLinks;
    this.supportGui4 = supportGui4;

    // Paging always starts at the first entry.
    scrollPosition = 0;

    // Registration happens once here; show also calls addInteractiveTag on every render.
    application.registerInteractiveTag( this );

    // Taken from the navigator node rather than from document, and used only to decide whether
    // quick search is offered.
    final ValueList collection = currentNode.getValue().collectionValue();

    // Background for table cells, converted from the Shaded1 system colour into hex text.
    bgColor = Value.toHex(
        application.getSystemProperty("Shaded1").colorValue( ) );

    titleText = new Text( " &nbsp;&nbsp;&nbsp;"
        + application.getCaption("System", "NUMBER") + ": "
        + currentNode.childCount()
        + " &nbsp;&nbsp;&nbsp;" );
    titleText.setItalic( true );

    // The link holds a target to another component
    link = new Link( null );

    indexText = new Text( );
    indexText.setSize( 1 );

    // Falls back to "unknown" without a field; getProperty may still return null, which
    // getDefaultType maps back to "unknown".
    defaultType = Value.create("unknown" );
    if (document != null && index != -1) {
      defaultType = document.getProperty(index, "DefaultType" );
    }

    boolean showQuickSearch = false;
    // Two spellings of the property are accepted; when both are present the second check runs last
    // and its value wins.
    if (document != null && index != -1 &&
        document.getProperty(index, "ShowQuickSearch" ) != null) {
      showQuickSearch = document.getProperty(index, "ShowQuickSearch" ).booleanValue();
    }
    if (document != null && index != -1 &&
        document.getProperty(index, "ShowQuicksearch") != null) {
      showQuickSearch = document.getProperty(index, "ShowQuicksearch").booleanValue();
    }
    // Quick search is hidden for an empty or missing collection, whatever the properties say.
    if( collection == null || collection.size() == 0 )
      showQuickSearch = false;

    // The expand button is shown unless the ShowExpand property is present and false.
    boolean showExpand = true;
    if (document != null && index != -1 &&
        document.getProperty(index, "ShowExpand" ) != null) {
      showExpand = document.getProperty(index, "ShowExpand" ).booleanValue();
    }

    // Initialize the image objects and the toolbar
    documentImage = new Image("images/page_16.gif" );
    folderImage = new Image( "images/folder_16.gif" );
    brokenLinkImage = new Image( "images/broken_7.gif" );
    accessDeniedImage = new Image( "images/denied_7.gif" );
    readonlyImage = new Image( "images/readonly_7.gif" );
    valueImage = new Image( "images/field_i1_16.gif" );
    wwwImage = new Image( "images/tree_www.gif" );
    copyUpImage = new Image("images/up_b1_lightgray_16.gif" );
    gotoImage = new Image( "images/goto_b1_lightgray_16.gif" );

    checkedImage = new Image("images/checked_i1_16.gif" );
    uncheckedImage = new Image("images/unchecked_i1_16.gif" );

    // The toolbar and its action list are built only when a toolbar is requested, so toolbarTag
    // stays null otherwise.
    if( showToolbar ) {
      // Without a collection value on the node, the New button is switched off.
      if (currentNode.getValue().collectionValue() == null) {
        buttons.setNew(false );
      }

      // If there is a document, try to find all available actions in the
      // document. Look for properties starting with "Action_"
      ValueList availableActions = null;
      // Collects the names of all properties that start with "Action_" into a list that the
      // toolbar offers.
      if (document != null && index != -1) {
        Map<String,Value> properties = document.getProperties(index );
        if (properties != null) {
          Iterator<String> p = properties.keySet( ).iterator( );
          while (p.hasNext( )) {
            // The list is created on the first property of any name, so properties without any
            // "Action_" key yield an empty list rather than null.
            if (availableActions == null) {
              availableActions = new ValueList(application );
            }
            String propertyName = p.next( );
            if (!propertyName.startsWith("Action_" )) continue;
            // substring(7) strips the seven characters of "Action_"; "Action_Export" becomes
            // "Export", and PerformAction later rebuilds the key from that name.
            availableActions.add(Value.create(propertyName.substring(7 ) ) );
          }
        }

        // Actions are ordered by their localized captions from the "Action" category.
        if (availableActions != null) {
          availableActions.sort(new LocalizedSorting(
              application, "Action").getComparator(application ) );
        }
      }

      // A copy-down button only makes sense with an editor to copy from.
      boolean showCopyDown = valueEditor != null;

      // The toolbar receives this tag and the id it has at this point, plus the expansion, delete,
      // quick search and expand settings computed above.
      toolbarTag = new CollectionToolbarTag( application, this,
          collectionProperties,
          currentNode, getId( ), showCopyDown, expanded, availableActions,
          deleteDocuments, showQuickSearch, showExpand, templateManager,
          supportGui4, buttons );
    }

    // A system property may switch off the small preview in closed mode.

    if( application.getSystemProperty("UseSmallPreviewInClosedMode")
        != null  &&
        !application.getSystemProperty("UseSmallPreviewInClosedMode")
            .isNull() ) {
      // The system property overrides the default only when it exists and is not null.
      useSmallPreviewInClosedMode =
          application.getSystemProperty("UseSmallPreviewInClosedMode")
              .booleanValue();
    }

    // The four action overrides come from field properties; an absent property leaves the field
    // null, which keeps the built-in behaviour.
    if (document != null && index != -1 &&
        document.getProperty(index, "NavigatorAction" ) != null) {
      navigatorAction = document.getProperty(index, "NavigatorAction" )
          .stringValue();
    }

    if (document != null && index != -1 &&
        document.getProperty(index, "NewAction" ) != null) {
      newAction = document.getProperty(index, "NewAction" )
          .stringValue();
    }

    if (document != null && index != -1 &&
        document.getProperty(index, "OpenAction" ) != null) {
      openAction = document.getProperty(index, "OpenAction" ).stringValue();
    }

    if (document != null && index != -1 &&
        document.getProperty(index, "FindAction" ) != null) {
      findAction = document.getProperty(index, "FindAction" ).stringValue();
    }
  }

  /**
   * Stores the dialog for the next show; handlers use this to report errors and confirmation
   * questions.
   */
  public void showDialog( final ViewDialog viewDialog ) {
    this.viewDialog = viewDialog;
  }

  @Override
  public void show( final GuiRuntime guiRuntime, VelocityContext parentContext,
      final String extra, boolean supportGui4 ) throws GuiRuntimeException {
    // All HTML below is written directly to the runtime's writer, interleaved with nested tags
    // that write to the same output.
    final PrintWriter out = guiRuntime.getOut();

    // The field must hold a collection here, since its size is read without a null check.
    final ValueList collection = document.collectionValue( index );

    // Re-adds the tag on every render so that the next request's parameters reach preHandle and
    // postHandle.
    application.addInteractiveTag( this );

    // details stays VIEWDETAILS_COMPLETE throughout this method; the list view compares it with
    // VIEWDETAILS_SIMPLE before drawing checkboxes.
    byte details = VIEWDETAILS_COMPLETE;

    // Pulls the window back so the last page is full: with 25 entries, amount 10 and position 20,
    // the position becomes 15; if the amount exceeds the size, the negative result becomes 0.
    if( scrollPosition + scrollAmount > collection.size() ) {
      scrollPosition = collection.size() - scrollAmount;
      if( scrollPosition < 0 ) scrollPosition = 0;
    }

    // Draw the dialog, if there is any
    if (viewDialog != null) {
      // The dialog tag is given this tag, and the dialog is cleared afterwards so it appears on
      // one render only.
      final ViewDialogTag viewDialogTag = new ViewDialogTag(application, viewDialog, this );
      viewDialogTag.show(guiRuntime, parentContext, null, supportGui4 );
      out.println("<P>" );
      viewDialog = null;
    }

    // Draw the toolbar with the function buttons
    if( showToolbar ) {
      // Draws the toolbar with its paging and editing buttons before the entries.
      toolbarTag.show(guiRuntime, parentContext, null, supportGui4 );
    }

    // If we are in expanded mode, then draw the full list so that
    // options can be selected and values can be modified.
    // Otherwise we will just draw limited information so that
    // no one can modify anything.

    if( viewmode == VIEWMODE_LIST ) {
      // The closed preview is used only when a toolbar exists, because without one there would be
      // no Expand button to reach the full list.
      if( !isExpanded && showToolbar ) {
        // With the small preview switched off, closed mode shows only the element count.
        if( !useSmallPreviewInClosedMode ) {
          new Text( application.getCaption("Collection holds" ) + " " +
              collection.size() +
              " " + application.getCaption("elements" ) ).
              show(guiRuntime, parentContext, null, supportGui4 );
        } else {
          // Captions in the preview are shortened to 30 characters by cutting the middle and
          // inserting "...".
          final int maxLength = 30;

          out.println( "<TABLE BORDER=\"0\" CELLSPACING=\"2\" "+
              "CELLPADDING=\"0\" ><tr><td>" );
          // Iterates over the current page window only, stopping early at the end of the
          // collection.
          for (int i =
                   scrollPosition; i < collection.size() && i < scrollPosition
              + scrollAmount; i++) {
            // Three entries per table row: a new row begins before window offsets 3, 6, 9 and so
            // on, so with position 10 entries 10 to 12 share the first row and 13 starts the
            // second.
            if( i > scrollPosition &&
                ( i - scrollPosition ) % 3 == 0 )
              out.println( "</td></tr><tr><td>" );
            else
            if( i > scrollPosition )
              out.println( "</td><td>" );
            // The visible number is 1-based, while the Select parameter carries the 0-based index.
            out.print( "<FONT SIZE=\"1\">[" +
                ( i + 1 ) + "]" );
            final Value value = getEntryValue(i);
            if( value.getType() == Value.DOCUMENT_LINK ) {
              // Selecting posts "Id_<id>.Select=<index>", which postHandle's Select branch turns
              // into opening that entry.
              final String href =
                  ServletApplication.rewrite(guiRuntime.getServletResponse(), application.getServletURL() + "?Id_" +
                      getId() + ".Select=" + i );

              // Parameter name passed to the page's submitNow script together with the index when
              // JavaScript is enabled.
              final String inputAction = "Id_" + getId() + ".Select";

              out.println( " " );

              // An unreadable link gets an empty caption instead of failing the render.
              String caption = "";
              final DocumentLink documentLink = value.documentLinkValue();
              if (documentLink != null) {
                caption = application.getCaption(documentLink, showTypeOfLinks);
              }

              link.setText( StringUtils.cutToFit( caption, maxLength,
                  StringUtils.CUT_MIDDLE, "..." ) );

              // Only links whose document can be fetched are clickable; broken or inaccessible
              // ones are rendered as plain text.
              if( getEntryDocument( value ) != null ) {
                link.setHref( href );
              } else {
                link.setHref( null );
              }

              // Clears a TARGET that an earlier file or URL entry may have left on the shared
              // link.
              link.removeAttribute( "TARGET" );
              // With JavaScript the caption is written as an escaped clickable span and the link's
              // href is not used.
              if( application.isJavascriptEnabled() ) {
                out.println(
                    "<span onClick=\"submitNow( '" + inputAction + "', "
                        + i + " )\" class=\"pcl_link\" >"
                        + escapeHtml( caption ) + "</span>");
              } else {
                link.show(guiRuntime, parentContext, null, supportGui4 );
              }

            } else {
              // Non-link values are shown as files, URLs or localized text, depending on their
              // string form.
              String text = value == null ? "" : value.stringValue();

              // Handle FMGR file. It will be resolved to a
              // proper filename by the file servlet.

              if( text != null && text.startsWith( "$FMGR" ) ) {
                // $FMGR values get their caption from the server's file manager, and the file
                // servlet serves them through the f parameter in the FILES window.
                final FileManager fileManager =
                    Server.getServer().getFileManager();
                final String caption =
                    fileManager.getCaption(document, document.getName(index ), text );
                final String url =
                    application.getServletURL() +
                        "File?f=" + text;
                link.setText(caption );
                link.setHref( url );
                link.set( "TARGET", "FILES" );
              } else {
                // Other values starting with "$" become file links when they resolve to an
                // existing file; the text after the first "/" is shown, so "$X/a.pdf" shows
                // "a.pdf", and without a "/" the whole text is shown.
                if( text != null && text.startsWith("$" ) &&
                    new File(FileServlet.resolveLink(
                        application, text ) ).exists() ) {
                  final String url =
                      application.getServletURL() + "File?f=" + text;
                  link.setText(text.substring(text.indexOf("/" ) + 1 ) );
                  link.setHref( url );
                  link.set( "TARGET", "FILES" );
                } else {
                  if( text == null ) text = "";
                  // A text that is not a URL gets a second chance as a file URL when preferURL is
                  // set.
                  boolean isURL = StringUtils.isURL(text );

                  if( text != null && !isURL && preferURL ) {
                    if( StringUtils.isURL( "file://" + text ) ) {
                      text = "file://" + text;
                      isURL = true;
                    }
                  }

                  // URLs open in the WWW window with a shortened caption.
                  if( isURL ) {
                    link.setText( StringUtils.cutToFit( text, maxLength,
                        StringUtils.CUT_MIDDLE, "..." ) );
                    link.setHref( text );
                    link.set( "TARGET", "WWW" );
                  } else {
                    // Anything else is shown as the field's localized rendering of the value,
                    // without a link.
                    text = document.getLocalizedValue( index, value );
                    link.setText( StringUtils.cutToFit( text, maxLength,
                        StringUtils.CUT_MIDDLE, "..." ) );
                    link.setHref( null );
                    link.removeAttribute( "TARGET" );

                  }
                }
              }

              // The link is drawn after a space for every non-link entry, whichever branch
              // prepared it.
              out.println( " " );
              link.show(guiRuntime, parentContext, null, supportGui4 );

            }
            out.print( "</FONT>" );
          }

          // Closes the last open cell, row and table of the preview.
          out.println( "</td></tr></TABLE>" );
        }
      } else {
        // Full list view

        int columnCount = scrollAmount / 20;

        // One column per 20 entries on the page, with 1 for pages over 10000 entries or under 20;
        // for example, 45 gives 2.
        if( scrollAmount > 10000 ) columnCount = 1;

        if( columnCount == 0 ) columnCount = 1;
        // The full list uses one table row per entry, with separate cells for checkbox, icon,
        // index and caption.
        out.println( "<br><table border=\"0\" cellspacing=\"2\" "+
            "cellpadding=\"0\" >" );

        // Same page window as the preview: from scrollPosition up to scrollAmount entries.
        for (int i =
                 scrollPosition; i < collection.size() && i < scrollPosition
            + scrollAmount; i++ ) {
          out.println( "<tr><td valign=\"top\">" );

          final Value entryValue = getEntryValue(i);
          // Document links get an icon and status marker; other values go to the file, URL and
          // plain text handling below.
          if( entryValue.getType() == Value.DOCUMENT_LINK ) {
            // Checkbox values follow the current selection; getSelected later reads only which
            // Check.<index> names were submitted.
            if( selectables && details >= VIEWDETAILS_SIMPLE ) {
              String value = "0";
              if( collection != null && collection.isSelected( i ) ) {
                value = "1";
              }

              out.println( "<INPUT NAME=\"Id_" + getId() + ".Check." + i +
                  "\" TYPE=CHECKBOX VALUE=\"" + value + "\"" );

              if( collection != null && collection.isSelected( i ) ) {
                out.println( " CHECKED " );
              }

              out.println( ">" );
            }
            out.println( "</td><td valign=\"top\">" );

            // Link target built from the 0-based collection index, as in the preview.
            final String href =
                ServletApplication.rewrite(guiRuntime.getServletResponse(), application.getServletURL() + "?Id_" +
                    getId() + ".Select=" + i );

            final String inputAction = "Id_" + getId() + ".Select";

            // The icon comes from the linked document's type via DocumentUtils, with the suffix
            // "_i1_16.gif" appended; page_16.gif is the fallback.
            String documentIcon = null;
            DocumentLink documentLink = null;

            if( entryValue != null && !entryValue.isNull()) {
              documentLink = entryValue.documentLinkValue();
              if( documentLink != null ) {
                documentIcon =
                    DocumentUtils.getIcon(application, documentLink );
                if( documentIcon != null ) {
                  documentIcon = documentIcon + "_i1_16.gif";
                }
              }
            }

            if( documentIcon == null ) {
              documentIcon = "page_16.gif";
            }

            // The shared image gets this entry's icon and link before it is shown.
            documentImage.setImage( "images/" + documentIcon );
            documentImage.setHref( href );
            if( application.isJavascriptEnabled() ) {
              out.println( "<img onClick=\"submitNow( '" + inputAction +
                  "', " + i + " )\" src=\"" + documentImage.getImage() +
                  "\" class=\"pcl_link\" >" );
            } else {
              documentImage.show(guiRuntime, parentContext, null, supportGui4 );
            }

            // At most one of these status flags leads to a marker; a writable, reachable document
            // gets none.
            boolean brokenLink = false;
            boolean accessDenied = false;
            boolean readOnly = false;
            if( documentLink == null ) {
              brokenLink = true;
            }

            // Loading the document decides the status: not found means broken, AccessException or
            // access below READ means denied, and access below WRITE means read only.
            Document entryDocument = null;
            try {
              entryDocument = application.getDocument( documentLink );

              if( entryDocument.getAccess() < Access.READ ) {
                accessDenied = true;
              } else if( entryDocument.getAccess() < Access.WRITE ) {
                readOnly = true;
              }
            } catch (final DataNotFoundException ex) {
              brokenLink = true;
            } catch (final AccessException ex) {
              accessDenied = true;
            }

            // Broken and denied markers carry no link; the read-only marker still opens the
            // document.
            if( brokenLink ) {
              brokenLinkImage.setHref( null );
              brokenLinkImage.show(guiRuntime, parentContext, null, supportGui4 );

            } else if( accessDenied ) {
              accessDeniedImage.setHref( null );
              accessDeniedImage.show(guiRuntime, parentContext, null, supportGui4 );

            } else if( readOnly ) {
              readonlyImage.setHref( href );
              if( application.isJavascriptEnabled() ) {
                out.println( "<img onClick=\"submitNow( '" + inputAction +
                    "', " + i + " )\" src=\"" + readonlyImage.getImage() +
                    "\" class=\"pcl_link\" >" );
              } else {
                readonlyImage.show(guiRuntime, parentContext, null, supportGui4 );
              }
            }

            // Index column between the icon cell and the caption cell.
            out.println( "</td><td valign=\"top\">" );
            indexText.setText( "[" + ( i + 1 ) + "]" );
            indexText.show(guiRuntime, parentContext, null, supportGui4 );
            out.println( "</td><td valign=\"top\">" );

            out.println( " " );

            // The caption is left empty when the document could not be loaded.
            final String caption = entryDocument != null && documentLink != null ?
                application.getCaption(documentLink, showTypeOfLinks) : "";
            link.setText(caption );

            // The caption is clickable only when the document was loaded.
            if( entryDocument != null ) {
              link.setHref( href );
            } else {
              link.setHref( null );
            }
            link.removeAttribute( "TARGET" );
            if( application.isJavascriptEnabled() ) {
              out.println(
                  "<span onClick=\"submitNow( '" + inputAction + "', "
                      + i + " )\" class=\"pcl_link\" >"
                      + escapeHtml( caption ) + "</span>");
            } else {
              link.show(guiRuntime, parentContext, null, supportGui4 );
            }
          } else {

            // For non-link values the checkbox depends only on selectables, and its closing cell
            // is written only together with it.
            if( selectables ) {
              String value = "0";
              if( collection != null && collection.isSelected( i ) ) {
                value = "1";
              }

              out.println( "<INPUT NAME=\"Id_" + getId() + ".Check." + i +
                  "\" TYPE=CHECKBOX VALUE=\"" + value + "\"" );

              if( collection != null && collection.isSelected( i ) ) {
                out.println( " CHECKED " );
              }

              out.println( ">" );
              out.println( "</td><td valign=\"top\">" );
            }

            // The copy-up arrow appears only for a visible, enabled editor that is not a
            // Selectfield; it posts CopyUp=<index>, which moves the entry back into the editor.
            if( valueEditor != null &&
                valueEditor.isVisible() && valueEditor.isEnabled() &&
                !( valueEditor.getComponent() instanceof Selectfield ) ) {
              copyUpImage.setHref(  ServletApplication.rewrite(guiRuntime.getServletResponse(), application.getServletURL() + "?Id_" +
                  getId() + ".CopyUp=" + i ) );
              copyUpImage.show(guiRuntime, parentContext, null, supportGui4 );

              out.print( " &nbsp; " );
            }

            // Handle FMGR file. It will be resolved to a proper filename
            // by the file servlet.

            String text = entryValue == null ? "" : entryValue.stringValue();

            // $FMGR values are captioned by the file manager and served by the file servlet in the
            // FILES window.
            if( text != null && text.startsWith( "$FMGR" ) ) {
              final FileManager fileManager =
                  Server.getServer().getFileManager();
              final String caption =
                  fileManager.getCaption(document, document.getName(index ), text );

              final String url =
                  application.getServletURL() + "File?f=" + text;
              link.setText(caption );
              link.setHref( url );
              link.set( "TARGET", "FILES" );
            } else if( text != null && text.startsWith( "$APPREG" ) ) {
              // $APPREG values refer to a file registered with the application by an id parsed
              // from the text; the link goes through startFile.
              final String url =
                  application.rewrite( "startFile?f=" + text );
              final long fileId =
                  FileServlet.parseFileId( text );
              final File file = application.getRegisteredFile( fileId );
              // The BrokenLink caption stays when no registered file exists for the id.
              String caption = application.getCaption( "Application",
                  "BrokenLink" );
              if( file != null ) {
                caption = file.getName();
              }
              link.setText( caption );
              link.setHref( url );
              link.set( "TARGET", "FILES" );
            } else {
              // Other "$" values that resolve to an existing file are shown by the part after the
              // first "/".
              if( text != null && text.startsWith("$" ) &&
                  new File(FileServlet.resolveLink(
                      application, text)).exists() ) {
                final String url =
                    application.getServletURL() + "File?f=" + text;
                link.setText(text.substring(text.indexOf("/" ) + 1 ) );
                link.setHref( url );
                link.set( "TARGET", "FILES" );
              } else if( text != null ){
                boolean isURL = StringUtils.isURL(text );
                if( !isURL && preferURL ) {
                  if( StringUtils.isURL( "file://" + text ) ) {
                    text = "file://" + text;
                    isURL = true;
                  }
                }
                // URLs get the globe icon, also linked to the WWW window, in front of their full,
                // unshortened text.
                if( isURL ) {
                  wwwImage.setHref( text );
                  wwwImage.setTarget( "WWW" );
                  wwwImage.show(guiRuntime, parentContext, null, supportGui4 );
                  out.println( " " );
                  link.setText(text );
                  link.setHref( text );
                  link.set( "TARGET", "WWW" );
                } else {
                  // Plain values get the value icon and their localized text, without a link.
                  valueImage.setHref( null );
                  valueImage.show(guiRuntime, parentContext, null, supportGui4 );
                  out.println( " " );
                  if( entryValue.getType() != Value.DOCUMENT_LINK ) {
                    link.setText(document.getLocalizedValue(index, entryValue ) );
                  } else {
                    link.setText(text );
                  }
                  link.setHref( null );
                  link.removeAttribute( "TARGET" );
                }
              }
            }

            // For non-link values, the index cell comes before the link, which is drawn in the
            // last cell.
            out.println( "</td><td valign=\"top\">" );
            indexText.setText( "[" + ( i + 1 ) + "]" );
            indexText.show(guiRuntime, parentContext, null, supportGui4 );
            out.println( "</td><td valign=\"top\">" );
            link.show(guiRuntime, parentContext, null, supportGui4 );
          }
          out.println( "</td></tr>" );
        }

        // Closes the full list table.
        out.println( "</TABLE>" );
      }

      // In table mode we display each table entry into a column.
    } else {

      // Closed preview in table mode; here a true useSmallPreviewInClosedMode selects the entry
      // preview and false the element count.
      if( !isExpanded && showToolbar ) {
        if( useSmallPreviewInClosedMode ) {
          final int maxLength = 30;

          // Same three-per-row grid as the list preview, with NOBR and a larger font, and without
          // JavaScript spans or $-file handling.
          out.println( "<TABLE BORDER=\"0\" CELLSPACING=\"2\" "+
              "CELLPADDING=\"0\" ><tr><td>" );
          for (int i =
                   scrollPosition; i < collection.size() && i < scrollPosition
              + scrollAmount; i++) {
            if( i > scrollPosition &&
                ( i - scrollPosition ) % 3 == 0 )
              out.println( "</td></tr><tr><td>" );
            else
            if( i > scrollPosition )
              out.println( "</td><td>" );
            out.print( "<NOBR><FONT SIZE=\"2\">[" +
                ( i + 1 ) + "]" );
            final Value value = getEntryValue( i );
            // Links are captioned and clickable only when their document can be fetched, as in the
            // list preview.
            if( value.getType() == Value.DOCUMENT_LINK ) {
              final String href =
                  ServletApplication.rewrite(guiRuntime.getServletResponse(), application.getServletURL() +
                      "?Id_" +
                      getId() + ".Select=" +
                      i );

              out.println( " " );
              final DocumentLink documentLink = value.documentLinkValue();
              String caption = "";
              if (documentLink != null) {
                caption = application.getCaption(documentLink, showTypeOfLinks);
              }

              link.setText( StringUtils.cutToFit( caption, maxLength,
                  StringUtils.CUT_MIDDLE, "..." ) );

              if( getEntryDocument( value ) != null ) {
                link.setHref( href );
              } else {
                link.setHref( null );
              }
              link.removeAttribute( "TARGET" );
              link.show(guiRuntime, parentContext, null, supportGui4 );

            } else {
              // Non-link values are shown as shortened URLs in the WWW window or as shortened
              // plain text.
              String text = value == null ? "" : value.stringValue();
              boolean isURL = StringUtils.isURL( text );

              if( !isURL && preferURL ) {
                if( StringUtils.isURL( "file://" + text ) ) {
                  text = "file://" + text;
                  isURL = true;
                }
              }

              if ( isURL ) {
                link.setText(StringUtils.cutToFit(text, maxLength,
                    StringUtils.CUT_MIDDLE, "..." ) );
                link.setHref( text );
                link.set( "TARGET", "WWW" );
              } else {
                link.setText( StringUtils.cutToFit( text, maxLength,
                    StringUtils.CUT_MIDDLE, "..." ) );
                link.setHref( null );
                link.removeAttribute( "TARGET" );
              }

              out.println( " " );
              link.show(guiRuntime, parentContext, null, supportGui4 );
            }
            out.print( "</FONT></NOBR>" );
          }

          out.println( "</td></tr></TABLE>" );
        } else {
          // Closed mode without a preview shows only the element count.
          new Text( application.getCaption("Collection holds" ) + " " +
              collection.size() +
              " " + application.getCaption("elements" ) ).
              show(guiRuntime, parentContext, null, supportGui4 );
        }
      } else {
        /*
        Viewmode is table.
         */

        final List<ValueList> typeCollections = separateTypes();
        // One bordered table per group; groups hold document links of the same document type or
        // other values of the same value type, in order of first appearance.
        for (final ValueList separateType : typeCollections) {
          out.println(
              "<TABLE BORDER=\"1\" CELLPADDING=\"2\" CELLSPACING=\"0\" "+
                  "BGCOLOR=\"#FFFFFF\" " +
                  "WIDTH=\"100%\">" );
          for (int r = 0;
              r < separateType.size(); r++) {
            final Value value = separateType.get(r);
            // Columns are computed for each row from its own template, while the header uses the
            // template of the group's first entry.
            final DocumentTemplate template = getTemplate( value );
            final List<Integer> columns =
                template == null ? null : getColumns( template );

            // The header is printed once per group, before its first row.
            if( r == 0 ) {
              printHeader( separateType, columns, out );
            }

            // r is the position within the type group, not within the collection, so it is mapped
            // back to the collection position used by the checkbox index and Select parameter.
            printLine( collection, collectionPosition( collection, typeCollections, separateType, r ), value,
                columns, guiRuntime, parentContext);
          }

          // Closes this group's table before the next group starts.
          out.println( "</TABLE>" );
        }

      }

    }
  }

  /**
   * Intentionally empty: selection is read in preHandle and all commands in postHandle.
   */
  @Override
  public void handle( final Request request) {
    // Requests are handled in preHandle and postHandle

  }

  /**
   * Runs before postHandle, so commands such as Copy or Remove see the checkboxes just submitted.
   * getSelected is called once per matching parameter, and repeated calls leave the same
   * selection.
   */
  @Override
  public void preHandle( final Request request) {
    // Look for a select tag
    for( final String name : request.getParameterNames() ) {
      // Names without a dot after the three-character prefix cannot carry a tag id and are skipped
      // before substring runs; otherwise substring would throw.
      if( name.indexOf( "." ) < 3 ) continue;

      // The id is the text between the three-character prefix and the first dot; "Id_42.Select"
      // yields "42".
      final String currentId = name.substring(3, name.indexOf( "." ) );
      if( currentId.equals( getId() ) ) {
        getSelected( request );
      }
    }
  }

  /**
   * Looks for parameters carrying this tag's id and runs the first command found; every branch
   * returns except Select, so after a Select later parameters are still examined. Datastore,
   * application and base exceptions become error dialogs or view errors.
   */
  @Override
  public void postHandle( final Request request) {
    // Handle user interactions.

    final ValueList collection =
        document.collectionValue( index );

    try {
      // The size is read once before dispatching and used by the paging commands.
      final int childCount = collection.size();

      for( final String name : request.getParameterNames() ) {
        if( name.indexOf( "." ) < 3 ) continue;

        final String currentId = name.substring(3, name.indexOf( "." ) );
        if( currentId.equals( getId() ) ) {
          // Parameter value, used by CopyUp and Select as the 0-based entry index.
          final String value = request.get( name );

          // The command is everything after the first dot; "Id_42.Toolbar.Next" gives
          // "Toolbar.Next".
          final String cutName = name.substring(name.indexOf( "." ) + 1 );
          // Next moves one page forward but keeps the last page full: with 25 entries, amount 10
          // and position 10, 20 is clamped to 15.
          if( cutName.startsWith( "Toolbar.Next" ) ) {
            scrollPosition += scrollAmount;
            if( scrollPosition > childCount - scrollAmount ) {
              scrollPosition = childCount - scrollAmount;
            }
            if( scrollPosition < 0 ) scrollPosition = 0;
            return;
          } else
          if( cutName.startsWith( "Toolbar.Prev" ) ) {
            // Prev moves one page back and stops at 0.
            scrollPosition -= scrollAmount;
            if( scrollPosition < 0 ) scrollPosition = 0;
            return;
          } else
          if( cutName.startsWith( "Toolbar.First" ) ) {
            scrollPosition = 0;
            return;
          } else
          if( cutName.startsWith( "Toolbar.Last" ) ) {
            // Last shows the final full page; 25 entries with amount 10 give position 15, and
            // fewer entries than the amount give 0.
            scrollPosition = childCount - scrollAmount;
            if( scrollPosition < 0 ) scrollPosition = 0;
            return;
          } else
          if( cutName.startsWith( "Toolbar.More" ) ) {
            // More grows the page only while it is smaller than the collection: with increase 10
            // and 25 entries, 10 becomes 20, then 30, then stays at 30.
            if( scrollAmount < childCount ) {
              scrollAmount += scrollIncrease;
            }
            return;
          } else
          if( cutName.startsWith( "Toolbar.Less" ) ) {
            // Less shrinks the page by one step but never below scrollIncrease.
            scrollAmount -= scrollIncrease;
            if( scrollAmount < scrollIncrease ) {
              scrollAmount = scrollIncrease;
            }
            return;
          } else
          if( cutName.startsWith( "Toolbar.Remove" ) ) {
            // Remove only asks for confirmation; the answer comes back as NowRemove, with or
            // without the "Option." prefix, handled below.
            final String[] options = new String[ 2 ];
            options[ 0 ] = "Toolbar.NowRemove";
            options[ 1 ] = "Toolbar.DontRemove";

            final String[] captions = new String[ 2 ];
            captions[ 0 ] = application.getCaption("System", "YES" );
            captions[ 1 ] = application.getCaption("System", "NO" );

            showDialog(new ViewDialog( ViewDialog.CONFIRM,
                application.getCaption("Question", "REALLY_DELETE" ),
                null, options, captions ) );
            return;
          } else
          if( cutName.startsWith( "Option.Toolbar.NowRemove" ) )  {
            // Confirmed removal of the selected entries, in either parameter form.
            remove( );
            return;
          } else
            if( cutName.startsWith( "Toolbar.NowRemove" ) ) {

            remove( );
            return;
          } else
          if( cutName.startsWith( "Toolbar.Cut" ) ) {
            // Cut asks the same deletion question; its confirmation copies and then removes.
            final String[] options = new String[ 2 ];
            options[ 0 ] = "Toolbar.NowCut";
            options[ 1 ] = "Toolbar.DontCut";

            final String[] captions = new String[ 2 ];
            captions[ 0 ] = application.getCaption("System", "YES" );
            captions[ 1 ] = application.getCaption("System", "NO" );

            showDialog(new ViewDialog( ViewDialog.CONFIRM,
                application.getCaption("Question", "REALLY_DELETE" ),
                null, options, captions ) );
            return;
          } else
          if( cutName.startsWith( "Option.Toolbar.NowCut" ) ) {
            // copy must run before remove, while the selected entries are still in the collection.
            copy();
            remove( );

            return;
          } else
          if( cutName.startsWith( "Toolbar.NowCut" ) ) {
            copy();
            remove( );

            return;
          } else
          if( cutName.startsWith( "Toolbar.Copy" ) ) {
            // Copies the selected entries to the application clipboard without changing the
            // collection.
            copy();

            return;
          } else
          if( cutName.startsWith( "Toolbar.Paste" ) ) {
            // Pastes the clipboard contents, checking each value before adding it.
            paste();
            return;
          } else
          if( cutName.startsWith( "Toolbar.Insert" ) ) {
            // Inserts the value currently held by the value editor.
            insert();
            return;
          } else
          if( cutName.startsWith( "Toolbar.Upload" ) ) {
            // Opens the multi-upload dialog for this field.
            upload();
            return;
          } else
          if( cutName.startsWith( "CopyUp" ) ) {
            // The parameter value is the 0-based index of the entry to move back into the editor.
            copyUp(new Value(value).intValue( ) );
            return;
          } else
          if( cutName.startsWith( "Toolbar.Expand" ) ) {
            // Expansion is recorded here, in the editor's view and in the toolbar; the toolbar
            // call requires a toolbar to exist.
            isExpanded = true;
            if (valueEditor != null) {
              // Also update the view's state
              valueEditor.viewTag.getView().setExpanded
                  (index, true );
            }

            toolbarTag.expand();

            return;
          } else
          if( cutName.startsWith( "Toolbar.ToggleSelect" ) ) {
            // Inverts the selection of every entry, not only of the visible page.
            toggleSelect( );
            return;
          } else
          if( cutName.startsWith( "Toolbar.Reduce" ) ) {
            // Collapses back to closed mode, updating the editor's view and the toolbar as Expand
            // does.
            isExpanded = false;
            if (valueEditor != null) {
              // Also update the view's state
              valueEditor.viewTag.getView().setExpanded
                  (index, false );
            }

            toolbarTag.reduce();

            return;
          } else
          if( cutName.startsWith( "Select" ) ) {
            // This local index is the entry's collection position and hides the field of the same
            // name within this branch.
            final int index = new Value(value).intValue();
            final Document entryDocument = getEntryDocument(index);
            // An unresolvable entry is treated as ACCESS_DENIED, so it shows the access error
            // instead of opening.
            final byte access = entryDocument == null ? Access.ACCESS_DENIED : entryDocument.getAccess();
            if( access < Access.READ ) {
              // Show no exception
              application.getCurrentView().showError(new LocalizedString("Value.AccessRights", "Access denied" ) );
            } else {
              // Add the entry to the currently opened list
              CurrentlyOpenedEntry currentlyOpenedListEntry =
                  application.getComponentOfType(
                      CurrentlyOpenedEntry.class );

              // The chosen entry is recorded as the currently opened value before anything is
              // shown.
              currentlyOpenedListEntry.setCurrentlyOpenedValue( new Value(
                  new DocumentLink( entryDocument ) ) );

              // A configured open action replaces the default of reloading and showing the
              // document; its failures are shown, not thrown.
              if( openAction != null ) {
                try {
                  // Perform the configured open action
                  application.performViewAction(openAction);
                } catch (final Exception ex) {
                  application.show(ex );
                }
              } else if( entryDocument != null) {
                // The document is reloaded before it is shown.
                entryDocument.reload( );
                application.showDocument(entryDocument );
              }
            }
          } else
          if( cutName.startsWith( "Toolbar.Find" ) ) {
            // The configured find action needs both the action and a view tag; otherwise the
            // standard selector from find() opens.
            if (findAction != null && viewTag != null) {
              try {
                // Perform the configured find action
                application.performViewAction(viewTag.getView(), findAction);
              } catch (final Exception ex) {
                application.show(ex );
              }

            } else {
              find();
            }
            return;
          } else if( cutName.startsWith( "Toolbar.Report" ) ) {
            // Opens a report selection over all entries of the collection.
            report();
            return;
          } else
          if( cutName.startsWith( "Toolbar.New" ) ) {
            // The view may be null when there is no view tag; createNew receives it with the
            // owning document, field index and newAction.
            final View view =
                viewTag != null ? viewTag.getView() : null;

            final Document created = Migration.createNew(application, view,
                document, index, newAction );
            // The new document is linked into this collection at once.
            if( created != null ) {
              // Linking goes through include(ValueList), so the new link is checked with checkAdd
              // and the event fires only if the size changed.
              include( new ValueList( Collections.singletonList( new Value( new DocumentLink( created ) ) ) ) );
            }
            return;
          } else
          if( cutName.startsWith( "Toolbar.PerformAction" ) ) {
            final View view = viewTag.getView();
            // The chosen action name comes from the toolbar's action selector; it is looked up as
            // property "Action_<name>", so "Export" reads "Action_Export", and that property's
            // string names the view action to perform.
            final String action = "" + toolbarTag.actions.getValueObject();
            if( action == null || action.length() == 0 ) return;

            final Value actionValue = document.getProperty(
                index, "Action_" + action );

            // Without a property value for the chosen action, nothing happens.
            if (actionValue == null || actionValue.stringValue() == null) {
              return;
            }

            try {
              application.performViewAction(view, actionValue.stringValue() );
            } catch (final ApplicationException ex) {
              // ApplicationException passes through unchanged, other failures are logged and
              // wrapped; both reach the ApplicationException handler below, which shows an error
              // dialog.
              throw ex;
            } catch (final Exception ex) {
              application.log(ex );
              throw new ApplicationException( ex );
            }

            return;
          } else
          if( cutName.startsWith( "Toolbar.PerformQuickSearch" ) ) {
            // Inside a simple selector view, quick search narrows the selector itself; anywhere
            // else it opens a search result view.
            if( viewTag != null &&
                viewTag.getView() instanceof SimpleSelectorView ) {

              // A temporary collection document with an empty caption holds the entries so that
              // filterDocuments can apply the free-text query.
              CollectionDocument searchResult = new CollectionDocument(
                  application, "" );
              searchResult.getCollection().add( collection, false );

              Query search = new Query( );
              search.setFreetext( toolbarTag.quickSearch.getText() );

              searchResult = searchResult.filterDocuments( search );

              // The replacement selector keeps the caption, listener, OK and cancel actions and
              // target field of the current one, which is then closed.
              application.show(new SimpleSelectorView( application,
                  searchResult.getCollection(),
                  ( (SimpleSelectorView)viewTag.getView() ).getCaption(),
                  ( (SimpleSelectorView)viewTag.getView() ).getActionListener(),
                  ( (SimpleSelectorView)viewTag.getView() ).getOkAction(),
                  ( (SimpleSelectorView)viewTag.getView() ).getCancelAction(),
                  ( (SimpleSelectorView)viewTag.getView() ).getTargetField() ) );
              application.close( viewTag.getView() );


            } else {
              // Outside a selector, the search covers the collection together with the
              // application's archive managers.
              final ArchiveManagerContainer archives =
                  application.getComponentOfType(
                      ArchiveManagerContainer.class );

              application.show(new SearchResultView( application,
                  collection, toolbarTag.quickSearch.getText(), archives ) );
            }
            return;
          } else
          if( cutName.startsWith( "Toolbar.Navigator" ) ) {
            // The configured navigator action needs both the action and a view tag; otherwise the
            // navigator menu plugin is used.
            if(navigatorAction != null && viewTag != null) {
              try {
                // Perform the configured navigator action
                application.performViewAction(
                    viewTag.getView(), navigatorAction);
              } catch (final Exception ex) {
                application.show(ex );
              }
            } else {
              navigator();
            }
            return;
          } else
          if( cutName.startsWith( "Toolbar.Sort" ) ) {
            // Sorts the entries and writes the list back into the field.
            sort();

            return;
          }
        }
      }

    } catch (final DuplicateKeyException ex) {
      // Failures are turned into error dialogs that the next show draws; BaseException is shown
      // through the view instead.
      showDialog(new ViewDialog( ViewDialog.ERROR, application.getCaption("Error",
          "Document with the same key is already stored in the datastore" ),
          null ));
    } catch (final DataNotFoundException ex) {
      showDialog(new ViewDialog( ViewDialog.ERROR, application.getCaption("Error",
          "Document not found in datastore" ), null ) );
    } catch (final NoDatastoreException ex) {
      showDialog(new ViewDialog( ViewDialog.ERROR, application.getCaption("Error",
          "Document has no datastore" ) + ":<br>" + ex, null ) );
    } catch (final DatastoreException ex) {
      showDialog(new ViewDialog( ViewDialog.ERROR, application.getCaption(
          "Error", "DATASTORE_ERROR" ) +
              "<br>" + ex, null ) );
    } catch (final ApplicationException ex) {
      // The stack trace is printed before the dialog reports the application error.
      ex.printStackTrace();
      showDialog(new ViewDialog(ViewDialog.ERROR, application.getCaption(
          "Error", "APPLICATION_ERROR" ) + ":<br>" +
              ex.toString(), null ) );
    } catch (final BaseException ex) {
      viewTag.getView().show(ex );
    }
  }

  /**
   * Reads the collection afresh; null when the field holds no collection. Range handling for
   * entryIndex is left to ValueList.get.
   */
  private Value getEntryValue( final int entryIndex ) {
    final ValueList collection = document.collectionValue(index );
    if( collection != null ) {
      return collection.get(entryIndex);
    }
    return null;
  }

  /**
   * Resolves the document behind the entry at a collection position.
   */
  private Document getEntryDocument( final int entryIndex ) {
    return getEntryDocument( getEntryValue( entryIndex ) );
  }

  /**
   * Only document links resolve: an already loaded document from checkDocument is preferred,
   * otherwise it is fetched from the application. A missing document or AccessException gives
   * null, which callers treat as not openable.
   */
  private Document getEntryDocument( final Value value ) {
    if( value != null && value.getType() == Value.DOCUMENT_LINK ) {
      final DocumentLink link = value.documentLinkValue();
      if( link != null ) {
        try {
          Document document = link.checkDocument();
          if (document == null) {
            document = application.getDocument( link );
          }

          return document;
        } catch( DataNotFoundException | AccessException ex ) {
          return null;
        }
      }
    }
    return null;
  }

  /**
   * Builds a report selection view over all entries, wrapped in a CollectionDocument with a
   * descriptive caption and the default output format.
   */
  private void report() {
    final ValueList collection = document.collectionValue(index );
    final ReportManager reportManager =
        application.getComponentOfType( ReportManager.class );

    String caption = document == null ? new DateTime( ).getDateTimeString( )  :
        document.getCaption( index ) + " - " + document.getDisplayName(true );

    CollectionDocument documents =
        new CollectionDocument(application, caption, collection );
    final View view = reportManager.createReportSelectionView(
        new DefaultReportSelection( reportManager, documents,
            OutputFormat.DEFAULT ), documents );
    application.show(view );
  }

  /**
   * Copies submitted checkbox states into the collection's selection, and only while expanded.
   * Entries outside the visible window keep their selection, so selections made on other pages
   * survive paging.
   */
  public void getSelected( final Request request) {
    final ValueList collection =
        document.collectionValue(this.index );
    if( collection != null && isExpanded ) {
      for( int i = scrollPosition; i < collection.size() &&
          i < scrollPosition + scrollAmount; i++ ) {
        // Browsers submit only checked boxes, so every visible entry is first cleared and then the
        // submitted ones are set again; with window 10 to 19 and Check.12 and Check.15 submitted,
        // exactly those two stay selected on that page.
        collection.select( i, false );
      }

      for( final String name : request.getParameterNames() ) {
        if( name.indexOf( "." ) < 3 ) continue;

        final String currentId = name.substring(3, name.indexOf( "." ) );
        if( currentId.equals( getId() ) ) {
          final String cutName = name.substring(name.indexOf( "." ) + 1 );
          if( cutName.startsWith( "Check." ) ) {
            // substring(6) strips "Check.", so "Check.12" selects entry 12.
            final Value index = new Value(cutName.substring(6));
            collection.select( index.intValue(), true );
          }
        }
      }
    }
  }

  /**
   * Replaces the clipboard with the selected entries, in collection order; with nothing selected
   * the clipboard is left untouched.
   */
  public void copy() {
    final ValueList collection = document.collectionValue(index );
    if( collection == null ) return;

    if( collection.getSelectedCount() > 0 ) {
      application.getClipboard().clear();
      for( int i = 0; i < collection.size(); i++ ) {
        if( collection.isSelected( i ) ) {
          application.getClipboard().add( new Value(
              collection.get( i ) ) );
        }
      }
    }
  }

  public void remove() throws DatastoreException, ApplicationException {
    final ValueList collection = document.collectionValue(index );

    // Counted before deletion, because deleteImpl changes the collection and its selection.
    final int selectedCount = collection.getSelectedCount();

    // Deletion is delegated to StandardListModel.deleteImpl with the deleteDocuments setting; a
    // returned message is shown as a view error.
    final LocalizedString message = StandardListModel.deleteImpl(application,
        collection, document, index, deleteDocuments );

    // Listeners are notified only when something was selected for removal.
    if( selectedCount > 0 ) {
      if( eventSender != null ) {
        eventSender.callback( null );
      }
    }

    if (message != null) {
      viewTag.getView().showError(message );
    }

    // A NEW document keeps its state; any other state becomes CHANGED so the edit is recognised.
    if( document != null && document.getState() != Document.NEW ) {
      document.setState( Document.CHANGED );
    }
  }

  /**
   * Pastes from the application clipboard.
   */
  public void paste() {
    paste( application.getClipboard() );
  }

  /**
   * Adds each value that checkAdd accepts and reports rejected ones as error dialogs; since
   * showDialog keeps only one dialog, the last rejection's message is the one shown. Listeners
   * hear one callback if anything was added.
   */
  @Override
  public void paste( ValueList pasted ) {
    final ValueList collection = document.collectionValue(index );

    boolean added = false;
    for( int i = 0; i < pasted.size(); i++ ) {
      final Value value = pasted.get( i );

      // checkAdd judges the value against the current collection, the field and its properties.
      final CollectionReturnCode returnCode =
          DocumentUtils.checkAdd( collection, document, index, value, false, 
              fieldProperties );
      if( returnCode == CollectionReturnCode.OK ) {
        collection.add( value );
        added = true;
      } else {
        showDialog( new ViewDialog( ViewDialog.ERROR,
            returnCode.createMessage( fieldProperties ).toString(
        application ), null ) );
      }
    }

    if( added ) {
      if( eventSender != null ) {
        eventSender.callback( null );
      }
    }

    // Like remove, this marks any document that is not NEW as CHANGED, even when nothing was
    // added.
    if( document != null && document.getState() != Document.NEW ) {
      document.setState( Document.CHANGED );
    }
  }

  /**
   * The upload dialog is created for this document and the field's name, and shown as a view.
   */
  protected void upload() throws BaseException {
    final MultiUploadDialog uploadDialog = new MultiUploadDialog( application,
        document, document.getName( index ) );
    application.show(uploadDialog.getView() );
  }

  /**
   * Adds the editor's value to the collection after optional URL normalisation and a checkAdd
   * check; an empty editor changes nothing except the document state.
   */
  protected void insert() throws DatastoreException {
    final ValueList collection = document.collectionValue(index );

    if( valueEditor.getValue() != null &&
        !valueEditor.getValue().isNull() ) {

      // URL normalisation applies only when Value.type of the default type's string is 0 and
      // preferURL is set.
      Value value = valueEditor.getValue();

      /*
       if we check an URL, we should add the protocol and remove quotes.
       it makes sense to add file:// automatically, if it is file reference
       if quotes are left, java.net is not able to create a proper url object.
       */

      if( defaultType != null && Value.type( defaultType.stringValue() ) ==
          0 &&
          preferURL ) {
        // Surrounding quotes are removed first, so "\"a b\"" becomes "a b".
        String text = value.stringValue();
        // The editor value was checked to be non-null, not non-empty, so the length is checked
        // before each charAt.
        if( text.length() > 0 && text.charAt( 0 ) == '"' ) text = text.substring(1 );
        if( text.length() > 0 && text.charAt(text.length() - 1 ) == '"' ) text = text.substring(0,
            text.length() - 1 );

        // $FMGR references are left as they are.
        if( !text.startsWith( "$FMGR" ) ) {
          if( new File(text ).exists() || text.startsWith("\\\\") ) {
            value.setValue( "file://" + text );
          } else {
            try {
              new URL(text );
            } catch (final MalformedURLException ex0) {
              try {
                new URL( "http://" + text );
                value.setValue( "http://" + text );
              } catch (final MalformedURLException ex1) {
                try {
                  new URL( "file://" + text );
                  value.setValue( "file://" + text );
                } catch (final MalformedURLException ex2) {
                  // Assume file
                  if( preferURL ) {
                    value.setValue( "file://" + text );
                  }
                }
              }
            }
          }
        }
      }

      final CollectionReturnCode returnCode =
          DocumentUtils.checkAdd( collection, document, index, value, false, 
              fieldProperties );
      if( returnCode == CollectionReturnCode.OK ) {
        // A document link is stored without its temporary caption.
        if( !value.isNull() && value.getType() == Value.DOCUMENT_LINK ) {
          DocumentLink link = value.documentLinkValue();
          link.setTempCaption( null );
          // Store the document link without its temporary caption
          value = new Value(link);
        }

        collection.add(value);
        // The editor is cleared only after a successful add; a rejected value stays in it.
        valueEditor.setValue( null );
        if( eventSender != null ) {
          eventSender.callback( null );
        }
        // The document is told which field changed, by the field's name.
        document.notifyChange( document.getName( index ) );
      } else {
        showDialog( new ViewDialog( ViewDialog.ERROR,
            returnCode.createMessage(fieldProperties).toString(application ),
            null ) );
      }
    }

    if( document != null && document.getState() != Document.NEW ) {
      document.setState( Document.CHANGED );
    }
  }

  /**
   * Inverts the selection of each entry in the whole collection.
   */
  protected void toggleSelect() {
    final ValueList collection = document.collectionValue(index );
    if( collection == null ) return;

    for( int i = 0; i < collection.size(); i++ ) {
      collection.select( i, !collection.isSelected( i ) );
    }
  }

  /**
   * Moves the entry at i into the value editor and removes it from the collection; without an
   * editor nothing moves, but the document state is still updated.
   */
  protected void copyUp( final int i ) throws DatastoreException {
    final ValueList collection = document.collectionValue(index );

    if( valueEditor != null ) {
      valueEditor.setValue( collection.get( i ) );
      collection.remove( i );

      if( eventSender != null ) {
        eventSender.callback( null );
      }
    }

    if( document != null && document.getState() != Document.NEW ) {
      document.setState( Document.CHANGED );
    }
  }

  /**
   * Enabling or disabling also applies to the toolbar when one exists.
   */
  @Override
  public void setEnabled( final boolean enabled ) {
    super.setEnabled( enabled );
    if( toolbarTag != null ) toolbarTag.setEnabled( enabled );
  }

  /**
   * Switches URL preference for rendering and for insert.
   */
  public void preferURL( final boolean preferURL ) {
    this.preferURL = preferURL;
  }

  /**
   * Takes VIEWMODE_LIST or VIEWMODE_TABLE; show treats every value other than VIEWMODE_LIST as
   * table mode.
   */
  public void setViewmode( final byte viewmode ) {
    this.viewmode = viewmode;
  }


  /**
   * Separates the collection values according to their types; document
   * links are grouped by their document type.
   */
  private List<ValueList> separateTypes() {
    // Null values are skipped; groups keep the order in which their first member appears. For
    // example, [link X, text, link Y, link X] gives groups {link X, link X}, {text}, {link Y}.
    final ValueList collection = document.collectionValue(index );

    final List<ValueList> separateTypes =
        new ArrayList<ValueList>( );

    for( int i = 0; collection != null && i < collection.size(); i++ ) {
      final Value value = collection.get(i);
      if( value.isNull() ) continue;

      final ValueList separateCollection = getCollectionForType( separateTypes, value );
      separateCollection.add( value );
    }

    return separateTypes;
  }


  /**
   * Finds the group that the value belongs to: links match by document type through
   * StringUtils.equal, other values by value type. If no group matches, a new empty group is
   * appended to separateTypes and returned.
   */
  private ValueList getCollectionForType( final List<ValueList> separateTypes, final Value value ) {
    for (final ValueList separateCollection : separateTypes) {
      final Value firstValue = separateCollection.get( 0 );
      if( value.getType() == Value.DOCUMENT_LINK ) {
        if( firstValue.getType() == Value.DOCUMENT_LINK ) {
          if( StringUtils.equal(
              value.documentLinkValue().getDocumentType(),
              firstValue.documentLinkValue().getDocumentType(), true, true, false ) ) {
            return separateCollection;
          }
        }
      } else {
        if( value.getType() == firstValue.getType() ) {
          return separateCollection;
        }
      }
    }

    final ValueList separateCollection = new ValueList( application );
    separateTypes.add( separateCollection );

    return separateCollection;
  }

  /**
   * Writes the header row of one group: a spacer for the checkbox column when a toolbar exists, a
   * spacer for the icon column, then the caption of each column's template field.
   */
  private void printHeader( final ValueList separateCollection,
                            final List<Integer> columns,
                            final PrintWriter out ) {
    // fail: do not print anything. instead single value fields are printed
    if( columns == null ) return;

    // The header uses the template of the group's first entry.
    final DocumentTemplate template = getTemplate(separateCollection.get(0 ) );

    out.println( "<tr>" );

    // template may be null, if the template has not been set correctly
    if( template == null ) return;

    if( showToolbar ) {
      out.println( "<td>&nbsp;</td>" );
    }

    out.println( "<td>&nbsp;</td>" );

    for (final Integer i : columns) {
      final int index = i;
      out.println( "<td>" + template.getField( index ).getCaption().toString(
          application ) +
          "</td>" );
    }

    out.println( "</tr>" );
  }

  /**
   * Chooses the template fields shown as table columns: fields with a TableColumn property, or
   * every descriptive field when none has one.
   */
  private List<Integer> getColumns( final DocumentTemplate template ) {
    // Sorted list of column values
    final ValueList columnsSorted = new ValueList( application );
    columnsSorted.sort( new Sorting( ).getComparator( application ) );
    final Map<String,Integer> columnIndexes =
        new HashMap<String,Integer>( );

    for( int i = 0; i < template.size(); i++ ) {
      final DocumentField field = template.getField(i);
      final Value tableColumn = field.getProperty("TableColumn" );

      if( tableColumn != null ) {
        columnsSorted.add( tableColumn );
        // Field indexes are keyed by the TableColumn string, so two fields with the same value
        // both map to the later field's index.
        columnIndexes.put( tableColumn.stringValue(), i );
      }
    }

    // The column list follows the order of columnsSorted, translated back to field indexes through
    // the map.
    final List<Integer> columns = new ArrayList<Integer>( );
    for( int i = 0; i < columnsSorted.size(); i++ ) {
      columns.add( columnIndexes.get( columnsSorted.get( i ).stringValue() ) );
    }

    // If there are no columns available, use the descriptive fields
    if( columns.size() == 0 ) {
      for( int i = 0; i < template.size(); i++ ) {
        final DocumentField field = template.getField(i);
        if( field.isDescriptive() ) {
          columns.add( i );
        }
      }
    }

    return columns;
  }

  /**
   * Values that are not document links get no template, and with it no columns.
   */
  private DocumentTemplate getTemplate( final Value value ) {
    // Only links have a template. For other values this returns null, and no columns are built.
    if( value.getType() != Value.DOCUMENT_LINK ) return null;

    final DocumentLink documentLink = value.documentLinkValue();
    DocumentTemplate template = null;
    try {
      // Any failure in looking up the template yields null, which leaves the group without header
      // and link rows without cells.
      template = Templates.getTemplate( application,
          document.getDatastoreName(), documentLink.getDocumentType() );
    } catch( final Exception ex ) {
    }

    return template;
  }

  /**
   * The collection position of the entry at line within group. groups are the type groups of the
   * collection, so every non-null entry finds its own group among them.
   */
  private int collectionPosition( final ValueList collection, final List<ValueList> groups,
                                  final ValueList group, final int line ) {
    int count = 0;
    for( int p = 0; collection != null && p < collection.size(); p++ ) {
      final Value entry = collection.get( p );
      if( entry.isNull() || getCollectionForType( groups, entry ) != group ) continue;
      if( count++ == line ) return p;
    }
    return line;
  }

  /**
   * Writes one table row. A document link gets a status cell and one cell per column read from the
   * linked document, while any other value gets a single cell. line is the collection position,
   * used for the checkbox name and the Select target.
   */
  private void printLine( final ValueList collection, final int line,
                          final Value value, final List<Integer> columns,
                          final GuiRuntime guiRuntime, VelocityContext parentContext ) throws GuiRuntimeException {
    final PrintWriter out = guiRuntime.getOut();

    if( value.getType() == Value.DOCUMENT_LINK ) {
      // Links without columns print no row at all.
      if( columns == null ) return;

      boolean brokenLink = false;
      boolean accessDenied = false;
      boolean existenceOnly = false;
      boolean readOnly = false;
      Document lineDocument = null;
      try {
        lineDocument = application.getDocument( value.documentLinkValue() );
        // Access comes from the application's access manager: EXISTENCE is drawn like denied, READ
        // as read only, and any other successful result gets the goto icon.
        final byte right =
            application.getAccessManager().getAccess( lineDocument );
        existenceOnly = right == Access.EXISTENCE;
        readOnly = right == Access.READ;
      } catch (final AccessException ex) {
        accessDenied = true;
      } catch (final DataNotFoundException ex) {
        brokenLink = true;
      } catch (final Exception ex) {
        application.log(ex );
        brokenLink = true;
      }

      out.println( "<tr>" );

      // The checkbox cell exists only with a toolbar, matching the spacer in printHeader.
      if( showToolbar ) {
        out.println( "<td BGCOLOR=\"#" + bgColor + "\" >" );

        String checkboxValue = "0";

        if( collection != null && collection.isSelected( line ) ) {
          checkboxValue = "1";
        }

        out.print( "<INPUT NAME=\"Id_" + getId() + ".Check." + line +
            "\" TYPE=CHECKBOX VALUE=\"" + checkboxValue + "\"" );

        if( collection != null && collection.isSelected( line ) ) {
          out.print( " CHECKED " );
        }

        out.println( "></td>" );
      }

      // The status cell holds exactly one icon: broken, denied, read only or goto.
      out.println( "<td BGCOLOR=\"#" + bgColor + "\" >" );

      final String href =
          ServletApplication.rewrite(guiRuntime.getServletResponse(), application.getServletURL() + "?Id_" +
              getId() + ".Select=" + line );

      if (brokenLink) {
        brokenLinkImage.setHref( null );
        brokenLinkImage.show(guiRuntime, parentContext, null, supportGui4 );
      } else if (accessDenied || existenceOnly) {
        accessDeniedImage.setHref( null );
        accessDeniedImage.show(guiRuntime, parentContext, null, supportGui4 );
      } else if (readOnly) {
        readonlyImage.setHref(href );
        readonlyImage.show(guiRuntime, parentContext, null, supportGui4 );
      } else {
        gotoImage.setHref(href );
        gotoImage.show(guiRuntime, parentContext, null, supportGui4 );
      }
      out.println( "</td>" );

      for (final Integer i : columns) {
        out.println( "<td BGCOLOR=\"#" + bgColor + "\" >" );
        // Field index 0 being one of the columns, not the first column, triggers the broken or
        // denied text.
        if( i == 0 ) {
          if (brokenLink) {
            out.println( "Broken Link: "
                + escapeHtml( String.valueOf( value.documentLinkValue() ) ) );
          } else if (accessDenied) {
            out.println( "Access Denied: "
                + escapeHtml( String.valueOf( value.documentLinkValue() ) ) );
          }
        }
        // Without a loaded document the column cells stay empty.
        if (lineDocument != null) {
          final int index = i;
          final Value currentValue = lineDocument.getValue(index );
          // BOOLEAN fields appear as checked or unchecked images; other fields as escaped
          // localized text, with a non-breaking space for empty text.
          if (currentValue.getType() == Value.BOOLEAN) {
            if (currentValue.booleanValue()) {
              checkedImage.show(guiRuntime, parentContext, null, supportGui4 );
            } else {
              uncheckedImage.show(guiRuntime, parentContext, null, supportGui4 );
            }
          } else {
            final String text = lineDocument.getLocalizedValue(index);
            if( text.length() == 0 ) out.println( "&nbsp;" );
            else
              out.println( escapeHtml( text ) );
          }
        }
        out.println( "</td>" );
      }

      out.println( "</tr>" );

    } else {
      // Single value is printed here

      out.println( "<tr><td BGCOLOR=\"#" + bgColor + "\" >" );

      // Single values appear as an image for booleans or as escaped text, localized through the
      // field when a document exists.
      if( value.getType() == Value.BOOLEAN ) {
        if( value.booleanValue()) {
          checkedImage.show(guiRuntime, parentContext, null, supportGui4 );
        } else {
          uncheckedImage.show(guiRuntime, parentContext, null, supportGui4 );
        }
      } else {
        if( document == null ) {
          out.println( escapeHtml( String.valueOf( value ) ) );
        } else {
          out.println( escapeHtml( document.getLocalizedValue( index, value ) ) );
        }
      }

      out.println( "</td></tr>" );


    }
  }

  /**
   * Created on first request; until then eventSender is null and no callbacks are sent.
   */
  public EventSender getEventSender() {
    if( eventSender == null ) {
      eventSender = new EventSender( );
    }
    return eventSender;
  }

  public ValueEditorTag getValueEditor() {
    return valueEditor;
  }

  /**
   * Shows the collection in the navigator menu plugin if it is available, taking the entries from
   * the query cache under queryName, or else from the editor's current selection.
   */
  private void navigator() {
    final NavigatorMenuPlugin navigatorMenuPlugin =
        application.getComponentOfType(NavigatorMenuPlugin.class );

    if( navigatorMenuPlugin != null ) {
      final CollectionDocument collectionDocument =
          application.getQueryCache().get(queryName, true, document );
      if( collectionDocument != null ) {
        navigatorMenuPlugin.showCollection(viewTag.getView(), document.getCaption(index ),
            this, collectionDocument.getCollection() );
      } else {
        final ValueList selection = valueEditor.getSelection();
        if( selection != null ) {
          navigatorMenuPlugin.showCollection(viewTag.getView(), document.getCaption(index ),
              this, selection );
        }
      }
    }
  }

  public int getScrollAmount() {
    return scrollAmount;
  }

  /**
   * The scroll setters do not clamp; show corrects the position on the next render.
   */
  public void setScrollAmount( final int scrollAmount ) {
    this.scrollAmount = scrollAmount;
  }

  public int getScrollIncrease() {
    return scrollIncrease;
  }

  public void setScrollIncrease( final int scrollIncrease ) {
    this.scrollIncrease = scrollIncrease;
  }

  public int getScrollPosition() {
    return scrollPosition;
  }

  public void setScrollPosition( final int scrollPosition ) {
    this.scrollPosition = scrollPosition;
  }


  /**
   * Sorts the entries in place and stores the list back into the document field.
   */
  private void sort() {
    final ValueList collection = document.collectionValue(index );
    collection.sort(application );
    if( document != null ) {
      document.setValue(index, collection );
    }
  }

  public String getNavigatorAction() {
    return navigatorAction;
  }

  public void setNavigatorAction( final String navigatorAction ) {
    this.navigatorAction = navigatorAction;
  }


  public String getNewAction() {
    return newAction;
  }

  public void setNewAction( final String newAction ) {
    this.newAction = newAction;
  }

  public String getFindAction() {
    return findAction;
  }

  public void setFindAction( final String findAction ) {
    this.findAction = findAction;
  }

  /**
   * Opens the standard multi-select selector for this field with this tag as the include target,
   * so chosen values return through include.
   */
  private void find() throws ApplicationException {
    final DocumentField field = document.getField(index);
    MultiSelectUtils.createStandardSelector( application, field, this,
        viewTag.view );
  }

  /**
   * Reports whether any of the given values could be pasted into this field, as decided by
   * ListUtils.anyPastable.
   */
  protected boolean anyPastable( final ValueList pasted ) {
    final ValueList target =
        document.collectionValue( index );
    return ListUtils.anyPastable( application, target, document, index,
        fieldProperties, pasted );
  }


  public FieldProperties getFieldProperties() {
    return fieldProperties;
  }

  /**
   * Returns "unknown" when the property is missing or null.
   */
  public String getDefaultType() {
    return defaultType != null && !defaultType.isNull() ? defaultType.stringValue(
        ) :
        Value.create( "unknown" ).stringValue();
  }

  /**
   * Adds a single value if checkAdd accepts it, otherwise shows its error dialog; no event is sent
   * here.
   */
  @Override
  public void include( Value value ) {
    final ValueList collection = document.collectionValue( index );
    final CollectionReturnCode returnCode = DocumentUtils.checkAdd( collection, document, index, value, false, 
        getFieldProperties() );
    if( returnCode == CollectionReturnCode.OK ) {
      collection.add( value );
    } else {
      showDialog( new ViewDialog( ViewDialog.ERROR,
          returnCode.createMessage( fieldProperties ).toString(
      application ), null ) );
    }
  }

  /**
   * Includes each value in turn and notifies listeners once, only if the collection size changed;
   * offering 3 values of which 2 are rejected still raises one callback.
   */
  @Override
  public void include( ValueList values ) {
    int oldSize = document.collectionValue( index ).size();

    for( int i = 0; i < values.size(); i++ ) {
      final Value value = values.get(i);
      include( value );
    }

    if( eventSender != null ) {
      int newSize = document.collectionValue( index ).size();

      if( oldSize != newSize ) {
        eventSender.callback( null );
      }
    }
  }

  /**
   * Selectors may pass several values at once to this target.
   */
  @Override
  public boolean allowMultipleIncludes() {
    return true;
  }

  /**
   * Null when the field has no CaptionsCategory property.
   */
  @Override
  public String getCaptionsCategory() {
    final Value captionsCategory = document.getProperty(index, "CaptionsCategory" );
    return captionsCategory == null ? null : captionsCategory.stringValue();
  }

  /**
   * Escapes the five HTML-special characters so that captions and values cannot break the markup;
   * null gives "". For example, a<b & "c" becomes a&lt;b &amp; &quot;c&quot;.
   */
  private static String escapeHtml( final String text ) {
    if( text == null ) return "";
    final StringBuilder result = new StringBuilder( text.length() );
    for( int i = 0; i < text.length(); i++ ) {
      final char c = text.charAt( i );
      switch( c ) {
        case '&': result.append( "&amp;" ); break;
        case '<': result.append( "&lt;" ); break;
        case '>': result.append( "&gt;" ); break;
        case '"': result.append( "&quot;" ); break;
        case '\'': result.append( "&#39;" ); break;
        default: result.append( c );
      }
    }
    return result.toString();
  }
}
