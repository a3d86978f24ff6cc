/*
 * Public, mutable settings read on each summary call. The defaults give both sections, sorted
 * collections with sizes and indexes, and one entry per row.
 */
package com.cyteto.v20.util.summary;

import java.util.SortedSet;
import java.util.TreeSet;

public class SummaryOptions {
  
  /**
   * Links to follow, either "Type.field" or "Query:Type.FindType.field".
   */
  public SortedSet<String> followLinks = new TreeSet<String>();

  public String assignText = " = ";

  public boolean sortedCollections = true;
  
  public boolean oneCollectionEntryPerRow = true;
  
  public boolean showCollectionSize = true;
  
  public boolean showCollectionIndexes = true;

  public String collectionIndent = "  > ";
  
  public String collectionEntrySeparator = ", ";
  
  public String nullText = "null";
  
  public boolean createStructureInfo = true;
  
  public boolean createDataInfo = true;
  
  /**
   * Prefix added once per level of the structure tree.
   */
  public String structureIndent = "--";

}
