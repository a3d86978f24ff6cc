/*
 * Renders and edits one document-link field of a Document at a given index, shown as a caption or
 * a select field with optional goto, find, paste, remove, new, navigator and preselection buttons.
 * The constructor reads the stored link and the field properties, builds the select fields and
 * buttons, and writes the link back with notification switched off. For each request, handle
 * processes only this tag's PreSelection parameter, and postHandle runs the first button action
 * whose parameter name has the form "Id_<id>.<action>" for this tag's id. show re-reads the link
 * from the document, classifies it as null, broken, access-denied or existence-only, and render
 * hands all state to the Velocity template. The paste, include and clear paths go through
 * setValue(Value), which keeps documentLink, the document value, the select field and the caption
 * in step.
 */
package com.cyteto.v20.gui.cgi.impl;

import com.cyteto.bsm.webgui.runtime.GuiRuntime;
import com.cyteto.bsm.webgui.runtime.GuiRuntimeException;
import com.cyteto.v20.access.Access;
import com.cyteto.v20.access.AccessException;
import com.cyteto.v20.application.ApplicationException;
import com.cyteto.v20.application.BsmLogger;
import com.cyteto.v20.application.Constants;
import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.datastore.DatastoreException;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.HierarchicCollection;
import com.cyteto.v20.document.MalformedDocumentLinkException;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.document.template.DocumentField;
import com.cyteto.v20.document.util.NavigatorMenuPlugin;
import com.cyteto.v20.gui.Pastable;
import com.cyteto.v20.gui.View;
import com.cyteto.v20.gui.ViewComponent;
import com.cyteto.v20.gui.ViewDialog;
import com.cyteto.v20.gui.cgi.ExtendedInteractiveTag;
import com.cyteto.v20.gui.cgi.InteractiveTag;
import com.cyteto.v20.gui.cgi.Request;
import com.cyteto.v20.gui.cgi.ServletApplication;
import com.cyteto.v20.gui.cgi.ValueRenderer;
import com.cyteto.v20.gui.cgi.html.AutoConfirmAction;
import com.cyteto.v20.gui.cgi.html.ImageButton;
import com.cyteto.v20.gui.cgi.html.Text;
import com.cyteto.v20.gui.cgi.list.CurrentlyOpenedEntry;
import com.cyteto.v20.gui.gui5.migration.Migration;
import com.cyteto.v20.gui.layouts.LayoutUtils;
import com.cyteto.v20.gui.multiselect.IncludeTarget;
import com.cyteto.v20.gui.multiselect.MultiSelectUtils;
import com.cyteto.v20.gui.runtime.RuntimeField;
import com.cyteto.v20.gui.selectfield.DefaultSelectfieldModel;
import com.cyteto.v20.gui.selectfield.HierarchySelectField;
import com.cyteto.v20.gui.selectfield.HierarchySelectfieldItemRenderer;
import com.cyteto.v20.gui.selectfield.HierarchySelectfieldModel;
import com.cyteto.v20.gui.selectfield.SelectFilter;
import com.cyteto.v20.gui.selectfield.Selectfield;
import com.cyteto.v20.gui.velocity.engine.TemplateManager;
import com.cyteto.v20.gui.velocity.entity.IsolatedPaneGuiEntity;
import com.cyteto.v20.gui.view.FieldComponent;
import com.cyteto.v20.locale.Loc;
import com.cyteto.v20.locale.LocalizedString;
import com.cyteto.v20.util.StringUtils;
import com.cyteto.v20.webtest.Webtest;

import java.util.Iterator;
import java.util.List;

import org.apache.velocity.VelocityContext;

/**
 * Serves as an interactive tag registered as a late performer, as a paste target and as a
 * multi-select include target for a single document-link field.
 */
public class DocumentLinkTag extends IsolatedPaneGuiEntity implements Constants, ExtendedInteractiveTag, InteractiveTag, Pastable, IncludeTarget {
  protected ServletApplication application;
  protected ViewTag viewTag;


  /**
   * Compared with the part of each parameter name between "Id_" and the first dot; while it is
   * null, no request parameter matches this tag.
   */
  public String id;


