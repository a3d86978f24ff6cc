/*
 * Each override of AbstractFormatter's format methods turns one IDML token into an HTML fragment.
 * Images are placed under imageBase. Internal links look the page up in the CMSDataRealm and link
 * to it with WebUtils.createLink. Plain text is filtered and its line breaks become <br>. Captions
 * and content pass through escapeText or escapeAttribute before they enter markup, except in
 * formatDoc, which returns the content unchanged. formatStyle opens a span that only formatUnstyle
 * closes, so the two must come in pairs in the token stream.
 */
package com.cyteto.v20.cms.web;

import com.cyteto.v20.cms.CMSDataRealm;
import com.cyteto.v20.cms.Page;
import com.cyteto.v20.idml.IDMLToken;
import com.cyteto.v20.idml.Style;
import com.cyteto.v20.idml.impl.AbstractFormatter;
import com.cyteto.v20.util.HtmlUtils;

import org.apache.log4j.Logger;

/**
 * The TextFormatter class will translate IDMLTokens into HTML.
 */
public class TextFormatter extends AbstractFormatter {
	
	
	private static final Logger logger = Logger.getLogger("bsm.cms");
	private String imageBase;
	private CMSDataRealm dataRealm;
	private WebUtils webUtils;



	public TextFormatter(
	String imageBase, 
	CMSDataRealm dataRealm, 
	WebUtils webUtils) {
		
		this.imageBase = imageBase;
		this.dataRealm = dataRealm;
		this.webUtils = webUtils;
		
	}


	/**
	 * 
	 * @param token IDMLToken, must not be null
	 */
	@Override
	protected String formatDoc(IDMLToken token) {
	
		return token.getContent();
		
	}


	/**
	 * 
	 * @param token IDMLToken, must not be null
	 */
	@Override
	protected String formatImage(IDMLToken token) {
	
		// The content becomes a path under imageBase: with imageBase "/img" and content "a.png"
		// the result is src="/img/a.png". A quote in the content is escaped, so it cannot end the
		// attribute early.
		String result = "<img src=\""+imageBase+"/" + escapeAttribute(token.getContent()) + "\" border=\"0\"";
		if (token.getCaption() != null) {
			result += " alt=\"" + escapeAttribute(token.getCaption()) + "\"";
		}
		result += ">";
		return result;
		
	}


	/**
	 * 
	 * @param token IDMLToken, must not be null
	 */
	@Override
	protected String formatInternal(IDMLToken token) {
		
		Page page = dataRealm.findPage(token.getContent());
		if (page == null) {
			// When the page cannot be resolved, the token is rendered as escaped plain text (the
			// caption if there is one, otherwise the content) rather than as a link.
			logger.warn("link for token " + token + " cannot be resolved");
			if (token.getCaption() != null) {
				return escapeText(token.getCaption());
			} else {
				return escapeText(token.getContent());
			}
		}
		String result = "<a href=\""+escapeAttribute(webUtils.createLink(page))+"\" >";
		if (token.getCaption() != null) {
			result += escapeText(token.getCaption());
		} else {
			result += escapeText(token.getContent());
		}
		result += "</a>";
		return result;
		
	}


	/**
	 * 
	 * @param token IDMLToken, must not be null
	 */
	@Override
	protected String formatText(IDMLToken token) {
		
		// Filtering runs before breaks are replaced, so the <br> tags that replaceBreaks adds are
		// not filtered away.
		return webUtils.replaceBreaks(HtmlUtils.filterHtml(token.getContent()));
		
	}


	/**
	 * 
	 * @param token IDMLToken, must not be null
	 */
	@Override
	protected String formatWeb(IDMLToken token) {			
		String text;
		if (token.getCaption() != null) {
			text = escapeText(token.getCaption());
		} else {
			text = escapeText(token.getContent());
		}
		// Script-like URLs keep only the escaped text and get no anchor at all.
		if (isScriptUrl(token.getContent())) {
			return text;
		}
		String result = 
			"<a href=\""+escapeAttribute(token.getContent())+"\" target=\"external_link\">";
		result += text;
		result += "</a>";
		return result;
	}


	private static String escapeText(String text) {
		return text == null ? null : HtmlUtils.filterHtml(text);
	}


	private static String escapeAttribute(String value) {
		if (value == null) {
			return null;
		}
		// Replaces the five HTML-special characters, including both quote kinds, so a value cannot
		// close an attribute quoted with either one; for example a"b becomes a&quot;b.
		StringBuilder sb = new StringBuilder(value.length());
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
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


	private static boolean isScriptUrl(String url) {
		if (url == null) {
			return false;
		}
		// Every character at or below space is dropped and the rest are lowercased before the
		// prefix check, so " Java\tScript:x" normalizes to "javascript:x" and matches.
		StringBuilder sb = new StringBuilder(url.length());
		for (int i = 0; i < url.length(); i++) {
			char c = url.charAt(i);
			if (c > ' ') {
				sb.append(Character.toLowerCase(c));
			}
		}
		String normalized = sb.toString();
		return normalized.startsWith("javascript:")
			|| normalized.startsWith("vbscript:")
			|| normalized.startsWith("data:");
	}


	/**
	 * 
	 * @param token IDMLToken, must not be null
	 */
	@Override
	protected String formatBold(IDMLToken token) {		
		// Bold text reuses formatText, so it is filtered and its line breaks are converted in the
		// same way.
		return "<b>" + formatText(token) + "</b>";
	}


	/**
	 * 
	 * @param token IDMLToken, must not be null
	 */
	@Override
	protected String formatStyle(IDMLToken token) {
		
		Style.Type style = Style.Type.DEFAULT;
		
		// Null or unknown names make valueOf throw, and the ignored exception leaves DEFAULT in
		// place. DEFAULT, like any type other than BOLD, ITALIC or UNDERLINE, produces an empty
		// style attribute.
		try {
			style = Style.Type.valueOf(token.getContent());
		} catch (Exception ex) {
		}
		
		StringBuffer result = new StringBuffer();
		result.append("<span style=\"");
		if (style == Style.Type.BOLD) {
			result.append("font-weight:bold;");
		} else if (style == Style.Type.ITALIC) {
			result.append("font-style:italic;");
		} else if (style == Style.Type.UNDERLINE) {
			result.append("text-decoration:underline;");
		}
		result.append("\" >");
		
		return result.toString();
		
	}


	/**
	 * 
	 * @param token IDMLToken, must not be null
	 */
	@Override
	protected String formatUnstyle(IDMLToken token) {
		
		// The span opened by formatStyle is closed whatever the token holds.
		return "</span>";
		
	}

}
