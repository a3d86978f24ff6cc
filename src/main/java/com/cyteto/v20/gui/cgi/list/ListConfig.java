package com.cyteto.v20.gui.cgi.list;

import com.cyteto.v20.J;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.template.DocumentField;
import com.cyteto.v20.gui.layouts.Buttons;
import com.cyteto.v20.gui.layouts.base.SimpleButtons;
import com.cyteto.v20.gui.list.NewDocumentCreator;
import com.cyteto.v20.gui.view.FieldComponent;
import com.cyteto.v20.util.Parameters;

import java.util.ArrayList;
import java.util.List;

/**
 * Configures lists.
 *
 *
 * For usage with FieldComponents:
 *
 * If you need to overwrite (parts of this) ListConfig see FieldComponent#getListConfig()
 *
 *
 * For usage with Perspective, see Autoview.getListConfig(int)
 *
 */
public class ListConfig {

    /**
     * The default value if the list is shown as a tree
     */
    public static final boolean DEFAULT_SHOW_TREE = false;

    /**
     * The default value if an item has a caption
     */
    public static final boolean DEFAULT_SHOW_CAPTION = false;

    /**
     * The default value if an item shows an icon
     */
    public static final boolean DEFAULT_SHOW_ICON = true;

    /**
     * Fallback used by setColumnsPerRow when it is given 0; the field itself also starts at 10.
     */
    public static final int DEFAULT_ColumnsPerRow = 10;

    /**
     * Initial value of rowsPerPage. Unlike columnsPerRow, a later 0 passed to setRowsPerPage is
     * kept as given.
     */
    public static final int DEFAULT_RowsPerPage = 10;

    /**
     * Initial number of new rows; 0 means a GridBox starts without extra empty rows.
     */
    public static final int DEFAULT_NewRows = 0;

    private boolean disableIfNotPersistent = false;

    public boolean getDisableIfNotPersistent() {
        return disableIfNotPersistent;
    }

    public void setDisableIfNotPersistent(boolean disableIfNotPersistent) {
        this.disableIfNotPersistent = disableIfNotPersistent;
    }

    /**
     * If EarlyResolve Mode is on, references are resolved when documents
     * are opened, otherwise, only when the list table is displayed.
     */
    private boolean earlyResolve = true;

    public boolean getEarlyResolve() {
        return earlyResolve;
    }

    public void setEarlyResolve(boolean earlyResolve) {
        this.earlyResolve = earlyResolve;
    }

    /**
     * If AutoGrid table has a checkbox by which items can be marked
     */
    private boolean showCheckBox = true;

    public boolean getShowCheckBox() {
        return showCheckBox;
    }

    public void setShowCheckBox(boolean showCheckBox) {
        this.showCheckBox = showCheckBox;
    }

    /**
     * If the items should be displayed non-expanded at the begging
     */
    private boolean startCollapsed = false;

    public boolean getStartCollapsed() {
        return startCollapsed;
    }

    public void setStartCollapsed(boolean startCollapsed) {
        this.startCollapsed = startCollapsed;
    }

    private boolean showIndex = true;

    /**
     * If true, the index is shown in a separate column
     */
    public boolean getShowIndex() {
        return showIndex;
    }

    /**
     * If true, the index is shown in a separate column
     */
    public void setShowIndex(boolean showIndex) {
        this.showIndex = showIndex;
    }

    /**
     * If the type of items should be shown
     */
    private boolean showType = true;

    public boolean getShowType() {
        return showType;
    }

    public void setShowType(boolean showType) {
        this.showType = showType;
    }

    /**
     * Starts from DEFAULT_SHOW_CAPTION, so it shares its default with showCaption; changing that
     * constant changes both.
     */
    private boolean showTypeInCaption = DEFAULT_SHOW_CAPTION;

    /**
     * Determine wether to add the type to the preview values.
     *
     * If false, only the preview values are shown while if true the values are shown like 'Icon Caption - Field Value 1, Field Value 2'
     */
    public boolean getShowTypeInCaption() {
        return showTypeInCaption;
    }

