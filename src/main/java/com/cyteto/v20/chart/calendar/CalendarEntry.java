/*
 * Declares one item shown in a calendar: its time span, captions, colour, icon, linked document
 * and key, whether it may be opened or spans the full day, the time range it covers when drawn,
 * and whether it is a placeholder.
 */
package com.cyteto.v20.chart.calendar;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.util.DateTime;
import com.cyteto.v20.util.SimpleCompoundKey;
import com.cyteto.v20.util.range.Range;
import com.cyteto.v20.util.time.Time;

import java.awt.Color;

public interface CalendarEntry {

	public DateTime getStart();
	public DateTime getEnd();
	public String getCaption();
	public String getTimeCaption();
	public Color getColor();
	public DocumentLink getDocumentLink();
	public String getIcon();
	public SimpleCompoundKey getKey();
	public boolean mayOpen();
	public void open(Application application);
	public Range<Time> getDisplayRange();
	public boolean isNull();
	public boolean equals(CalendarEntry other);
	public boolean isFullDay();

}