  // GUI
  protected String name;
  /**
   * The document whose field at index this tag edits; setValue(Value) writes every change into it.
   */
  protected Document document;
  protected int index;
  /**
   * The link currently shown; getCaption treats null and DocumentLink.NULL_LINK alike as no link.
   */
  protected DocumentLink documentLink;
  /**
   * Allowed links for the plain select field; when null, no select field is built from it and
   * setValue(Value) leaves the select field untouched.
   */
  protected ValueList selection;
  protected Selectfield selectfield;
  /**
   * Left-hand select field, built only when a hierarchy or a hierarchySelectField is given; handle
   * and preselect read it.
   */
  protected Selectfield preSelection;
  /**
   * Maps a preselection to a restricted collection; it is used only while hierarchySelectField is
   * null.
   */
  protected HierarchicCollection hierarchy;
  /**
   * Caption of the linked document, refreshed by both setValue variants.
   */
  protected Text text;
  protected Text accessDeniedText;
  private ImageButton gotoButton;
  private ImageButton findButton;
  private ImageButton removeButton;
  private ImageButton pasteButton;
  private ImageButton newButton;
  private ImageButton preselectButton;
  private ImageButton navigatorButton;
  protected String gotoImageName;
  /**
   * The broken-link and access-denied images replace the goto image in show, depending on the
   * link's status.
   */
  protected String brokenLinkImageName;
  protected String accessDeniedImageName;
  protected boolean showGoto;
  protected boolean showPaste;
  protected boolean showRemove;
  private boolean showDocumentType;
  private String queryName;
  /**
   * When set, supplies the models of both select fields, and the remove button is then never
   * offered.
   */
  protected HierarchySelectField hierarchySelectField;
  private boolean listMode;
  private String navigatorAction;
  private String newAction;
  private String openAction;
  private String findAction;
  private boolean showNavigator;
  protected String unit;
  private String aboveCaption;
  private RuntimeField runtimeField;


  public Selectfield getSelectfield() {
    return selectfield;
  }

  // *****************************************************************************
  // Konstruktor
  // *****************************************************************************