    /**
     * Determine wether to add the type to the preview values.
     *
     * If false, only the preview values are shown while if true the values are shown like 'Icon Caption - Field Value 1, Field Value 2'
     */
    public void setShowTypeInCaption(boolean showTypeInCaption) {
        this.showTypeInCaption = showTypeInCaption;
    }

    /**
     * If the status icon should be shown
     */
    private boolean showStateIcon = true;

    public boolean getShowStateIcon() {
        return showStateIcon;
    }

    public void setShowStateIcon(boolean showStateIcon) {
        this.showStateIcon = showStateIcon;
    }

    /**
     * We can use the notation "TEMPLATE:<template>", then we take the given view template instead of the
     * GridRendererConfig data
     */
    private String template;

    public String getTemplate() {
        return template;
    }

    public void setTemplate(String template) {
        this.template = template;
    }

    private String newAction;

    public String getNewAction() {
        return newAction;
    }

    public void setNewAction(String newAction) {
        this.newAction = newAction;
    }

    private boolean deleteDocuments = false;

    public boolean getDeleteDocuments() {
        return deleteDocuments;
    }

    public void setDeleteDocuments(boolean DeleteDocuments) {
        this.deleteDocuments = DeleteDocuments;
    }

    private String findAction;

    public String getFindAction() {
        return findAction;
    }

    public void setFindAction(String findAction) {
        this.findAction = findAction;
    }

    private String selectionCollection;

    public String getSelectionCollection() {
        return selectionCollection;
    }

    public void setSelectionCollection(String selectionCollection) {
        this.selectionCollection = selectionCollection;
    }

    private String selectionQuery;

    public String getSelectionQuery() {
        return selectionQuery;
    }

    public void setSelectionQuery(String selectionQuery) {
        this.selectionQuery = selectionQuery;
    }

    /**
     * Minimum box width; no range check is made, so any int including 0 or a negative value is
     * stored.
     */
    private int boxMinWidth = 500;

    public int getBoxMinWidth() {
        return boxMinWidth;
    }

    public void setBoxMinWidth(int boxMinWidth) {
        this.boxMinWidth = boxMinWidth;
    }

    /**
     * Set from nowhere in this class; parseProperties_ColumnConfig sends the "ScrollAmount"
     * property to rowsPerPage instead.
     */
    private int scrollAmount = 15;

    public int getScrollAmount() {
        return scrollAmount;
    }

    public void setScrollAmount(int ScrollAmount) {
        this.scrollAmount = ScrollAmount;
    }


    /* Number of elements to be loaded from the server in one roundtrip */
    private int pageSize = 100;

    public int getPageSize() {
        return pageSize;
    }

    public void setPageSize(int pageSize) {
        this.pageSize = pageSize;
    }


    private int scrollIncrease = 15;

    public int getScrollIncrease() {
        return scrollIncrease;
    }

    public void setScrollIncrease(int ScrollIncrease) {
        this.scrollIncrease = ScrollIncrease;
    }

    private boolean showQuicksearch = true;

    public boolean getShowQuicksearch() {
        return showQuicksearch;
    }

    public void setShowQuicksearch(boolean showQuicksearch) {
        this.showQuicksearch = showQuicksearch;
    }

    /**
     * Default cap of 1000 entries, for example three levels of 10 entries each (10 * 10 * 10).
     */
    private int maxDisplaySize = 1000;

    /**
     * For performance reasons we set a limit of the maximum number of entry when displaying the table on the client.
     * The maximum display size understands the 'number of entries in the deepest level of the list' so for 3 one levels
     * with 10 entries each there are 1000 entries to transfer to the client
     */
    public int getMaxDisplaySize() {
        return maxDisplaySize;
    }

    public void setMaxDisplaySize(int maxDisplaySize) {
        this.maxDisplaySize = maxDisplaySize;
    }

    private boolean showTree = DEFAULT_SHOW_TREE;

    public boolean getShowTree() {
        return showTree;
    }

    public void setShowTree(boolean showTree) {
        this.showTree = showTree;
    }

