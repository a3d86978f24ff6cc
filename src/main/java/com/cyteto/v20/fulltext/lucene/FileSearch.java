package com.cyteto.v20.fulltext.lucene;

import com.cyteto.v20.locale.Translator;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

import org.apache.lucene.analysis.standard.StandardAnalyzer;
import org.apache.lucene.queryParser.ParseException;
import org.apache.lucene.queryParser.QueryParser;
import org.apache.lucene.search.Hit;
import org.apache.lucene.search.Hits;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.Query;

/**
 * Searches the contents of an index built by CreateIndex.
 */
public class FileSearch {

	/**
	 * Returns the hits, best first. Each hit's stored fields and score are read before the
	 * searcher is closed.
	 */
	public static Collection<LuceneResult> search(Translator translator, String indexPath, String queryString)
		throws IOException, ParseException
	{
		IndexSearcher searcher = new IndexSearcher(indexPath);
		try {
			Query query = new QueryParser("contents", new StandardAnalyzer()).parse(queryString);
			Hits hits = searcher.search(query);
			Collection<LuceneResult> results = new ArrayList<LuceneResult>();
			for (Iterator<?> i = hits.iterator(); i.hasNext(); ) {
				Hit hit = (Hit) i.next();
				hit.getDocument();
				results.add(new LuceneResult(hit, translator));
			}
			return results;
		} finally {
			searcher.close();
		}
	}

	private FileSearch() {}
}