  public DocumentLinkTag(
      ServletApplication thisApplication,
      ViewTag viewTag,
      String name,
      Document document,
      int index,
      ValueList selection,
      String captionCategory,
      boolean enabled,
      HierarchicCollection hierarchy,
      HierarchySelectField hierarchySelectField,
      boolean showGoto,
      boolean showPaste,
      boolean showRemove,
      boolean listMode,
      boolean showFind,
      String queryName,
      boolean showDocumentType,
      boolean showNavigator,
      AutoConfirmAction autoConfirmAction,
      String aboveCaption,
      ViewComponent guiField,
      boolean supportGui4,
      String emptyText,
      RuntimeField runtimeField
  ) {
    super( "documentlinktag", thisApplication, ServletApplication.LATE_PERFORMER );

    this.application = thisApplication;
    this.viewTag = viewTag;
    this.name = name;
    this.document = document;
    this.index = index;
    this.selection = selection;
    this.hierarchy = hierarchy;
    this.hierarchySelectField = hierarchySelectField;
    this.showGoto = showGoto;
    this.showPaste = showPaste;
    // Remove is offered only without a hierarchySelectField, so the Clear action is only available
    // for plain or hierarchy links.
    this.showRemove = showRemove && hierarchySelectField == null;
    this.listMode = listMode;
    this.queryName = queryName;
    this.showDocumentType = showDocumentType;
    this.showNavigator = showNavigator;
    this.aboveCaption = aboveCaption;
    this.runtimeField = runtimeField;

    application.registerInteractiveTag( this, ServletApplication.LATE_PERFORMER );

    // documentLink starts from the field's stored value and is written back through setValue
    // further down.
    documentLink = document.getValue( index ).documentLinkValue();
    boolean lockToDisable = false;
    // The LockToDisable system property is read only for browsers outside the NS4 class; for
    // example, a value that Value.toBoolean reads as true turns locking on for every select field
    // built here.
    if ( System.getProperty( "LockToDisable" ) != null && application.getBrowserClass() != BROWSER_CLASS_NS4 ) {
      lockToDisable = Value.toBoolean( System.getProperty( "LockToDisable" ) );
    }

    // Width falls back in three steps: the GUI field's own width, then the field property "Width",
    // then the configured default selection width; with no GUI width and no property, a default of
    // 200 gives the string "200".
    String width = guiField.getWidth();
    if ( width == null ) {
      Value widthValue = document.getProperty( index, "Width" );
      if ( widthValue != null ) {
        width = widthValue.stringValue();
      }
      else {
        width = Integer.toString( application.getVisualConfig().getDefaultSelectionWidth() );
      }
    }
    // guiField must be a FieldComponent, otherwise this cast throws ClassCastException; the
    // drop-down width then falls back the same way, through the "DropDownWidth" property and the
    // configured default.
    Integer dropDownWidth = ((FieldComponent) guiField).getDropDownWidth();
    if ( dropDownWidth == null ) {
      Value propValue = document.getProperty( index, "DropDownWidth" );
      if ( propValue != null ) {
        dropDownWidth = propValue.intValue();
      }
      else {
        dropDownWidth = application.getVisualConfig().getDefaultDropDownWidth();
      }
    }

    TemplateManager templateManager = viewTag.getTemplateManager();

    // Field
    if ( selection != null ) {
      // Filters are derived from the document field at index and passed into the select field's
      // model.
      List<SelectFilter> filters = LayoutUtils.createDefaultFilters( document, index );
      selectfield = new Selectfield( application, name, new com.cyteto.v20.gui.selectfield.DefaultSelectfieldModel( application, selection, null, filters ),
          new ValueRenderer( application, null, false ), 1, lockToDisable, null, autoConfirmAction, aboveCaption, templateManager, style, width, dropDownWidth, emptyText, supportGui4 );
      // Only the parameter is cleared, so the above caption goes to the first select field built
      // here and is not repeated on later ones; the field copy set earlier still reaches the
      // template.
      aboveCaption = null;
    }

    // When a real link has no document attached, the target is fetched once before the caption is
    // built; any failure is swallowed and getCaption works with what the link holds.
    if ( documentLink != null && documentLink != DocumentLink.NULL_LINK && documentLink.checkDocument() == null ) {
      try {
        application.getDocument( documentLink );
      }
      catch ( Exception ex ) {
      }
    }
    text = new Text( getCaption() );

    accessDeniedText = new Text( application.getCaption( "System", "AccessDenied" ) );

    // Buttons
    String imagePath = "images/";
    gotoImageName = imagePath + "goto_b1_lightgray_16.gif";
    brokenLinkImageName = imagePath + "broken_12.gif";
    accessDeniedImageName = imagePath + "denied_12.gif";

    // Every button name has the form "Id_<id>.<action>", which handle and postHandle split back
    // into id and action.
    gotoButton = new ImageButton( "Id_" + id + ".Go", gotoImageName );
    gotoButton.setAlternativeText( application.getCaption( "Tooltip", "Go to this document" ) );
    if ( showFind ) {
      findButton = new ImageButton( "Id_" + id + ".Find", imagePath + "find_b1_lightgray_16.gif" );

      // The find tooltip names the field's AllowedDocumentType when that property exists,
      // otherwise the generic "Document".
      LocalizedString documentType = Loc.name( 2, "Document" );
      if ( document.getProperty( index, "AllowedDocumentType" ) != null ) {
        documentType = Loc.name( 2, document.getProperty( index, "AllowedDocumentType" ).stringValue() );
      }
      LocalizedString message = Loc.toolip( "Find available $0", Loc.name( 2, documentType.toString( application ) ) );
      findButton.setAlternativeText( message.toString( application ) );
    }

    if ( showPaste ) {
      pasteButton = new ImageButton( "Id_" + id + ".Paste", imagePath + "paste_b1_lightgray_16.gif" );
      pasteButton.setAlternativeText( application.getCaption( "Tooltip", "Paste document" ) );
    }

    if ( showRemove ) {
      removeButton = new ImageButton( "Id_" + id + ".Clear", imagePath + "remove_b1_lightgray_16.gif" );
      removeButton.setAlternativeText( application.getCaption( "Tooltip", "Remove link to document" ) );
    }

    // The New button depends on the runtime field's button settings rather than a constructor
    // flag; render passes the same setting to the template as showNew.
    if ( runtimeField.getButtons().getNew() ) {
      newButton = new ImageButton( "Id_" + id + ".New", imagePath + "new_b1_lightgray_16.gif" );
      newButton.setAlternativeText( application.getCaption( "Tooltip", "Create a new document" ) );
    }

    // Wert zuweisen
    boolean oldNotifyOn = document.isNotifyOn();
    // setValue(Value) also writes into the document, so notification is switched off for this
    // initial write and the earlier state is restored right after it.
    document.setNotifyOn( false );
    setValue( new Value( documentLink ) );
    document.setNotifyOn( oldNotifyOn );

    // A hierarchy needs the selection, because without it selectfield is null; the missing Query
    // is then logged as an assertion failure and no preselection is built.
    if ( hierarchy != null ) {
      if ( selection == null ) {
        application.log(
            new NullPointerException( "Assertion failed: cannot build HierarchicCollection without collection; Hierarchy attribute requires Query to be set" )
        );
      }
      else {
        String preselectAction = "Preselect";
        AutoConfirmAction preselectAutoConfirmAction = null;
        // With auto commit enabled, changing the preselection triggers the "Preselect" action for
        // this id, which postHandle routes to preselect().
        if ( application.getVisualConfig().getEnableAutoCommit() ) {
          preselectAutoConfirmAction = new AutoConfirmAction( id, preselectAction );
        }

        preSelection = new Selectfield(
            application,
            "Id_" + id + ".PreSelection",
            new HierarchySelectfieldModel( application, hierarchy ),
            new HierarchySelectfieldItemRenderer( application, hierarchy ),
            1,
            lockToDisable,
            null,
            preselectAutoConfirmAction,
            aboveCaption,
            templateManager,
            style,
            width,
            dropDownWidth,
            null,
            supportGui4
        );
        aboveCaption = null;
        // The preselection is derived from the current link; its hierarchy index then picks the
        // restricted collection that the plain select field is switched to.
        String preselectionValue = hierarchy.getPreselectionForSelection( documentLink );

        preSelection.setValue( preselectionValue );

        preselectButton = new ImageButton( "Id_" + id + "." + preselectAction, imagePath + "perform_b1_green_22.gif" );
        preselectButton.setAlternativeText( application.getCaption( "Tooltip", "Preselection" ) );
        // The link is read before the model is replaced and written back afterwards, so the select
        // field and the document keep the same link under the narrower model.
        DocumentLink link = getValue();
        int hierarchyIndex = hierarchy.getIndex( preselectionValue );
        ValueList restricted = hierarchy.getRestrictedDocumentCollection( hierarchyIndex );
        selectfield.setModel( new com.cyteto.v20.gui.selectfield.DefaultSelectfieldModel( application, restricted, null, null ) );

        setValue( new Value( link ) );
      }
    }
    else if ( hierarchySelectField != null ) {
      String preselectAction = "Preselect";

      AutoConfirmAction preselectAutoConfirmAction = null;
      if ( application.getVisualConfig().getEnableAutoCommit() ) {
        preselectAutoConfirmAction = new AutoConfirmAction( id, preselectAction );
      }

      DocumentLink link = getValue();
      setValue( new Value( link ) );

      preSelection = new Selectfield(
          application,
          "Id_" + id + ".PreSelection",
          hierarchySelectField.getLeftSelectField(),
          new ValueRenderer( application, null, false ),
          1,
          lockToDisable,
          null,
          preselectAutoConfirmAction,
          aboveCaption,
          templateManager,
          null,
          width,
          dropDownWidth,
          null,
          supportGui4
      );
      aboveCaption = null;

      preselectButton = new ImageButton( "Id_" + id + "." + preselectAction, imagePath + "perform_b1_green_22.gif" );
      preselectButton.setAlternativeText( application.getCaption( "Tooltip", "Preselection" ) );

      selectfield = new Selectfield(
          application,
          name,
          hierarchySelectField.getRightSelectField(),
          new ValueRenderer( application, null, false ),
          1,
          lockToDisable,
          null,
          autoConfirmAction,
          aboveCaption,
          templateManager,
          style,
          width,
          dropDownWidth,
          emptyText,
          supportGui4
      );
      aboveCaption = null;
    }

    if ( showNavigator ) {
      navigatorButton = new ImageButton( "Id_" + id + ".Navigator", imagePath + "tree_b1_lightgray_16.gif" );
      navigatorButton.setAlternativeText( application.getCaption( "Tooltip", "Navigator" ) );
    }

    // The four action overrides are read from field properties only when index is not -1; a null
    // action leaves postHandle to use the built-in behaviour.
    if ( document != null && index != -1 && document.getProperty( index, "NavigatorAction" ) != null ) {
      navigatorAction = document.getProperty( index, "NavigatorAction" ).stringValue();
    }
    if ( document != null && index != -1 && document.getProperty( index, "NewAction" ) != null ) {
      newAction = document.getProperty( index, "NewAction" ).stringValue();
    }
    if ( document != null && index != -1 && document.getProperty( index, "OpenAction" ) != null ) {
      openAction = document.getProperty( index, "OpenAction" ).stringValue();
    }
    if ( document != null && index != -1 && document.getProperty( index, "FindAction" ) != null ) {
      findAction = document.getProperty( index, "FindAction" ).stringValue();
    }
  } // DocumentLinkTag


