/*
 * Turns one file into a Lucene Document with four fields: a stored, untokenized path, searchable
 * but unstored contents, a title taken from the HTML title tag, and a plain-text teaser. It prints
 * each value as it goes. CreateIndex calls it for every readable file whose name ends with the
 * chosen suffix.
 */
package com.cyteto.v20.fulltext.lucene;

import com.cyteto.v20.util.FileUtils;
import com.cyteto.v20.util.HtmlUtils;
import com.cyteto.v20.util.StringUtils;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.regex.Matcher;

import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.htmlparser.util.ParserException;

public class FileDocument {
	public static Document Document(File basePath, File file, List<String> excludes)
		throws IOException
	{
		// make a new, empty document
		
		Document doc = new Document();
		String path = StringUtils.after(file.getPath(), basePath.getPath());

		doc.add(new Field("path", path, Field.Store.YES, Field.Index.UN_TOKENIZED));
		String contents = FileUtils.readFile(file).toString();
		doc.add(new Field("contents", contents, Field.Store.NO , Field.Index.TOKENIZED));
		String title = "";
		Matcher matcher = LuceneResult.TITLE_PATTERN.matcher(contents);
		// matches() must span the whole text, which the pattern's outer .* allow; with no title
		// tag the title stays empty.
		if (matcher.matches()) {
			title = matcher.group(2);
		}
		doc.add(new Field("title", title, Field.Store.YES, Field.Index.UN_TOKENIZED));
		
		String teaser = null;
		try {
			teaser = HtmlUtils.extractText(contents);
		} catch (ParserException ex) {
			System.err.println("Cannot parse html code: " + file);
			ex.printStackTrace(System.err);
		}
		if (teaser == null) {
			teaser = "";
		} else {
			teaser = teaser.replace("\n", " ");
			teaser = StringUtils.replace(teaser, title, "");
			for (String exclude : excludes) {
				teaser = StringUtils.replace(teaser, exclude, "");
			}
			teaser = teaser.trim();
			if (teaser.length() > 500) {
				// A 600-character teaser keeps its first 499 characters plus "...", giving 502.
				teaser = teaser.substring(0, 499) + "...";
			}
		}
		doc.add(new Field("teaser", teaser, Field.Store.YES, Field.Index.UN_TOKENIZED));
			
		System.out.println("\nIndexing: " + file);
		System.out.println("Title=" + title);
		System.out.println("Path=" + path);
		System.out.println("Teaser=" + teaser);
		// return the document
		return doc;
	}

	private FileDocument() {}
}
