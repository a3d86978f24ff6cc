/*
 * Wraps a list model in a renderable pane backed by a ListController. The constructors store the
 * model, create the controller with this tag as its owner, register the tag with the servlet grid
 * master, and fill a map of Velocity values. show() adds the values that change per render and
 * renders the configured template. Sorting, quicksearch, row access and actions are delegated to
 * the model or the controller, and a sort identical to the previous one is skipped through
 * lastSort. In the EditorGrid style, save() saves dirty rows and copies their validation messages
 * to the parent document. It also removes rows that are still not persistent after a failed
 * validation.
 */
package com.cyteto.v20.gui.cgi.list.impl;

import com.cyteto.bsm.webgui.runtime.GuiRuntime;
import com.cyteto.bsm.webgui.runtime.GuiRuntimeException;
import com.cyteto.v20.BSM;
import com.cyteto.v20.access.Access;
import com.cyteto.v20.ajax.ActionReply;
import com.cyteto.v20.application.ApplicationException;
import com.cyteto.v20.application.BsmException;
import com.cyteto.v20.application.WebBasedApplication;
import com.cyteto.v20.archive.ArchiveManagerContainer;
import com.cyteto.v20.common.Constants;
import com.cyteto.v20.common.constants.LogLevel;
import com.cyteto.v20.datastore.DatastoreException;
import com.cyteto.v20.document.ChangeState;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.DocumentValidity;
import com.cyteto.v20.document.DocumentValidityTypes;
import com.cyteto.v20.document.TemplateBasedValueFormat;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueFormat;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.document.format.ValueFormatContainer;
import com.cyteto.v20.document.properties.FieldProperties;
import com.cyteto.v20.document.template.DocumentField;
import com.cyteto.v20.document.template.DocumentTemplate;
import com.cyteto.v20.document.template.impl.DocumentBasedTemplate;
import com.cyteto.v20.gui.ListStyle;
import com.cyteto.v20.gui.View;
import com.cyteto.v20.gui.VisualConfig;
import com.cyteto.v20.gui.cgi.Controller;
import com.cyteto.v20.gui.cgi.RedisplayableTag;
import com.cyteto.v20.gui.cgi.ServletApplication;
import com.cyteto.v20.gui.cgi.base.AbstractTag;
import com.cyteto.v20.gui.cgi.html.Pane;
import com.cyteto.v20.gui.cgi.list.ColumnConfig;
import com.cyteto.v20.gui.cgi.list.ListChangeCallback;
import com.cyteto.v20.gui.cgi.list.ListColumn;
import com.cyteto.v20.gui.cgi.list.ListConfig;
import com.cyteto.v20.gui.cgi.list.config.TemplateBasedColumnConfig;
import com.cyteto.v20.gui.dropmenu.DropMenuTag;
import com.cyteto.v20.gui.list.ListComponent;
import com.cyteto.v20.gui.list.NewDocumentCreator;
import com.cyteto.v20.gui.multiselect.MultiSelectPane;
import com.cyteto.v20.gui.velocity.entity.DirectRenderingIsolatedGuiEntity;
import com.cyteto.v20.locale.LocalizeableObject;
import com.cyteto.v20.locale.LocalizedString;
import com.cyteto.v20.locale.Phrase;
import com.cyteto.v20.log.LogMessage;
import com.cyteto.v20.log.MemoryLog;
import com.cyteto.v20.report.ReportManager;
import com.cyteto.v20.util.CollectionUtils;
import com.cyteto.v20.util.HtmlUtils;
import com.cyteto.v20.util.SimpleCompoundKey;
import com.cyteto.v20.util.SortOrder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.velocity.VelocityContext;

/**
 * List html tag.
 */