  /**
   * Returns "" for no link or NULL_LINK, and "???" when the application gives an empty caption for
   * a real link, so a set link never shows a blank caption.
   */
  private String getCaption() {
    if ( documentLink != null && documentLink != DocumentLink.NULL_LINK ) {
      String caption = application.getCaption( documentLink, showDocumentType );
      if ( StringUtils.isEmpty( caption ) ) {
        caption = "???";
      }
      return caption;
    }
    else {
      return "";
    }
  }


  public void setEnabled( boolean enabled ) {
    super.setEnabled( enabled );
  }


  // *****************************************************************************
  // Wert erfragen/setzen
  // *****************************************************************************

  // in String schreiben
  public void setValue( String value ) {
    // With a select field, the text picks an entry and documentLink follows the selected value,
    // becoming null when nothing matches; without one, the string is parsed as a link, and a
    // malformed string is logged as fatal while the previous link stays. Only the
    // hierarchySelectField branch writes to the document.
    if ( selectfield != null ) {

      selectfield.setText( value );
      Value v = selectfield.getValueObject();
      if ( v == null ) {
        documentLink = null;
      }
      else {
        documentLink = v.documentLinkValue();
      }

      // The left and right selections are combined by hierarchySelectField into one link, which is
      // stored through setValue(Value); both models are then fetched again from it so they match
      // the combined value.
      if ( hierarchySelectField != null ) {
        Value preSelectionValue = preSelection.getValueObject();
        Value selectFieldValue = selectfield.getValueObject();

        DocumentLink preSelectionLink = null;
        DocumentLink selectFieldLink = null;
        if ( preSelectionValue != null ) {
          preSelectionLink = preSelectionValue.documentLinkValue();
        }

        if ( selectFieldValue != null ) {
          selectFieldLink = selectFieldValue.documentLinkValue();
        }

        setValue( new Value( hierarchySelectField.setValue( preSelectionLink, selectFieldLink ) ) );
        preSelection.setModel( hierarchySelectField.getLeftSelectField() );
        selectfield.setModel( hierarchySelectField.getRightSelectField() );
      }
    }
    else {
      try {
        documentLink = new DocumentLink( value );
      }
      catch ( MalformedDocumentLinkException ex ) {
        BsmLogger.logger.fatal( "Wrong document link syntax", ex );
      }
    }
    text.setText( getCaption() );
  }


