package com.cyteto.v20.document;

/**
 * A document collection where documents are organized in a hierarchic structure
 * such as WikiDocumentCollection.
 *
 */
public interface HierarchicCollection {

  /**
   * Number of entries; indexes used by this interface are 1-based.
   */
  int size();

  /**
   * Get a caption for an entry for selecting it.
   *
   * @param index Entry's 1-based global index.
   * @return The entry's caption
   */
  String getCaption( int index );

  /**
   * Get the global index of a caption.
   *
   * @param caption The entry's caption.
   * @return The entry's 1-based global index, 0 if not found
   */
  int getIndex( String caption );

  /**
   * Returns the restriction range for a given entry. For instance, WikiIndex
   * documents are restricted to sub-trees and may take part in selections
   * corresponding to the rest of the tree.
   *
   * @param index Entry's index.
   * @return A one-based valueList which describes a continuous section within this
   * collection relative to this index. The last element is the recommended
   * preselection.
   * The result may be null if the entry does not have a restrictions.
   */
  ValueList getRestrictedDocumentCollection( int index );

  /**
   * Get the preferred preselection in a particular selection situation. In
   * WikiCollection, this would be to the link hierarchy within the wiki page
   * collection to which the SelectKey's document is about to link to.
   */
  String getPreselectionForSelection( DocumentLink selectKey );

}
