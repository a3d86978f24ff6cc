/*
 * Renders a token stream as HTML spans inside one div, marking each link kind with CSS classes
 * instead of images. format consumes the stream in order. Text is filtered through
 * HtmlUtils.filterHtml, and keyword and web tokens become anchors. Document tokens are resolved
 * through the inherited getLinkToDocument, whose flags decide the status class and whether an
 * anchor is written. hasLinkScheme checks web hrefs, and escapeAttribute escapes every value
 * placed in markup.
 */
package com.cyteto.v20.infomarket.language;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.idml.IDMLToken;
import com.cyteto.v20.idml.IDMLTokenStream;
import com.cyteto.v20.locale.Loc;
import com.cyteto.v20.locale.Phrase;
import com.cyteto.v20.util.HtmlUtils;

import java.io.PrintWriter;

public class Gui5Formatter extends BaseFormatter {

	public Gui5Formatter( Application application ) {

        super( application );

	}

	public void format(IDMLTokenStream tokens, PrintWriter writer) {

		writer.print("<div class=\"infomarket-infobit\">");

		while (tokens.hasNext()) {

			IDMLToken token = tokens.next();

			if ( token.getType() == IDMLToken.Type.TEXT) {
				
				writer.print(HtmlUtils.filterHtml(token.getContent()));

			} else if ( token.getType() == IDMLToken.Type.INTERNAL) {

				writer.print("<span class=\"infomarket-tag " +
								"infomarket-link" +
									"\">");
				// Keyword links point at a fixed client-side route whose last path segment is the
				// escaped keyword content.
				writer.print(
						"<a href=\"/projectile/apps/infomarket/#/list/" +
						escapeAttribute(token.getContent()) + "\">"+escapeAttribute(token.getContent())+"</a>");
				writer.print("</span>");

			} else if ( token.getType() == IDMLToken.Type.WEB) {

				String href = token.getContent();
				if ( !hasLinkScheme(href) ) {
					href = "http://" + token.getContent();
				}

				writer.print("<span class=\"infomarket-tag " +
							"infomarket-web\">");
				writer.print("<a href=\"" + escapeAttribute(href));
				writer.print("\" target=\"InfoMarketWebLink\">" + escapeAttribute(token.getContent()) + "</a>");
				writer.print("</span>");

			} else if ( token.getType() == IDMLToken.Type.DOC) {

				LinkToDocument link2document =
					getLinkToDocument( token.getContent() );

				// showLink stays true only when none of the three flags is set; every failure case
				// prints plain text instead of an anchor.
				boolean showLink = true;

				String displayName = link2document.getDisplayName();

				String cssExtraClass = "";
				// Denied is checked first, and it keeps the resolved name when the user may see
				// that the document exists.
				if ( link2document.isAccessDenied() ) {
					showLink = false;
					if ( displayName == null ) {
						displayName =
							Phrase.noAccessTo(Loc.name("Document"))
								.toString(application);
					}
					cssExtraClass = "infomarket-tagStatus-denied";
				} else if ( link2document.isMalformedLink() ) {
					// Malformed and not-found links share the same text but get different CSS
					// classes, so styling can tell them apart.
					displayName =
						Phrase.notFound(Loc.name("Document")).toString(application);
					showLink = false;
					cssExtraClass = "infomarket-tagStatus-broken";
				} else if ( link2document.isNotFound() ) {
					displayName =
						Phrase.notFound(Loc.name("Document")).toString(application);
					showLink = false;
					cssExtraClass = "infomarket-tagStatus-notfound";
				}

				// With no failure flag, cssExtraClass is empty and the class attribute ends in a
				// trailing space.
				writer.print("<span class=\"infomarket-tag " +
							"infomarket-doc " +
								cssExtraClass +
								"\">");

				if ( showLink ) {
					// The raw token content becomes the route after #!/, and target _top opens it
					// in the top-level window.
					writer.print("<a " +
							"href=\"/projectile/start#!/" + escapeAttribute(token.getContent()) + "\" " +
							"target=\"_top\">" +
								escapeAttribute(displayName) +
							"</a>");
				} else {
					writer.print(escapeAttribute(displayName));
				}

				writer.print("</span>");
				
			}

		}

		writer.print("</div>");
		
	}

	private static boolean hasLinkScheme(String href) {

		int index = href.indexOf("://");
		if ( index <= 0 ) {
			return false;
		}
		String scheme = href.substring(0, index);
		if ( !scheme.matches("[A-Za-z][A-Za-z0-9+.\\-]*") ) {
			return false;
		}
		scheme = scheme.toLowerCase();
		return !scheme.equals("javascript") && !scheme.equals("vbscript")
				&& !scheme.equals("data");

	}

	/**
	 * Maps &, <, >, double and single quotes to entities. Null gives an empty string, so a missing
	 * display name prints nothing.
	 */
	private static String escapeAttribute(String s) {

		if ( s == null ) {
			return "";
		}
		StringBuilder sb = new StringBuilder(s.length());
		for ( int i = 0; i < s.length(); i++ ) {
			char c = s.charAt(i);
			switch ( c ) {
				case '&': sb.append("&amp;"); break;
				case '<': sb.append("&lt;"); break;
				case '>': sb.append("&gt;"); break;
				case '"': sb.append("&quot;"); break;
				case '\'': sb.append("&#39;"); break;
				default: sb.append(c);
			}
		}
		return sb.toString();

	}

}
