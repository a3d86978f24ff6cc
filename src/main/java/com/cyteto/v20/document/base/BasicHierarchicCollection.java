/*
 * Groups a list of document links into a sorted, indexed hierarchy. Each document maps to one or
 * more paths built from the values of the fields named in the hierarchy definition, and the paths
 * go into a sorted set. recalculateNumbers then adds the all entry and inserts ancestor paths. The
 * indices used by getCaption, getIndex, getPath and getRestrictedDocumentCollection are positions
 * in the set's sort order, with 0 standing for all documents. Any later add shifts those
 * positions.
 */
package com.cyteto.v20.document.base;

import com.cyteto.v20.access.AccessException;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.HierarchicCollection;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.gui.RedisplayCache;
import com.cyteto.v20.util.CollectionUtils;
import com.cyteto.v20.util.Combinator;
import com.cyteto.v20.util.CombinatorModel;
import com.cyteto.v20.util.CompoundComparable;
import com.cyteto.v20.util.SimpleCombinatorModel;
import com.cyteto.v20.util.SimpleCompoundComparable;
import com.cyteto.v20.util.StringList;
import com.cyteto.v20.util.StringUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.SortedSet;
import java.util.TreeSet;

public class BasicHierarchicCollection implements HierarchicCollection {
	
	
	
	/**
	 * Sorted by Path.compareTo, and paths with equal keys collapse into one, so a document that
	 * shares a path with an earlier one adds no entry.
	 */
	private SortedSet<Path> entries = new TreeSet();
	

	private ValueList documents;


	private List<String> hierarchyDefinition;


	private Application application;

	
	
	public BasicHierarchicCollection(Application application,
			ValueList documents, List<String> hierarchyDefinition,
			RedisplayCache cache) {
		this.application = application;
		this.documents = documents;
		this.hierarchyDefinition = hierarchyDefinition;
		
		for(int i=0; i<documents.size(); i++) {
			try {
				// A document that fails with AccessException or DataNotFoundException is skipped
				// and contributes no paths.
				DocumentLink doc = documents.get(i).documentLinkValue();
				Document document = doc.checkDocument();
				// Resolution order is the already loaded document, then the redisplay cache, then
				// the application, whose result is stored back into the cache.
				if( document==null && cache!=null) document = cache.getDocument( doc );
				if( document==null ) {
					document = application.getDocument(doc);
					if( cache!=null ) cache.putDocument(doc, document);
				}
				for( Path path : Path.createPaths( document, hierarchyDefinition ) ) add(path);
			}
			catch(AccessException e) {
			}
			catch(DataNotFoundException e) {
			}
		}
		allCaption = application.getCaption("Application", "All");
		// Must run after all paths are added, because ancestor insertion compares each entry with
		// its neighbour in sort order.
		recalculateNumbers();	
	}
	
	
	
	/**
	 * Leaves documents, application and hierarchy definition null and the caption at its default,
	 * so entries come only from add.
	 */
	public BasicHierarchicCollection() {
	}
	
	
	
	public void add( Path path ) {
		entries.add(path);
	}


	public void recalculateNumbers() {
		add(ALL_PATH);
		Path lastEntry = null;
		// Iterates over a copy because insertMissingPaths adds to entries during the loop; the
		// parents it inserts are not visited themselves.
		for(Path entry : new ArrayList<Path>(entries) ) {
			insertMissingPaths( lastEntry, entry ) ;
			lastEntry = entry;
		}
	}
	

	
	/**
	 * Example: with lastEntry (A,x,1) and entry (B,y,2), parent (B,y) differs from (A,x), so it is
	 * added; the recursion with (B,y) then adds (B), and (B) has no parent, which stops it. With
	 * entry (A,x,2) the parents match and nothing is added. If an ancestor that already exists is
	 * added again, the set ignores it.
	 */
	private void insertMissingPaths(Path lastEntry, Path entry) {
		Path parent = entry.createParent();
		if( lastEntry==null ) {
			if(parent!=null) {
				entries.add( parent ) ;
				insertMissingPaths( lastEntry, parent ) ;
			}
		}
		else if( parent!=null ) {
			Path lastParent = lastEntry.createParent();
			if( lastParent==null || !parent.equals( lastParent ) ) {
				entries.add( parent ) ;
				insertMissingPaths( lastEntry, parent ) ;
			}
		}
	}



	public int size() {
		return entries.size();
	}


	

	//
	// OVERRIDDEN METHODS FROM HierarchicCollection
	// ----------------------------------------------------------------------------------------------------------------------------------
	//
	
	
	
	public String getCaption(int index) {
		// Index 0 is the all entry, whose key holds no values, so the configured caption is used
		// instead.
		if(index==0) return allCaption;
		return getPath(index).getCaption();
	}



	/**
	 * @see com.cyteto.v20.document.HierarchicCollection#getIndex(java.lang.String)
	 */
	public int getIndex(String value) {
		if( StringUtils.equal( allCaption, value, true, true, false ) ) return 0;
		int index = -1;
		for(Iterator i = entries.iterator(); i.hasNext(); ) {
			index++;
			Path path = (Path)i.next();
			// The all entry is counted but not compared, which keeps positions aligned with
			// getPath; the first caption match in sort order wins.
			if( path.key!=CompoundComparable.MINIMUM ) {
				if( StringUtils.equal(path.getCaption(), value, true, true, false) ) return index;
			}
		}
		return -1;
	}



	public int getIndex(Path path) {
		if( path==ALL_PATH ) return 0;
		int index = -1;
		for(Iterator i = entries.iterator(); i.hasNext(); ) {
			index++;
			Path currentPath = (Path)i.next();
			if( currentPath.equals( path ) ) return index;
		}
		return -1;
	}



