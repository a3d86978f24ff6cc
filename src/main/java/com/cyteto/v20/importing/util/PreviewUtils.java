/*
 * Builds HTML table snippets: white cells on a grey table, so the one-pixel cell spacing shows as
 * grey grid lines.
 */
package com.cyteto.v20.importing.util;

public class PreviewUtils {

	public static String table() {
		return "<table border=\"0\" cellspacing=\"1\" cellpadding=\"0\" bgcolor=\"#888888\" >";
	}

	
	public static String cell( String s ) {
		return cell() + s + "</td>";
	}
	
	
	public static String cell() {
		return "<td bgcolor=\"#ffffff\">";
	}
	
}
