/*
 * Read-only view of one search hit: relevance, path, title and teaser.
 */
package com.cyteto.v20.fulltext;

public interface Result {

	public double getRelevance();
	public String getPath();
	public String getTitle();
	public String getTeaser();

}