  /**
   * Accepts exactly one DOCUMENT_LINK value; an empty list is ignored, more values or a wrong type
   * show an error, and the view confirms the field only when the stored value actually changed.
   */
  public void paste( ValueList collection ) {
    if ( collection.size() == 1 ) {
      Value value = collection.get( 0 );
      if ( value.getType() == Value.DOCUMENT_LINK ) {
        if ( setValue( value ) ) {
          viewTag.confirmValue( document.getName( index ) );
        }
      }
      else {
        viewTag.getView().showError( "Error", "Wrong type of value" );
      }
    }
    else if ( collection.size() > 1 ) {
      viewTag.getView().showError( "Error", "Only one value can be added" );
    }
  }


  public boolean setValue( Value value ) {
    // A copy of the stored value is taken before writing, so the result compares against the
    // previous value; pasting the link that is already stored returns false and no confirm
    // follows.
    Value oldValue = new Value( document.getValue( index ) );
    documentLink = value.documentLinkValue();
    document.setValue( index, value );

    // The select field is synced only when it was built from selection; in the
    // hierarchySelectField-only case this method does not touch it.
    if ( selection != null ) {
      selectfield.setValue( new Value( documentLink ) );
    }
    text.setText( getCaption() );

    return !oldValue.equals( value );
  }

  // aktuellen Wert erfragen
  public DocumentLink getValue() {
    return documentLink;
  }


  // *****************************************************************************
  // Request-Daten lesen/bearbeiten
  // *****************************************************************************


  public String getId() {
    return id;
  }


  public void setId( String id ) {
    this.id = id;
  }


  public void preHandle( Request request ) {

  }


  /**
   * Reads only this tag's PreSelection parameter and stops at the first one found; button actions
   * are left to postHandle.
   */
  public void handle( Request request ) {
    Iterator i = request.getParameterNames().iterator();
    while ( i.hasNext() ) {
      String name = (String) i.next();

      // A name without a dot gives -1 and is skipped, as is one whose dot lies before index 3, so
      // the substring below never gets an end before its start.
      if ( name.indexOf( "." ) < 3 ) {
        continue;
      }
      // Parameter names are expected as "Id_<id>.<action>"; the first three characters are dropped,
      // and names with a dot within them (for example "a.b") were skipped above.
      String currentId = name.substring( 3, name.indexOf( "." ) ); // "Id_" abschneiden
      if ( !currentId.equals( getId() ) ) {
        continue;
      }
      String valueString = request.get( name );

      name = name.substring( name.indexOf( "." ) + 1 );
      // preSelection exists only when a hierarchy or a hierarchySelectField was given; with a
      // plain hierarchy only its text is set here, and the restricted list is applied later by the
      // Preselect action.
      if ( name.endsWith( "PreSelection" ) ) {
        preSelection.setText( valueString );

        if ( hierarchySelectField != null ) {
          Value preSelectionValue = preSelection.getValueObject();
          Value selectFieldValue = selectfield.getValueObject();

          DocumentLink preSelectionLink = null;
          DocumentLink selectFieldLink = null;
          if ( preSelectionValue != null ) {
            preSelectionLink = preSelectionValue.documentLinkValue();
          }

          if ( selectFieldValue != null ) {
            selectFieldLink = selectFieldValue.documentLinkValue();
          }

          // The combined link is confirmed to the view only when it differs from the stored value.
          boolean changed = setValue( new Value( hierarchySelectField.setValue( preSelectionLink, selectFieldLink ) ) );
          preSelection.setModel( hierarchySelectField.getLeftSelectField() );
          selectfield.setModel( hierarchySelectField.getRightSelectField() );
          if ( changed ) {
            viewTag.confirmValue( document.getName( index ) );
          }
        }
        break;
      }
    }
  } // handle


