/*
 * Callback given the name of a changed format together with a ValueBasedFormats set.
 */
package com.cyteto.v20.report;

import com.cyteto.v20.document.format.ValueBasedFormats;

public interface FormatChangeListener {

    public void formatChanged(
            String formatName,
            ValueBasedFormats formats );

}
