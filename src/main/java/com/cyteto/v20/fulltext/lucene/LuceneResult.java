/*
 * Adapts a Lucene Hit to Result by reading stored fields of the hit's document, wrapping any
 * IOException in a RuntimeException.
 */
package com.cyteto.v20.fulltext.lucene;

import com.cyteto.v20.fulltext.Result;
import com.cyteto.v20.locale.Translator;
import com.cyteto.v20.util.StringUtils;

import java.io.IOException;
import java.util.regex.Pattern;

import org.apache.lucene.search.Hit;

public class LuceneResult implements Result {

	/**
	 * Applied with matches() to a whole page. DOTALL lets the text span lines, group 1 takes any
	 * tag attributes and group 2 the title, so "<TITLE>Home</TITLE>" yields Home.
	 */
	public static final Pattern TITLE_PATTERN = Pattern.compile(
		".*<title(.*)?>(.*)</title>.*",
		Pattern.DOTALL | Pattern.CASE_INSENSITIVE
	);

	private Hit hit;
	private String title;
	private Translator translator;

	public LuceneResult(Hit hit, Translator translator) {
		this.hit = hit;
		this.translator=translator;
	}

	public double getRelevance() {
		try {
			return hit.getScore();
		} catch (IOException ex) {
			throw new RuntimeException(ex);
		}
	}

	@Override
	public String getPath() {
		try {
			return hit.getDocument().get("path");
		} catch (IOException ex) {
			throw new RuntimeException(ex);
		}
	}

	@Override
	public String getTitle() {
		// Looked up once and cached; an empty stored title falls back to the translator's
		// System/No title caption.
		if (this.title == null) {
			try {
				this.title = hit.getDocument().get("title");
			} catch (IOException ex) {
				throw new RuntimeException(ex);
			}
			if (StringUtils.isEmpty(this.title)) {
				this.title = this.translator.getCaption("System", "No title");
			}
		}
		return this.title;
	}

	@Override
	public String getTeaser() {
		try {
			return hit.getDocument().get("teaser");
		} catch (IOException ex) {
			throw new RuntimeException(ex);
		}
	}
}