  /**
   * Runs one button action for this tag's id: the first parameter that matches an action ends the
   * loop, so at most one action runs per request. Prefixes are compared case-sensitively, so
   * "PreSelection", which handle deals with, matches none of them.
   */
  public void postHandle( Request request ) {
    Iterator i = request.getParameterNames().iterator();
    while ( i.hasNext() ) {
      String name = (String) i.next();

      if ( name.indexOf( "." ) < 3 ) {
        continue;
      }
      String currentId = name.substring( 3, name.indexOf( "." ) ); // "Id_" abschneiden
      if ( !currentId.equals( getId() ) ) {
        continue;
      }
      name = name.substring( name.indexOf( "." ) + 1 );

      // Goto
      if ( name.startsWith( "Go" ) ) {
        // The link is recorded as the currently opened entry before any navigation, whether or not
        // it can be opened.
        CurrentlyOpenedEntry currentlyOpenedListEntry = application.getComponentOfType( CurrentlyOpenedEntry.class );
        currentlyOpenedListEntry.setCurrentlyOpenedValue( new Value( documentLink ) );
        // An OpenAction property replaces the built-in navigation, and its exceptions are passed
        // to application.show.
        if ( openAction != null ) {
          try {
            application.performViewAction( openAction );
          }
          catch ( Exception ex ) {
            application.show( ex );
          }
        }
        else {
          if ( documentLink != null ) {
            try {
              documentLink.setDocument( null );
              Document document = application.getDocument( documentLink );
              if ( document != null ) {
                // Access at or below EXISTENCE is turned into an AccessException, which is ignored
                // like a missing document, so the click then opens nothing.
                if ( application.getAccessManager().getAccess( document ) <= Access.EXISTENCE ) {
                  throw new AccessException( document );
                }

                application.showDocument( document );
              }
            }
            catch ( DataNotFoundException ex ) {
              // ignorieren
            }
            catch ( AccessException ex ) {
              // ignorieren
            }
            catch ( NullPointerException ex ) {
              // ignorieren
            }
            catch ( ApplicationException ex ) {
              // ignorieren
            }
          }
        }
        break;
      }

      // Find
      if ( name.startsWith( "Find" ) ) {
        try {
          // FindAction runs only when a viewTag exists; otherwise find() opens the standard
          // selector, and errors from either go to application.show.
          if ( findAction != null && viewTag != null ) {
            application.performViewAction( viewTag.getView(), findAction );
          }
          else {
            find();
          }
        }
        catch ( Exception ex ) {
          application.show( ex );
        }
        break;
      }

      // Paste
      if ( name.startsWith( "Paste" ) ) {
        // A clipboard paste needs exactly one entry; an empty clipboard and a clipboard with
        // several entries each get their own error dialog.
        ValueList clipboard = application.getClipboard();
        if ( clipboard.size() == 0 ) {
          viewTag.getView().showDialog( new ViewDialog( ViewDialog.ERROR,
              application.getCaption( "Error", "CLIPBOARD_IS_EMPTY" ), null ) );
        }
        else if ( clipboard.size() > 1 ) {
          viewTag.getView().showDialog( new ViewDialog( ViewDialog.ERROR,
              application.getCaption( "Error", "MORE_THAN_ONE_DOCUMENT_ON_THE_CLIPBOARD" ), null ) );
        }
        else {
          DocumentLink link = clipboard.get( 0 ).documentLinkValue();
          // With an AllowedDocumentType property, the clipboard link must carry exactly that type,
          // and a link with no type is rejected as well.
          if ( this.document.getProperty(index, "AllowedDocumentType") != null &&
              (link.getDocumentType() == null || !link.getDocumentType().equals( this.document.getProperty(index, "AllowedDocumentType").stringValue() )) ) {
            viewTag.getView().showDialog( new ViewDialog( ViewDialog.ERROR,
                application.getCaption( "Error", "Wrong document type" ), null ) );
          }
          else {
            boolean pasteOnlySelectionEntries = true;
            // PasteOnlySelectionEntries defaults to true, so when a selection exists the pasted
            // link must be one of its entries unless the property turns this check off.
            Value property = this.document.getProperty( index, "PasteOnlySelectionEntries" );
            if(property!=null)
              pasteOnlySelectionEntries=property.booleanValue();
            if ( pasteOnlySelectionEntries && selection != null && !selection.contains( new Value( link ) ) ) {
              viewTag.getView().showDialog( new ViewDialog( ViewDialog.ERROR,
                  application.getCaption( "Error", "Document is no element of the selection" ), null ) );
            }
            else {
              // Unlike paste(), this path stores the link without asking the view to confirm the
              // field.
              setValue( new Value( link ) );
              // The hierarchy pair is set to the pasted link and both models are reloaded, so the
              // left and right lists match it.
              if ( hierarchySelectField != null ) {
                hierarchySelectField.setValue( new Value( link ) );
                preSelection.setModel( hierarchySelectField.getLeftSelectField() );
                selectfield.setModel( hierarchySelectField.getRightSelectField() );
              }
            }
          }
        }
        break;
      }

      // Clear
      if ( name.startsWith( "Clear" ) ) {
        // Clear stores a value built only from the DOCUMENT_LINK type, which setValue(Value) also
        // pushes to the select field and the caption.
        setValue( new Value( Value.DOCUMENT_LINK ) );
        break;
      }

      // new
      if ( name.startsWith( "New" ) ) {
        // Creation is handed to Migration.createNew with the field index and NewAction, which may
        // be null; without a viewTag, the view passed is null.
        View view = viewTag != null ? viewTag.getView() : null;
        Migration.createNew(application, view, document, index, newAction);
        break;
      }

      // navigator
      if ( name.startsWith( "Navigator" ) ) {
        // NavigatorAction runs only when a viewTag exists; otherwise the navigator plugin is used,
        // and action errors go to application.show.
        if ( navigatorAction != null && viewTag != null ) {
          try {
            application.performViewAction( viewTag.getView(), navigatorAction );
          }
          catch ( Exception ex ) {
            application.show( ex );
          }
        }
        else {
          navigator();
        }
        break;
      }

      // Preselect
      if ( name.startsWith( "Preselect" ) ) {
        preselect();
        break;
      }
    }
  } // postHandle


