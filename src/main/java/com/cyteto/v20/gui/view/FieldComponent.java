/*
 * Describes how one field is shown: focus, secrecy, required state, empty text, text area size,
 * list and column configuration, and the action buttons. Most members just store a value for other
 * code to read. Button visibility lives in a Buttons object, which the first setShow call creates
 * lazily; while it is absent, the getShow methods return true. A sub view is held through an
 * internal SubViewComponent, which wires the sub view to a parent view on first use.
 */
package com.cyteto.v20.gui.view;

import com.cyteto.v20.application.Constants;
import com.cyteto.v20.gui.Geometry;
import com.cyteto.v20.gui.ListStyle;
import com.cyteto.v20.gui.View;
import com.cyteto.v20.gui.cgi.list.ColumnConfig;
import com.cyteto.v20.gui.cgi.list.ListConfig;
import com.cyteto.v20.gui.cgi.list.impl.ListModel;
import com.cyteto.v20.gui.layouts.Buttons;
import com.cyteto.v20.gui.layouts.ListColumns;
import com.cyteto.v20.gui.layouts.base.SimpleButtons;
import com.cyteto.v20.locale.LocalizedString;

import java.util.List;

public class FieldComponent extends AbstractLocalizeableComponent
		implements FocusableComponent, LocalizeableComponent,
		ParentComponent {


	private boolean focus = false;
	private String onReturn;
	private boolean secret = false;
	private String collection;
	private int textColumns;
	private int textRows;

	private List<Integer> selectedIndexes;
	private String extraHtmlTagAttributes;

	/**
	 * A localized caption, kept apart from the caption category inherited from
	 * AbstractLocalizeableComponent.
	 */
	private LocalizedString aboveCaption;

	private Integer dropDownWidth;

	private String query;

	/**
	 * Null until setSubView first runs; created once and then reused for every later sub view.
	 */
	private ParentComponent subViewComponent;


	public FieldComponent( String name, Geometry geometry ) {
		super( FIELD, name, geometry );
	}


	public String getOnReturn() {
		return onReturn;
	}


	public void setOnReturn( String onReturn ) {
		this.onReturn = onReturn;
	}


	@Override
	public boolean getFocus() {
		return focus;
	}


	@Override
	public void setFocus( boolean focus ) {
		this.focus = focus;
	}


	public boolean getSecret() {
		return secret;
	}


	public void setSecret( boolean secret ) {
		this.secret = secret;
	}


	public String getCollection() {
		return collection;
	}


	public void setCollection( String collection ) {
		this.collection = collection;
	}


	public String getQuery() {
		return query;
	}


	public void setQuery( String query ) {
		this.query = query;
	}


	public int getTextColumns() {
		return textColumns;
	}


	public void setTextColumns( int textColumns ) {
		this.textColumns = textColumns;
	}


	public int getTextRows() {
		return textRows;
	}


	public void setTextRows( int textRows ) {
		this.textRows = textRows;
	}


	@Override
	public View getSubView() {
		if ( subViewComponent != null ) {
			// Delegates to the wrapper, so this is null before any sub view has been set.
			return subViewComponent.getSubView();
		}
		return null;
	}


	@Override
	public void setSubView( View subView ) {
		if (subViewComponent == null) {
			// The wrapper gets no name, an all-zero geometry and the first sub view's parent view.
			// Later calls keep that wrapper, so the parent view chosen here is applied to every
			// following sub view.
			subViewComponent = new SubViewComponent(null, new Geometry(0, 0, 0, 0), (View) subView.getParentView());
		}
		// The wrapper registers itself as the sub view's listener and sets the sub view's parent
		// view.
		subViewComponent.setSubView(subView);
	}


	public boolean getShowGoto() {
		// Shows the goto button unless a Buttons object exists and says otherwise.
		return buttons != null ? buttons.getGoto() : true;
	}


	public void setShowGoto( boolean showGoto ) {
		if (buttons == null) {
			// Creates the Buttons lazily; once it exists, every getShow method reads its flags
			// instead of the default true.
			buttons = new SimpleButtons();
		}
		buttons.setGoto( showGoto );
	}


	public boolean getShowRemove() {
		return buttons != null ? buttons.getRemove() : true;
	}


	public void setShowRemove( boolean showRemove ) {
		// Same lazy creation as setShowGoto; setting one flag leaves the other flags at whatever
		// the new SimpleButtons starts with.
		if (buttons == null) {
			buttons = new SimpleButtons();
		}
		buttons.setRemove( showRemove );
	}


	public boolean getShowPaste() {
		return buttons != null ? buttons.getPaste() : true;
	}


	public void setShowPaste( boolean showPaste ) {
		if (buttons == null) {
			buttons = new SimpleButtons();
		}
		buttons.setPaste( showPaste );
	}


	/**
	 * Takes the list as given, so the caller's list is shared, not copied.
	 */
	public void setSelectedIndexes( List<Integer> selectedIndexes ) {
		this.selectedIndexes = selectedIndexes;
	}


	public List<Integer> getSelectedIndexes() {
		return selectedIndexes;
	}


	public String getExtraHtmlTagAttributes() {
		return extraHtmlTagAttributes;
	}


	public void setExtraHtmlTagAttributes( String extraHtmlTagAttributes ) {
		this.extraHtmlTagAttributes = extraHtmlTagAttributes;
	}


	public LocalizedString getAboveCaption() {
		return aboveCaption;
	}


	public void setAboveCaption( LocalizedString aboveCaption ) {
		this.aboveCaption = aboveCaption;
	}


	private boolean characterCounter = true;


	public boolean getCharacterCounter() {
		return characterCounter;
	}


	public void setCharacterCounter( boolean characterCounter ) {
		this.characterCounter = characterCounter;
	}


	/**
	 * Defaults to the complete detail level from Constants.
	 */
	private byte viewDetails =  Constants.VIEWDETAILS_COMPLETE;
	protected String style;


	public byte getViewDetails() {
		return viewDetails;
	}


	public void setViewDetails( byte viewDetails ) {
		this.viewDetails = viewDetails;
	}


	public boolean getShowFind() {
		return buttons != null ? buttons.getFind() : true;
	}


	public void setShowFind( boolean showFind ) {
		if (buttons == null) {
			buttons = new SimpleButtons();
		}
		buttons.setFind( showFind );
	}


	public String getStyle() {
		return style;
	}


	public void setStyle( String style ) {
		this.style = style;
	}


	public Integer getDropDownWidth() {
		return dropDownWidth;
	}


	public void setDropDownWidth( Integer dropDownWidth ) {
		this.dropDownWidth = dropDownWidth;
	}


	private boolean htmlEditor = false;


	public boolean getHtmlEditor() {
		return htmlEditor;
	}


	public void setHtmlEditor( boolean htmlEditor ) {
		this.htmlEditor = htmlEditor;
	}


	/**
	 * The fields below keep their defaults until set: enabled is true, the rest are null.
	 */
	private boolean enabled = true;
	private ListStyle listStyle;
	private ListColumns listColumns;
	private ListConfig list;
	private Buttons buttons;


	public boolean getEnabled() {
		return enabled;
	}


	public void setEnabled( boolean enabled ) {
		this.enabled = enabled;
	}


	public ListStyle getListStyle() {
		return listStyle;
	}


	public void setListStyle( ListStyle listStyle ) {
		this.listStyle = listStyle;
	}


	public ListColumns getListColumns() {
		return listColumns;
	}


	public void setListColumns( ListColumns listColumns ) {
		this.listColumns = listColumns;
	}


	public ListConfig getListConfig() {
		return list;
	}


	public void setListConfig( ListConfig list ) {
		this.list = list;
	}


	public Buttons getButtons() {
		return buttons;
	}


	public void setButtons( Buttons buttons ) {
		// Replaces the whole button set, so flags stored by earlier setShow calls are dropped;
		// passing null brings back the default true for all four getShow methods.
		this.buttons = buttons;
	}


	private boolean required = false;
	private String emptyText;
	private ColumnConfig columnConfig;


	public boolean getRequired() {
		return required;
	}


	public void setRequired( boolean required ) {
		this.required = required;
	}


	public void setEmptyText( String emptyText ) {
		this.emptyText = emptyText;
	}


	public String getEmptyText() {
		return emptyText;
	}


	public ColumnConfig getColumnConfig() {
		return columnConfig;
	}


	public void setColumnConfig( ColumnConfig columnConfig ) {
		this.columnConfig = columnConfig;
	}


	private boolean alwaysExpanded = false;


	public boolean getAlwaysExpanded() {
		return alwaysExpanded;
	}


	public void setAlwaysExpanded( boolean alwaysExpanded ) {
		this.alwaysExpanded = alwaysExpanded;
	}


	private boolean forceGui3 = false;
	private ListModel listModel;


	public boolean getForceGui3() {
		return forceGui3;
	}


	public void setForceGui3( boolean forceGui3 ) {
		this.forceGui3 = forceGui3;
	}


	public ListModel getListModel() {
		return listModel;
	}


	public void setListModel( ListModel listModel ) {
		this.listModel = listModel;
	}
}
