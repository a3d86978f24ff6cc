package com.cyteto.v20.util;

import java.io.File;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

/**
 * Compares two directories, reporting the differences.
 */
public class DirDiff {



   /**
    * The three result sets are sorted by name, so the getters return names in natural String
    * order.
    */
   private SortedSet leftOnly = new TreeSet();
   private SortedSet rightOnly = new TreeSet();
   private SortedSet both = new TreeSet();

   private File left;
   private File right;

   /**
    * Creates a diff of the two directories.
    * 
    * @param left One directory.
    * @param right Another directory.
    */
   public DirDiff(File left, File right) {
      setLeft( left);
      setRight( right);

      update();
   }

   public File getLeft() {
      return left;
   }

   public void setLeft(File left) {
      this.left = left;
   }

   public File getRight() {
      return right;
   }

   public void setRight(File right) {
      this.right = right;
   }

   /**
    * Updates the diff data by reading the files anew.
    */
   public void update() {
      // Clearing first lets update be called again after setLeft or setRight without keeping names
      // from the previous comparison.
      leftOnly.clear();
      rightOnly.clear();
      both.clear();

      // FileUtils.dir is expected to list the directory entries; only the last path element of
      // each entry is compared below, so subdirectory structure is ignored.
      String[] leftFileNames = FileUtils.dir( left.getAbsolutePath());
      String[] rightFileNames = FileUtils.dir( right.getAbsolutePath());

      Set leftNames = new HashSet();
      Set rightNames = new HashSet();
      Set allNames = new HashSet();

      // Collect just the file names (without absolute paths).
      for (int i = 0; i < leftFileNames.length; i++) {
         String name = new File( leftFileNames[i]).getName();
         leftNames.add( name);
         allNames.add( name);
      }
      for (int i = 0; i < rightFileNames.length; i++) {
         String name = new File( rightFileNames[i]).getName();
         rightNames.add( name);
         allNames.add( name);
      }

      // Compare sets.
      for (Iterator i = allNames.iterator(); i.hasNext();) {
         String name = (String)i.next();

         if (leftNames.contains( name)) {
            if (rightNames.contains( name))
               both.add( name);
            else
               leftOnly.add( name);
         }
         else {
            rightOnly.add( name);
         }
      }
   }

   /**
    * @return Diff result, containing the file names found only in the left dir.
    */
   public SortedSet getLeftOnly() {
      // The views are read-only but live: a later update changes what an earlier caller sees.
      return Collections.unmodifiableSortedSet( leftOnly);
   }

   /**
    * @return Diff result, containing the file names found only in the right dir.
    */
   public SortedSet getRightOnly() {
      return Collections.unmodifiableSortedSet( rightOnly);
   }

   /**
    * @return Diff result, containing the file names found in both dirs.
    */
   public SortedSet getBoth() {
      return Collections.unmodifiableSortedSet( both);
   }
}
