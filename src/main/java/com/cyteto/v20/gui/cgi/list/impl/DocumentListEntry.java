/*
 * A list row for one document reached through a DocumentLink. An entry built from a link value
 * starts unresolved, and resolve loads the document and fills the caption, type caption, icon and
 * access flags. An entry built from a loaded document does this work in its constructor.
 * getListCell turns document fields into per-column cells under access rules and caches them per
 * column; setUserInput drops the cached cells of changed fields, and clearCache drops them all.
 * getChildren builds ChildrenListEntry headers from collection fields, link fields and referring
 * documents. Equality rests on the link, so any DocumentBasedListEntry with an equal link matches.
 */
package com.cyteto.v20.gui.cgi.list.impl;

import com.cyteto.v20.J;
import com.cyteto.v20.access.Access;
import com.cyteto.v20.access.AccessException;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.ApplicationException;
import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.datastore.DatastoreException;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.DocumentValidity;
import com.cyteto.v20.document.TemplateBasedValueFormat;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueFormat;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.document.format.ValueFormatContainer;
import com.cyteto.v20.document.template.DocumentTemplate;
import com.cyteto.v20.document.util.DocumentUtils;
import com.cyteto.v20.gui.ListStyle;
import com.cyteto.v20.gui.cgi.list.ColumnType;
import com.cyteto.v20.gui.cgi.list.ListCell;
import com.cyteto.v20.gui.cgi.list.ListColumn;
import com.cyteto.v20.gui.cgi.list.RowDocument;
import com.cyteto.v20.gui.layouts.LayoutUtils;
import com.cyteto.v20.locale.Loc;
import com.cyteto.v20.locale.encoding.EncodingManager;
import com.cyteto.v20.log.MemoryLog;
import com.cyteto.v20.util.collections.SoftHashMap;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class DocumentListEntry extends ListEntry implements DocumentBasedListEntry {

	/**
	 * Stays false until resolve runs, or the document constructor gets a non-null document; until
	 * then getListCell shows unresolved placeholders for field columns.
	 */
	private boolean resolved = false;
	private DocumentLink documentLink;
	private Document document;
	private boolean brokenLink = false;
	private boolean accessDenied = false;
	private boolean openDenied = false;
	private boolean readOnly = false;

	private String caption;
	/**
	 * The localized type description.
	 */
	private String documentTypeCaption;

	private String icon;

	/**
	 * Cache for computed cells. Key: Column.
	 * May not exist.
	 */
	private Map<ListColumn, ListCell> cellCache;

	/**
	 * Shared by all instances for top-level rows in columns that have no field.
	 */
	private static Value emptyValue = Value.create("");
	private static ValueFormat emptyFormat = new TemplateBasedValueFormat();
	/**
	 * -1 means unknown; findAccess derives accessDenied, openDenied and readOnly from this level.
	 */
	private byte access = -1;

	public DocumentListEntry(
			ListModel model,
			Value value,
			int originalIndex) {
		super(model, value, originalIndex);
		// Only the link is kept; the document is loaded later by resolve or getDocument.
		documentLink = value.documentLinkValue();
	}

	public DocumentListEntry(
			ListModel model,
			Value value,
			Document document,
			int originalIndex) {
		super(model, value, originalIndex);
		documentLink = new DocumentLink(document);
		this.document = document;
		// Without a document nothing more is filled in, so the entry stays unresolved and resolve
		// later loads through the link.
		if(document != null) {
			caption = document.getDisplayName(false);
			documentTypeCaption = Loc.name(document.getType()).toString(document.getApplication());
			// Unsaved documents get a state icon instead of the type icon: no validity yet gives
			// the add icon, a saveable validity gives the error icon, and anything else gives the
			// exclamation icon.
			if(document.getChangeState().notPersistent()) {
				DocumentValidity validity = document.getValidity();
				if(validity == null) {
					this.icon = "fff_add";
				}
				else if(validity.isSaveable()) {
					this.icon = "fff_error";
				}
				else {
					this.icon = "fff_exclamation";
				}
			}
			else {
				icon = DocumentUtils.getIcon(document);
			}
			this.access = document.getAccess();
			findAccess(true);
			resolved = true;
		}
	}

	@Override
	public String toString() {
		// Checks run in this order, so an unresolved entry reports only that state even if other
		// flags are set.
		if(!resolved) {
			return "unresolved: " + documentLink;
		}
		else if(accessDenied) {
			return "accessDenied: " + documentLink;
		}
		else if(openDenied) {
			return "openDenied: " + documentLink;
		}
		else if(brokenLink) {
			return "brokenLink: " + documentLink;
		}
		else {
			return "resolved: " + (document != null);
		}
	}

	@Override
	public boolean isDocument() {
		return true;
	}

	@Override
	public boolean isResolved() {
		return resolved;
	}

	@Override
	public Document getDocument() {
		// The document is loaded once and kept; on DataNotFoundException null is returned and the
		// field stays null, so the next call tries again.
		try {
			if(document == null) {
				document = model.getApplication().load(documentLink);
			}
			return document;
		}
		catch(DataNotFoundException ex) {
			return null;
		}
	}

	@Override
	public void resolve(boolean force) {
		if(!resolved) {
			// Cells cached while unresolved are placeholders, so they are dropped and rebuilt from
			// the loaded document.
			clearCache();
			Application application = model.getApplication();
			try {
				// Kept in the field, which the cells read.
				document = application.load(documentLink);

				caption = application.getCaption(new DocumentLink(document), false);
				// A null load result marks a broken link, and the captions are then taken from the
				// link itself.
				if(document == null) {
					brokenLink=true;
					caption = application.getCaption(documentLink, false);
					documentTypeCaption = Loc.name(documentLink.getDocumentType()).toString(application);
				}
				else {

					documentTypeCaption = Loc.name(document.getType()).toString(application);
					icon = DocumentUtils.getIcon(document);
					access = document.getAccess();
					findAccess(true);
				}
			}
			catch(DataNotFoundException ex) {
				// A missing document counts as a broken link; the caption comes from a new link
				// with the same datastore, type and id.
				access = Access.ALL_RIGHTS;
				brokenLink=true;
				DocumentLink link =
						new DocumentLink(
								documentLink.getDatastore(),
								documentLink.getDocumentType(), 
								documentLink.getId());
				caption = application.getCaption(link, false);
				documentTypeCaption = Loc.name(link.getType()).toString(application);
			}
			// Set on success and failure alike, so later calls do not reload.
			resolved = true;
		}
	}

	@Override
	public ListCell getListCell(
			ListColumn column) {
		ListCell result = getFromCellCache(column);
		// A cached cell with a null value is thrown away when the document has a DataViewType
		// property and so does this column's field, which forces a rebuild.
		if(J.notNull(result) && J.isNull(result.getValue()) && document != null && document.getProperty("DataViewType") != null && document.hasValue(column.getField())) {
			if(document.getProperty(column.getField(), "DataViewType") != null) {
				result = null;
			}
		}
		if(result == null) {
			// These three column types show the entry's own value and do not need a resolved
			// document.
			if(column.getType() == ColumnType.LOCALVALUE) {
				result = new ListCell(getValue(), column.getValueFormat(this, null), column.getValueBasedFormats(this, null));
			}
			else if(column.getType() == ColumnType.TYPE) {
				result = ListCell.createTypeListCell(getValue(), column.getValueFormat(this, null), column.getValueBasedFormats(this, null));
			}
			else if(column.getType() == ColumnType.DESCRIPTION) {
				result = new ListCell(getValue());
			}
			else {
				if(!resolved) {
					result = ListCell.createUnresolvedListCell();
				}
				else if(accessDenied) {
					result = ListCell.createAccessDeniedListCell();
				}
				else if(brokenLink) {
					result = ListCell.createBrokenLinkListCell(caption);
				}
				else {
					try {
						String field=null;
						// The STATE column takes its field name from the document's StateField
						// property; if that property is absent, the field stays null.
						if(column.getType() == ColumnType.STATE) {
							Value stateField = document.getProperty("StateField");
							if(stateField != null) {
								field = stateField.stringValue();
							}
						}
						else {
							field = column.getField();
						}
						// When there is no field, child rows (those with a parent) show the
						// document's display name and top-level rows stay empty.
						if(field == null) {
							if(getParent() != null) {
								result = new ListCell(new Value(document.getDisplayName(false)), emptyFormat, null);
							}
							else {
								result = new ListCell(emptyValue, emptyFormat, null);
							}
						}
						else {
							Value value = null;
							Document linkedDocument = document.followLinks(field, false, false, false, true);
							boolean fieldAccessDenied = false;
							boolean fieldReadOnly = false;
							// With only existence access, a value is shown only if the field
							// resolves to this same document and is descriptive; every other case
							// is denied.
							if(openDenied) {
								if(linkedDocument.equalKeys(document)) {
									if(document.isDescriptive(document.getIndex(field))) {
										value = document.get(field);
									}
									else {
										fieldAccessDenied = true;
									}
								}
								else {
									fieldAccessDenied = true;
								}
							}
							// Access is then checked per field on the document holding it: an
							// editor grid with an enabled field gives an editable value, READ or
							// more gives a read-only value, and anything lower is denied.
							if(!fieldAccessDenied && !openDenied && linkedDocument != null) {
								int linkedIndex = document.getLinkedIndex(linkedDocument, field, false, false);
								// An index of -1 leaves the value null, so the cell shows an empty
								// string.
								if(linkedIndex != -1) {
									byte fieldAccess = linkedDocument.getAccess(linkedIndex);
									if(model.getListStyle() == ListStyle.EditorGrid && linkedDocument.isEnabled(linkedIndex)) {
										value = linkedDocument.getValueForView(linkedIndex);
									}
									else if(fieldAccess >= Access.READ) {
										value = linkedDocument.getValueForView(linkedIndex);
										fieldReadOnly = true;
									}
									else {
										fieldAccessDenied = true;
										fieldReadOnly = true;
									}
									if(value == null && document.isDescriptive(linkedIndex)) {
										value = linkedDocument.getValueForView(linkedIndex);
									}
								}
							}
							if(fieldAccessDenied) {
								result = ListCell.createAccessDeniedListCell();
							}
							else {
								if(value == null) {
									value = new Value("");
								}
								ValueFormat valueFormat = column.getValueFormat(this, field);
								// If the column supplies no format, the document's own field is
								// used as the format.
								if(valueFormat == null && field != null && document.hasValue(field)) {
									valueFormat = document.getField(field);
								}
								result = new ListCell(value, valueFormat, column.getValueBasedFormats(this, field));
								// For example, field Amount looks up SumAmount, which server-side
								// columns attach as the precomputed sum.
								String sumFieldName = "Sum" + field;
								if(column.getServerSide() && document.has(sumFieldName)) {
									result.setServerSideSum(document.stringValue(sumFieldName));
								}
								if(fieldReadOnly) {
									result.setReadOnly(true);
								}
							}
						}
					}
					catch(AccessException ex) {
						result = ListCell.createAccessDeniedListCell(caption);
					}
					catch(DataNotFoundException ex) {
						result = ListCell.createBrokenLinkListCell(caption);
					}
				}
			}
			// Placeholders and error cells are cached too; they stay until clearCache, which
			// resolve calls.
			putInCellCache(column, result);
		}
		return result;
	}

	private void putInCellCache(
			ListColumn column,
			ListCell cell) {
		// The map is created on first use, so entries that never build a cell carry no map.
		if(cellCache == null) {
			cellCache = new SoftHashMap<ListColumn, ListCell>();
		}
		cellCache.put(column, cell);
	}

	private void removeFromCellCache(
			ListColumn column) {
		if(cellCache != null) {
			cellCache.remove(column);
		}
	}

	private ListCell getFromCellCache(
			ListColumn column) {
		if(cellCache == null) {
			return null;
		}
		else {
			return cellCache.get(column);
		}
	}

	private void findAccess(boolean force) {
		// When force is false, the flags are recomputed only while access is still -1. For
		// example, access equal to READ sets readOnly, and any level at or below EXISTENCE sets
		// openDenied.
		if(access == -1 || force) {
			accessDenied = access <= Access.ACCESS_DENIED;
			openDenied = access <= Access.EXISTENCE;
			readOnly = access == Access.READ;
		}
	}

	@Override
	public boolean isReadOnly() {
		findAccess(false);
		return readOnly;
	}

	@Override
	public boolean isExistenceOnly() {
		findAccess(false);
		// Existence-only means any level below READ, including denied levels.
		return access < Access.READ;
	}

	@Override
	public boolean isAccessDenied() {
		return accessDenied;
	}

	@Override
	public Collection<ListEntry> getChildren() {
		// The entry is resolved for its caption and flags, but the document is loaded again here;
		// if it cannot be loaded, there are no children.
		resolve(false);
		Document document = null;
		Application application = model.getApplication();
		try {
			document = application.load(documentLink);
		}
		catch(DataNotFoundException ex) {
		}
		if(document == null) {
			return Collections.emptyList();
		}
		List<ListEntry> result = new ArrayList<ListEntry>();
		for(int i=0; i<document.size(); i++) {
			// 7: collection field, 8: document link field
			if(document.getType(i) == Value.COLLECTION || document.getType(i) == Value.DOCUMENT_LINK) {
				// A field is listed unless its Navigation property is present and false.
				Value navigation = document.getProperty(i, "Navigation");
				if(navigation == null || navigation.booleanValue()) {
					List<ListEntry> children;
					if(document.getType(i) == Value.COLLECTION) {
						children = new ArrayList<ListEntry>();
						ValueList values = document.collectionValue(i);
						ValueFormat valueFormat = null;
						// Link elements become resolved document entries; other elements become
						// value entries that share one text format, looked up once per field on
						// first need.
						for(int l=0; l<values.size(); l++) {
							Value value = values.get(l);
							ListEntry entry;
							if(value.getType() == Value.DOCUMENT_LINK) {
								entry = new DocumentListEntry(model, value, l);
								entry.resolve(false);
							}
							else {
								if(valueFormat == null) {
									valueFormat = getValueFormat(document, i);
								}
								entry = new ValueListEntry(model, value, l, valueFormat);
							}
							children.add(entry);
						}
						// Empty collections get no header.
						if(children.size() > 0) {
							result.add(
								new ChildrenListEntry(
									model,
									new Value(document.getCaption(i)),
									result.size(),
									children));
						}
					}
					else {
						Value link = document.getValue(i);
						// A non-null link field becomes a header with exactly one child.
						if(!link.isNull()) {
							ListEntry entry = new DocumentListEntry(model, link, 0);
							entry.resolve(false);
							result.add(
								new ChildrenListEntry(
									model,
									new Value(document.getCaption(i)),
									result.size(),
									Collections.singletonList(entry)));
						}
					}
				}
			}
		}
		// Documents referring to this one are grouped by document type under the type's localized
		// name; these entries are not resolved here.
		Map<String, ValueList> referred = DocumentUtils.getReferredDocuments(document, true, true, true, false);
		for(String documentType : referred.keySet()) {
			ValueList collection = referred.get(documentType);
			String caption = Loc.name(documentType).toString(application);
			List<ListEntry> children = new ArrayList<ListEntry>();
			for(int i=0; i<collection.size(); i++) {
				Value value = collection.get(i);
				ListEntry entry = new DocumentListEntry(model, value, i);
				children.add(entry);
			}
			if(children.size() > 0) {
				result.add(
					new ChildrenListEntry(
						model,
						new Value(caption),
						result.size(),
						children));
			}
		}
		return result;
	}

	private ValueFormat getValueFormat(
			Document document,
			int fieldIndex) {
		DocumentTemplate template = document.getTemplate();
		ValueFormat valueFormat = null;
		// Without a template, or when the container has no text format for the field, a plain
		// TemplateBasedValueFormat is used.
		if(template != null) {
			ValueFormatContainer valueFormatContainer = document.getApplication().getComponentOfType(ValueFormatContainer.class);
			valueFormat = valueFormatContainer.getTextFormat(template, template.getName(fieldIndex));
		}
		if(valueFormat == null) {
			return new TemplateBasedValueFormat();
		}
		else {
			return valueFormat;
		}
	}

	@Override
	public boolean equals(
			Object object) {
		if(object instanceof DocumentBasedListEntry) {
			// Compares against any DocumentBasedListEntry, not only this class, through its link.
			return documentLink.equals(((DocumentBasedListEntry)object).getDocumentLink());
		}
		else {
			return false;
		}
	}

	@Override
	public int hashCode() {
		return documentLink.hashCode();
	}

	public boolean isSubHeader() {
		return false;
	}

	@Override
	public String getIcon() {
		// A null icon triggers resolve; once resolved, resolve does nothing, so an icon that stays
		// null costs no reload.
		if(icon == null) {
			resolve(false);
		}
		return icon;
	}

	@Override
	public String getCaption(
			boolean withDocumentType) {
		if(caption == null) {
			resolve(false);
		}
		if(withDocumentType) {
			// The type caption, a space and the caption are joined before encoding for the
			// browser.
			return EncodingManager.getInstance().unicode2browser(documentTypeCaption + " " + caption);
		}
		else {
			return EncodingManager.getInstance().unicode2browser(caption);
		}
	}

	@Override
	public boolean isBrokenLink() {
		return brokenLink;
	}

	@Override
	public DocumentLink getDocumentLink() {
		return documentLink;
	}

	@Override
	public String getType() {
		return documentLink.getDocumentType();
	}

	@Override
	public String createHtmlPreview() {
		Document document = getDocument();
		if(document != null) {
			return LayoutUtils.createHtmlPreview(document);
		}
		else {
			return getCaption(true);
		}
	}

	@Override
	public void setUserInput(
			String field,
			String inputValue) {
		Document document = getDocument();
		// The input is first converted through the field's localization. Empty input stores an
		// empty value of the field's type rather than an empty string.
		int fieldIndex = document.getIndex(field);
		inputValue = document.getValueForLocalization(fieldIndex, inputValue, document.getApplication());
		if(J.isEmpty(inputValue)) {
			document.setValue(field, new Value(document.getType(field)));
		}
		else {
			document.setValue(field, inputValue);
		}
		// Cells are dropped for every field the document reports as changed, including earlier
		// changes, but only for fields with a configured column.
		for(String name : document.getChangedFields()) {
			ListColumn column = model.getColumnConfig().getColumn(name);
			if(column != null) {
				removeFromCellCache(column);
			}
		}
	}

	@Override
	public void validate(
			MemoryLog log) {
		Document document = getDocument();
		// Only documents that need saving are validated, and their validity is written to the log.
		if(document != null && document.getChangeState().needSave()) {
			document.validate();
			DocumentValidity validity = document.getValidity(true);
			validity.log(log, document.getApplication());
		}
	}

	@Override
	public boolean isDirty() {
		Document document = getDocument();
		return document == null ? false : document.getChangeState().needSave();
	}

	@Override
	public void save()
			throws DatastoreException, ApplicationException {
		Document document = getDocument();
		document.save(false);
	}

	@Override
	public DocumentValidity getValidity() {
		return getDocument().getValidity(false);
	}

	@Override
	public String getSumInfo() {
		Document document = getDocument();
		// Sum info, indent and color come only from RowDocument rows; other documents get null or
		// 0.
		if(document instanceof RowDocument) {
			return ((RowDocument)document).getSumInfo();
		}
		else {
			return null;
		}
	}

	@Override
	public int getIndent() {
		Document document = getDocument();
		if(document instanceof RowDocument) {
			return ((RowDocument)document).getIndent();
		}
		else {
			return 0;
		}
	}

	@Override
	public Color getColor() {
		Document document = getDocument();
		if(document instanceof RowDocument) {
			return ((RowDocument)document).getColor();
		}
		else {
			return null;
		}
	}

	@Override
	public void clearCache() {
		// Drops every cached cell; the map is recreated on the next put.
		cellCache = null;
	}

}
