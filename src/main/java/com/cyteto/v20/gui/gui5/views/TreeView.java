/*
 * Shows a hierarchy of documents as a client-side tree and lets the user edit it. Each node is a
 * child view keyed by a Gui5Ref, and a private Structure keeps one StructureInfo per loaded node.
 * load walks the child fields of a document through getAllChildren and builds these nodes. Any
 * change to a node marks its parent dirty, and flushInfos writes each dirty node's children as
 * JSON strings into the field treeFieldName/ref of the tree document, which getFieldValue and
 * snapshots hand to the client. Client actions reach performAction, and adds and removals are only
 * queued in the added and removed maps (keyed by parent ref) until save stores documents
 * depth-first, maps temporary refs of new documents to persistent ones, deletes what is still
 * removed and reloads. Expanded state and an optional custom child order are kept in user
 * preferences per document.
 */
package com.cyteto.v20.gui.gui5.views;

import com.cyteto.v20.J;
import com.cyteto.v20.ajax.json.JSONArray;
import com.cyteto.v20.ajax.json.JSONEntity;
import com.cyteto.v20.ajax.json.JSONException;
import com.cyteto.v20.ajax.json.JSONObject;
import com.cyteto.v20.application.BsmException;
import com.cyteto.v20.application.EmergencyFlags;
import com.cyteto.v20.archive.ArchiveManagerContainer;
import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.datastore.DatastoreException;
import com.cyteto.v20.datastore.DuplicateKeyException;
import com.cyteto.v20.datastore.views.VirtualProcesses;
import com.cyteto.v20.document.BackLink;
import com.cyteto.v20.document.ChangeState;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.DocumentValidity;
import com.cyteto.v20.document.DocumentValidityTypes;
import com.cyteto.v20.document.MalformedDocumentLinkException;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.document.template.DocumentTemplate;
import com.cyteto.v20.gui.ListStyle;
import com.cyteto.v20.gui.gui5.GUI5;
import com.cyteto.v20.gui.gui5.Gui5Application;
import com.cyteto.v20.gui.gui5.Gui5Ref;
import com.cyteto.v20.gui.gui5.Gui5Servlet;
import com.cyteto.v20.gui.gui5.action.ActionString;
import com.cyteto.v20.gui.gui5.buffer.CommitBuffer;
import com.cyteto.v20.gui.gui5.buffer.CommitBufferEntry;
import com.cyteto.v20.gui.gui5.json.JSONValue;
import com.cyteto.v20.gui.gui5.protocol.Problem;
import com.cyteto.v20.gui.gui5.protocol.Reply;
import com.cyteto.v20.gui.gui5.protocol.Toolbar;
import com.cyteto.v20.locale.LocalizeableObject;
import com.cyteto.v20.pojo.CanCreateJSON;
import com.cyteto.v20.pojo.FieldName;
import com.cyteto.v20.pojo.Pojos;
import com.cyteto.v20.userpref.UserPreferences;
import com.cyteto.v20.util.StringUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Subclasses must supply getChildFields, getToolbar, updateStructure and restoreEntry; every other
 * hook has a default that can be overridden.
 */
public abstract class TreeView extends Gui5JavascriptView {

    /**
     * Load modes for load(), compared as numbers: LOAD_ONE refills only the given node's direct
     * children, LOAD_EXPANDED descends through expanded nodes, LOAD_ALL descends through every
     * node, and LOAD_ALL_EXPAND also creates every new node as expanded.
     */
    public static final byte LOAD_ONE = 0;
    public static final byte LOAD_EXPANDED = 1;
    public static final byte LOAD_ALL = 2;
    public static final byte LOAD_ALL_EXPAND = 3;


    
    /**
     * One node of the tree as the client sees it; createJSON gives its JSON, and the owning
     * Structure (manager) is told of each change so the parent's children field is rewritten at
     * the next flush. Identity is the ref alone, so two instances for the same ref are equal in
     * sets and maps.
     */
    public class StructureInfo
   implements CanCreateJSON {


      /**
       * Owning Structure; receives the onChange and onChildrenChange calls.
       */
      private Structure manager;
      private StructureInfo parent;
      /**
       * Null while the children are not loaded; an empty set means loaded and childless. Insertion
       * order is kept, and that is the order the client gets.
       */
      private Set<StructureInfo> children;
      /**
       * Set by Structure.unload when an unloaded node had children, so the next addChild(null)
       * knows the client still shows children and rewrites this node's field.
       */
      private boolean hadChildren = false;
      @FieldName( "ref" )
      private final Gui5Ref ref;
      @FieldName( "expanded" )
      private boolean expanded;
      @FieldName( "leaf" )
      private Boolean leaf;
      @FieldName( "icon" )
      private String icon = "images/famfamfam/page.png";
      @FieldName( "href" )
      private String href;
      @FieldName( "color" )
      private String color;
      /**
       * Cache for hashCode, filled from ref on first use.
       */
      private Integer hashCode;

      /**
       * Leaves send only leaf. Other nodes send expanded and, when their children are loaded and
       * empty, an empty children array that marks a loaded, childless node. Unloaded nodes leave
       * children out. Any exception leaves the JSON with whatever was put so far.
       */
      @Override
      public JSONEntity createJSON() {
         JSONObject json = new JSONObject();
         try {
            json.put( "ref", ref );
            if ( leaf != null && leaf ) {
               json.put( "leaf", leaf );
            } else {
               json.put( "expanded", expanded );
               // children may be null!! (unloaded)
               if ( children != null && children.size() <= 0 ) {
                  json.put( "children", new Object[] {} );
               }
            }
            if ( icon != null ) {
               json.put( "icon", icon );
            }
            if ( href != null ) {
               json.put( "href", href );
            }
            if ( color != null ) {
               json.put( "color", color );
            }
         } catch ( Exception ex ) {
         }
         return json;
      }

      /**
       * A null icon keeps the default page icon; leaf stays unset until setLeaf is called.
       */
      protected StructureInfo( Structure manager, Gui5Ref ref, boolean expanded, String icon, String href ) {
         this.manager = manager;
         this.ref = ref;
         this.expanded = expanded;
         this.href = href;
         if ( icon != null ) {
            this.icon = icon;
         }
      }

      /**
       * Null counts as false. The != check compares Boolean objects. When it sees a different
       * value, the value is stored, a leaf is forced to collapse, and the manager marks the parent
       * dirty, because this node's JSON is part of the parent's children field. Returns whether
       * the value was stored.
       */
      public boolean setLeaf( Boolean state ) {
         if ( state == null ) {
            state = false;
         }
         if ( leaf != state ) {
            leaf = state;
            if ( leaf != null && leaf ) {
               expanded = false;
            }
            manager.onChange( this );
            return true;
         }
         return false;
      }


      /**
       * Stores a changed state and reports it through onChange, which dirties the parent and, for
       * an expanded node, makes the child views check for changes; returns false when nothing
       * changed.
       */
      public boolean setExpanded( boolean state ) {

         if ( expanded != state ) {
            expanded = state;
            manager.onChange( this );
            return true;
         }
         return false;
      }
      
      
      public void setColor( String color ) {
         this.color = color;
      }


      public String toString() {
         return Pojos.createJson( this ).toString();
      }


      /**
       * Called with null from load to turn an unloaded child set into an empty loaded one: the
       * node is collapsed, and the fields of this node (if it had children before) and of its
       * parent are marked dirty. Called with a node, it links that node as a child. Only a new
       * entry dirties this node, and the first child also dirties the parent, because this node's
       * JSON then loses the empty children array. Returns true only when the set gained the node.
       */
      protected boolean addChild( StructureInfo info ) {

         if ( children == null ) {
            children = new LinkedHashSet< StructureInfo >();
            if ( info == null ) {
               expanded = false; // or not expandable at all, but setLeaf is confusing in this case
               if ( hadChildren ) {
                  manager.onChildrenChange( this );
               }
               if ( parent != null ) {
                  manager.onChildrenChange( parent );
               }
            }
            // hadChildren only matters for the first call after an unload.
            hadChildren = false;
         }
         if ( info != null ) {
            info.setParent( this );
            if ( children.add( info ) ) {
               manager.onChildrenChange( this );
               if ( children.size() == 1 && parent != null ) {
                  manager.onChildrenChange( parent );
               }
               return true;
            }
         }
         return false;
      }


      /**
       * Expects loaded children; the field is only marked dirty when the node really was a child.
       */
      protected void removeChild( StructureInfo info ) {
         if ( children.remove( info ) ) {
            manager.onChildrenChange( this );
         }
      }


      public boolean getExpanded() {
         return expanded;
      }


      public Gui5Ref getRef() {
         return ref;
      }


      public Set< StructureInfo > getChildren() {
         return children;
      }


      /**
       * Replacing the set does not notify the manager; Structure.unload calls it with null.
       */
      public void setChildren( Set< StructureInfo > children ) {
         this.children = children;
      }


      public StructureInfo getParent() {
         return parent;
      }


      public void setParent( StructureInfo parent ) {
         this.parent = parent;
      }


      /**
       * The ref is final, so the cached hash stays valid while the node sits in a set.
       */
      public int hashCode() {
         if ( hashCode == null ) {
            hashCode = ref.hashCode();
         }
         return hashCode.intValue();
      }


      /**
       * Equality by ref only; expanded, leaf and children are ignored.
       */
      public boolean equals( Object o ) {
         if ( o instanceof TreeView.StructureInfo ) {
            return ref.equals( ( (StructureInfo)o ).ref );
         }
         return false;
      }
   }




   /**
    * Registry of all loaded nodes keyed by ref, with the root under the key null. Every registered
    * node gets a collection field in the tree document, and dirtyInfos names the nodes whose
    * children field must be rewritten before the client reads it.
    */
   private class Structure {

      /**
       * Also holds nodes that are no longer linked to a parent, because unload only clears child
       * sets; load reuses them.
       */
      private Map< Gui5Ref, StructureInfo > all = new HashMap<Gui5Ref, StructureInfo>();
      private Document document;
      /**
       * Selected refs as strings from the client, shared by getSelected and setSelection.
       */
      private ValueList selected = new ValueList();


      /**
       * Needs treeFieldName to be set already, because clear registers the root field through
       * addField.
       */
      protected Structure() {
         document = TreeView.this.getDocument();
         clear();
      }