    private boolean showFilter = false;

    public boolean getShowFilter() {
        return showFilter;
    }

    public void setShowFilter(boolean showFilter) {
        this.showFilter = showFilter;
    }

    private boolean showCaption = DEFAULT_SHOW_CAPTION;
    private String openAction;

    public boolean getShowCaption() {
        return showCaption;
    }

    public void setShowCaption(boolean showCaption) {
        this.showCaption = showCaption;
    }

    public String getOpenAction() {
        return openAction;
    }

    public void setOpenAction(String openAction) {
        this.openAction = openAction;
    }

    private boolean slimDisplay = false;

    public boolean getSlimDisplay() {
        return slimDisplay;
    }

    public void setSlimDisplay(boolean slimDisplay) {
        this.slimDisplay = slimDisplay;
    }

    private boolean renderDirect = true;

    public boolean getRenderDirect() {
        return renderDirect;
    }

    public void setRenderDirect(boolean renderDirect) {
        this.renderDirect = renderDirect;
    }

    private boolean showSum = true;

    public boolean getShowSum() {
        return showSum;
    }

    public void setShowSum(boolean showSum) {
        this.showSum = showSum;
    }

    /**
     * Holds the translated CSS-like token, not the raw property; "" stands for single-row display.
     */
    private String multiLine = "";

    /**
     * Show the fields as multi line rows. Possible values are:
     *   true = show in separated rows
     *   false = show in single row (default)
     *   select = switch to multi line on selection
     */
    public String getMultiLine() {
        return multiLine;
    }

    /**
     * Only the exact, case-sensitive strings "true" and "select" are recognized; anything else,
     * such as "false" or "TRUE", resets to "". A null argument throws a NullPointerException
     * because equals is called on it.
     */
    public void setMultiLine(String multiLine) {
        if (multiLine.equals("true")) {
            this.multiLine = "multiLine";
        } else if (multiLine.equals("select")) {
            this.multiLine = "multiLineOnSelect";
        } else {
            this.multiLine = "";
        }
    }

    /**
     * Determines wether a preview is shown
     */
    private boolean showPreviews = true;

    public boolean getShowPreviews() {
        return showPreviews;
    }

    public void setShowPreviews(boolean showPreviews) {
        this.showPreviews = showPreviews;
    }

    /**
     * Set wether to allow a plus button at each GridBox for adding new rows
     */
    private boolean allowAddRow = false;

    public boolean getAllowAddRow() {
        return allowAddRow;
    }

    public void setAllowAddRow(boolean allowAddRow) {
        this.allowAddRow = allowAddRow;
    }

    /**
     * Contains the row actions that can be performed for each row
     */
    private List<RowAction> rowActions = new ArrayList<>();

    /**
     * Returns the live list, so changes made by the caller affect this config.
     */
    public List<RowAction> getRowActions() {
        return rowActions;
    }

    /**
     * Stores the given list as is; passing null makes addRowAction and getRowAction throw a
     * NullPointerException.
     */
    public void setRowActions(List<RowAction> rowActions) {
        this.rowActions = rowActions;
    }

    public void addRowAction(RowAction rowAction) {
        this.rowActions.add(rowAction);
    }

    /**
     * Returns the first action whose name matches, so with duplicate names the earlier one wins;
     * returns null if none matches. J.equal is used to compare the names so that a null name can
     * match a null argument.
     */
    public RowAction getRowAction(String name) {
        for (RowAction rowAction : rowActions) {
            if (J.equal(rowAction.getName(), name)) {
                return rowAction;
            }
        }
        return null;
    }

    private boolean showIcon = DEFAULT_SHOW_ICON;

    /**
     * If true and the table is already shown in a tree the items will show their icon
     */
    public boolean getShowIcon() {
        return showIcon;
    }

    /**
     * If true and the table is already shown in a tree the items will show their icon
     */
    public void setShowIcon(boolean showIcon) {
        this.showIcon = showIcon;
    }

    private String groupField;