  /**
   * Applies only with a plain hierarchy and a chosen preselection: the value's string form, made
   * by "" + value, gives the hierarchy index whose restricted collection becomes the select
   * field's model, and the current link is then written back.
   */
  private void preselect() {
    Value preselection = getPreselection( preSelection );
    if ( hierarchySelectField == null && preselection != null ) { // has hierarchy

      int index = hierarchy.getIndex( "" + preselection );
      ValueList restricted = hierarchy.getRestrictedDocumentCollection( index );
      DocumentLink link = getValue();
      selectfield.setModel( new com.cyteto.v20.gui.selectfield.DefaultSelectfieldModel( application, restricted, null, null ) );
      setValue( new Value( link ) );
    }
  }


  /**
   * Reads the preSelection field; the argument is not used.
   */
  private Value getPreselection( Selectfield preSelectField ) {
    return preSelection.getValueObject();
  }


  /**
   * Set to VIEWDETAILS_COMPLETE by show before each render and passed to the template along with
   * the three detail constants it is compared against.
   */
  byte details;


  /**
   * Puts the tag's state into the template context, including buttons that were never created, and
   * then renders through the inherited show with no extra argument; seleniumId is added only while
   * Webtest.SELENIUM is on.
   */
  private void render( GuiRuntime guiRuntime, VelocityContext parentContext, boolean supportGui4 ) throws GuiRuntimeException {
    put( "enabled", new Boolean( enabled ) );
    put( "preSelection", preSelection );
    put( "details", new Integer( details ) );
    put( "VIEWDETAILS_SIMPLE", new Integer( VIEWDETAILS_SIMPLE ) );
    put( "VIEWDETAILS_VIEW", new Integer( VIEWDETAILS_VIEW ) );
    put( "VIEWDETAILS_COMPLETE", new Integer( VIEWDETAILS_COMPLETE ) );
    put( "preselectButton", preselectButton );
    put( "out", guiRuntime.getOut() );
    put( "selectfield", selectfield );
    put( "existence", new Boolean( existence ) );
    put( "accessDenied", new Boolean( accessDenied ) );
    put( "accessDeniedText", accessDeniedText );
    put( "text", text );
    put( "nullLink", new Boolean( nullLink ) );
    put( "showGoto", new Boolean( showGoto ) );
    put( "listMode", new Boolean( listMode ) );
    put( "gotoButton", gotoButton );
    put( "findButton", findButton );
    put( "navigatorButton", navigatorButton );
    put( "pasteButton", pasteButton );
    put( "removeButton", removeButton );
    put( "showRemove", new Boolean( showRemove ) );
    put( "showNew", new Boolean( runtimeField.getButtons().getNew() )  );
    put( "brokenLink", new Boolean( brokenLink ) );
    put( "newButton", newButton );
    put( "showPaste", new Boolean( showPaste ) );
    put("guiRuntime", guiRuntime);
    put( "unit", unit);
    put( "aboveCaption", aboveCaption );

    if ( Webtest.SELENIUM ) {
      put( "seleniumId", Webtest.cssForField( name ) );
    }

    super.show( guiRuntime, parentContext, null, supportGui4 );
  }


  /**
   * Status flags for the current link, recomputed by show before each render and read by the
   * template.
   */
  boolean brokenLink = false;
  boolean accessDenied = false;
  boolean existence = false;
  boolean nullLink = false;
  /**
   * Copy of isEnabled() taken in show and passed to the template.
   */
  boolean enabled;


