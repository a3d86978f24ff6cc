package com.cyteto.v20.fulltext.lucene;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.List;

import org.apache.lucene.analysis.standard.StandardAnalyzer;
import org.apache.lucene.index.IndexWriter;

/**
 * Builds a new Lucene index from the files under one directory. Any index already at that path is
 * replaced.
 */
public class CreateIndex {

	public static void create(String indexPath, File baseDir, String dirToIndex, String suffix, List<String> excludes)
		throws IOException
	{
		//open the index at that place
		IndexWriter writer = new IndexWriter(indexPath, new StandardAnalyzer(), true);
		try {
			//index the specified dir
			indexDocs(writer, baseDir, new File(dirToIndex), suffix, excludes);
			//optimize the index
			writer.optimize();
		} finally {
			//close the index
			writer.close();
		}
	}

	/**
	 * Walks the tree recursively and adds every readable file whose name ends with the suffix.
	 * Files it cannot read are skipped without a message.
	 */
	static void indexDocs(IndexWriter writer, File baseDir, File file, String suffix, List<String> excludes)
		throws IOException
	{
		if (file.canRead()) {
			if (file.isDirectory()) {
				String[] files = file.list();
				// an IO error could occur
				if (files != null) {
					for (int i = 0; i < files.length; i++) {
						indexDocs(writer, baseDir, new File(file, files[i]), suffix, excludes);
					}
				}
			} else {
				// The match is against the whole path, so an empty suffix adds every file.
				if(file.toString().endsWith(suffix)) {
					System.out.println("adding " + file);
					try {
						writer.addDocument(FileDocument.Document(baseDir, file, excludes));
					}
					// this exception should not happen as canRead() == true
					catch (FileNotFoundException fnfe) {
					}
				}
			}
		}
	}

}