    /**
     * Value of the fields whose value should be used to group entries on client side
     */
    public String getGroupField() {
        return groupField;
    }

    /**
     * Value of the fields whose value should be used to group entries on client side
     */
    public void setGroupField(String groupField) {
        this.groupField = groupField;
    }

    private boolean groupingEnabled = false;

    /**
     * If grouping on client side is enabled
     */
    public boolean getGroupingEnalbed() {
        return groupingEnabled;
    }

    /**
     * If grouping on client side is enabled
     */
    public void setGroupingEnalbed(boolean groupingEnabled) {
        this.groupingEnabled = groupingEnabled;
    }

    private boolean groupCollapse = true;

    /**
     * Determine wether to collapse groups immediately
     */
    public boolean getGroupCollapse() {
        return groupCollapse;
    }

    /**
     * Determine wether to collapse groups immediately
     */
    public void setGroupCollapse(boolean groupCollapse) {
        this.groupCollapse = groupCollapse;
    }

    private boolean enableColumnHide = true;

    /**
     * If true the table columns can be hidden at client
     */
    public boolean getEnableColumnHide() {
        return enableColumnHide;
    }

    /**
     * If true the table columns can be hidden at client
     */
    public void setEnableColumnHide(boolean enableColumnHide) {
        this.enableColumnHide = enableColumnHide;
    }

    private boolean dragDrop = true;

    /**
     * If true Drag and Drop to the table is enabled
     */
    public boolean getDragDrop() {
        return dragDrop;
    }

    /**
     * If true Drag and Drop to the table is enabled
     */
    public void setDragDrop(boolean dragDrop) {
        this.dragDrop = dragDrop;
    }

    private boolean groupSummary = false;

    /**
     * If true a group summary is added
     */
    public boolean getGroupSummary() {
        return groupSummary;
    }

    /**
     * If true a group summary is added
     */
    public void setGroupSummary(boolean groupSummary) {
        this.groupSummary = groupSummary;
    }

    private boolean showPagingControls = true;
    /**
     * Null width or height means no explicit size was configured.
     */
    private Integer width;
    private Integer height;

    /**
     * If true the controls to page through the elements are shown
     */
    public boolean getShowPagingControls() {
        return showPagingControls;
    }

    /**
     * If true the controls to page through the elements are shown
     */
    public void setShowPagingControls(boolean showPagingControls) {
        this.showPagingControls = showPagingControls;
    }

    /**
     * Set the width of the list
     */
    public Integer getWidth() {
        return width;
    }

    /**
     * Set the width of the list
     */
    public void setWidth(Integer width) {
        this.width = width;
    }

    /**
     * Set the height of the list
     */
    public Integer getHeight() {
        return height;
    }

    /**
     * Set the height of the list
     */
    public void setHeight(Integer height) {
        this.height = height;
    }

    private boolean rowsClickable = true;
    private List<GroupAction> groupActions = new ArrayList<GroupAction>();
    private List<GridAction> gridActions = new ArrayList<GridAction>();

    /**
     * If true the rows can be selected
     */
    public boolean getRowsClickable() {
        return rowsClickable;
    }

    /**
     * If true the rows can be selected
     */
    public void setRowsClickable(boolean rowsClickable) {
        this.rowsClickable = rowsClickable;
    }

    /**
     * Returns all actions that can be performed on groups
     */
    public List<GroupAction> getGroupActions() {
        return groupActions;
    }

    /**
     * Adds an action to the list of group actions
     */
    public void addGroupAction(GroupAction action) {
        this.groupActions.add(action);
    }

    /**
     * First match by name wins; null if absent.
     */
    public GroupAction getGroupAction(String name) {
        for (GroupAction groupAction : groupActions) {
            if (J.equal(groupAction.getName(), name)) {
                return groupAction;
            }
        }
        return null;
    }

    /**
     * Returns all actions that can be performed on grids
     */
    public List<GridAction> getGridActions() {
        return gridActions;
    }

    /**
     * Adds an action to the list of grid actions
     */
    public void addGridAction(GridAction action) {
        this.gridActions.add(action);
    }

