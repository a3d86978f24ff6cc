package com.cyteto.v20.gui.cgi.html;

public interface URLRewriter {


	/**
   * Rewrite a URL.
   * 
   * @param url the URL
   * @return the rewritten URL
   */
  public String rewrite( String url );


} // URLRewriter
