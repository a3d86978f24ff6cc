/*
 * Shows the application menu as a read-only tree whose nodes are generated from MenuEntry objects.
 * Each visible entry becomes a "_node" document whose nodeIndex points into the nodes list; the
 * same index travels in the MenuAction and MenuSecondary action parameters, so performAction can
 * find the entry to click. The root document, of type "undefined", gets the top-level menu entries
 * plus the children the base tree supplies. Entries that have a name can be looked up through
 * getNodeRef to get the reference of their node view.
 */
package com.cyteto.v20.gui.gui5.views;

import com.cyteto.v20.J;
import com.cyteto.v20.application.ApplicationException;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.gui.MenuEntry;
import com.cyteto.v20.gui.View;
import com.cyteto.v20.gui.gui5.Gui5Application;
import com.cyteto.v20.gui.gui5.Gui5Ref;
import com.cyteto.v20.gui.gui5.action.ActionString;
import com.cyteto.v20.gui.gui5.buffer.CommitBufferEntry;
import com.cyteto.v20.gui.gui5.protocol.Reply;
import com.cyteto.v20.gui.gui5.protocol.Toolbar;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * The Context View.
 * 
 * This is the tree of menu entries.
 * 
 * 
 *
 */
public class ContextView extends TreeView {

	public static Gui5Ref REF = new Gui5Ref( "Context" );

	/**
	 * Construct
	 * 
	 * @param application The Gui5Application
	 * @param document The Document
	 */
	public ContextView( Gui5Application application, Document document ) {

		super( application, REF, "Menu", "" );
		setRefPrefix( "Context/" );
		// The tree stays open across logout, does not save its expansion state, cannot be edited,
		// is loaded fully expanded and is not checked for changes.
		setCloseOnLogout( false );
		saveTreeState = false;
		editable = false;

		createConfig();
		
		load( getDocument(), LOAD_EXPANDED );
		
		setCheckForChanges( false );
		
	}

	private void createConfig() {
		
	}
	
	@Override
	public void performAction( Gui5Application application, String action, 
			Gui5Ref ref, String fieldName, Map<String,Value> params,
			Reply reply ) {

		if ( "MenuAction".equals( action ) ) {
			
			// Finds the entry by the index that addNode put into the action parameters.
			MenuEntry node = nodes.get( params.get( "index" ).intValue() );
			node.click();

		} else if ( "MenuSecondary".equals( action ) ) {
	
			MenuEntry node = nodes.get( params.get( "index" ).intValue() );
			node.clickSecondary();

		} else {
			// Any other action goes to the tree's own handling.
			super.performAction( application, action, ref, fieldName, params, reply );
		}
		
	}

	/**
	 * Entries are only appended in this class, so an index handed out earlier keeps pointing at
	 * the same entry.
	 */
	private List<MenuEntry> nodes = new ArrayList<>();
	/**
	 * Maps a menu entry name to the reference of its node view; a later entry with the same name
	 * replaces the earlier one.
	 */
	private Map<String,Gui5Ref> nodeRefs = new HashMap<>();

	/**
	 * Adds a node to entries
	 * 
	 * @param list The list receiving the node document
	 * @param node The menu entry
	 */
	private Document addNode( ValueList list, MenuEntry node ) {
		
		// The entry's position in nodes becomes its index, e.g. the third entry added gets 2.
		int index = nodes.size();
		nodes.add( node );
		
		Document doc = new Document( application );
		doc.setType( "_node" );
		// An entry without its own image gets a default icon chosen by whether it is a leaf.
		doc.setProperty( "Icon", J.onEmpty( node.getImage(), 
				node.isLeaf() ? "fff_application" : "folder_menu" ) );
		doc.setProperty( "isLeaf", node.isLeaf() );
		
		ActionString action = null;
		ActionString secondary = null;
		Map<String,Value> params = new HashMap<>();
		params.put( "index", new Value( index ) );
		
		// Entries without an action or secondary action store a null value, so their node carries
		// no action string.
		if ( node.hasAction() ) {
			action = ActionString.action( getRef(), null, "MenuAction", params );
		}
		if ( node.hasSecondaryAction() ) {
			secondary = ActionString.action( getRef(), null, "MenuSecondary", params );
		}
		
		doc.addValue( "_action", new Value( action != null ? action.toString() : null) );
		doc.addValue( "_secondary", new Value( secondary != null ? secondary.toString() : null) );
		doc.addValue( "_caption", node.getCaption().toString( application ) );
		doc.addValue( "nodeIndex", new Value( index ) );
				
		Gui5EnabledView view = getView( doc );
		// Node views stay open across logout, like the tree itself.
		view.setCloseOnLogout( false );
		
		String name = node.getName();
		if ( name != null ) {
			nodeRefs.put( name, view.getRef() );
		}
		
		list.add( doc );
		
		return doc;
	}
	
