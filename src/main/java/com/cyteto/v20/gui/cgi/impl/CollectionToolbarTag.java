/*
 * Builds and renders the button row for a collection: the constructor creates image buttons, an
 * optional action select field and an optional quick-search field, and leaves any it does not want
 * as null. Each widget is named "Id_" plus an id plus a ".Toolbar.<Action>" suffix. show() writes
 * the existing widgets into the page in a fixed order, printing each only when the node's child
 * count, the collection tag's state and the clipboard allow it. handle() reads back the request
 * parameters for the select field and the text field whose id matches getId(), while reduce() and
 * expand() swap the expand button between its two forms.
 */
package com.cyteto.v20.gui.cgi.impl;

import com.cyteto.bsm.webgui.runtime.GuiRuntime;
import com.cyteto.bsm.webgui.runtime.GuiRuntimeException;
import com.cyteto.v20.access.acl.AccessControlKey;
import com.cyteto.v20.application.Constants;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.document.access.ShowCutKey;
import com.cyteto.v20.document.access.ShowDeleteKey;
import com.cyteto.v20.document.access.ShowNewKey;
import com.cyteto.v20.document.properties.FieldProperties;
import com.cyteto.v20.gui.NavigatorNode;
import com.cyteto.v20.gui.cgi.InteractiveTag;
import com.cyteto.v20.gui.cgi.Request;
import com.cyteto.v20.gui.cgi.ServletApplication;
import com.cyteto.v20.gui.cgi.ValueRenderer;
import com.cyteto.v20.gui.cgi.html.AutoConfirmAction;
import com.cyteto.v20.gui.cgi.html.AutoConfirmable;
import com.cyteto.v20.gui.cgi.html.ImageButton;
import com.cyteto.v20.gui.cgi.html.PaneImpl;
import com.cyteto.v20.gui.cgi.html.Text;
import com.cyteto.v20.gui.cgi.html.Textfield;
import com.cyteto.v20.gui.layouts.Buttons;
import com.cyteto.v20.gui.selectfield.DefaultSelectfieldModel;
import com.cyteto.v20.gui.selectfield.Selectfield;
import com.cyteto.v20.gui.velocity.engine.TemplateManager;
import com.cyteto.v20.locale.Loc;
import com.cyteto.v20.locale.LocalizedString;

import org.apache.velocity.VelocityContext;

/**
 * Collection toolbar tag.
 */