      /**
       * Removes the field of every registered node, then starts over with a single expanded root
       * whose field is treeFieldName itself.
       */
      protected void clear() {
         for ( StructureInfo info: all.values() ) {
            removeField( info );
         }
         all.clear();
         StructureInfo root = new StructureInfo( this, null, true, null, null );
         all.put( null, root );
         addField( root );
      }


      /**
       * Detaches the loaded children of ref and returns their refs, so load can treat them as
       * children to refresh; the child nodes stay registered in all.
       */
      protected List< Gui5Ref > unload( Gui5Ref ref ) {
         StructureInfo info = all.get( ref );
         List< Gui5Ref > list = new ArrayList<Gui5Ref>();
         for ( StructureInfo child: J.iterable( info.getChildren() ) ) {
            list.add( child.ref );
         }
         info.setChildren( null );
         if ( list.size() > 0 ) {
            info.hadChildren = true;
         }
         return list;
      }


      /**
       * Registers the node and makes sure its field exists; it does not link the node to a parent.
       */
      protected StructureInfo add( StructureInfo info ) {
      	all.put( info.ref, info );
      	addField( info );
      	return info;
      }

      /**
       * Registers info only if it was newly linked as a child. With a null info, this only lets
       * addChild create an empty child set, and it returns null.
       */
      protected StructureInfo add( StructureInfo parent, StructureInfo info ) {
         if ( parent.addChild( info ) ) {
            return add( info );
         }
         return null;
      }


      /**
       * Unlinks the node from its parent and drops its field; its own descendants stay registered.
       */
      protected StructureInfo remove( Gui5Ref ref ) {
         StructureInfo info = all.remove( ref );
         info.getParent().removeChild( info );
     		removeField( info );
         return info;
      }



      /**
       * Fields are collection values; in a non-editable tree they also get the List list style.
       */
      private void addField( StructureInfo info ) {
         String name = getFieldName( info );
         if ( !document.has( name ) ) {
            // collection value
            document.addValue( name, new Value( Value.COLLECTION ) );
         }
         if ( !editable ) {
            document.setProperty( name, "ListStyle", new Value( ListStyle.List ) );
         }
      }


      private void removeField( StructureInfo info ) {
        	String name = getFieldName( info );
        	if ( document.has( name ) ) {
        	   document.removeValue( name );
         }
      }


      /**
       * Marks the node whose children field must be rewritten; the root is recorded under null.
       */
      protected void onChildrenChange( StructureInfo info ) {
         dirtyInfos.add( info.ref );
      }


      /**
       * A node's own JSON lives in its parent's field, so the parent is dirtied. For an expanded
       * node, every child view is also told to check for changes.
       */
      protected void onChange( StructureInfo info ) {
         onChildrenChange( info.getParent() );
         if ( info.getExpanded() ) {
            for ( StructureInfo child: J.iterable( info.getChildren() ) ) {
               // set every child to change, so the parent id is reloaded information from child
               TreeView.this.getView( child.getRef() ).setCheckForChanges( true );
            }
         }

      }

      public StructureInfo get( Gui5Ref ref ) {
         return all.get( ref );
      }


      private ValueList getSelected() {
         return selected;
      }
      
      /**
       * Example: with treeFieldName "ID", the root maps to "ID" and a node with ref
       * TreeEntry/Process/3 maps to "ID/TreeEntry/Process/3". getFieldValue reverses this by
       * taking the text after the first slash.
       */
      private String getFieldName( StructureInfo info ) {
      	return info.ref == null
      		? treeFieldName
      		: treeFieldName + "/" +  info.ref;
         
      }
      
      
      /**
       * Refs of nodes whose field is out of date; filled by onChildrenChange and emptied by
       * flushInfos.
       */
      private Set< Gui5Ref > dirtyInfos = new HashSet<Gui5Ref>();
      
      
      /**
       * For each dirty node that is still registered, writes into its field a list with the JSON
       * string of every child, or a null value while the children are unloaded. Nodes removed in
       * the meantime are skipped, and the set is cleared afterwards.
       */
      public void flushInfos() {
         for ( Gui5Ref ref: dirtyInfos ) {
            StructureInfo info = get( ref );
            if ( info != null ) {
               Set< StructureInfo > children = info.getChildren();
               ValueList list = null;
               if ( children != null ) {
               	list = new ValueList();
               	for ( StructureInfo child: J.iterable( info.getChildren() ) ) {
               	   list.add( child.toString() );
               	}
               }
               Value value = new Value( list );
               String field = getFieldName( info );
               document.set( field, value );
            }
         }
         dirtyInfos.clear();
      }
   }







   /**
    * When false, node fields are shown as plain lists.
    */
   protected boolean editable = true;
   /**
    * Name of the tree field and prefix of every node field; set by the constructor.
    */
   protected String treeFieldName = "ID";
   /**
    * Prefix of every node ref; setExpanded and getExpanded cut it off to get the document link
    * back.
    */
   private String refPrefix = "TreeEntry/";
   /**
    * Every loaded child view by ref, including views of removed entries that a move keeps for
    * their new parent.
    */
   private Map< Gui5Ref, Gui5EnabledView > views = new HashMap<Gui5Ref, Gui5EnabledView>();
   private Structure structure;
   protected boolean saveTreeState = true;
   /**
    * Pending removals since the last save or reload: parent ref to the removed child views.
    * addEntry cancels a matching entry instead of recording an add.
    */
   private Map< Gui5Ref, Map< Gui5Ref, Gui5EnabledView > > removed = new HashMap<Gui5Ref, Map<Gui5Ref, Gui5EnabledView>>();
   /**
    * Pending additions since the last save or reload: parent ref to the added child views, in
    * insertion order. getChildList shows them under the parent before they are saved.
    */
   private Map< Gui5Ref, Map< Gui5Ref, Gui5EnabledView > > added = new HashMap<Gui5Ref, Map<Gui5Ref, Gui5EnabledView>>();
   /**
    * Parents whose pending additions no longer protect those entries from deletion in
    * getRemovableEntries, because the parent itself was removed.
    */
   private Set< Gui5Ref > ignoreAdded = new HashSet<Gui5Ref>();
	/**
	 * Ancestor refs loaded by loadParentStructure; isReadOnlyNode reports them as unchangeable.
	 */
	private Set< Gui5Ref > fixedNodes = new HashSet<Gui5Ref>();
	/**
	 * Static, so the numbers of temporary refs are shared by all tree views in the class loader.
	 */
	private static int newRefSeed = 1;
	/**
	 * Hash code of an unsaved document to the number in its temporary ref; updateNewRefs moves the
	 * entry when the hash code changes.
	 */
	private Map< Integer, Integer > newRefs = new HashMap<Integer, Integer>();
	private UserPreferences userPrefs;
	/**
	 * Put in front of every preference name, so different trees keep separate settings.
	 */
	private String userPrefPrefix;
	
	
	/**
	 * The tree's own document gets a "Root" list with the given root documents and an empty tree
	 * field. The Structure is built last, because it reads treeFieldName and the document.
	 */
	public TreeView(
	   Gui5Application application,
	   Gui5Ref ref,
	   String fieldName,
		String userPrefPrefix,
	   Document ... rootDocs
   ) {
	   super( application, ref );
		treeFieldName = fieldName;
		ValueList rootList = new ValueList();
		for ( Document root: rootDocs ) {
			rootList.add( root );
		}
		getDocument().addValue( "Root", new Value( rootList ) );
      getDocument().set( treeFieldName, new Value( Value.COLLECTION ) );
		userPrefs = application.getComponentOfType( UserPreferences.class );
      this.userPrefPrefix = userPrefPrefix;
      structure = new Structure();
	}

	
	/**
	 * Refs created before the call keep the old prefix.
	 */
	protected void setRefPrefix( String prefix ) {
	   refPrefix = prefix;
	}


   /**
    * A node field that is still null means the node's children were never loaded, so they are
    * loaded on demand with LOAD_ONE. Unless the view is checking for changes, pending node changes
    * are flushed first, so every tree field returns current data.
    */
   @Override
   public Value getFieldValue( String name ) {
      if ( name.startsWith( treeFieldName + "/" ) && super.getFieldValue( name ).isNull() ) {
         Gui5Ref ref = new Gui5Ref( StringUtils.afterFirst( name, "/" ) );
         Document document = views.get( ref ).getDocument();
         load( document, LOAD_ONE );
      }
      if ( !getCheckForChanges() && name.startsWith( treeFieldName  ) ) {
         structure.flushInfos();
      }
      return super.getFieldValue( name );
   }


   /**
    * Gets the children structure of the given node. 
    */
	public Set< TreeView.StructureInfo > getStructure( Gui5Ref ref ) {
	   return getStructure( ref, false );
	}

	
   /**
    * With load set, unloaded children of ref are loaded first. The result is null for an unknown
    * ref or for unloaded children; otherwise it is the live child set.
    */
   protected Set< TreeView.StructureInfo > getStructure( Gui5Ref ref, boolean load ) {
      StructureInfo info = structure.get( ref );
      if ( load && info.getChildren() == null ) {
         Document document = views.get( ref ).getDocument();
         load( document, LOAD_ONE );
      }
	   return ( info == null ) ? null : info.getChildren();
	}

	
	/**
	 * Node fields hold JSON for the client and have no display value; index errors from the
	 * superclass also give null.
	 */
	public LocalizeableObject getDisplayValue( String fieldName ) {
      if ( fieldName.startsWith( treeFieldName + "/" ) ) {
         return null;
      }
      try {
         return super.getDisplayValue( fieldName );
      } catch ( ArrayIndexOutOfBoundsException ex ) {
         // nop
         return null;
      }
	}

	
	public boolean isFieldEnabled( String name ) {
	   return true;
	}

	
	public boolean isNullAllowed( String fieldName ) {
	   return true;
	}

	
	public boolean hasOptions( String fieldName ) {
	   return false;
	}

	
	public boolean hasField( String name ) {
	   return super.hasField( name );
	}
	

