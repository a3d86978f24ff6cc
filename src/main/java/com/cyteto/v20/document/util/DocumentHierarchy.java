package com.cyteto.v20.document.util;

import com.cyteto.v20.document.Document;
import com.cyteto.v20.util.tree.impl.SortedTreeNode;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
  * Rappresenta insiemi di documenti come albero.
  * Applicare una gerarchia significa creare un
  * albero di DocumentHierarchy.
  * Questi sono tutti nodi, tranne che alle foglie,
  * dove sono contenuti direttamente i documenti.
  */
public class DocumentHierarchy
    extends SortedTreeNode {

    private String category;
    private List documents;

    /**
     * Builds a tree with one level per category, in list order. Each document becomes a leaf under
     * its chain of localized category values. With no categories, documents attach directly to the
     * root.
     */
    public static DocumentHierarchy createHierarchy( List documents, List categories ) {
        DocumentHierarchy root = new DocumentHierarchy();
        for ( int d = 0; d < documents.size(); d++ ) {
            Document document = (Document)documents.get( d );
            DocumentHierarchy node = root;
            for ( int c = 0; c < categories.size(); c++ ) {
                String category = (String)categories.get( c );
                String categoryValue = document.getLocalizedValue( category );
                // A missing value is localized as "", so it forms its own "" child. A null
                // category is still matched by get and sorted first by compareTo.
                DocumentHierarchy child = node.get( categoryValue );
                if ( child == null ) {
                    child = new DocumentHierarchy( categoryValue );
                    node.add( child );
                }
                node = child;
            }
            node.add( document );
        }
        return root;
    }

    /**
      * Create root of hierarchy.
      */
    protected DocumentHierarchy() {
    }

    protected DocumentHierarchy( String category ) {
        this.category = category;
    }

    public DocumentHierarchy get( String category ) {
        Iterator i = iterator();
        while ( i != null && i.hasNext() ) {
            DocumentHierarchy child = (DocumentHierarchy)i.next();
            if ( category == null ? child.getCategory() == null : category.equals( child.getCategory() ) ) {
                return child;
            }
        }
        return null;
    }

    /**
     * A node holds either sub-categories or documents, never both. Mixing them throws.
     */
    public void add( DocumentHierarchy child ) {
        if ( documents != null ) {
            throw new RuntimeException( "Assertion failed: cannot add category to a node containing documents." );
        }
        super.add( child );
    }

    public void add( Document document ) {
        if ( !isLeaf() ) {
            throw new RuntimeException( "Assertion failed: cannot add document to a node containing sub categories." );
        }
        if ( documents == null ) {
            documents = new ArrayList();
        }
        documents.add( document );
    }

    public List getDocuments() {
        return documents;
    }

    public String getCategory() {
        return category;
    }

    /**
     * Sorting depends on category; a null category sorts first.
     */
    public int compareTo( Object o ) {
        String other = ((DocumentHierarchy)o).getCategory();
        if ( category == null || other == null ) {
            return category == null ? ( other == null ? 0 : -1 ) : 1;
        }
        return category.compareTo( other );
    }

    public String toString() {
        if ( category == null ) {
            if ( documents == null ) {
                return "Root";
            }
            else {
                return documents + "";
            }
        }
        else {
            return category;
        }
    }

    public String getName() {
        return category;
    }

}