public class ListTag
    extends AbstractTag
    implements Access, RedisplayableTag {

  /** Name of default icon for documents */
  public final static String DEFAULT_DOCUMENT_ICON = "page_16.gif";

  /** Name of default access icon */
  public final static String DEFAULT_ACCESS_ICON = "status_ok_7.gif";

  /**
   * Shared by every instance and handed to templates under the key "htmlUtils".
   */
  private static HtmlUtils htmlUtils = new HtmlUtils();

  private ListModel model;

  /**
   * Only stored and exposed here: the document-field factory passes 0 and the ListComponent
   * factory passes -1.
   */
  private int collectionFieldIndex;

  private ListController controller;

  /**
   * Filled in the constructor and extended on each show(), then copied into the rendering entity.
   * Keys set during one render stay in the map for later renders.
   */
  private Map<String, Object> velocityProps = new HashMap<>();

  private Constants.SessionContext sessionContext;

  private String aboveCaption;

  /** Used to avoid duplicate sorting */
  private SortInfo lastSort;

  /**
   * Only EditorGrid changes behaviour in this class: it allows editing in show() and enables
   * save(), beforeSave() and resetUnrealChanges().
   */
  private ListStyle listStyle;

  /**
   * Id in html
   */
  private String seleniumId;

  /**
   * Creates an instance
   */
  public ListTag(WebBasedApplication application,
                 ListModel listModel,
                 ListConfig listconfig,
                 FieldProperties listfields,
                 View view,
                 int collectionFieldIndex,
                 ReportManager reportManager,
                 ArchiveManagerContainer archives,
                 Constants.SessionContext sessionContext,
                 String aboveCaption,
                 ListStyle listStyle,
                 String seleniumId) {

    // Delegates with isMultiSelectPane set to false.
    this(application, listModel, listconfig, listfields, view, collectionFieldIndex, reportManager,
         archives, sessionContext, aboveCaption, false, listStyle, seleniumId);

  }

  public ListTag(WebBasedApplication application,
                 ListModel listModel,
                 ListConfig listconfig,
                 FieldProperties listfields,
                 View view,
                 int collectionFieldIndex,
                 ReportManager reportManager,
                 ArchiveManagerContainer archives,
                 Constants.SessionContext sessionContext,
                 String aboveCaption,
                 boolean isMultiSelectPane,
                 ListStyle listStyle,
                 String seleniumId) {
    // Fields are assigned before the controller is built, so the controller receives this tag with
    // its model and settings already in place.
    super(application, view);

    this.model = listModel;
    this.collectionFieldIndex = collectionFieldIndex;
    this.sessionContext = sessionContext;
    this.aboveCaption = aboveCaption;
    this.listStyle = listStyle;
    this.seleniumId = seleniumId;

    // Always UNSORTED at construction, and sort() never updates the "sortOrder" template value.
    SortOrder sortOrder = SortOrder.UNSORTED;

    this.controller = new ListController(application, listModel,
                                         listconfig, listfields, this,
                                         reportManager, isMultiSelectPane);

    // Non-servlet applications skip registration, so the tag is then not known to the grid master
    // under the controller id.
    if (application instanceof ServletApplication) {
      ((ServletApplication) application).getGridMaster().register(application, controller.getId(), this);
    }

    velocityProps.put("visualConfig", application.getComponentOfType(VisualConfig.class));
    velocityProps.put("translator", application);
    velocityProps.put("htmlUtils", htmlUtils);
    velocityProps.put("model", listModel);
    velocityProps.put("config", listconfig);
    velocityProps.put("controller", controller);
    velocityProps.put("dropTarget", controller);
    velocityProps.put("sortOrder", sortOrder);

    velocityProps.put("access", this);
    // Template flags are taken from the application once, at construction time.
    velocityProps.put("jsEnabled", new Boolean(application.isJavascriptEnabled()));
    velocityProps.put("browser", application.getBrowserInfo());

  }// **********************************************************

  public int getCollectionFieldIndex() {
    return collectionFieldIndex;
  }// **********************************************************

  /**
   * Returns the controller of this pane
   */
  @Override
  public Controller getController() {
    return this.controller;
  }// **********************************************************

  @Override
  public void redisplay() {
    // Passes null when the tag has no view, as happens for tags built by the document-field
    // factory.
    redisplay(view == null ? null : view.getDocument());
  }// **********************************************************

  public void redisplay(Document document) {
    // The cache is cleared first, and the model then syncs itself to the given document.
    model.clearCache();
    model.sync(document);
  }// **********************************************************

  public void setCollectionFieldIndex(int collectionfieldIndex) {
    collectionFieldIndex = collectionfieldIndex;
  }// **********************************************************

  /**
   * Renders the list.
   */
  @Override
  public void show(GuiRuntime guiRuntime, VelocityContext parentContext, String labelId, boolean gui4)
    throws GuiRuntimeException {
    // The base class renders first; the list template is rendered after it.
    super.show(guiRuntime, parentContext, labelId, gui4);

    ListConfig config = model.getConfig();
    String listTemplate = config.getTemplate();
    // Falls back to the template named "list" when the config names none.
    if (listTemplate == null) {
      listTemplate = "list";
    }

    try {
      // Values put from here on are refreshed on every render. "config" is taken from the model
      // again, so a config set through setListConfig() replaces the one given to the constructor.
      velocityProps.put("BSM", BSM.BSM);

      velocityProps.put("Phrase", Phrase.Phrase);

      velocityProps.put("aboveCaption", aboveCaption);
      velocityProps.put("application", this.application);
      velocityProps.put("model", model);
      velocityProps.put("config", config);
      velocityProps.put("runtime", guiRuntime);

      // A new menu id is created on every render.
      velocityProps.put("menuId", DropMenuTag.createId(this.application, sessionContext));
      velocityProps.put("menu", model.getMenu());

      if (seleniumId != null) {
        velocityProps.put("seleniumId", seleniumId);
      }

      // Editing needs gui4 together with the EditorGrid style. For example, gui4 with EditorGrid
      // gives true, but if the list's document is not yet persistent and the config disables
      // unpersisted lists, it becomes false.
      boolean editable = gui4 && listStyle == ListStyle.EditorGrid;
      if (model.getDocument().getChangeState().notPersistent() &&
          config.getDisableIfNotPersistent()) {
        editable = false;
      }
      velocityProps.put("editable", editable);

      // Adding rows is offered only when the list is editable and the config allows it.
      velocityProps.put("allowAddRow", editable && config.getAllowAddRow());

      // This cast requires a ServletApplication; a ClassCastException is handled by the catch
      // below like any other rendering error.
      ServletApplication application = (ServletApplication) this.application;
      DirectRenderingIsolatedGuiEntity entity = new DirectRenderingIsolatedGuiEntity(
        application,
        listTemplate, ServletApplication.LATE_PERFORMER);
      entity.putAll(velocityProps);
      entity.renderDirect(guiRuntime, parentContext, gui4);
    } catch (Exception ex) {
      // Rendering errors inside the try block are logged and shown to the user instead of being
      // thrown as GuiRuntimeException.
      application.log(ex);
      application.show(ex);
    }
  }// **********************************************************

  @Override
  public Pane getPane() {
    return this;
  }// **********************************************************

  public void setChangeCallback(ListChangeCallback callback) {
    controller.setChangeCallback(callback);
  }// **********************************************************

  /**
   * Creates a list from a collection field of the document.
   *
   * @param application
   * @param document
   * @param field
   * @param sessionContext
   * @return
   */
  public static ListTag create(WebBasedApplication application,
                               Document document,
                               String field,
                               Constants.SessionContext sessionContext,
                               ListConfig listConfig,
                               ColumnConfig columnConfig,
                               MultiSelectPane multiSelect,
                               ListStyle listStyle,
                               NewDocumentCreator newDocumentCreator,
                               String seleniumId) {
    // The formats, visual config, report manager and archives are looked up from the application's
    // components.
    ValueFormatContainer valueFormatContainer = application.getComponentOfType(ValueFormatContainer.class);

    VisualConfig visualConfig = application.getComponentOfType(VisualConfig.class);

    ReportManager reportManager = application.getComponentOfType(ReportManager.class);

    ArchiveManagerContainer archives = application
      .getComponentOfType(ArchiveManagerContainer.class);

    DocumentTemplate template = document.getTemplate();

    // A document without a template gets one built from the document itself, so the column config
    // and value format can still be derived.
    if (template == null) {
      template = new DocumentBasedTemplate(document, null, false);
    }

    // Without a given column config, one is derived from the field's template. If parsing fails,
    // the error is logged and null is passed on to the model.
    if (columnConfig == null) {
      try {
        columnConfig = new TemplateBasedColumnConfig(application,
                                                     valueFormatContainer, template, field,
                                                     document);
      } catch (Exception ex) {
        application.log(ex, "Error parsing column config " + template.getField(field).getProperty(
          "ColumnConfig"));
      }
    }

    DocumentField listField = document.getField(field);

    FieldProperties fieldProperties = listField.getProperties();

    ValueFormat valueFormat = new TemplateBasedValueFormat(template, listField.getName());

    // gui5 keeps no list state. Otherwise the id combines document type and field name; for
    // example, type "Order" and field "items" give "persist_list-Order_items".
    String stateId = application.gui5() ? null : ("persist_list-" + document.getType() + "_" +
                                                  listField.getName());

    ListModel listModel = new StandardListModel(application, listConfig, fieldProperties,
                                                columnConfig, document,
                                                document.getIndex(field),
                                                visualConfig
                                                  .getCollectionMenusDropDown(),
                                                valueFormat, stateId, multiSelect,
                                                newDocumentCreator,
                                                listStyle);
    // The tag has no view, collection index 0 and no caption, and it is created as a multi-select
    // pane.
    return new ListTag(application, listModel, listConfig, fieldProperties, (View) null, 0,
                       reportManager,
                       archives,
                       sessionContext, (String) null, true, listStyle, seleniumId);
  }// **********************************************************

  public void showError(String captionCategory, String message) {
    showError(new LocalizedString(captionCategory, message));
  }// **********************************************************

  public void showError(LocalizeableObject message) {
    View view = getView();
    // Falls back to the application's current view when the tag has none.
    if (view == null) {
      view = application.getCurrentView();
    }
    view.showError(message);
  }// **********************************************************

  public Document getDocument() {
    return model.getDocument();
  }// **********************************************************

  public ListConfig getConfig() {
    return model.getConfig();
  }// **********************************************************

  public int getColumnCount() {
    return model.getColumnConfig().getColumns().size();
  }// **********************************************************

  public String getColumnName(int column) {
    // The column is looked up by position through CollectionUtils and returns its field name.
    return CollectionUtils.getByIndex(model.getColumnConfig().getColumns(), column).getField();
  }// **********************************************************

  /**
   * @return the model
   */
  public ListModel getModel() {
    return model;
  }// **********************************************************

  public ListEntry getRow(int row) {
    return model.get(row);
  }// **********************************************************

  public int getTotalCount() {
    return model.size();
  }// **********************************************************

  public void applyQuicksearch(String quicksearch, boolean addFilter) {
    model.quickSearch(quicksearch, addFilter);
  }// **********************************************************

  /**
   * Sets the sort order on the matching column and resets the other columns unless
   * keepOtherSortings is true. Example: with A and B sorted, sort("A", DESC, false) leaves A
   * descending and B unsorted. Repeating exactly the last request does nothing.
   */
  public void sort(String columnName, SortOrder sortOrder, boolean keepOtherSortings) {

    SortInfo sort = new SortInfo(columnName, sortOrder, keepOtherSortings);
    if (lastSort == null || !sort.equals(lastSort)) {
      lastSort = sort;
      ColumnConfig columnConfig = model.getColumnConfig();
      for (ListColumn column : columnConfig.getColumns()) {
        if (column.getField().equals(columnName)) {
          column.setSortOrder(sortOrder);
        } else if (!keepOtherSortings) {
          column.setSortOrder(SortOrder.UNSORTED);
        }
      }
      model.sort(columnConfig);
    }
  }// **********************************************************

  public void sortByDescription(SortOrder sortOrder) {

    // "*" is used as the column name of this key, so a repeated description sort with the same
    // order is skipped, while switching from a column sort to a description sort is not.
    SortInfo sort = new SortInfo("*", sortOrder, false);
    if (lastSort == null || !sort.equals(lastSort)) {
      lastSort = sort;
      ColumnConfig columnConfig = model.getColumnConfig();
      columnConfig.setDescriptionSort(sortOrder);
      model.sort(columnConfig);
    }
  }// **********************************************************

  /**
   * Key of a sort request, used to skip repeating the same sorting.
   */
  class SortInfo extends SimpleCompoundKey {

    public SortInfo(String columnName, SortOrder sortOrder, boolean keepOtherSortings) {
      super(columnName, sortOrder, keepOtherSortings);
    }
  }

  public String getLastQuicksearch() {
    return model.getLastQuicksearch();
  }// **********************************************************

  public void clearQuicksearch() {
    model.clearQuicksearch();
  }// **********************************************************

  public static ListTag create(WebBasedApplication application,
                               ListComponent listComponent,
                               View listView,
                               ListStyle listStyle,
                               String seleniumId) {
    return new ListTag(application,
                       listComponent.getListModel(),
                       listComponent.getListConfig(),
                       null,
                       listView,
                       -1,
                       ReportManager.getInstance(application),
                       ArchiveManagerContainer.getInstance(application),
                       Constants.SessionContext.SESSION,
                       null,
                       listStyle,
                       seleniumId);
  }// **********************************************************

  public void drop(ListTag sourceLoader, List<String> dropIds) {
    ValueList values = new ValueList();

    // Drop ids are 1-based row numbers in the source tag; for example, "3" takes source row index
    // 2. All values go to the controller in one include call.
    for (String id : dropIds) {
      int number = Value.toInt(id);
      number--;
      ListEntry row = sourceLoader.getRow(number);
      values.add(row.getValue());
    }

    controller.include(values);
  }// **********************************************************

  public void dropCurrent() {
    // Includes a link to the application's current document.
    controller.include(new Value(new DocumentLink(application.getCurrentDocument())));
  }// **********************************************************

  /**
   * @param columnIndex
   * @return
   */
  public ListColumn getColumn(int columnIndex) {
    return model.getColumnConfig().getColumns().get(columnIndex);
  }// **********************************************************

  /**
   * Rows saved before a failure stay saved; see the catch block below.
   */
  public void save() {

    try {

      // Other list styles do nothing here.
      if (listStyle == ListStyle.EditorGrid) {
        final String fieldName = model.getField().getName();

        // The row count is taken before saving. Only entries whose original index is below it are
        // removed from the document's collection.
        final int size = model.size();

        List<Integer> removedIndexes = new ArrayList<>();

        for (ListEntry entry : model) {
          // Only dirty entries are prepared, saved and checked.
          if (entry.isDirty()) {
            prepareForSave(entry);
            entry.save();
            DocumentValidity validity = entry.getValidity();
            if (validity != null && validity.getValidity() != DocumentValidityTypes.VALID) {
              // Collect all messages
              MemoryLog log = new MemoryLog(application);

              // Messages are collected in a memory log. Each one then marks the list field invalid
              // on the parent document's validity, with the log level converted to a validity
              // level.
              validity.log(log, entry.getDocument());

              DocumentValidity parentValidity = getDocument().getValidity(true);
              for (LogMessage logMessage : log) {
                byte validityLevel = LogLevel.toValidity(logMessage.getLevel());

                parentValidity.invalidateField(
                  fieldName, validityLevel, logMessage.getMessage().toString(application));
              }

              // An entry that failed validation and is still not persistent after saving is taken
              // out of the document's collection.
              if (entry.getDocument().getChangeState().notPersistent()) {
                int originalIndex = entry.getOriginalIndex();
                if (originalIndex < size) {
                  // Delete entry
                  removedIndexes.add(originalIndex);
                }
              }
            }
          }
        }

        // All removals happen after the loop in a single call, so the collected indexes refer to
        // the collection as it was during iteration.
        if (removedIndexes.size() > 0) {
          CollectionUtils.<Value>remove(
            model.getDocument().collectionValue(fieldName), removedIndexes);
        }

        // Runs after the removals, so the links are fixed against the reduced collection.
        model.fixDocumentLinks();
      }

    } catch (ApplicationException | DatastoreException ex) {
      // Rows saved before the exception stay saved. The error is shown in this tag's view, or in
      // the application's current view when this tag has none.
      View view = getView() != null ? getView() : application.getCurrentView();
      view.show(ex);
    }
  }// **********************************************************

  /**
   * New documents get their auto numbers. For documents needing an update, a fresh copy is loaded,
   * and the values of fields not shown as columns are copied from it. The change state captured
   * before copying is then restored, so the copy does not change how the entry is saved.
   */
  private void prepareForSave(ListEntry entry) {
    Document document = entry.getDocument();
    if (document != null) {
      if (document.getChangeState() == ChangeState.NeedInsert) {
        document.autoNumbersAfterCreate(false);
      }
      if (document != null && document.getChangeState() == ChangeState.NeedUpdate) {

        DocumentLink link = document.createDocumentLink();
        // Ensure, reloading not from cache:
        link.setDocument(null);

        try {
          // Fill up fields that are not shown as columns:
          ColumnConfig columnConfig = model.getColumnConfig();
          // The link's document was cleared above, so this load goes to the store rather than
          // reusing the linked instance.
          Document reloaded = application.load(link);
          ChangeState oldState = document.getChangeState();

          for (int i = 0; i < reloaded.size(); i++) {
            String field = reloaded.getName(i);
            if (columnConfig.getColumn(field) == null) {
              document.setValue(field, reloaded.getValue(i));
            }
          }
          document.setChangeState(oldState);

        } catch (BsmException ex) {
          // If loading fails, the error is only logged, and the entry is saved with the values it
          // already has.
          application.log(ex);
        }
      }
    }
  }// **********************************************************

  public ActionReply performRowAction(int rowIndex, String actionName) {
    return controller.performRowAction(rowIndex, actionName);
  }// **********************************************************

  public ActionReply performAction(String rowIds, String actionName) {
    return controller.performAction(rowIds, actionName);
  }// **********************************************************

  public ListStyle getListStyle() {
    return listStyle;
  }// **********************************************************

  public String debug() {
    return model.debug();
  }// **********************************************************

  public ListColumn getColumn(String field) {
    return model.getColumnConfig().getColumn(field);
  }// **********************************************************

  public void beforeSave() {
    if (listStyle == ListStyle.EditorGrid) {
      // Other styles skip the model's pre-save step.
      model.beforeSave();
    }
  }// **********************************************************

  public void resetUnrealChanges() {
    if (listStyle == ListStyle.EditorGrid) {
      // Applies only to a StandardListModel in the EditorGrid style; other models are left
      // untouched.
      if (model instanceof StandardListModel) {
        model.resetUnrealChanges();
      }
    }
  }// **********************************************************

  public void setListConfig(ListConfig listConfig) {
    // The next show() picks up this config through the model.
    model.setConfig(listConfig);
  }

  public String describe() {
    return model.describe();
  }// **********************************************************

}