   /**
    * The tree has no per-field actions; only the toolbar is sent.
    */
   public void createActions( Gui5Application application, Gui5Ref ref, Reply reply ) {
      updateToolbar( reply );
   }

   
   /**
    * Sends the subclass toolbar under the tree's ref; a null toolbar sends nothing.
    */
   public void updateToolbar( Reply reply ) {
      com.cyteto.v20.gui.gui5.protocol.Value toolbar = getToolbar();
      if ( toolbar != null ) {
         reply.getValues().addValue( getRef(), toolbar );
      }
   }
   
   
   /**
    * Client actions and their parameters: expand and collapse take node; nodemove takes node, old
    * parent, new parent and idx; Create takes Field, an optional Type and Selection; Remove takes
    * Selection; Reload takes an optional force flag. Any other action goes to the superclass.
    */
   public void performAction( Gui5Application application, String action, Gui5Ref ref, String fieldName, Map< String, Value > params, Reply reply ) {
      if ( action.equals( "expand" ) ) {
         setExpanded( new Gui5Ref( params.get( "node" ).stringValue() ), true );
      } else if ( action.equals( "collapse" ) ) {
         setExpanded( new Gui5Ref( params.get( "node" ).stringValue() ), false );
      } else if ( action.equals( "nodemove" ) ) {
         Gui5Ref entryRef = new Gui5Ref( params.get( "node" ).stringValue() );
         Gui5Ref sourceRef = new Gui5Ref( params.get( "old" ).stringValue() );
         Gui5Ref targetRef = new Gui5Ref( params.get( "parent" ).stringValue() );
         int index = params.get( "idx" ).intValue();
         moveEntry( entryRef, sourceRef, targetRef, index, reply );
         // After a move, the client's selection may no longer fit the tree, so it is emptied.
         structure.getSelected().clear();
      } else if ( action.equals( "expandAll" ) ) {
         expandAll( reply );
      } else if ( action.equals( "collapseAll" ) ) {
         collapseAll( reply );
      } else if ( action.equals( "Create" ) ) {
         String field = params.get( "Field" ).stringValue();
         Value value = params.get( "Type" );
         String type = value != null ? value.stringValue() : null;
         ValueList selection = getSelection( params );
         addEntries( selection, field, type, reply );
      } else if ( action.equals( "Remove" ) ) {
         ValueList selection = getSelection( params );
         removeEntries( selection );
      } else if ( action.equals( "Save" ) ) {
         clearProblems( reply, getRef() );
         save();
         updateToolbar( reply );
      } else if ( action.equals( "SaveAndClose" ) ) {
         clearProblems( reply, getRef() );
         save();
         // save leaves documents that could not be stored unsaved, so the view stays open with an
         // updated toolbar instead of closing.
         if ( hasUnsavedData( true ) ) {
            updateToolbar( reply );
         } else {
            close();
         }
      } else if ( action.equals( "Reload" ) ) {
         Value force = params.get( "force" );
         if (
               ( force != null && force.booleanValue() )
               || requestReload(forceRequestReload(), forceRequestReload())
         ) {
            clearProblems( reply, getRef() );
            reload();
            updateToolbar( reply );
         }
      } else {
         super.performAction( application, action, ref, fieldName, params, reply );
      }
   }
   
   
   /**
    * Writes pending node changes into the tree fields so the snapshot taken by the superclass
    * contains them.
    */
   @Override
   protected void beforeSnapshot() {
      structure.flushInfos();
      super.beforeSnapshot();
   }


   /**
    * Only the tree field has a selection; every other name gives null.
    */
   public ValueList getSelected( String name ) {
      if ( name.equals( treeFieldName ) ) {
         return structure.getSelected();
      } else {
         return null;
      }
   }


   /**
    * Replaces the selection with the strings of the client's JSON array. Entries that cannot be
    * read as strings are skipped, and a null array leaves the selection empty.
    */
   public void setSelection( JSONValue value ) {
      if ( value.getName().equals( treeFieldName ) ) {
         ValueList selected = structure.getSelected();
         selected.clear();
         JSONArray current = (JSONArray)value.getValue();
         if ( current != null ) {
            for ( int i = 0; i < current.length(); i++ ) {
               try {
                  selected.add( current.getString( i ) );
               } catch ( JSONException ex ) {
                  // nop
               }
            }
         }
      }
   }
   

	/**
	 * Keeps only selected refs that have a loaded view, so later steps can rely on getView for
	 * them.
	 */
	protected ValueList getSelection( Map< String, Value> params ) {
		ValueList selection = new ValueList();
		for ( Value refValue: params.get( "Selection" ).collectionValue() ) {
			Gui5Ref entryRef = new Gui5Ref( refValue.stringValue() );
			if ( getView( entryRef ) != null ) {
				selection.add( refValue );
			}
		}
		return selection;
	}
	
	
	/**
	 * Builds the structure below document according to mode. A document without a view maps to the
	 * root entry (key null), which always counts as expanded. LOAD_ONE first unloads the node and
	 * then refills it, reusing existing StructureInfo objects so their subtrees and expanded state
	 * survive. Other modes recurse into each child with the same mode. Example: in LOAD_EXPANDED a
	 * collapsed node fails both 1 >= 2 and the expanded test, so only afterEntryLoad runs.
	 */
	final protected void load( Document document, byte mode ) {
		Gui5EnabledView view = getView( document );
		Gui5Ref ref = ( view != null ) ? view.getRef() : null;
		StructureInfo parent = structure.get( ref );
		boolean expanded = ref == null || mode >= LOAD_ALL_EXPAND || parent.getExpanded();
		
		if ( mode == LOAD_ONE || mode >= LOAD_ALL || mode >= LOAD_EXPANDED && expanded ) {
			// Refs that were children before the unload; they take the refresh branch below even
			// though their nodes still exist.
			List< Gui5Ref > reload = ( mode == LOAD_ONE ) ? unload( ref ) : new ArrayList< Gui5Ref >();

			ValueList children = getAllChildren( document );
			// When the root has a single child, that child's ancestors (from prepareParentNode)
			// are loaded, and the child is attached under the nearest one instead of the root.
			// With the default prepareParentNode, this gives the root and nothing changes.
			if ( ref == null && children.size() == 1 ) {
			   StructureInfo info;
			   {
               beforeLoadParentStructure();
               info = loadParentStructure( getDocument( children.get( 0 ).documentLinkValue() ) );
            }
			   parent = info;
			}
			for ( Value child: children ) {
				StructureInfo info;
				DocumentLink childLink = child.documentLinkValue();
   			// Values without a document link are read as ref strings.
   			Gui5Ref childRef = childLink != null ? getRef( childLink ) : new Gui5Ref( child.stringValue() );
				// A node that is already known and is not being refreshed is only linked under
				// this parent again.
				if ( (info = structure.get( childRef )) != null && !reload.contains( childRef ) ) {
				   structure.add( parent, info );
				} else {
   					Gui5EnabledView childView = getView( childRef );
                  // A child with neither a view nor a link cannot be shown and is skipped.
                  if ( childView != null || childLink != null ) {
      		         try {
      		            Document childDoc = ( childView != null ? childView.getDocument() : application.load( childLink ) );
      		            // Child views check for changes only while their parent is expanded.
      		            getView( childDoc, expanded );
      		         
      		            // avoid reloading of children
      	               if ( info == null ) {
       	               // New nodes are expanded in LOAD_ALL_EXPAND or when getExpanded says so.
       	               // Only stored documents get an href, built as "#!/" plus the document link.
       	               info = new StructureInfo(
       	                  structure,
       	                  childRef,
       	                  mode >= LOAD_ALL_EXPAND || getExpanded( childRef ),
       	                  getIcon( childDoc ),
       	                  childDoc.getChangeState().isPersistent() ? "#!/" + childDoc.createDocumentLink() : null
       	               );
       	               info.setColor( getColor( childRef ) );
      	            }
       	            structure.add( parent, info );
       	            
      		            // Deeper modes compute the leaf flag and recurse. LOAD_ONE sets it only
      		            // for unsaved children; stored children keep leaf unset, so createJSON
      		            // sends them as non-leaf nodes without children, and getFieldValue fills
      		            // them in when their field is requested. getLeaf gives null for unloaded
      		            // children, which setLeaf stores as false.
      		            if ( mode > LOAD_ONE ) {
      		               info.setLeaf( getLeaf( childRef ) );
                        load( childDoc, mode );
      		            } else {
                        if ( childDoc.getChangeState().notPersistent() ) {
                           info.setLeaf( getLeaf( childRef ) );
                        }
                     }

                  } catch ( DataNotFoundException ex ) {
                     // A child whose document cannot be found is logged and left out of the tree.
                     application.log( ex );
                  }
	         		}
				   }

			}
	      // The root has no leaf state; a loaded node is a leaf when no child was linked to it.
	      if ( ref != null ) {
	         parent.setLeaf( getLeaf( ref ) );
	      }
         // fix empty collections
      	structure.add( parent, null );
		}
		// Runs on every call, also when the mode skipped this node.
		afterEntryLoad( view );
	}
	/**
	 * Prefers the document already bound to the link and otherwise asks the application; a null
	 * link or a BsmException gives null.
	 */
	private Document getDocument( DocumentLink link ) {
	   Document document = null;
	   if ( link != null ) {
	      document = link.checkDocument();
	      if ( document == null ) {
            try {
               document = application.getDocument( link );
            } catch ( BsmException ex ) {
            }
	      }
	   }
      return document;
	}
	


	/**
	 * Works only when the emergency flag is set and prepareParentNode returns a parent. Each
	 * ancestor is marked read-only, gets a view and an expanded node, and is attached under its
	 * own parent, up to the root. Returns the ancestor directly above current, or the root when
	 * there is none. Example: for C with parents B and A, A is attached to the root and B to A,
	 * and B is returned, so load puts C under B.
	 */
	protected StructureInfo loadParentStructure( Document current ) {
	   if ( current != null && EmergencyFlags.showParentTreeStructure ) {
   		current = prepareParentNode( current );
   		if ( current != null ) {
   		   Gui5Ref parentRef = getRef( current.createDocumentLink() );
            fixedNodes.add( parentRef );
   		   getView( current );
   	      StructureInfo parent = new StructureInfo( structure, parentRef, true, getIcon( current ), "#!/" + current.createDocumentLink() );
   	      parent.setColor( getColor( parentRef ) );
   	      StructureInfo nextParent = loadParentStructure( current );
         	structure.add( nextParent, parent );
         	return parent;
   		}
	   }
		return structure.get( null );
	}
	
	

	/**
	 * Overridable entry to Structure.unload; load uses it for LOAD_ONE.
	 */
	protected List< Gui5Ref > unload( Gui5Ref ref ) {
	   return structure.unload( ref );
	}

		
	final protected void setExpanded( Gui5Ref ref, boolean state ) {
	   setExpanded( ref, state, false );
	}

