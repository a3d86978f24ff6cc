package com.cyteto.v20.gui.selectfield;

import com.cyteto.v20.document.Value;

public interface SelectfieldItemRenderer {

   /**
    * Must return non-null; Selectfield calls string methods on the result.
    */
   String getCaptionForObject( Value object );

   /**
    * You may want to show document type icons, if you are dealing with
    * objects that should be rendered with document type icons,
    * like document entities, objects that refer to document entities etc.
    */
    public boolean showDocumentTypes();

}
