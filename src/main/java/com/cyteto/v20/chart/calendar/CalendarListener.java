/*
 * Callback told the link of a document that was opened.
 */
package com.cyteto.v20.chart.calendar;

import com.cyteto.v20.document.DocumentLink;

public interface CalendarListener {
	public void documentOpened(DocumentLink documentLink);
}