	/**
	 * The incoming ref may be the persistent ref of a node saved in this session: getOldRef gives
	 * the form used for the preference link, and getMapping gives the key used in the structure.
	 * allowExpandAll can stop a deep expansion but never a collapse. A real change goes to the
	 * cache hook and, if saveTreeState and beforeSaveExpanded allow it, to the "expanded"
	 * preference of the linked document, stored as "true" or removed. Deep calls load the children
	 * of every node they reach and recurse, whether or not the node changed.
	 */
	final protected void setExpanded( Gui5Ref ref, boolean state, boolean deep ) {

	   String refString = ( ref == null ) ? null : getOldRef( ref ).toString();
	   ref = getMapping( ref );
		
		StructureInfo info = structure.get( ref );
		if ( info != null && ( !deep || !state || allowExpandAll( ref ) ) ) {
			if ( info.setExpanded( state ) ) {
	         setCachedExpanded( ref, state );
	         if ( saveTreeState && beforeSaveExpanded( ref ) ) {
	         	try {
   					DocumentLink link = new DocumentLink( StringUtils.after( refString, refPrefix ) );
	               // expanded string is created by simple JSON translation
   					setUserPref( link, "expanded", state ? "" + state : null );
	         	} catch ( MalformedDocumentLinkException ex ) {
	         	   // nop - may be a temporary created document
	         	}
	         }
	      }
			if ( deep ) {
				for ( StructureInfo child: getStructure( ref, true ) ) {
				   setExpanded( child.ref, state, deep );
				}
			}
		}
	}
	

	/**
	 * Hook to keep expanded states outside the structure; getExpanded reads them back through
	 * getCachedExpanded, which returns null here.
	 */
	protected void setCachedExpanded( Gui5Ref ref, boolean state ) {
	   
	}
	

	protected Boolean getCachedExpanded( Gui5Ref ref ) {
	   return null;
	}
	
	
	/**
	 * Can stop a deep expansion of a node; collapsing ignores it.
	 */
	protected boolean allowExpandAll( Gui5Ref ref ) {
	   return true;
	}
	

	/**
	 * beforeSaveExpanded and beforeLoadExpanded decide per node whether the expanded preference is
	 * written or read.
	 */
	protected boolean beforeSaveExpanded( Gui5Ref ref ) {
		return true;
	}
	

	protected boolean beforeLoadExpanded( Gui5Ref ref ) {
		return true;
	}
	

	/**
	 * Determines whether a node may not be changed at all.
	 * 
	 * @param entryRef ref of the node
	 * @return true, if node may not be changed at all
	 */
	public boolean isReadOnlyNode( Gui5Ref entryRef ) {
		return fixedNodes.contains( entryRef );
	}

	
	/**
	 * Creates one child under each selected node that is not read-only. Parents are reloaded only
	 * after all children are created, and before the new entries' own loads, because load needs
	 * the new child's StructureInfo, which the parent's reload creates. Returns the created views.
	 */
	final protected List< Gui5EnabledView > addEntries( ValueList entries, String field, String type, Reply reply ) {
		List< Gui5EnabledView > created = new ArrayList<Gui5EnabledView>();
		Set< Gui5EnabledView > changed = new HashSet< Gui5EnabledView >();
		for ( Value entry: entries ) {
			Gui5Ref entryRef = new Gui5Ref( entry.stringValue() );
			if ( !isReadOnlyNode( entryRef ) ) {
				Gui5EnabledView parentView = getView( entryRef );
				Gui5EnabledView childView = addEntry( parentView, field, type );
				if ( childView != null ) {
					created.add( childView );
					changed.add( parentView );
				}
			}
		}
		for ( Gui5EnabledView view: changed ) {
			reload( view );
			afterChildAdd( view );
		}
		for ( Gui5EnabledView view: created ) {
			load( view.getDocument() );
		}
		return created;
	}
	
	
	/**
	 * Queues the removal of each selected entry whose parent exists, is not read-only and passes
	 * isRemovable. Nodes directly under the root have the parent ref null, which has no view, so
	 * they are skipped. Each affected parent is reloaded and the selection is emptied.
	 */
	final protected void removeEntries( ValueList entries ) {
		Set< Gui5Ref > changed = new HashSet< Gui5Ref >();
		for ( Value entry: entries ) {
			Gui5Ref entryRef = new Gui5Ref( entry.stringValue() );
			if ( !isReadOnlyNode( entryRef ) ) {
				Gui5EnabledView parentView = getParentView( entryRef );
				Gui5EnabledView entryView = getView( entryRef );
				if ( parentView != null &&
				     !isReadOnlyNode( parentView.getRef() ) &&
				     isRemovable( entryView ) ) {
					removeEntry( entryView, parentView );
					changed.add( parentView.getRef() );
				}
			}
		}
		for ( Gui5Ref ref: changed ) {
		   Gui5EnabledView view = getView(ref);
		   // A parent removed in the same batch is no longer in views and is not reloaded.
		   if (view != null) {
		      reload(view);
		   }
		}
		structure.getSelected().clear();
	}
	
	
	/**
	 * getCollectionField may name a different field for the child's type. The document is created
	 * only if the parent view has that field; otherwise, or when createDocument returns null,
	 * nothing is added and null is returned. The new entry is only queued in added until save.
	 */
	public final Gui5EnabledView addEntry( Gui5EnabledView parentView, String field, String type ) {
		Document parentDocument = parentView.getDocument();
		
		String fieldByType = getCollectionField( parentDocument.getType(), type );
		if ( fieldByType != null && !fieldByType.equals( field ) ) {
			field = fieldByType;
		}
		
		if ( parentView.hasField( field ) ) {
			Document newEntry = createDocument( parentDocument, field, type );
			if ( newEntry != null ) {
   			Gui5EnabledView newView = getView( newEntry );
   			addEntry( parentView, newView );
   			return newView;
			}
		}
		return null;
	}
	
	
	/**
	 * Hook for creating the child document; the type is ignored here.
	 */
	protected Document createDocument( Document parent, String field, String type ) {
	   return parent.createNew( field );
	}


	public final void addEntry( Gui5EnabledView parentView, Gui5EnabledView entry ) {
	   addEntry( parentView, entry, false );
	}
	
	
	/**
	 * An entry still queued for removal from this parent is only taken out of removed, so the add
	 * and the remove cancel out; otherwise it is queued in added. The parent is expanded to show
	 * the new entry, and pending additions inside the entry's loaded subtree count again at save.
	 */
	public final void addEntry( Gui5EnabledView parentView, Gui5EnabledView entry, boolean isMove ) {
		
		Gui5Ref parentRef = parentView.getRef();
		Gui5Ref entryRef = entry.getRef();
		
		boolean wasRemoved = false;
		Map<Gui5Ref, Gui5EnabledView> removedEntries = removed.get(parentRef);
		if ( removedEntries != null ) {
   		wasRemoved = removedEntries.remove( entryRef ) != null;
		}
		if ( !wasRemoved ) {
			Map< Gui5Ref, Gui5EnabledView > list = added.get( parentRef );
			if ( list == null ) {
				list = new LinkedHashMap< Gui5Ref, Gui5EnabledView >();
				added.put( parentRef, list );
			}
			list.put( entryRef, entry );
		}
		views.put( entryRef, entry );
		setExpanded( parentRef, true );
		includeAdd( entryRef );

		afterAdd( entry, parentView, isMove );
	}
	
	
	public final void removeEntry( Gui5EnabledView entry, Gui5EnabledView parent ) {
	   removeEntry( entry, parent, false );
	}


   /**
    * Works like addEntry in reverse: an entry still queued as added under this parent is only
    * taken out of added; otherwise its view is queued in removed. A move keeps the view in views
    * for its new parent. A plain removal drops it and marks the pending additions in its subtree
    * so they no longer protect entries from deletion.
    */
   public final void removeEntry( Gui5EnabledView entry, Gui5EnabledView parent, boolean isMove ) {
		Gui5Ref parentRef = parent.getRef();
		Gui5Ref entryRef = entry.getRef();
		boolean wasAdded = false;
		
		Map<Gui5Ref, Gui5EnabledView> addedEntries = added.get(parentRef);
		if ( addedEntries != null ) {
   		wasAdded = addedEntries.remove( entryRef ) != null;
		}
		if ( !wasAdded ) {
			Map< Gui5Ref, Gui5EnabledView > list = removed.get( parentRef );
			if ( list == null ) {
				list = new HashMap< Gui5Ref, Gui5EnabledView >();
				removed.put( parentRef, list );
			}
			list.put( entryRef, isMove ? views.get( entryRef ) : views.remove( entryRef ) );
		}

		if ( !isMove ) {
   		views.remove( entryRef );
   		ignoreAdd( entryRef );
		}
		
		afterRemove( entry, parent, isMove );
	}
	

	/**
	 * Walks the loaded subtree and records only refs that have pending additions.
	 */
	private void ignoreAdd( Gui5Ref ref ) {
		if ( added.containsKey( ref ) ) {
			ignoreAdded.add( ref );
		}
		for ( StructureInfo info: J.iterable( getStructure( ref ) ) ) {
			ignoreAdd( info.getRef() );
		}
	}
	
	
	/**
	 * Undoes ignoreAdd over the loaded subtree.
	 */
	private void includeAdd( Gui5Ref ref ) {
		ignoreAdded.remove( ref );
		for ( StructureInfo info: J.iterable( getStructure( ref ) ) ) {
			includeAdd( info.getRef() );
		}
	}
	
	
	/**
	 * The old parent's custom order, or its child list, is used only to report the old index to
	 * afterEntryMove. changeOrder runs before the entry is queued under the new parent, so an
	 * order freshly built for the new parent does not contain the entry yet. Parents are reloaded
	 * last.
	 */
	final protected void moveEntry( Gui5Ref entryRef, Gui5Ref oldParentRef, Gui5Ref newParentRef, int index, Reply reply ) {
		Gui5EnabledView oldParent = getView( oldParentRef );
		Gui5EnabledView newParent = getView( newParentRef );
		Gui5EnabledView entry = getView( entryRef );


		if ( newParent != null && checkMove( entry, oldParent, newParent ) ) {
			Document oldParentDocument = oldParent.getDocument();
			Document entryDocument = entry.getDocument();
	
			ValueList oldOrder = getOrder( oldParentDocument );
			if ( oldOrder == null ) {
   			oldOrder = getAllChildren( oldParentDocument );
			}
			int oldIndex = oldOrder.find( new Value( entryDocument ) );
			
			boolean changed = changeOrder( entry, newParent, oldParent, index );
			boolean parentChanged = false;
			if ( !oldParentRef.equals( newParentRef ) ) {
				removeEntry( entry, oldParent, true );
				addEntry( newParent, entry, true );
				parentChanged = true;
			}
			
			afterEntryMove( entryRef, oldParentRef, newParentRef, oldIndex, index );
			
			// don't do it before because of the events which may clear added and removed
			if ( parentChanged ) {
	         reload( oldParent );
			}
			if ( changed ) {
				reload( newParent );
			}
		}
	}
	
	
	/**
	 * A read-only entry or target refuses the move. When the parent types match by J.equal, the
	 * move is allowed, except that "Process" parents must also have equal keys. When the types do
	 * not match, some child field of the new parent's type must allow the entry's type.
	 */
	protected boolean checkMove( Gui5EnabledView entry, Gui5EnabledView oldParent, Gui5EnabledView newParent ) {
		if ( isReadOnlyNode( entry.getRef() ) || isReadOnlyNode( newParent.getRef() ) ) {
			return false;
		} else {
			Document oldParentDocument = oldParent.getDocument();
			Document newParentDocument = newParent.getDocument();
			Document entryDocument = entry.getDocument();

			if ( newParentDocument == null ) {
				// no root move
				return false;
			}
			
			String oType = oldParentDocument.getType();
			String nType = newParentDocument.getType();
			if ( J.equal( oType, nType ) ) {
				if ( J.equal( nType, "Process" ) ) {
					return newParentDocument.equalKeys( oldParentDocument );
				} else {
					return true;
				}
			} else {
			   String eType = entryDocument.getType();
			   for ( String field: getChildFields( nType ) ) {
			      if ( isDocumentTypeAllowed( newParentDocument, field, eType ) ) {
			         return true;
			      }
			   }
			   return false;
			}
		}
	}
	

