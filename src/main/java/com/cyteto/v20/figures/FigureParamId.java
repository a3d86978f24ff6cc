package com.cyteto.v20.figures;

import com.cyteto.v20.common.constants.TimeInterval;
import com.cyteto.v20.document.DocumentId;
import com.cyteto.v20.figures.constants.FigureRange;

import java.util.Date;

/**
 * Id for a FigureParam except that it doesn't specify the Document
 */
public interface FigureParamId {

    /**
     * Only the document id is kept, which lets the id serve as a key without loading the document.
     */
    public DocumentId getDocumentId();

    public FigureRange getRange();

    public TimeInterval getInterval();

    public Date getDate1();

    public Date getDate2();

    public boolean isFlat();

}