  public void show( GuiRuntime guiRuntime, VelocityContext parentContext, String extra, boolean supportGui4 ) throws GuiRuntimeException {
    application.addInteractiveTag( this );

    details = VIEWDETAILS_COMPLETE;

    // If the document's value was changed elsewhere, the tag adopts it before rendering;
    // equalLinks treats two nulls as equal, so an empty field is not rewritten on every render.
    DocumentLink currentValue = document.documentLinkValue( index );
    if ( !equalLinks( documentLink, currentValue ) ) {
      setValue( new Value( currentValue ) );
    }

    // The four status flags are reset here and then set to true as the current link requires, so
    // each render reflects only the present link.
    brokenLink = false;
    accessDenied = false;
    existence = false;
    nullLink = false;
    try {
      // A null or invalid link counts as nullLink, and a valid link with no target document counts
      // as broken; a DatastoreException also marks it broken and an AccessException marks it
      // denied.
      if ( documentLink != null && documentLink.isValid() ) {
        Document targetDocument = application.getDocument( documentLink );
        if ( targetDocument == null ) {
          brokenLink = true;
        }
        else {
          byte rights = application.getAccessManager().getAccess( targetDocument );
          // Only the exact ACCESS_DENIED and EXISTENCE levels set a flag; any other level leaves
          // all four flags false.
          if ( rights == Access.ACCESS_DENIED ) {
            accessDenied = true;
          }
          else if ( rights == Access.EXISTENCE ) {
            existence = true;
          }
        }
      }
      else {
        nullLink = true;
      }
    }
    catch ( DatastoreException ex ) {
      brokenLink = true;
    }
    catch ( AccessException ex ) {
      accessDenied = true;
    }

    enabled = isEnabled();
    // The goto button follows the status: broken comes first, then denied and existence-only share
    // the denied image and text, and any other case gets the normal goto image.
    if ( brokenLink ) {
      gotoButton.setImage( brokenLinkImageName );
      gotoButton.setAlternativeText( application.getCaption( "Application", "BrokenLink" ) );
    }
    else if ( accessDenied || existence ) {
      gotoButton.setImage( accessDeniedImageName );
      gotoButton.setAlternativeText( application.getCaption( "System", "AccessDenied" ) );
    }
    else {
      gotoButton.setImage( gotoImageName );
      gotoButton.setAlternativeText( application.getCaption( "Tooltip", "Go to this document" ) );
    }

    render( guiRuntime, parentContext, supportGui4 );
  } // show


  /**
   * Compares without failing on null: two nulls are equal, exactly one null is unequal, and
   * otherwise DocumentLink.equals decides.
   */
  private boolean equalLinks( DocumentLink link1, DocumentLink link2 ) {
    if ( link1 == null || link2 == null ) {
      return link1 == link2;
    }
    else {
      return link1.equals( link2 );
    }
  }


  /**
   * Opens the standard selector for this field with this tag as include target, so a choice comes
   * back through include and then paste.
   */
  private void find() throws ApplicationException {
    DocumentField field = document.getField(index);
    MultiSelectUtils.createStandardSelector(application, field, this, viewTag.view);
  }


  public String getNavigatorAction() {
    return navigatorAction;
  }


  /**
   * A value set here replaces the one read from the NavigatorAction property in the constructor.
   */
  public void setNavigatorAction( String navigatorAction ) {
    this.navigatorAction = navigatorAction;
  }


  public String getNewAction() {
    return newAction;
  }


  public void setNewAction( String newAction ) {
    this.newAction = newAction;
  }


  public String getFindAction() {
    return findAction;
  }



  public void setFindAction( String findAction ) {
    this.findAction = findAction;
  }


  public boolean getShowNavigator() {
    return showNavigator;
  }


  /**
   * showNavigator is read only in the constructor to create the button, so changing it later
   * neither adds nor removes the navigator button.
   */
  public void setShowNavigator( boolean showNavigator ) {
    this.showNavigator = showNavigator;
  }



  /**
   * Shows the cached query collection for queryName and falls back to selection; nothing happens
   * without a NavigatorMenuPlugin or when both are missing. The field caption and this tag are
   * passed along with the collection.
   */
  private void navigator() {
    NavigatorMenuPlugin navigatorMenuPlugin = application.getComponentOfType( NavigatorMenuPlugin.class );
    if ( navigatorMenuPlugin != null ) {
      CollectionDocument collectionDocument =
          application.getQueryCache().get( queryName, true, document );

      if ( collectionDocument != null ) {
        navigatorMenuPlugin.showCollection(viewTag.getView(), document.getCaption( index ), this, collectionDocument.getCollection() );
      }
      else if ( selection != null ) {
        navigatorMenuPlugin.showCollection(viewTag.getView(), document.getCaption( index ), this, selection );
      }
    }
  }


  /**
   * Unit text handed to the template by render.
   */
  public void setUnit( String unit ) {
    this.unit = unit;
  }

  /**
   * A field holds one link, so multi-selection is refused.
   */
  @Override
  public boolean allowMultipleIncludes() { return false; }

  /**
   * Wraps the single value in a list so that paste applies its type and count checks.
   */
  @Override
  public void include( Value value ) {
    ValueList values = new ValueList();
    values.add(value);
    paste(values);
  }

  @Override
  public void include( ValueList values ) {
    paste(values);
  }


  /**
   * Returns the field's CaptionsCategory property as a string, or null when the property is
   * absent.
   */
  public String getCaptionsCategory() {
    Value captionsCategory = document.getProperty(index, "CaptionsCategory");
    return captionsCategory == null ? null : captionsCategory.stringValue();
  }
} // DocumentLinkTag