	protected boolean isDocumentTypeAllowed( Document parent, String field, String type ) {
	   String allowed = parent.getField( field ).getAllowedDocumentType();
	   return J.equal( type, allowed );
	}


	/**
	 * A false beforeSave stops everything. New documents are stored depth-first from the root,
	 * then removals are deleted, orders saved, the whole tree reloaded if no loaded document is
	 * still unsaved, and the parents of new entries expanded. Views the commit buffer still lists
	 * but the tree no longer has are dropped at the end.
	 */
	final protected void save() {

	   if ( !beforeSave() ) {
	      return;
	   }

	   // Collected before saving, because saving takes stored entries out of added, and added is
	   // what keeps moved entries from being deleted.
	   Set< Gui5EnabledView > toRemove = getRemovableEntries();
		
		Map< Gui5Ref, Document > newElements = new HashMap< Gui5Ref, Document >();
		saveChildren( null, newElements, null );

      Map< Gui5Ref, Gui5Ref > changedRefs = new HashMap< Gui5Ref, Gui5Ref >( newElements.size() );
		for ( Gui5Ref ref: newElements.keySet() ) {
			// The persistent ref is computed before addMapping, because getRef applies the mapping
			// and would otherwise return the temporary ref again.
			Gui5Ref newRef = getRef( newElements.get( ref ) );
			changedRefs.put( ref, newRef );
			addMapping( ref, newRef );
		}

		delete( toRemove );
		
		saveOrder();
		afterSave( changedRefs );
		
		// A reload drops every unsaved document from the tree, so it only happens when none is
		// left.
		if ( isReloadable( null ) ) {
			reload();
		}

      // getOldRef gives the persistent form, which setExpanded maps back to the structure key; the
      // root's null ref stays null.
      for ( Gui5Ref ref: changedRefs.keySet() ) {
         Gui5Ref pRef = getParentRef( ref );
         setExpanded( getOldRef( pRef ), true );
      }

      // drop buffered entries of views which are no longer part of the tree
      cleanupBuffer();
   }
	
	
	/**
	 * False when the node's document or that of any loaded descendant is unsaved; the root, passed
	 * as null, is not checked itself.
	 */
	private boolean isReloadable( Gui5Ref ref ) {
	   boolean reloadable = true;
	   if ( ref != null && getView( ref ).getDocument().getChangeState().notPersistent() ) {
   		reloadable = false;
	   }
	   Set< StructureInfo > infos = getStructure( ref );
	   if ( infos != null ) {
   	   for ( StructureInfo info: infos ) {
   	      if ( !isReloadable( info.getRef() ) ) {
   	         reloadable = false;
   	      }
   	   }
	   }
	   return reloadable;
	}

	
	/**
	 * Persistent ref to the temporary ref a node had before its first save; getMapping reads it so
	 * saved documents keep their tree key.
	 */
	private Map< Gui5Ref, Gui5Ref > refMap = new HashMap< Gui5Ref, Gui5Ref >();
	/**
	 * Temporary ref to the persistent ref it received when saved; getOldRef reads it.
	 */
	private Map< Gui5Ref, Gui5Ref > oldRefs = new HashMap< Gui5Ref, Gui5Ref >();
	/**
	 * Filled lazily by getCommitBuffer.
	 */
	private CommitBuffer commitBuffer;


	/**
	 * Records both directions; removeViews drops both when the node is deleted.
	 */
	protected void addMapping( Gui5Ref oldRef, Gui5Ref newRef ) {
	   oldRefs.put( oldRef, newRef );
		refMap.put( newRef, oldRef );
	}


	/**
	 * Persistent ref to tree key; refs without a mapping pass through.
	 */
	final protected Gui5Ref getMapping( Gui5Ref ref ) {
		Gui5Ref old = refMap.get( ref );
		return old != null ? old : ref;
	}
	
	
	/**
	 * Tree key to persistent ref; refs without a mapping pass through.
	 */
	final protected Gui5Ref getOldRef( Gui5Ref ref ) {
		Gui5Ref old = oldRefs.get( ref );
		return old != null ? old : ref;
	}


   /**
    * Starts from every removable view queued in removed, then spares views queued in added under
    * parents not in ignoreAdded, which keeps moved entries alive. Example: moving X from P to Q
    * queues X in removed[P] and added[Q], so X is not deleted unless Q was removed as well.
    */
   private Set<Gui5EnabledView> getRemovableEntries() {
      Set< Gui5EnabledView > toRemove = new HashSet< Gui5EnabledView >();
		for ( Map< Gui5Ref, Gui5EnabledView > list: removed.values() ) {
			for ( Gui5EnabledView view: list.values() ) {
				if ( isRemovable( view ) ) {
					toRemove.add( view );
				}
			}
		}
		for ( Gui5Ref parentRef: added.keySet() ) {
			if ( !ignoreAdded.contains( parentRef ) ) {
				for ( Gui5EnabledView view: added.get( parentRef ).values() ) {
				   toRemove.remove( view );
				}
			}
		}
      return toRemove;
   }

   
   /**
    * For each view, this deletes the document, closes its dock entry, removes its link from the
    * parent's back-link collection, and drops the views, mappings and buffer entries of its loaded
    * subtree. Only then is the node unlinked, because removeViews walks the structure. A failed
    * delete puts the entry back, marks the document invalid with the error and reports problems.
    * removed is emptied either way.
    */
   private void delete( Set<Gui5EnabledView> toRemove ) {
      for ( Gui5EnabledView view : toRemove ) {
         Gui5Ref ref = view.getRef();
         Document document = view.getDocument();
         try {
            document.delete( ArchiveManagerContainer.DEFAULT );
            ((Gui5Application)application).getDock().remove( ActionString.open( ref ) );
            cleanupParentBackLink( view );
            CommitBuffer commitBuffer = ( (Gui5Application)application ).getCommitBuffer();
            removeViews( ref, commitBuffer );
            structure.remove( ref );
         } catch ( BsmException ex ) {
            restore( view );
            // restoreEntry will set properties again, validity will be created new
            DocumentValidity validity = document.getValidity( true );
            validity.invalidateDocument( DocumentValidityTypes.INVALID, ex.getMessageObject() );
            application.log( ex, "could not remove '" + document + "'" );
            for ( Problem problem : Gui5Servlet.createProblemsForValidity(
               (Gui5Application)application, view.getRef(), document.names(), validity ) ) {
               addProblem( problem, view );
            }
         }
      }
      removed.clear();
   }
   
   
   /**
    * Refs that the commit buffer lists under this tree but that no longer have a view are dropped
    * from the buffer and from the values of the current reply.
    */
   private void cleanupBuffer() {
      Reply reply = ((Gui5Application)application).getCurrentTransaction();

      CommitBuffer buffer = getCommitBuffer();
      Set< Gui5Ref > childRefs = buffer.getChildren( getRef() );
      if ( childRefs != null ) {
         // remove all refs which are still available in rows
         for ( Gui5Ref ref : views.keySet() ) {
            childRefs.remove( ref );
         }
         
         // the remaining refs are no longer part of the tree
         for ( Gui5Ref ref : childRefs ) {
            buffer.remove( ref );
            // free protocol data
            reply.getValues().remove( ref );
         }
      }
   }
	
	
   /**
    * Among the back links of the child document, the first one whose link field points to the
    * parent gets the child's link removed from the parent's back-link collection; the loop stops
    * there.
    */
   private void cleanupParentBackLink( Gui5EnabledView view ) {

      Gui5EnabledView parentView = getParentView( view.getRef() );
      if ( parentView != null ) {
         // find backlink in parent which points to the document
         DocumentLink parentLink = parentView.getDocument().createDocumentLink();
         for ( Object entry : BackLink.getBackLinks( view.getDocument() ) ) {
            BackLink backLink = (BackLink)entry;
            Value value = view.getFieldValue( backLink.getLinkField() );
            // document link value
            if ( value.getType() == Value.DOCUMENT_LINK && value.documentLinkValue().equals( parentLink ) ) {
               parentView.getFieldValue( backLink.getBackLinkField() ).collectionValue().remove( new Value( view.getDocument().createDocumentLink() ) );
               return;
            }
         }
      }
   }
	
	
   /**
    * Recurses through the loaded subtree of ref; entryRemoved runs for each ref.
    */
   private final void removeViews( Gui5Ref ref, CommitBuffer commitBuffer ) {
      views.remove( ref );
      Gui5Ref newRef = oldRefs.remove( ref );
      if ( newRef != null ) {
         refMap.remove( newRef );
      }
      CommitBufferEntry entry = commitBuffer.get( ref );
      if ( entry != null ) {
         commitBuffer.remove( ref );
      }
      entryRemoved( ref );
      for ( StructureInfo info: J.iterable( getStructure( ref ) ) ) {
         removeViews( info.ref, commitBuffer );
      }
   }
	