    /**
     * First match by name wins; null if absent.
     */
    public GridAction getGridAction(String name) {
        for (GridAction gridAction : gridActions) {
            if (J.equal(gridAction.getName(), name)) {
                return gridAction;
            }
        }
        return null;
    }

    /**
     * -1 means no row is opened for editing automatically.
     */
    private int autoStartEditingRow = -1;

    public int getAutoStartEditingRow() {
        return autoStartEditingRow;
    }

    public void setAutoStartEditingRow(int autoStartEditingRow) {
        this.autoStartEditingRow = autoStartEditingRow;
    }

    private boolean useAjaxToOpen = true;

    /**
     * If true we're using AJAX to open rows, otherwise we call open document directly.
     */
    public boolean useAjaxToOpen() {
        return useAjaxToOpen;
    }

    /**
     * If true we're using AJAX to open rows, otherwise we call open document directly.
     * There are configuration options that cannot be supported by the current open document page to the contrary of
     * the AJAX based way of opening the document. In those cases it is necessary to use AJAX based opening,
     * for example if we work with grouped lists.
     *
     */
    public void setUseAjaxToOpen(boolean useAjaxToOpen) {
        this.useAjaxToOpen = useAjaxToOpen;
    }

    private int columnsPerRow = 10;

    public int getColumnsPerRow() {
        return columnsPerRow;
    }

    /**
     * 0 is treated as "not configured" and replaced by the default 10; negative values are kept as
     * given.
     */
    public void setColumnsPerRow(int columnsPerRow) {
        this.columnsPerRow = columnsPerRow;
        if (this.columnsPerRow == 0) {
            this.columnsPerRow = DEFAULT_ColumnsPerRow;
        }
    }

    private int rowsPerPage = DEFAULT_RowsPerPage;

    public int getRowsPerPage() {
        return rowsPerPage;
    }

    public void setRowsPerPage(int rowsPerPage) {
        this.rowsPerPage = rowsPerPage;
    }

    private int newRows = DEFAULT_NewRows;

    /**
     * How many new rows should a GridBox have?
     */
    public int getNewRows() {
        return newRows;
    }

    public void setNewRows(int newRows) {
        this.newRows = newRows;
    }

    private boolean sumNewRows = false;

    public boolean getSumNewRows() {
        return sumNewRows;
    }

    public void setSumNewRows(boolean sumNewRows) {
        this.sumNewRows = sumNewRows;
    }

    /**
     * Parse the property 'List' and creates a list config.
     *
     * See FieldComponent
     */
    public static ListConfig parseProperty_List(DocumentField field) {
        return parseProperty_List(field.getProperty("List"));
    }

    /**
     * Parse the property 'List' and creates a list config.
     *
     * See FieldComponent
     */
    public static ListConfig parseProperty_List(Value property) {

        // Null is passed through so that a missing property and an empty string both give a
        // default config.
        return parseProperty_List(property == null ? null : property.stringValue());

    }

    /**
     * Parse the property 'List' and creates a list config.
     *
     * See FieldComponent
     */
    public static ListConfig parseProperty_List(String property) {
        ListConfig listConfig = new ListConfig();
        if (J.notEmpty(property)) {
            Parameters parameters = new Parameters(property);
            if (parameters.has("ColumnsPerRow")) {
                listConfig.setColumnsPerRow(parameters.getIntValue("ColumnsPerRow"));
            }
            if (parameters.has("RowsPerPage")) {
                listConfig.setRowsPerPage(parameters.getIntValue("RowsPerPage"));
            }
            if (parameters.has("NewRows")) {
                listConfig.setNewRows(parameters.getIntValue("NewRows"));
            }
        }
        return listConfig;
    }

