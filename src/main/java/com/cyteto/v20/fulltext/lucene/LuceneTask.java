/*
 * Ant task that, by its mode attribute, either builds a Lucene index from a directory tree
 * (create) or prints the hits of a query against an index (search). Ant fills the attributes
 * through the setters and the nested exclude elements through createExclude before calling
 * execute.
 */
package com.cyteto.v20.fulltext.lucene;

import com.cyteto.v20.fulltext.Result;
import com.cyteto.v20.locale.NullTranslator;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.apache.lucene.queryParser.ParseException;
import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Task;

public class LuceneTask extends Task {

	private String mode;
	private String indexPath;
	private String dirToIndex;
	private String searchFor;
	private String suffix;
	private List<Exclude> excludes = new ArrayList<Exclude>();

	public void execute() throws BuildException {
		if(mode.equals("create")) {
			List<String> excludeStrings = new ArrayList<String>();
			// Exclude texts are flattened to strings; FileDocument removes each of them from the
			// teasers.
			for (Exclude exclude : excludes) {
				excludeStrings.add(exclude.text);
			}
			// A missing attribute stops the JVM with exit status 2.
			if(!(indexPath != null && dirToIndex != null && suffix != null)) {
				System.err.print("Error! You have not set indexPath or dirToIndex or suffix!");
				System.exit(2);
			}
			try {
				// The indexed directory is passed both as the base and as the root to walk, so
				// stored paths are derived against it.
				CreateIndex.create(indexPath, new File(dirToIndex), dirToIndex, suffix, excludeStrings);
				System.out.print("Index created: " + indexPath);
			} catch (IOException e) {
				throw new BuildException("Unknown IOException while creating the index", e);
			}
		} else if(mode.equals("search")) {
			if(!(indexPath != null && searchFor != null)) {
				System.err.print("Error! You have not set indexPath or query!");
				System.exit(2);
			}
			try {
				Collection<LuceneResult> files = new ArrayList<LuceneResult>();
				// NullTranslator supplies the caption that LuceneResult uses for hits without a
				// title.
				files = FileSearch.search(new NullTranslator(), indexPath, searchFor);
				if(files.size() == 0) {
					System.err.println("No files found!");
				} else {
					for (Result file : files) {
						System.out.println("file=" + file.getTitle() + " " + file.getPath() + " " + file.getRelevance() + "%");
					}
				}
			} catch (IOException e) {
				// Index and query errors are only printed, so the build carries on.
				System.err.print("Unknown IOException while creating the index: ");
				e.printStackTrace();
			} catch (ParseException e) {
				System.err.print("Error while parsing query: ");
				e.printStackTrace();
			}
		}
	}

	public void setMode(String mode) {
		this.mode= mode;
	}

	public void setIndexPath(String indexPath) {
		this.indexPath = indexPath;
	}

	public void setDirToIndex(String dirToIndex) {
		this.dirToIndex = dirToIndex;
	}

	public void setSearchFor(String searchFor) {
		this.searchFor = searchFor;
	}

	public void setsuffix(String suffix) {
		this.suffix = suffix;
	}

	/**
	 * Ant calls this for each nested exclude element and then sets the text on the returned
	 * object, which is already in the list by then.
	 */
	public Exclude createExclude() {
		Exclude value = new Exclude();
		excludes.add(value);
		return value;
	}

	public class Exclude {
		String text;

		public void setText(String msg) {
			text = msg;
		}

		public String getText() {
			return text;
		}

		public String toString() {
			return text;
		}
	}
}
