/*
 * Two built-in report kinds, each with a caption localized under the Report category; a caption
 * shown in brackets maps back to its kind.
 */
package com.cyteto.v20.report;

import com.cyteto.v20.J;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.locale.LocalizedString;

public enum DefaultReport {

	FULL( "DefaultReport"),
	MINIMAL( "MinimalReport");

	private LocalizedString caption;

	DefaultReport(String caption) {
		this.caption = new LocalizedString("Report", caption);
	}

	public LocalizedString getCaption() {
		return caption;
	}

	public String getCaption(Application application, boolean withBrackets) {
		if (withBrackets) return "["+caption.toString(application)+"]";
		return caption.toString(application);
	}

	public static DefaultReport getTypeForName(Application application, String reportName) {
		if (!J.isEmpty(reportName)) {
			for (DefaultReport reportTyp : DefaultReport.values()) {
				// Compares against the bracketed caption localized for the given application, so a
				// name without brackets never matches; no match gives null.
				if (reportTyp.getCaption(application, true).equals(reportName)) return reportTyp;
			}
		}

		return null;
	}

}
