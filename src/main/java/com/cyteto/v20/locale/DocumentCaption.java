package com.cyteto.v20.locale;

import com.cyteto.v20.document.template.DocumentField;
import com.cyteto.v20.document.template.DocumentTemplate;
import com.cyteto.v20.report.ReportUtils;

import java.io.Serializable;

/**
 * Converts between a document field's system name and its localized caption, and remembers the
 * linked document type that was found.
 */
public class DocumentCaption implements Serializable {

    private static final long serialVersionUID = 1L;

    private String systemCaption = null;
    private String localizedCaption = null;
    private static final String category = "Document";

    private String nextDocumentType;

    private AppFreeTranslator translator;

    public DocumentCaption( String caption, boolean isLocalized, AppFreeTranslator translator ) {
        this.translator = translator;
        if ( isLocalized ) {
            // Localized input has commas turned into dots and underscores into spaces before it is
            // compared.
            localizedCaption = caption.replaceAll("[,]",".").replaceAll("[_]"," ");
        } else {
            systemCaption = caption;
        }
    }

/**
 * Create a caption from the document template (if not null).  If
 * no system caption is set, a localization exception of type 0 is
 * thrown; if the template has no such field, one of type 1.
 * The next method nextDocumentType() should
 * be invoked immediately after a call to this method to determine
 * if the field is a document reference.
 */
    public String translate(DocumentTemplate template)
            throws LocalizationException {

            // With no template, the system caption is returned as given, even when it is null.
            if (template == null) return systemCaption;
            if (systemCaption == null) throw new LocalizationException(LocalizationException.TYPE_FATAL);

            if (!template.hasValue(systemCaption)) throw new LocalizationException(LocalizationException.TYPE_FIELD_NOT_FOUND);

            DocumentField field = template.getField(systemCaption);

            String caption = field.getCaption().toString(translator);

            caption = ReportUtils.encodeCaption(caption);

            // Overwritten on every successful call, so nextDocumentType() only reflects the most
            // recent translate or retranslate.
            nextDocumentType = field.getAllowedDocumentType();

            return caption;
        }


        /**
         * Retranslate the caption of the document field into the system
         * caption by comparing the captions of the visible template fields
         * with the localized caption.  An exception of type 0 is thrown if
         * there is no localized caption or the template is null.  If no field
         * matches and hasToBeInTemplate is true, an exception of type 1 is
         * thrown; otherwise the caption is translated back using the
         * translator, and an empty string is returned if that fails.
         */
        public String retranslate(DocumentTemplate template, boolean hasToBeInTemplate)
            throws LocalizationException {

            if ((localizedCaption == null) || (template == null)) throw new LocalizationException(LocalizationException.TYPE_FATAL);

            // reset the document type
            nextDocumentType = null;

            // Only visible fields are compared, and the first one that matches wins.
            for (int i = 0; i < template.size(); i++) {
                DocumentField field = template.getField(i);
                if (field.isVisible()) {
                    String localized = field.getCaption().toString( translator );
                    if (ReportUtils.equalCaptions(localized,localizedCaption)) {
                        // if we have found the corresponding field, extract the
                        // data type and return the system caption
                        String linkedType = field.getAllowedDocumentType();
                        if (linkedType != null) {
                            nextDocumentType = linkedType;
                        }
                        return template.getName(i);
                    }
                }
            }

            // if nothing is found, we check for exceptions

            if (hasToBeInTemplate) {
                throw new LocalizationException(LocalizationException.TYPE_FIELD_NOT_FOUND,localizedCaption);
            }
            // if field does not have to be in the template, we return the
            // untranslated name
            String standard = translator.getCaptionBack( category, localizedCaption );
            // Both null and the literal text "null" count as not found and become an empty string.
            return (standard != null) && (! standard.equals("null")) ? standard : "";
    }

    /**
     * Returns the next document type, if any, which is determined by
     * the previous call to either translate() or retranslate().
     */
    public String nextDocumentType() {
        return nextDocumentType;
    }
}
