package com.cyteto.v20.gui.gui5.views;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.gui.cgi.list.config.SimpleColumnConfig;
import com.cyteto.v20.gui.gui5.Gui5Ref;

import java.util.Collection;
import java.util.Comparator;
import java.util.List;

/**
 * Supplies the types, columns, child lookup, save hooks and view configs for one kind of structure
 * editor.
 */
public interface DocumentStructureEditorConfig {
	
	Gui5Ref getRef();
	
	String getUserPrefPrefix();
	
	/**
	 * The state id is used to identify the state of the view and may be a different one when the
	 * view config changes.
	 * 
	 * @param viewConfigId
	 */
	String getStateId( String viewConfigId );
	
	String getIcon();
	
	/**
	 * Types that can be created directly.
	 */
	List<String> getCreateableDocumentTypes();
	
	/**
	 * Returns all document types that are displayed in this view.
	 */
	List<String> getDocumentTypes();
	
	SimpleColumnConfig getColumnConfig( Application application, boolean isEditable );
	
	Collection<String> getColumnNames();
	
	List<String> getChildFields( String type );
	
	/**
	 * parentType is null when called from the toolbar create actions.
	 */
	String getCollectionField( String parentType, String type );
	
	String getColor( Gui5EnabledView view, Application application );
	
	ValueList getChildrenList( Document document, String field );
	
	/**
	 * topDocument is the root value shared by every back link in one editor.
	 */
	void setBackLinks( Document document, Document parent, Value topDocument );
	
	boolean isDocumentTypeAllowed( Document parent, String field, String type );
	
	boolean isRemovable( Gui5EnabledView view );
	
	void beforeEntrySave( Gui5EnabledView entry, Gui5EnabledView parent );
	
	void afterEntryChildrenSave( Gui5EnabledView entry, Gui5EnabledView parent );
	
	void afterSave();
	
	Comparator<Value> getComparator();
	
	Gui5StandardView createView( Document document );
	
	/**
	 * Must not return null; the editor iterates it and reads its count.
	 */
	CollectionDocument getViewConfigs( Application application );
	
	/**
	 * The view config determines how the tree looks. 
	 */
	Document getViewConfig();

	/**
	 * Sets the view config in use.
	 * @param viewConfig
	 */
	void setViewConfig( Document viewConfig );
	
	/**
	 * One non-editable document makes the whole editor read-only.
	 */
	boolean isEditable( Document document );
}