	public ValueList getRestrictedDocumentCollection(int index) {
		// Index 0 returns the backing list itself, not a copy; -1 yields an empty list.
		if( index==0 ) return documents;
		ValueList result = new ValueList();
		if( index!=-1 ) {
			Path path = getPath(index);
			for( int d = 0; d<documents.size(); d++ ) {
				Value value = documents.get(d);
				DocumentLink link = value.documentLinkValue();
				try {
					// Documents are resolved again here without the cache and their paths
					// recomputed; only a document with an exact path match, equal at every level,
					// is added.
					Document document = link.checkDocument();
					if( document==null ) document = application.getDocument(link);
					for( Path currentPath : Path.createPaths(document, hierarchyDefinition) ) {
						if( path.equals(currentPath) ) result.add( value, ValueList.DISCARD_DUPLICATE);
					}
				} catch (DataNotFoundException e) {
				} catch (AccessException e) {
				}
			}
		}
		return result;
	}
	
	
	
	public String getPreselectionForSelection(DocumentLink selection) {
		if( selection==null ) return null;
		Document document = selection.checkDocument();
		if( document==null ) 
			try {
				document = application.getDocument(selection);
		} catch (Exception e) {
		}
		if( document==null ) return null;
		// Returns the caption of the first of the document's paths found in entries: null when
		// there is no selection or it cannot be loaded, and an empty string when no path matches.
		String result = "";
		for( Path path : Path.createPaths(document, hierarchyDefinition) ) {
			int index = getIndex(path);
			if( index!=-1 ) {
				return getCaption(index);
			}
		}
		return result;
	}

	

	public static class Path implements Comparable {
		
		
		
		/**
		 * Holds one string per hierarchy level; the private constructor used for ALL_PATH replaces
		 * it with CompoundComparable.MINIMUM.
		 */
		private SimpleCompoundComparable key = new SimpleCompoundComparable();


		private Path() {
			key = CompoundComparable.MINIMUM;
		}
		

		
		/**
		 * For each hierarchy field the code collects its values. A dotted name follows all links
		 * and reads the part after the last dot from each linked document; a plain name reads one
		 * localized value. Each combination from the Combinator picks one value per field by index
		 * and becomes a Path.
		 */
		public static List<Path> createPaths(Document document, List<String> hierarchyDefinition) {
			List<Path> paths = new ArrayList();
			List<List<String>> valuesPerField = new ArrayList();
			for(String fieldName : hierarchyDefinition ) {
				List<String> values = new ArrayList();
				valuesPerField.add( values );
				if( fieldName.indexOf('.')!=-1 ) {
					values.addAll( getLinkedValues(document, fieldName) );
				}
				else {
					values.add( document.getLocalizedValue(fieldName) );
				}
			}
			CombinatorModel combinatorModel = new SimpleCombinatorModel(valuesPerField);
			Combinator combinator = new Combinator(combinatorModel);
			while( combinator.hasMore() ) {
				int[] combination = combinator.nextCombination();
				List<String> values = new ArrayList();
				for( int h = 0; h<combination.length; h++ ) {
					values.add( valuesPerField.get(h).get(combination[h]) );
				}
				paths.add( new Path(values) );
			}
			return paths;
		}

		

		private static Collection<String> getLinkedValues(Document document, String fieldName) {
			Collection<String> linkedValues = new ArrayList();
			List<Document> linkedDocuments = document.followAllLinks(fieldName);
			fieldName = StringUtils.afterLast(fieldName, ".");
			for(Document linkedDocument : linkedDocuments )
				linkedValues.add(linkedDocument.getLocalizedValue(fieldName));
			return linkedValues;
		}



		public Path(List<String> values) {
			// Concatenating with an empty string stores a null value as the text "null", so
			// documents that lack a value share that key.
			for( int h=0; h<values.size(); h++ ) key.add(values.get(h)+"");
		}
		
		public String getCaption() {
			StringList result = new StringList(" ");
			for( int i=0; i<key.size(); i++ ) result.add(""+key.getComparable(i));
			return result.toString();
		}
		
		
		/**
		 * Drops the last level, so (A,x,1) gives (A,x); a one-level path gives null, which ends
		 * the ancestor recursion.
		 */
		public Path createParent() {
			List<String> parentList = new ArrayList();
			for( int i=0; i<key.size()-1; i++ ) parentList.add( (String)key.getComparable(i)  ) ;
			if( parentList.size()==0 ) return null;
			return new Path(parentList);
		}



		/**
		 * @see java.lang.Comparable#compareTo(java.lang.Object)
		 */
		public int compareTo(Object other) {
			return key.compareTo( ((Path)other).key  );
		}



		/**
		 * @see java.lang.Object#equals(java.lang.Object)
		 */
		public boolean equals(Object other) {
			// Equality follows compareTo, so it agrees with the TreeSet ordering.
			return compareTo(other)==0;
		}



		/**
		 * @see java.lang.Object#hashCode()
		 */
		public int hashCode() {
			return key.hashCode();
		}
		
		
		public int size() {
			return key.size();
		}
		
		
		public String get(int index) {
			return (String)key.getComparable(index);
		}
		
		
		public String toString() {
			return ""+key;
		}
		
		
	}



	public Path getPath(int index) {
		return CollectionUtils.getByIndex( entries.iterator(), index );
	}



	/**
	 * Kept when the collection is built without an application; the main constructor replaces it
	 * with the application's caption.
	 */
	private String allCaption = "All";
	
	/**
	 * Shared sentinel that recalculateNumbers adds to every collection; getIndex(Path) matches it
	 * by identity.
	 */
	public static final Path ALL_PATH = new Path();



	public String toString() {
		return CollectionUtils.toString(entries, "\n");
	}


	
}
