/*
 * Reads and writes field tooltips through the shared Repository, which keeps one LanguageData per
 * client id and language. A write walks from document type to field, creating whichever is
 * missing, sets the tooltip, and saves the whole LanguageData to the file Repository names for
 * that client and language.
 */
package com.cyteto.v20.referencedoc;

import com.cyteto.v20.referencedoc.data.DocumentType;
import com.cyteto.v20.referencedoc.data.Field;
import com.cyteto.v20.referencedoc.data.LanguageData;

import java.io.File;
import java.io.IOException;

public class ReferenceDoc {

    public static String getTooltip(String clientId, String language, String documentType, String field) {
        Repository repository = Repository.getInstance();
        return repository.getTooltip(clientId, language, documentType, field);
    }

    public static void setTooltip(String clientId, String language, String documentType, String fieldName,
            String tooltip) throws IOException {
        Repository repository = Repository.getInstance();
        LanguageData languageData = repository.getLanguageData(clientId, language);

        // Changed and saved under the data's lock, which Repository.getTooltip reads under too.
        synchronized (languageData) {
            // Missing document types and fields are created here, so the first tooltip for either
            // needs no earlier setup.
            DocumentType type = languageData.getDocumentType(documentType);
            if (type == null) {
                type = new DocumentType();
                languageData.addDocumentType(documentType, type);
            }
            Field field = type.getField(fieldName);
            if (field == null) {
                field = new Field();
                type.addField(fieldName, field);
            }

            field.setTooltip(tooltip);

            File file = Repository.getLanguageDataFile(clientId, language);
            // If saving throws, the new tooltip stays in memory and later reads return it.
            languageData.saveTo(file);
        }
    }

}