	/**
	 * Can be overriden to determine whether an entry can be removed. Does
	 * only used, if save is called. 
	 * 
	 * @param view to remove
	 * @return true, if entry can be removed, false is entry can only be hold from GC
	 */
	protected boolean isRemovable( Gui5EnabledView view ) {
		return true;
	}


	/**
	 * Saves the loaded children of parentRef and then their children, depth first, and returns the
	 * direct children that could not be saved. newElements collects temporary ref to document for
	 * each newly stored document; processStates keeps the states of Process documents that were
	 * only marked as saved. Unloaded subtrees are not visited. Top-level nodes have no parent
	 * view, so updateStructure runs only below them.
	 */
	private final List< Gui5EnabledView > saveChildren(
		Gui5Ref parentRef,
		Map< Gui5Ref, Document > newElements,
		Map< Gui5Ref, ChangeState > processStates
	) {
		
		if ( parentRef == null ) {
			parentRef = null;
		}
		Gui5EnabledView parentView = getView( parentRef );
		Set< StructureInfo > infos = getStructure( parentRef );
		if ( newElements == null ) {
			newElements = new HashMap< Gui5Ref, Document >();
		}
		if ( processStates == null ) {
			processStates = new HashMap< Gui5Ref, ChangeState >();
		}

		List< Gui5EnabledView > invalid = new ArrayList< Gui5EnabledView >();
		if ( infos != null ) {
   		for ( StructureInfo info: infos ) {
   	   	Gui5Ref ref = info.ref;
   			Gui5EnabledView view = getView( ref );
   			
   			// for new documents, the refs changed
   			int oldHashCode = view.getDocument().hashCode();
   			beforeEntrySave( view, parentView );
   			Document document = view.getDocument();
   			updateNewRefs( oldHashCode, document.hashCode() );
   			
   			if ( parentView != null ) {
   				updateStructure( view, parentView );
   			}
   			boolean needSave = ( document.getChangeState() != ChangeState.Saved );
            boolean isNew = document.getChangeState().notPersistent();
   			// With virtual processes active, a Process is not stored: its state is remembered, it
   			// is marked as saved, and it still counts as new below.
   			if ( document.getType().equals( "Process" ) && VirtualProcesses.active() ) {
   				processStates.put( ref, document.getChangeState() );
   				// prevent delete because of changeState and calculate keys
   				document.setChangeState( ChangeState.Saved );
   				needSave = false;
   			}
   			
   			try {
   			   if ( needSave ) {
      				try {
                     // save(false) reports success, so needSave stays true only when saving
                     // failed; a duplicate key gets one retry with new auto numbers.
                     needSave = !document.save( false );
                  } catch ( DuplicateKeyException ex ) {
                     // retry with newly created auto numbers
                     document.autoNumbersAfterCreate( false );
                     needSave = !document.save( false );
                  }
               }
   			   
   			   // An entry with nothing left to save is no longer a pending addition, and its
   			   // children are saved next.
   			   if ( !needSave ) {
         			if ( isNew ) {
         				newElements.put( ref, document );
         			}
         			Map< Gui5Ref, Gui5EnabledView > list = added.get( parentRef );
         			if ( list != null ) {
         				list.remove( ref );
         			}
         			afterEntrySave( view, parentView );
         			List< Gui5EnabledView > invalidChildren = saveChildren( ref, newElements, processStates );
         			afterEntryChildrenSave( view, parentView );
         			// A new Process whose direct children all failed is rolled back: it leaves
         			// newElements, goes back into added when its parent has a list there, and
         			// either gets its remembered state back or is deleted with "Shredder".
         			if ( invalidChildren.size() > 0 && isNew && document.getType().equals( "Process" ) ) {
   	   				// nicht gespeichert, aber in lokalen listen eingetragen
   	   				if ( invalidChildren.size() == getStructure( ref ).size() ) {
   	   					// nur wenn alle kinder auch nicht gespeichert sind, nicht gespeicherten
   	   					// status wiederherstellen
         					newElements.remove( ref );
         					if ( list != null ) {
               					list.put( ref, getView( ref ) );
         					}
         					if ( VirtualProcesses.active() ) {
            					ChangeState state = processStates.get( ref );
               					document.setChangeState( state );
         					} else {
         						document.delete( "Shredder" );
         					}
   	   				}
         			}
   			   } else {
   			      invalid.add( view );
   		         application.log( "invalid document '" + document + "'\n" + document.getValidity().getComment( application.getLanguage() ) );
   			   }
               // Problems from the validity are reported even after a successful save. When the
               // parent is a leaf, they are attached to the parent's ref, since a leaf sends no
               // children.
               DocumentValidity validity = document.getValidity();
               if ( validity != null ) {
                  Gui5Ref problemRef = ref;
                  if ( info.parent.leaf != null && info.parent.leaf.booleanValue() ) {
                     problemRef = parentRef;
                  }
                  for ( Problem problem : Gui5Servlet.createProblemsForValidity( (Gui5Application)application, problemRef, document.names(), validity ) ) {
                     addProblem(problem, view);
                  }
               }
   			} catch ( BsmException ex ) {
   				// A BsmException marks the entry invalid, logs it, stores the message in the
   				// validity and reports problems the same way.
   				invalid.add( view );
   				application.log( ex, "could not save '" + document + "'" );
   				DocumentValidity validity = document.getValidity( true );
   				validity.invalidateDocument( DocumentValidityTypes.INVALID, ex.getMessageObject() );
   				Gui5Ref problemRef = info.parent.leaf != null && info.parent.leaf.booleanValue() ? parentRef : ref;
   				for ( Problem problem : Gui5Servlet.createProblemsForValidity( (Gui5Application)application, problemRef, document.names(), validity ) ) {
   				   addProblem( problem, view );
   				}
   			}
   		}
		}
		return invalid;
	}

	/**
	 * Modify the problem, if it can not be directly assigned.
	 * @param problem Problem to recieve the client
	 * @param view associated view
	 */
	protected void modifyProblem( Problem problem, Gui5EnabledView view ) {
      // child views can have backlinks in documents which can be edited in the current view, so
      // modify problem
      if ( problem.name != null && view.hasField( problem.name ) ) {
         // Example: a problem with the message "required" on a field captioned "Amount" becomes
         // "Amount: required" with the name "*".
         String caption = view.getDocumentField( problem.name ).getCaption().toString( application );
         problem.message = caption + ": " + problem.message;
         problem.name = "*";
      }
	}

	/**
	 * Recieves current problem (from the valdiity) and adds it to the current reply. With the {@link
	 * #modifyProblem(Problem, Gui5EnabledView)} method, the problem can be set for another
	 * field or if that is not possible a caption can be set.
	 * @param problem validated by document
	 * @param view associated view
	 */
	protected void addProblem( Problem problem, Gui5EnabledView view ) {
      // Problems go into the reply of the transaction currently running, after modifyProblem.
      Reply reply = ((Gui5Application)application).getCurrentTransaction();
      modifyProblem( problem, view );
      reply.addProblem(problem);
	}

   /**
    * Used after a failed delete: the view and its link to the remembered parent node come back
    * before the subclass restores the entry.
    */
   private final void restore( Gui5EnabledView view ) {
      views.put( view.getRef(), view );
      StructureInfo info = structure.get( view.getRef() );
      structure.add( info.parent, info );
      restoreEntry( view );
   }

   /**
     * Re-add the entry so it appears in again in the tree, for example 
     * after failed delete.
     * 
     * @param view value view of entry
     */
   protected abstract void restoreEntry( Gui5EnabledView view );
   
   
   /**
    * Null while the children of ref are not loaded.
    */
   final protected Integer getChildCount( Gui5Ref ref ) {
      Set< StructureInfo > children = getStructure( ref );
      return ( children == null ) ? null : new Integer( children.size() );
   }
   

	private CommitBuffer getCommitBuffer() {
		if ( commitBuffer == null ) {
			commitBuffer = ( (Gui5Application)application ).getCommitBuffer();
		}
		return commitBuffer;
	}


   /**
    * Reloads only the direct children of entry (LOAD_ONE).
    */
   public void reload( Gui5EnabledView entry ) {
      load( entry.getDocument(), LOAD_ONE );
      afterEntryReload( entry );
   }


   /**
    * Reloads each stored document from the datastore, then drops every pending addition, removal,
    * temporary ref number, cached order, node and view, and loads the tree again from its own
    * document with expanded nodes only. refMap and oldRefs are kept, so documents saved in this
    * session keep their tree refs.
    */
   public void reload() {
		for ( Gui5EnabledView view: getViewList() ) {
			reloadRow( view );
		}
		added.clear();
		removed.clear();
		ignoreAdded.clear();
		newRefs.clear();
		structure.clear();
	   orders.clear();
	   views.clear();

	   beforeReload();
	   
	   load( getDocument() );
	   
	   afterReload();
	}


	/**
	 * Unsaved documents have nothing to reload. Datastore errors are ignored and skip
	 * afterRowReload.
	 */
	protected void reloadRow( Gui5EnabledView view ) {
      Document document = view.getDocument();
      if ( document.getChangeState().isPersistent() ) {
         try {
            document.reload();
            afterRowReload( view );
         } catch ( DatastoreException ex ) {
            // reload of existing document causes error
         }
      }
	}
	
	
	private void cleanupViews() {
		List< Gui5Ref > unpersistent = new ArrayList< Gui5Ref >();
		for ( Gui5EnabledView view: views.values() ) {
			if ( view.getDocument().getChangeState().notPersistent() ) {
			   unpersistent.add( view.getRef() );
			}
		}
		for ( Gui5Ref ref: unpersistent ) {
			views.remove( ref );
		}
	}


	/**
	 * Returns all loaded Views. Does not use the tree structure, because not 
	 * all loaded entries stays in the tree structure!
	 * 
	 * @return all loaded entries
	 */
	public Collection< Gui5EnabledView > getViewList() {
	   // Live view of the map; it changes with later adds, removals and reloads.
	   return views.values();
	}

	
	public Gui5EnabledView getParentView( Gui5Ref ref ) {
		return getView( getParentRef( ref ) );
	}
	
	/**
	 * Null for unknown refs and for nodes directly under the root.
	 */
	public Gui5Ref getParentRef( Gui5Ref ref ) {
	   StructureInfo info = structure.get( ref );
	   StructureInfo parent = ( info != null ) ? info.getParent() : null;
		return ( parent != null ) ? parent.getRef() : null;
	}
	