	public Gui5Ref getNodeRef( String name ) {
		return nodeRefs.get( name );
	}
	
	@Override
	protected ValueList getAllChildren( Document document ) {
		
		ValueList all = new ValueList();
		
		String type = document.getType();
		// The document type decides where children come from; any other type yields an empty list.
		if ( "_field".equals( type ) ) {
			all.addAll( document.collectionValue( "children" ) );
		} else if ( "_node".equals( type ) ) {
			addChildNodes( all, nodes.get( document.intValue( "nodeIndex" ) ) );
		} else if ( "undefined".equals( type ) ) {
			// For the root, the menu's top-level entries come first, followed by whatever the base
			// tree returns.
			addChildNodes( all, application.getMenu().getRoot() );
			all.addAll( super.getAllChildren( document ) );
		}
		
		return all;
	}
	
	private void addChildNodes( ValueList list, MenuEntry node ) {
		
		// A null iterator counts as no children; invisible entries are skipped and get no index.
		Iterator<?> iter = node.iterator();
		while ( iter != null && iter.hasNext() ) {
			MenuEntry child = ( MenuEntry ) iter.next();
			if ( child.getVisible() ) {
				addNode( list, child );
			}
		}
		
	}
	
	@Override
	protected List<String> getChildFields( String type ) {
		
		return new ArrayList<>();
	}
	
	@Override
	protected Gui5EnabledView createView( Document document, Gui5Ref ref ) {
		
		View view = null;
		
		String type = document.getType();
		
		// The root gets no view of its own, menu nodes get a plain View, and any other type gets
		// the application's document view, with a failure logged and null returned.
		if ( type.equals( "undefined" ) ) {
			return null;
		} else if ( "_node".equals( type ) ) {
			view = new View( document );
		} else if ( ! "undefined".equals( type ) ) {
			try {
				view = application.createDocumentView( document );
			} catch ( ApplicationException ex ) {
				application.log( ex );
			}
		}
		
		if ( view != null ) {
			view.setRef( ref );	
			view.setParentView( this );
			// Registers the view in the commit buffer and updates the action, secondary action and
			// caption values that addNode set on node documents.
			CommitBufferEntry entry = ( ( Gui5Application ) application ).getCommitBuffer().put( view );
			entry.update( "_action" );
			entry.update( "_secondary" );
			entry.update( "_caption" );
		}
		
		return view;
	}
	
	@Override
	protected Boolean getLeaf( Gui5Ref ref ) {
		
		Document document = getView( ref ).getDocument();
		
		if ( "_node".equals( document.getType() ) ) {
			// A menu entry that is a leaf is reported as a leaf directly; otherwise the base tree
			// decides.
			if ( nodes.get( document.intValue( "nodeIndex" ) ).isLeaf() ) {
				return true;
			}
		}
		
		return super.getLeaf( ref );
	}
	
	@Override
	protected List<Gui5Ref> unload( Gui5Ref ref ) {
		
		List<Gui5Ref> list = new ArrayList<>();
		// Unloads depth first: each child's subtree is unloaded and collected before this
		// reference itself.
		for ( StructureInfo info : J.iterable( getStructure( ref ) ) ) {
			list.addAll( unload( info.getRef() ) );
		}
		list.addAll( super.unload( ref ) );
		return list;
	}
	
	@Override
	protected void restoreEntry( Gui5EnabledView view ) {
		
	}

	@Override
	protected void updateStructure( Gui5EnabledView view, Gui5EnabledView parent ) {
		
	}

	@Override
	protected Toolbar getToolbar() {
		// No toolbar is shown for the menu tree.
		return null;
	}
}
