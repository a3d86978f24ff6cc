/*
 * Renders a token stream as HTML inside a single bordered table cell, using the controller for
 * action hrefs and image URLs. format walks the tokens once, in order. Plain text goes through
 * HtmlUtils.filterHtml, and keyword and web tokens become anchors. Document tokens are resolved
 * through the inherited getLinkToDocument, whose flags choose between a denied, broken or normal
 * link rendering. Values placed in attributes or link text pass through escapeAttribute.
 */
package com.cyteto.v20.infomarket.language;

import com.cyteto.v20.application.WebBasedApplication;
import com.cyteto.v20.idml.IDMLToken;
import com.cyteto.v20.idml.IDMLTokenStream;
import com.cyteto.v20.infomarket.gui.InfoMarketController;
import com.cyteto.v20.locale.Loc;
import com.cyteto.v20.locale.Phrase;
import com.cyteto.v20.util.HtmlUtils;

import java.io.PrintWriter;

public class Gui4Formatter extends BaseFormatter {

	/**
	 * Builds action hrefs and image URLs; set once in the constructor.
	 */
	private InfoMarketController controller;

	public Gui4Formatter(WebBasedApplication application, InfoMarketController controller) {

        super(application);

		this.controller = controller;

	}

	public void format(IDMLTokenStream tokens, PrintWriter writer) {

		// The opening table markup is closed by the print after the loop, so an empty stream still
		// yields a complete, empty table.
		writer.print("<table width=\"100%\" border=\"1\" cellpadding=\"5\" cellspacing=\"0\"><tr><td>");

		while (tokens.hasNext()) {

			IDMLToken token = tokens.next();

			if ( token.getType() == IDMLToken.Type.TEXT) {

				writer.print(HtmlUtils.filterHtml(token.getContent()));

			} else if ( token.getType() == IDMLToken.Type.INTERNAL) {

				// TODO: handle access

				writer.print("<a href=\"");
				// The raw keyword content is appended to the action name before the controller
				// builds the href, and escaping is applied to the controller's whole result.
				writer.print(escapeAttribute(controller.createHrefAction("ShowKeyWord_" + token.getContent())));
				writer.print("\">"+escapeAttribute(token.getContent())+"</a>");

			} else if ( token.getType() == IDMLToken.Type.WEB) {

				String href = token.getContent();
				if (!href.toLowerCase().startsWith("http://")
						&& !href.toLowerCase().startsWith("https://")) {
					href = "http://" + token.getContent();
				}

				writer.print("<a href=\"" + escapeAttribute(href));
				writer.print("\" target=\"InfoMarketWebLink\" >");
				writer.print("<img border=\"0\" align=\"top\" " + "src=\"");
				writer.print(controller.createImage("tree_www_small.gif")
						+ "\" > ");
				writer.print(escapeAttribute(token.getContent()) + "</a>");

			} else if ( token.getType() == IDMLToken.Type.DOC) {

				LinkToDocument link2document =
					getLinkToDocument( token.getContent() );

				String displayName = link2document.getDisplayName();

				// Denied is tested first, so a document that was found but cannot be read shows
				// the denied icon. When a display name is present, its name is shown in italics.
				if ( link2document.isAccessDenied() ) {

					// A null name means the access level was below existence or an AccessException
					// occurred, so the generic localized no-access phrase is printed.
					if ( displayName == null ) {

						writer.print("<img border=\"0\" align=\"middle\" "
								+ "src=\"");
						writer.print(controller
								.createImage("tree_document_denied_small.gif")
								+ "\" >");
						writer.print(" <i>"
								+ Phrase.noAccessTo(Loc.name("Document"))
										.toString(application) + "</i>");

					} else {

						writer.print("<img border=\"0\" align=\"middle\" "
								+ "src=\"");
						writer.print(controller
								.createImage("tree_document_denied_small.gif")
								+ "\" >");
						writer.print(" <i>" + escapeAttribute(displayName) + "</i>");

					}

				} else if ( link2document.isMalformedLink() ) {

					// Malformed and missing links render the same broken icon and not-found
					// phrase; only the flag that selected them differs.
					writer.print("<img border=\"0\" align=\"middle\" "
							+ "src=\"");
					writer.print(controller
							.createImage("tree_document_broken_small.gif")
							+ "\" >");
					writer.print(" <i>" + Phrase.notFound(Loc.name("Document"))
							.toString(application) + "</i>");

				} else if ( link2document.isNotFound() ) {

					writer.print("<img border=\"0\" align=\"middle\" "
							+ "src=\"");
					writer.print(controller
							.createImage("tree_document_broken_small.gif")
							+ "\" >");
					writer.print(" <i>" + Phrase.notFound(Loc.name("Document"))
							.toString(application) + "</i>");

				} else {

					// Only a fully resolved document gets a clickable anchor. Its href is built
					// from the raw token content, and its text is the display name.
					writer.print("<a href=\"");
					writer.print(escapeAttribute(controller.createHrefAction("ShowDocument_"
							+ token.getContent()))
							+ "\">");
					writer
							.print("<img border=\"0\" align=\"middle\" "
									+ "src=\"");
					writer.print(controller
							.createImage("tree_document_small.gif") + "\" >");
					writer.print(escapeAttribute(displayName) + "</a>");

				}

			}

		}

		writer.print("</td></tr></table>");

	}

	/**
	 * Replaces &, <, >, double and single quotes with entities, so the text cannot end a quoted
	 * attribute or open a tag. Null yields an empty string, so a missing display name prints
	 * nothing.
	 */
	private static String escapeAttribute(String s) {

		if (s == null) {
			return "";
		}
		StringBuilder sb = new StringBuilder(s.length());
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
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