	/**
	 * True when link is queued for removal from parentLink.
	 */
	public boolean isRemoved( Gui5Ref parentLink, Gui5Ref link ) {
		Map< Gui5Ref, Gui5EnabledView > list = removed.get( parentLink );
		return ( list != null && list.get( link ) != null );
	}

	
	/**
	 * Gets the child fields for the given document type. For the type "undefined",
	 * only the "Root" field is returned.
	 * 
	 * @param type Name of the document type
	 * @return names of the child fields
	 */
	final protected List< String > getFields( String type ) {
		// A document of type "undefined" reads its children from "Root", the field the constructor
		// fills with the root documents; every other type asks getChildFields.
		if ( type.equals( "undefined" ) ) {
			List< String > fields = new ArrayList< String >();
			fields.add( "Root" );
			return fields;
		} else {
			return getChildFields( type );
		}
	}
	

	/**
	 * Gets the current or temporary ref for the given document. New
	 * refs are build up &lt;prefix&gt;&lt;type&gt;/&lt;number&gt;, which can be replaced
	 * later.
	 * 
	 * @param document for which the ref should be returned
	 * @return ref for document
	 */
	final protected Gui5Ref getRef( Document document ) {
		// Stored documents use the prefix plus the document link, mapped back to a temporary ref
		// if the document was saved in this session. Unsaved ones get a number per hash code from
		// the static seed. Example: with the seed at 5, a new document gets 5 as the last part of
		// its ref and the seed moves to 6; later calls find 5 under its hash code.
		if ( document.getChangeState().isPersistent() ) {
			Gui5Ref ref = new Gui5Ref( refPrefix + document.createDocumentLink() );
			return getMapping( ref );
		} else {
			Integer refSeed = newRefs.get( document.hashCode() );
			if ( refSeed == null ) {
				refSeed = newRefSeed++;
				newRefs.put( document.hashCode(), refSeed );
			}
			return new Gui5Ref( refPrefix + J.onEmpty( document.getType(), "New" ) + "/" + refSeed );
		}
	}
	

	/**
	 * Moves the number of a temporary ref from the old hash code to the new one, so the ref
	 * survives a hash code change.
	 */
	private void updateNewRefs( int oldHashCode, int newHashCode ) {
		if ( oldHashCode != newHashCode ) {
			// new document
			Integer refId = newRefs.remove( new Integer( oldHashCode ) );
			if ( refId != null ) {
				newRefs.put( new Integer( newHashCode ), refId );
			}
		}
	}
	

	/**
	 * Gets Ref from document link. This is not the key, because
	 * the ref in the Tree may have not been saved!
	 * 
	 * @param link Link to get ref for.
	 * @return Ref for link
	 */
	final protected Gui5Ref getRef( DocumentLink link ) {
	   // A document already bound to the link gives the same ref as getRef(Document); otherwise
	   // the ref is built from the link and mapped.
	   Document document = link.checkDocument();
	   if ( document != null ) {
	      return getRef( document );
	   } else {
   		Gui5Ref ref = new Gui5Ref( refPrefix + link );
   		return getMapping( ref );
	   }
	}


	/**
	 * The tree's own ref gives the tree view itself. Other refs come from views or are created
	 * once through createView and cached; if creation fails, null is returned and nothing is
	 * cached.
	 */
	final public Gui5EnabledView getView( Document document ) {
		Gui5Ref ref = getRef( document );
		Gui5EnabledView cached = ref.equals( getRef() ) ? this : views.get( ref );
		if ( cached == null ) {
   		Gui5EnabledView view = createView( document, getMapping( ref ) );
   		if ( view != null ) {
   		   view.setRef( ref );
   			views.put( ref, view );
   			return view;
   		}
		}
		return cached;
	}
	
	
	/**
	 * The flag decides whether the view checks for changes; load passes the parent's expanded
	 * state.
	 */
	private Gui5EnabledView getView( Document document, boolean checkForChanges ) {
	   Gui5EnabledView view = getView( document );
	   if ( view != null ) {
	      view.setCheckForChanges(checkForChanges);
	   }
	   return view;
	}
	
	
	/**
	 * Only returns views already loaded; it never creates one.
	 */
	final protected Gui5EnabledView getView( Gui5Ref ref ) {
		return views.get( ref );
	}


   /**
    * Loads the tree with only expanded nodes (default).
    * 
    * @param document root to load
    */
   protected void load( Document document ) {
      load( document, LOAD_EXPANDED );
   }


	/**
	 * Gets the representation of the current document.
	 * 
	 * @param document within the tree
	 * @param ref of document
	 * @return view or null on error
	 */
	protected Gui5EnabledView createView( Document document, Gui5Ref ref ) {
		// The application creates the view if needed, and the tree becomes its parent view. Errors
		// are logged and give null.
		try {
			Gui5EnabledView view = ( (Gui5Application)application ).getView( ref, true );
			view.setParentView( this );
			return view;
		} catch ( BsmException ex ) {
			application.log( ex );
			return null;
		}
	}


   /**
    * J.notNull(prop) selects the Icon property. Otherwise the template of the document type
    * supplies the icon, or the type name is kept when there is no template. The result is turned
    * into a URL.
    */
   protected String getIcon( Document document ) {
      String icon = document.getType();
      Value prop = document.getProperty( "Icon" );
      if ( J.notNull( prop )) {
         icon = prop.stringValue();
      } else {
         DocumentTemplate tpl = application.getTemplate( icon );
         icon = ( tpl != null ) ? tpl.getIcon() : icon;
      }
      return GUI5.iconUrl( icon, false );
   }


	protected String getColor( Gui5Ref ref ) {
		return null;
	}


   /**
    * True with no loaded children, false with some, null while the children are unloaded.
    */
   protected Boolean getLeaf( Gui5Ref ref ) {
      Integer childCount = getChildCount( ref );
      return childCount != null ? new Boolean( childCount.intValue() < 1 ) : null;
   }


   /**
	 * Returns whether the given node is expanded, using the loaded structure, the
	 * cached state or the stored user preference.
	 * 
	 * @param ref of the node
	 * @return true, if the node is expanded
	 */
	protected Boolean getExpanded( Gui5Ref ref ) {
      // A loaded node's own flag always wins, so the cache hook and the preference are read only
      // for nodes not in the structure. A missing value ends as false.
      StructureInfo info = structure.get( ref );
      Boolean expanded = info != null ? info.expanded : null;
      if ( expanded == null ) {
         expanded = getCachedExpanded( ref );
      }
		if ( expanded == null && saveTreeState && beforeLoadExpanded( ref ) ) {
		   try {
		      DocumentLink link = new DocumentLink( StringUtils.after( getOldRef( ref ).toString(), refPrefix ) );
		      // expanded string is takes from simple JSON translation of boolean state
	         String pref = getUserPref( link, "expanded" );
	         if ( pref != null ) {
      		   expanded = Value.toBoolean( pref );
	         }
		   } catch ( MalformedDocumentLinkException ex ) {
		      // nop - may be a temporary created document
		   }
		}
		return expanded != null ? expanded.booleanValue() : false;
	}


	/**
	 * Expands every top-level node and its whole subtree, loading children on the way;
	 * allowExpandAll can stop it per node.
	 */
	protected void expandAll( Reply reply ) {
		for ( StructureInfo info: getStructure( null, true ) ) {
			setExpanded( info.ref, true, true );
		}
	}


	/**
	 * Same walk for collapsing; allowExpandAll is not asked.
	 */
	protected void collapseAll( Reply reply ) {
		for ( StructureInfo info: getStructure( null, true ) ) {
			setExpanded( info.ref, false, true );
		}
	}
	
	
	/**
	 * Names get userPrefPrefix. With a link, the preference belongs to that document; otherwise it
	 * is global.
	 */
	public String getUserPref( DocumentLink link, String name ) {
		name = userPrefPrefix + name;
		if ( link != null ) {
			return userPrefs.get( link, name );
		} else {
		   Value pref = userPrefs.get( name );
		   return ( pref != null ) ? pref.stringValue() : null;
		}
	}
	
	
	/**
	 * A null value removes a per-document preference; a global one is stored as a value built from
	 * null.
	 */
	public void setUserPref( DocumentLink link, String name, String value ) {
		name = userPrefPrefix + name;
		if ( link != null ) {
			if ( value == null ) {
				userPrefs.remove( link, name );
			} else {
				userPrefs.set( link, name, value );
			}
		} else {
			userPrefs.set( name, new Value( value ) );
		}
	}


	/**
	 * Child orders by parent document, filled by getOrder and changeOrder and emptied by reload.
	 * They are used even with the default order, which only stops reading and saving them as
	 * preferences.
	 */
	private Map< Document, ValueList > orders = new HashMap< Document, ValueList >();

	
	/**
	 * Determines whether the default order of the document or the one stored in the
	 * preferences is used. If false, the preference order is used.
	 * @return true, if default order is used
	 */
	public boolean useDefaultOrder() {
		// Returning true keeps stored orders from being read or saved; moves still reorder the
		// tree in memory until the next reload.
		return true;
	}

	
	protected ValueList getOrder( Document document ) {
	   return getOrder(document, false);
	}
    /**
     * A cached order comes first. With custom order enabled, the "order" preference is parsed as a
     * JSON array of document link strings, and a parse error deletes the preference. With create
     * set, a missing order is built from the current children. Only a non-empty order is cached
     * and returned; otherwise the result is null.
     */
    protected ValueList getOrder( Document document, boolean create ) {
	
		ValueList order = orders.get( document );
		if ( order == null && !useDefaultOrder() ) {
			String structure = getUserPref( document.createDocumentLink(), "order" );
			if ( structure != null ) {
				try {
					order = new ValueList();
					JSONArray array = new JSONArray( structure );
					for ( int i = 0; i < array.length(); i++ ) {
					   String element = array.getString( i );
						// document link value
						order.add( new Value( element, Value.DOCUMENT_LINK ) );
					}
				} catch ( JSONException ex ) {
					setUserPref( document.createDocumentLink(), "order", null );
					order = null;
				}
			}
		}
		if ( order == null && create) {
			order = getAllChildren( document );
		}
		if ( order != null && !order.isEmpty() ) {
			orders.put( document, order );
			return order;
		} else {
			return null;
		}
	}
	