public class CollectionToolbarTag extends PaneImpl
    implements Constants, InteractiveTag {


  /**
   * The application.
   */
  protected ServletApplication application;

  /**
   * The navigator node.
   */
  protected NavigatorNode node;

  /**
   * The position text.
   */
  protected Text positionText;

  /**
   * Copy-down button.
   */
  protected ImageButton copyDown;

  /**
   * Cut button.
   */
  protected ImageButton cut;

  /**
   * Copy button.
   */
  protected ImageButton copy;

  /**
   * Paste button.
   */
  protected ImageButton paste;

  /**
   * First list entry button.
   */
  protected ImageButton first;

  /**
   * Previous list entries button.
   */
  protected ImageButton prev;

  /**
   * Next list entries button.
   */
  protected ImageButton next;

  /**
   * Last list element button.
   */
  protected ImageButton last;

  /**
   * More rows button.
   */
  protected ImageButton more;

  /**
   * Less rows button.
   */
  protected ImageButton less;

  /**
   * Find button.
   */
  protected ImageButton find;

  /**
   * Report button.
   */
  protected ImageButton report;

  /**
   * New document button.
   */
  protected ImageButton newDocument;

  /**
   * Remove button.
   */
  protected ImageButton remove;

  /**
   * Expand button.
   */
  protected ImageButton expand;

  /**
   * Toggle-select button.
   */
  protected ImageButton toggleSelect;

  /**
   * Perform-quick-search button.
   */
  protected ImageButton performQuickSearchButton;

  /**
   * Upload button.
   */
  protected ImageButton upload;

  /**
   * Navigator button.
   */
  protected ImageButton navigator;

  /**
   * Sort button.
   */
  protected ImageButton sort;

  /**
   * Collection actions.
   */
  protected Selectfield actions;

  /**
   * Action perform button.
   */
  protected ImageButton performActionButton;

  /**
   * Is collection currently expanded?
   */
  protected boolean isExpanded;

  /**
   * The ID of the collection tag, here not the tag ID but the "belongs to"
   * collection tag id.
   */
  protected String parentId;

  /**
   * The ID.
   */
  public String id = null;

  /**
   * Delete documents if removed from collection? Else just cut and move to
   * clipboard.
   */
  protected boolean deleteDocuments;

  /**
   * Reference to collection tag.
   */
  protected CollectionTag collectionTag;

  /**
   * Quick search textfield.
   */
  protected Textfield quickSearch;


  /**
   * Creates a new collection toolbar tag.
   *
   * @param application
   *          The application.
   */
  public CollectionToolbarTag( ServletApplication application,
      CollectionTag collectionTag, FieldProperties collectionProperties,
      NavigatorNode node, String id, boolean showCopyDown,
      boolean expanded, ValueList availableActions,
      boolean deleteDocuments, boolean showQuicksearch,
      boolean showExpand,
      TemplateManager templateManager, boolean supportGui4,
      Buttons buttons ) {

    // registerInteractiveTag receives this object before any of the fields below are assigned.
    application.registerInteractiveTag( this );
    this.application = application;
    this.collectionTag = collectionTag;
    this.node = node;

    isExpanded = expanded;
    // The constructor's id argument becomes parentId, which prefixes the image button names; the
    // public id field stays null here until it is assigned through setId or directly.
    parentId = id;

    // deleteDocuments decides which remove button variant is built and whether a cut button can
    // exist, and show() checks it again before printing cut.
    this.deleteDocuments = deleteDocuments;

    // lockToDisable is passed only to the action select field and the quick-search text field. It
    // stays false unless the LockToDisable system property is set and the browser class is not
    // BROWSER_CLASS_NS4, in which case the property text is converted by Value.toBoolean.
    boolean lockToDisable = false;
    if (System.getProperty( "LockToDisable" ) != null &&
        application.getBrowserClass() != BROWSER_CLASS_NS4 ) {
      lockToDisable = Value.toBoolean( System.getProperty( "LockToDisable" ) );
    }

    // All icon paths are relative to this folder, and reduce() and expand() use the same prefix.
    String imagePath = "images/";

    // The copy-down button is built only when the value editor has a component, since that
    // component may receive the auto-confirm action below.
    if (showCopyDown && collectionTag.getValueEditor().getComponent() != null) {
      String copyDownActionName = "Toolbar.Insert";
      AutoConfirmAction autoConfirmAction
          = null;
      // With auto commit disabled, autoConfirmAction stays null, and that null is still handed to
      // an AutoConfirmable component.
      if (application.getVisualConfig().getEnableAutoCommit()) {
        autoConfirmAction = new AutoConfirmAction(
            parentId, copyDownActionName );
      }

      // For example, parentId "7" gives the name "Id_7.Toolbar.Insert", matching the action name
      // given to AutoConfirmAction.
      copyDown = new ImageButton( "Id_" + parentId + "." + copyDownActionName,
          imagePath + "down_b1_green_22.gif" );
      copyDown.setAlternativeText( application.getCaption( "Tooltip",
          "Insert" ) );

      if (collectionTag.getValueEditor().getComponent() instanceof
          AutoConfirmable) {
        ((AutoConfirmable) collectionTag.getValueEditor().getComponent()).
            setAutoConfirmAction( autoConfirmAction );
      }
    }

    // Both ACL checks leave the button enabled when the collection has no allowed document type;
    // otherwise enabledOrNull, called with false as its second argument, decides.
    boolean enableRemoveButton = true;
    if (collectionProperties.hasAllowedDocumentType()) {
      enableRemoveButton
        = application.getAcl().enabledOrNull(
            new ShowDeleteKey(
                collectionProperties.getAllowedDocumentType()), false);
    }

    boolean enableCutButton = true;
    if (collectionProperties.hasAllowedDocumentType()) {
      enableCutButton
        = application.getAcl().enabledOrNull(
            new ShowCutKey(collectionProperties.getAllowedDocumentType()), false);
    }

    // At most one remove button is built. With deleteDocuments it is named Toolbar.Remove and
    // depends on the delete permission; otherwise it is named Toolbar.NowRemove and depends on the
    // cut permission. Both variants share the "Remove" tooltip.
    if (buttons.getRemove()) {
      if (deleteDocuments) {
        if (enableRemoveButton) {
          remove = new ImageButton( "Id_" + parentId +
              ".Toolbar.Remove",
              imagePath + "delete_b1_lightgray_16.gif" );
          remove.setAlternativeText( application.getCaption( "Tooltip", "Remove" ) );
        }
      }
      else {
        if (enableCutButton) {
          remove = new ImageButton( "Id_" + parentId +
              ".Toolbar.NowRemove",
              imagePath + "remove_b1_lightgray_16.gif" );
          remove.setAlternativeText( application.getCaption( "Tooltip", "Remove" ) );
        }
      }
    }

    // Cut is never built when deleteDocuments is set, so a toolbar never has both the delete-style
    // remove button and a cut button.
    if (!deleteDocuments && buttons.getCut() && enableCutButton) {
      cut = new ImageButton( "Id_" + parentId + ".Toolbar.NowCut",
          imagePath + "cut_b1_lightgray_16.gif" );
      cut.setAlternativeText( application.getCaption( "Tooltip", "Cut" ) );
    }

    if (buttons.getCopy()) {
      copy = new ImageButton( "Id_" + parentId + ".Toolbar.Copy",
          imagePath + "copy_b1_lightgray_16.gif" );
      copy.setAlternativeText( application.getCaption( "Tooltip", "Copy" ) );
    }

    if (buttons.getPaste()) {
      paste = new ImageButton( "Id_" + parentId + ".Toolbar.Paste",
          imagePath + "paste_b1_lightgray_16.gif" );
      paste.setAlternativeText( application.getCaption( "Tooltip", "Paste" ) );
    }

    // The six scrolling buttons are always created, because show() prints them without null checks
    // whenever the scroll section appears.
    first = new ImageButton( "Id_" + parentId + ".Toolbar.First",
        imagePath + "scroll_first_b1_lightgray_16.gif" );
    first.setAlternativeText( application.getCaption( "Tooltip", "First" ) );

    prev = new ImageButton( "Id_" + parentId + ".Toolbar.Prev",
        imagePath + "scroll_prev_b1_lightgray_16.gif" );
    prev.setAlternativeText( application.getCaption( "Tooltip", "Previous" ) );

    next = new ImageButton( "Id_" + parentId + ".Toolbar.Next",
        imagePath + "scroll_next_b1_lightgray_16.gif" );
    next.setAlternativeText( application.getCaption( "Tooltip", "Next" ) );

    last = new ImageButton( "Id_" + parentId + ".Toolbar.Last",
        imagePath + "scroll_last_b1_lightgray_16.gif" );
    last.setAlternativeText( application.getCaption( "Tooltip", "Last" ) );

    more = new ImageButton( "Id_" + parentId + ".Toolbar.More",
        imagePath + "scroll_more_b1_lightgray_16.gif" );
    more.setAlternativeText( application.getCaption( "Tooltip", "More" ) );

    less = new ImageButton( "Id_" + parentId + ".Toolbar.Less",
        imagePath + "scroll_less_b1_lightgray_16.gif" );
    less.setAlternativeText( application.getCaption( "Tooltip", "Less" ) );

    if (buttons.getFind()) {
      find = new ImageButton( "Id_" + parentId + ".Toolbar.Find",
          imagePath + "find_b1_lightgray_16.gif" );
      // The tooltip uses the allowed document type's name when one is configured and falls back to
      // the "Document" name; the localized name fills the $0 slot of the tooltip text.
      LocalizedString documentType
          = Loc.name( 2, "Document" );
      if (collectionProperties.hasAllowedDocumentType()) {
        documentType = Loc.name( 2,
            collectionProperties.getAllowedDocumentType() );
      }
      LocalizedString message = Loc.toolip( "Find available $0",
          documentType.toString( application ) );
      find.setAlternativeText( message.toString( application ) );
    }

    if (buttons.getReport()) {
      report = new ImageButton( "Id_" + parentId + ".Toolbar.Report",
          imagePath + "printer_b1_lightgray_16.gif" );
      report.setAlternativeText( application.getCaption( "Tooltip",
          "Create report from list" ) );
    }

    if (buttons.getNew()) {
      // Like remove and cut, the new button depends on the ShowNewKey permission for a typed
      // collection; an untyped collection always gets it when the buttons flag is set.
      boolean enableNewButton = true;
      if (collectionProperties.hasAllowedDocumentType()) {
        AccessControlKey aclKey = new ShowNewKey(
            collectionProperties.getAllowedDocumentType() );
        enableNewButton = application.getAcl().enabledOrNull( aclKey, false );
      }
      if (enableNewButton) {
        newDocument = new ImageButton( "Id_" + parentId + ".Toolbar.New",
            imagePath + "new_b1_lightgray_16.gif" );
        newDocument.setAlternativeText( application.getCaption( "Tooltip", "New document" ) );
      }
    }

    // The initial button form follows the expanded argument; later changes go through reduce() and
    // expand(), which replace the button object.
    if (showExpand) {
      if (expanded) {
        expand = new ImageButton( "Id_" + parentId + ".Toolbar.Reduce",
            imagePath + "reduce_b1_lightgray_16.gif" );
        expand.setAlternativeText( application.getCaption( "Tooltip", "Reduce" ) );
      }
      else {
        expand = new ImageButton( "Id_" + parentId + ".Toolbar.Expand",
            imagePath + "expand_b1_lightgray_16.gif" );
        expand.setAlternativeText( application.getCaption( "Tooltip", "Expand" ) );
      }
    }

    if (buttons.getInvert()) {
      toggleSelect = new ImageButton( "Id_" + parentId + ".Toolbar.ToggleSelect",
          imagePath + "invert_b1_lightgray_16.gif" );
      toggleSelect.setAlternativeText( application.getCaption( "Tooltip", "ToggleSelect" ) );
    }

    // positionText starts empty, and show() sets it to the current range each time the scroll
    // section is rendered.
    positionText = new Text( "" );
    positionText.setSize( 1 );

    // The select field and its perform button are created together in this branch, so show() can
    // print performActionButton whenever actions is non-null. A null or empty action list leaves
    // both fields null.
    if (availableActions != null && availableActions.size() > 0) {

      final String performAction = "Toolbar.PerformAction";
      AutoConfirmAction autoConfirmAction
          = null;
      if (application.getVisualConfig().getEnableAutoCommit()) {
        autoConfirmAction = new AutoConfirmAction(
            parentId, performAction );
      }

      // The field name uses this.id rather than parentId; handle() compares the segment after
      // "Id_" with getId() to route the posted index back to this list.
      actions = new Selectfield( application, "Id_" + this.id + ".Toolbar.Actions",
          new DefaultSelectfieldModel(
          application, availableActions, null, null ),
          new ValueRenderer( application, "Action", false ),
          1, lockToDisable, null, autoConfirmAction, null,
          templateManager, null, null, null, null, supportGui4 );
      // The first action is preselected, and handle() later replaces the selection with the index
      // posted in the request.
      actions.getModel().setSelected( 0 );

      performActionButton = new ImageButton( "Id_" + parentId + "." + performAction,
          imagePath + "perform_b1_green_22.gif" );
      performActionButton.setAlternativeText( application.getCaption( "Tooltip",
          "PerformAction" ) );
    }

    // Like the action list, the quick-search field is named with this.id so that handle() can copy
    // posted text into it, while its search button uses parentId like the other buttons.
    if (showQuicksearch) {
      quickSearch = new Textfield( 10, "Id_" + this.id + ".Toolbar.QuickSearch", "", false, lockToDisable,
          null, 0, application, templateManager, supportGui4, false );
      performQuickSearchButton = new ImageButton(
          "Id_" + parentId + ".Toolbar.PerformQuickSearch",
          imagePath + "find_b1_lightgray_16.gif" );
      performQuickSearchButton.setAlternativeText( application.getCaption( "Tooltip",
          "Find in collection" ) );
    }

    // Upload requires both the buttons flag and the presence of the Flyer module.
    if (buttons.getUpload() && application.hasModule( "Flyer" )) {
      upload = new ImageButton( "Id_" + parentId + ".Toolbar.Upload",
          imagePath + "upload_b1_lightgray_22.gif" );
      upload.setAlternativeText( application.getCaption( "Tooltip",
          "Upload" ) );
    }

    if (buttons.getNavigator()) {
      navigator = new ImageButton( "Id_" + parentId + ".Toolbar.Navigator",
          imagePath + "tree_b1_lightgray_16.gif" );
      navigator.setAlternativeText( application.getCaption( "Tooltip",
          "Navigator" ) );
    }

    if (buttons.getSort()) {
      sort = new ImageButton( "Id_" + parentId + ".Toolbar.Sort",
          imagePath + "sort_b1_lightgray_16.gif" );
      sort.setAlternativeText( application.getCaption( "Tooltip",
          "Sort" ) );
    }
  }


  /**
   * Set the navigator node.
   *
   * @param node The navigator node.
   */
  public void setNode( NavigatorNode node ) {

    // show() calls childCount() on this node on every render, so replacing the node changes which
    // size-dependent buttons appear and the counts in the position text.
    this.node = node;
  }


  /**
   * Show the toolbar.
   *
   * @param guiRuntime The GUI runtime.
   * @param context The Velocity context.
   * @param parentId Unused extra parameter.
   */
  @Override
  public void show( GuiRuntime guiRuntime, VelocityContext context,
                    String parentId, boolean supportGui4 ) throws GuiRuntimeException {

    // The tag is added to the application on every render, in addition to the registration done in
    // the constructor.
    application.addInteractiveTag( this );

    // viewmode is fixed at 0, so every viewmode test below (>= 0, >= -1, >= -2) passes and
    // visibility rests on the other conditions alone.
    byte viewmode = 0;
    // size is the number of child entries. With size 0, expand, remove, cut, copy, sort, report,
    // toggle-select and quick search are all skipped.
    int size = node.childCount();

    // Buttons print in a fixed order, each preceded by one or two spaces. Upload, copy-down,
    // remove, cut, paste, sort, find and new also require enabled; expand, copy, report, navigator
    // and toggle-select print regardless of it.
    if (enabled && upload != null && viewmode >= 0) {
      Text.SPACE.show( guiRuntime, context, null, supportGui4 );
      upload.show( guiRuntime, context, null, supportGui4 );
      Text.SPACE.show( guiRuntime, context, null, supportGui4 );
    }

    // Copy-down shows when the editor's selection is null or non-empty; only an empty selection
    // hides it.
    if (enabled && copyDown != null && viewmode >= -2 &&
        (collectionTag.valueEditor.getSelection() == null ||
         collectionTag.valueEditor.getSelection().size() > 0 )) {

      Text.SPACE.show( guiRuntime, context, null, supportGui4 );
      copyDown.show( guiRuntime, context, null, supportGui4 );
      Text.SPACE.show( guiRuntime, context, null, supportGui4 );
    }

    if (expand != null && viewmode >= -2 && size > 0) {
      Text.SPACE.show( guiRuntime, context, null, supportGui4 );
      expand.show( guiRuntime, context, null, supportGui4 );
    }

    if (remove != null &&
        enabled && viewmode >= -2 && size > 0 ) {
      Text.SPACE.show( guiRuntime, context, null, supportGui4 );
      remove.show( guiRuntime, context, null, supportGui4 );
    }

    if (enabled && viewmode >= -1 && size > 0 && !deleteDocuments &&
        cut != null ) {
      Text.SPACE.show( guiRuntime, context, null, supportGui4 );
      cut.show( guiRuntime, context, null, supportGui4 );
    }

    if (copy != null && viewmode >= -1 && size > 0 ) {
      Text.SPACE.show( guiRuntime, context, null, supportGui4 );
      copy.show( guiRuntime, context, null, supportGui4 );
    }

    // Paste appears only when the collection tag reports something on the application's clipboard
    // that it can accept. This check does not depend on size, so an empty collection can still
    // show paste.
    if (enabled && paste != null && viewmode >= -1 &&
        collectionTag.anyPastable( application.getClipboard() ) ) {
      Text.SPACE.show( guiRuntime, context, null, supportGui4 );
      paste.show( guiRuntime, context, null, supportGui4 );
    }

    // Sorting needs at least two entries, hence size > 1, and the same rule applies to
    // toggle-select below.
    if (enabled && sort != null && viewmode >= 0 && size > 1) {
      Text.SPACE.show( guiRuntime, context, null, supportGui4 );
      Text.SPACE.show( guiRuntime, context, null, supportGui4 );
      sort.show( guiRuntime, context, null, supportGui4 );
    }

    if (enabled && find != null && viewmode >= 0) {
      Text.SPACE.show( guiRuntime, context, null, supportGui4 );
      Text.SPACE.show( guiRuntime, context, null, supportGui4 );
      find.show( guiRuntime, context, null, supportGui4 );
    }

    if (report != null && viewmode >= 0 && size > 0 ) {
      Text.SPACE.show( guiRuntime, context, null, supportGui4 );
      Text.SPACE.show( guiRuntime, context, null, supportGui4 );
      report.show( guiRuntime, context, null, supportGui4 );
    }

    if (navigator != null && viewmode >= 0 ) {
      Text.SPACE.show( guiRuntime, context, null, supportGui4 );
      navigator.show( guiRuntime, context, null, supportGui4 );
    }

    if (enabled && newDocument != null && viewmode >= -1) {
      Text.SPACE.show( guiRuntime, context, null, supportGui4 );
      newDocument.show( guiRuntime, context, null, supportGui4 );
    }

    if (toggleSelect != null && viewmode >= 0 && size > 1) {
      Text.SPACE.show( guiRuntime, context, null, supportGui4 );
      toggleSelect.show( guiRuntime, context, null, supportGui4 );
    }

    // The scroll section appears when the collection tag is not expanded or is in list view mode,
    // and only when size exceeds getScrollIncrease().
    if ((!collectionTag.isExpanded || collectionTag.viewmode == CollectionTag.VIEWMODE_LIST) &&
        viewmode >= -2 && size > collectionTag.getScrollIncrease()) {

      Text.SPACE.show( guiRuntime, context, null, supportGui4 );

      if (viewmode >= 0) {
        Text.SPACE.show( guiRuntime, context, null, supportGui4 );
        Text.SPACE.show( guiRuntime, context, null, supportGui4 );
        // lastPos is the number of the last visible entry, clipped to size. For example, position
        // 10, amount 10 and size 15 give 20, which is clipped to 15, so the text reads "11 - 15 /
        // 15".
        int lastPos = collectionTag.getScrollPosition() + collectionTag.getScrollAmount();
        if (lastPos > size) {
          lastPos = size;
        }
        positionText.setText( " <NOBR>" + (collectionTag.getScrollPosition() + 1) + " - " +
            lastPos + " / " + size + "</NOBR>" );
        positionText.show( guiRuntime, context, null, supportGui4 );
        // This opening NOBR is closed by the one printed after last, so first through last stay on
        // one line; both are printed under the same viewmode >= 0 test, which keeps them paired.
        guiRuntime.getOut().println(" <NOBR>");
        Text.SPACE.show( guiRuntime, context, null, supportGui4 );
        Text.SPACE.show( guiRuntime, context, null, supportGui4 );
        first.show( guiRuntime, context, null, supportGui4 );
      }

      // prev and next use a looser viewmode test than first, last, less and more.
      if (viewmode >= -2) {
        Text.SPACE.show( guiRuntime, context, null, supportGui4 );
        prev.show( guiRuntime, context, null, supportGui4 );
      }

      if (viewmode >= 0) {
        Text.SPACE.show( guiRuntime, context, null, supportGui4 );
        less.show( guiRuntime, context, null, supportGui4 );
        Text.SPACE.show( guiRuntime, context, null, supportGui4 );
        more.show( guiRuntime, context, null, supportGui4 );
      }

      if (viewmode >= -2) {
        Text.SPACE.show( guiRuntime, context, null, supportGui4 );
        next.show( guiRuntime, context, null, supportGui4 );
      }

      if (viewmode >= 0) {
        Text.SPACE.show( guiRuntime, context, null, supportGui4 );
        last.show( guiRuntime, context, null, supportGui4 );
        guiRuntime.getOut().println("</NOBR>");
      }
    }

    // performActionButton is non-null here because the constructor builds it in the same branch as
    // actions.
    if (actions != null && viewmode >= -2) {
      Text.SPACE.show( guiRuntime, context, null, supportGui4 );
      Text.SPACE.show( guiRuntime, context, null, supportGui4 );
      actions.show( guiRuntime, context, null, supportGui4 );
      performActionButton.show( guiRuntime, context, null, supportGui4 );
    }

    // Quick search is hidden when the collection's default type equals the string type name;
    // performQuickSearchButton is non-null whenever quickSearch is, since both are created
    // together.
    if (!collectionTag.getDefaultType().equals( Value.typeName( Value.STRING ) ) &&
        quickSearch != null && viewmode >= 0 && size > 0 ) {

      Text.SPACE.show( guiRuntime, context, null, supportGui4 );
      Text.SPACE.show( guiRuntime, context, null, supportGui4 );
      quickSearch.show( guiRuntime, context, null, supportGui4 );
      performQuickSearchButton.show( guiRuntime, context, null, supportGui4 );
    }


    // The line break ends the toolbar row.
    if (viewmode >= -2) {
      guiRuntime.getOut().println("<br>");
    }
  }


  /**
   * Reduce.
   */
  public void reduce() {

    // The button is replaced by a new object that posts Toolbar.Expand with the expand icon, so
    // the next show() prints this form.
    String imagePath = "images/";
    expand = new ImageButton( "Id_" + parentId + ".Toolbar.Expand",
        imagePath + "expand_b1_lightgray_16.gif" );
    expand.setAlternativeText( application.getCaption( "Tooltip", "Expand" ) );

    isExpanded = false;
  }

  
  /**
   * Expand.
   */
  public void expand() {

    // This mirrors reduce(): the new button posts Toolbar.Reduce with the reduce icon, and
    // isExpanded records the state.
    expand = new ImageButton( "Id_" + parentId + ".Toolbar.Reduce",
        "images/reduce_b1_lightgray_16.gif");
    expand.setAlternativeText( application.getCaption( "Tooltip", "Reduce" ) );

    isExpanded = true;
  }


  /**
   * Get the ID.
   *
   * @return The ID.
   */
  @Override
  public String getId() {

    // Returns the value that handle() compares against request names; it is null until assigned.
    return id;
  }


  /**
   * Set the ID.
   *
   * @param id The ID.
   */
  @Override
  public void setId( String id ) {

    // Changing the id after construction changes what handle() matches, but not the names already
    // given to the action list and quick-search field.
    this.id = id;
  }


  /**
   * Handle the request.
   *
   * @param request The request.
   */
  @Override
  public void handle(Request request) {

    // Expected names look like "Id_42.Toolbar.QuickSearch": the first dot is at index 5, so
    // substring(3, 5) gives currentId "42".
    for (String name : request.getParameterNames()) {
      // A missing dot (-1) or a dot before index 3 would make substring(3, ...) throw, so such
      // names are skipped.
      if (name.indexOf( "." ) < 3) {
        continue;
      }
      
      // The id ends at the first dot, so only an id without dots can match.
      String currentId = name.substring( 3, name.indexOf( "." ) );
      if (currentId.equals( getId() )) {
                
        String value = request.get( name );
        if (name.endsWith( ".Toolbar.Actions" )) {
          // The posted value is converted by Value.toInt and used as the index of the selected
          // action.
          actions.getModel().setSelected( Value.toInt( value ) );
        }
        else if (name.endsWith( ".Toolbar.QuickSearch" )) {
          // The posted text replaces the field's content, so it appears again on the next render.
          quickSearch.setText( value );
        }
      }
    }
  }
}