    /**
     * Parse the column specific properties for GridBoxes.
     * For Grid columns this method will parse given properties, which
     * configure the drop down view of links.
     */
    public static ListConfig parseProperties_ColumnConfig(DocumentField field) {
        ListConfig listConfig = new ListConfig();
        Value property = field.getProperty("ScrollAmount");
        if (J.notNull(property)) {
            listConfig.setRowsPerPage(property.intValue());
        }
        property = field.getProperty("NewAction");
        if (J.notNull(property)) {
            listConfig.setNewAction(property.stringValue());
        }
        property = field.getProperty("OpenAction");
        if (J.notNull(property)) {
            listConfig.setOpenAction(property.stringValue());
        }
        property = field.getProperty("FindAction");
        if (J.notNull(property)) {
            listConfig.setFindAction(property.stringValue());
        }
        return listConfig;
    }

    private boolean report = true;

    /**
     * If true a button to generate a report is shown.
     *
     * With a report we can format certain fields of documents in (an evt. customizeable) form.
     *
     */
    public boolean getReport() {
        return report;
    }

    public void setReport(boolean report) {
        this.report = report;
    }

    private NewDocumentCreator newDocumentCreator;
    protected Buttons buttons;

    public void setButtons(Buttons buttons) {
        this.buttons = buttons;
    }

    public void setNewDocumentCreator(NewDocumentCreator newDocumentCreator) {
        this.newDocumentCreator = newDocumentCreator;
    }

    public NewDocumentCreator getNewDocumentCreator() {
        return newDocumentCreator;
    }

    /**
     * Created lazily, so it never returns null even if setButtons(null) was called; after that the
     * new SimpleButtons instance is kept.
     */
    public Buttons getButtons() {
        if (buttons == null) {
            buttons = new SimpleButtons();
        }
        return buttons;
    }

    /**
     * A Boolean rather than a boolean, so null can mean "not set", which is distinct from false.
     */
    private Boolean sortableColumns;

    /**
     * If the columns can be sorted by the user.
     */
    public Boolean getSortableColumns() {
        return sortableColumns;
    }

    /**
     * If the columns can be sorted by the user.
     */
    public void setSortableColumns(Boolean sortableColumns) {
        this.sortableColumns = sortableColumns;
    }

    private boolean orderRows = false;


    /**
     * Gets a flag indicating that the rows may be ordered by the user.
     */
    public boolean getOrderRows() {
        return orderRows;
    }

    public void setOrderRows(boolean orderRows) {
        this.orderRows = orderRows;
    }

    /**
     * Helper method that returns a ListConfig for a certain index
     * If the field is of kind TABLE a ListConfig will be returned
     * Otherwise null is returned
     */
    public static ListConfig getListConfig(Document document, FieldComponent fieldComponent, int index) {

        // a collection field is shown as a table
        if (document.getType(index) == Value.COLLECTION) {
            Value listProperty = document.getProperty(index, "List");
            ListConfig listConfig = null;
            /*
             * If fieldComponent is null, then we're called not from within a document-contained
             * autoview, but from a root autoview.
             */
            if (fieldComponent != null && fieldComponent.getListConfig() != null) {
                listConfig = fieldComponent.getListConfig();
            } else if (listProperty != null) {
                listConfig = ListConfig.parseProperty_List(listProperty);
            } else {
                listConfig = new ListConfig();
            }
            return listConfig;
        } else {

            return null;

        }

    }

    private boolean attachedToView = false;

    /**
     * If true the view will be direclty attached to the view during rendering
     *
     * Warning: this option has no impact if the GridBoxOpenAction=popup property is set!
     */
    public boolean getAttachedToView() {
        return attachedToView;
    }

    /**
     * If true the view will be direclty attached to the view during rendering
     *
     * Warning: this option has no impact if the GridBoxOpenAction=popup property is set!
     */
    public void setAttachedToView(boolean attachedToView) {
        this.attachedToView = attachedToView;
    }

    private String groupHeaderTemplate = null;

    /**
     * Allows to overwrite the header template for the grouping feature used in the grid box
     */
    public void setGroupHeaderTemplate(String groupHeaderTemplate) {
        this.groupHeaderTemplate = groupHeaderTemplate;
    }

    public String getGroupHeaderTemplate() {
        return groupHeaderTemplate;
    }

}