	/**
	 * Orders the given list accordign to the custom order. If 
	 * list entries are not in custom order, they are appended at
	 * the end, if there are entries in custom order which are no
	 * longer in list, they are removed from custom order list.
	 * 
	 * @param document parent of the entries
	 * @param all list to order
	 * @return ordered list
	 */
	protected ValueList applyOrder( Document document, ValueList all ) {
		
		// Example: the order [B, X, A] and the list [A, B, C] give [B, A, C], and X is dropped
		// from the stored order. Without an order, applyCustomOrder may supply one; otherwise the
		// list is returned unchanged.
		ValueList order = getOrder( document );
		if ( order != null && !order.isEmpty() ) {
			ValueList sorted = new ValueList();
			ValueList unsorted = new ValueList( all );
			ValueList removed = new ValueList();
			for ( int i = 0; i < order.size(); i++ ) {
				Value element = order.get( i );
				int idx = unsorted.find( element );
				if ( idx > -1 ) {
					sorted.add( unsorted.remove( idx ) );
				} else {
					// remember for removal
					removed.add( element );
				}
			}
			// append the rest which was not in order list
			sorted.addAll( unsorted );
			// remove the entries from the order which are not available
			for ( Value element: removed ) {
				order.remove( element );
			}
			return sorted;
		} else {
			ValueList sorted = applyCustomOrder( document, all );
			if ( sorted != null ) {
				return sorted;
			} else {
				return all;
			}
		}
	}
	

	/**
	 * The entry is taken out of the old parent's order. Within the same parent, a target behind
	 * the old position is decreased because the removal shifts it: in [A, B, C, D], moving A to 2
	 * removes it to give [B, C, D] and inserts it at 1, giving [B, A, C, D]. The same position
	 * returns false. The entry is then inserted into the new parent's order, or appended when
	 * index is past the end, and true is returned.
	 */
	protected boolean changeOrder( Gui5EnabledView entry, Gui5EnabledView parent, Gui5EnabledView old, int index ) {
		Value value = new Value( entry.getDocument() );
		ValueList order = getOrder( old.getDocument(), parent == old ); // with parentView == oldView, we always get an custom order, wich is what we want
		if ( order != null ) {
			int idx = order.find( value );
			if ( idx > -1 ) {
				if ( parent.getRef().equals( old.getRef() ) ) {
					if ( idx == index ) {
						// no change
						return false;
					} else if ( index >= idx ) {
						// forward
						index--;
					} 
				}
				order.remove( idx );
			}
		}
		order = getOrder( parent.getDocument(), true );
		if ( order != null ) {
			if ( index < order.size() ) {
				order.add( index, value );
			} else {
				order.add( value );
			}
		}
		return true;
	}
   

	/**
	 * Saves the current order in the user preferences of each document, for which
	 * saveOrderFor returns true.
	 */
	private void saveOrder() {
		// Writes each cached order that saveOrderFor allows as a JSON array of value strings; an
		// empty order removes the preference. Nothing is written with the default order.
		if ( !useDefaultOrder() ) {
			for ( Document document: orders.keySet() ) {
				ValueList order = orders.get( document );
   			if ( saveOrderFor( document ) ) {
   				JSONArray array = new JSONArray();
   				for ( Value value: order ) {
   					array.put( value.toString() );
   				}
   				setUserPref( document.createDocumentLink(), "order", array.length() > 0 ? array.toString() : null );
   			}
			}
		}
	}


	protected boolean saveOrderFor( Document document ) {
		return true;
	}

	
	/**
	 * Get the child fields for the given parent type
	 * 
	 * @param parentType type of the parent document
	 * @return names of the child fields
	 */
	abstract protected List< String > getChildFields( String parentType );
	
	
	/**
	 * Gets all children of the given document, including custom sort order.
	 * 
	 * @param document parent to get children of
	 * @return list of all children of all child fields
	 */
	protected ValueList getAllChildren( Document document ) {
		// Only collection and document link fields contribute; their children are joined in field
		// order before applyOrder.
		ValueList allChildren = new ValueList();
		for ( String fieldName: getFields( document.getType() ) ) {
			// collection or document link fields
			if ( document.getType( fieldName ) == Value.COLLECTION || document.getType( fieldName ) == Value.DOCUMENT_LINK ) {
				allChildren.addAll( getChildList( document, fieldName ) );
			}
		}
		return applyOrder( document, allChildren );
	}

	
	/**
	 * Gets the list of all children of the given document, without
	 * custom sort order. Normally, it returns the values of the
	 * collection field or the linked document of a link field, with
	 * removed and added entries applied.
	 * @param document parent to get children of
	 * @param fieldName child field to get the children for
	 * @return list of children
	 */
	protected ValueList getChildList( Document document, String fieldName ) {
		
		// Pending removals and additions for this document's ref are applied, filtered by the
		// field's allowed type so each entry shows under the matching field; when the field has no
		// allowed type, all of them apply. Example: with one field for Task and one for Note
		// children, a pending Task appears only under the Task field.
		ValueList list = new ValueList();

		if ( document.getType( fieldName ) == Value.COLLECTION ) {
			list.addAll( getChildrenList( document, fieldName ) );
		} else if ( document.getType( fieldName ) == Value.DOCUMENT_LINK ) {
			// to display tree if parent link is correctly defined
			if ( !document.getValue( fieldName ).isNull() ) {
				list.add( document.documentLinkValue( fieldName ) );
			}
		}
		
		String allowedDocumentType = document.getField( fieldName ).getAllowedDocumentType(); 
		
		Map<Gui5Ref, Gui5EnabledView> removedEntries = removed.get( getRef( document ) );
		if ( removedEntries != null ) {
   		for ( Gui5EnabledView removedEntry: removedEntries.values() ) {
   			Document entry = removedEntry.getDocument();
   			if ( allowedDocumentType != null && !entry.getType().equals( allowedDocumentType ) ) {
   				continue;
   			}
   			list.remove( new Value( entry ) );
   		}
		}

      Map<Gui5Ref, Gui5EnabledView> newEntries = added.get( getRef( document ) );
		if ( newEntries != null ) {
   		for ( Gui5EnabledView newEntry: newEntries.values() ) {
   			Document entry = newEntry.getDocument();
   			Value value = new Value( entry );
   			if ( allowedDocumentType != null && !entry.getType().equals( allowedDocumentType ) ) {
   				continue;
   			}
   			list.add( value );
   		}
		}

		return list;
	}

	
	/**
	 * Hook for the raw collection of a child field.
	 */
	protected ValueList getChildrenList( Document document, String fieldName ) {
		return document.collectionValue( fieldName );
	}


	protected abstract Toolbar getToolbar();
	
	
	/**
	 * Called during save for each node below the top level, before its document is stored, with
	 * the view of its parent.
	 */
	protected abstract void updateStructure( Gui5EnabledView view, Gui5EnabledView parentView );
	

	protected void afterLoad( Gui5EnabledView entry ) {
	}
	

	/**
	 * Runs at the end of every load call, with the loaded document's view, or null when that
	 * document has no view.
	 */
	protected void afterEntryLoad( Gui5EnabledView view ) {
	}
	

	protected void afterEntryReload( Gui5EnabledView view ) {
	}
	

	protected void afterAdd( Gui5EnabledView entry, Gui5EnabledView parent, boolean isMove ) {
	}
	
	
	protected void afterChildAdd( Gui5EnabledView entry ) {
	}
	

	protected void afterRemove( Gui5EnabledView entry, Gui5EnabledView parent, boolean isMove ) {
	}
	

	protected void afterEntryMove( Gui5Ref entry, Gui5Ref oldParent, Gui5Ref newParent, int oldIndex, int newIndex ) {
	}
	

	/**
	 * Runs before each entry is saved and may change the document; saveChildren follows any hash
	 * code change.
	 */
	protected void beforeEntrySave( Gui5EnabledView entry, Gui5EnabledView parent ) {
	}
	
	
	protected void afterEntrySave( Gui5EnabledView entry, Gui5EnabledView parent ) {
	}

	
	/**
	 * Runs after the entry's children were saved, before a possible rollback of a new Process.
	 */
	protected void afterEntryChildrenSave( Gui5EnabledView view, Gui5EnabledView parentView ) {
	}

	protected boolean beforeSave() {
	   return true;
	}

   /**
    * Determines whether the reload request is shown, even if the
    * entries have not changed.
    * 
    * @return true, if the reload request is forced
    */
   protected boolean forceRequestReload() {
      return false;
   }
   
   
	/**
	 * Called, whenever the document is saved successfully.
	 * @param changedRefs map with old and new refs of saved rows
	 */
	protected void afterSave( Map<Gui5Ref, Gui5Ref> changedRefs ) {
	}
	

	protected void beforeReload() {
	}
	

	protected void afterReload() {
	}
	

	protected void afterRowReload( Gui5EnabledView view ) {
	}
	

	/**
	 * Runs for each ref dropped by a successful delete, loaded descendants included.
	 */
	protected void entryRemoved( Gui5Ref ref ) {
	}


	/**
	 * Prepares the parent, if available. If the document has no usable or acutally parent,
	 * null should be returned, so the GUI will not show a parent.
	 * 
	 * @param document of current entry, which may has a parent 
	 * @return null if no parent available (anymore) or the actually parent document.
	 */
	protected Document prepareParentNode( Document document ) {
		// Returning null keeps the parent chain of loadParentStructure switched off.
		return null;
	}

	
	/**
	 * Hook, if somthing has to be prepared, befor we start to load the parent structure.
	 */
	protected void beforeLoadParentStructure() {
		// Clearing makes ancestors from an earlier load stop being read-only; an override that
		// skips this keeps them fixed.
		fixedNodes.clear();
	}
	

	protected ValueList applyCustomOrder( Document document, ValueList all ) {
		return null;
	}
	

	/**
	 * Returns the collection field definition for the given type. For thoses cases, when
	 * the collection field depends on the type of the document which should be added,
	 * return a collection field value other than the given collectionFieldName.
	 * 
	 * @param parentType type of parent document
	 * @param type type of child document
	 * @return collection field of parent document
	 */
	protected String getCollectionField( String parentType, String type ) {
		// Null keeps the field given by the caller.
		return null;
	}
	

   /**
    * True when the document of any loaded view needs saving; isTopLevel is not used.
    */
   @Override
   public boolean hasUnsavedData( boolean isTopLevel ) {
      for ( Gui5EnabledView view : getViewList() ) {
         if ( view.getDocument().needSave() ) {
            return true;
         }
      }
      return false;
   }

}
