/*
 * Describes the parameters for computing one figure: the document, range, interval, two dates, and
 * total, accumulated and flat flags. It also exposes an id that leaves out the document itself.
 */
package com.cyteto.v20.figures;

import com.cyteto.v20.common.constants.TimeInterval;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.figures.constants.FigureRange;

import java.util.Date;

public interface FigureParam {

    public Document getDocument();

    public FigureRange getRange();

    public TimeInterval getInterval();

    public Date getDate1();

    public Date getDate2();

    public FigureParamId getId();

    public boolean isTotal();

    public boolean isAccumulated();

    /**
     * Gives parameters for another document; the interface does not say whether this is a new
     * object.
     */
    public FigureParam forDocument( Document document );

    public boolean isFlat();

    /**
     * Flat is the only value settable through this interface, so a FigureParam is not read-only.
     */
    public void setFlat( boolean flat );

}
