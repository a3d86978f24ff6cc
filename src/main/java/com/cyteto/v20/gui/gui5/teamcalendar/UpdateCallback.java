/*
 * Receives notice of changed, saved and deleted entries, each with the affected documents and a
 * Reply to answer into, plus full-reload requests.
 */
package com.cyteto.v20.gui.gui5.teamcalendar;

import com.cyteto.v20.document.Document;
import com.cyteto.v20.gui.gui5.protocol.Reply;

public interface UpdateCallback {

    void entryChanged( Document oldDoc, Document newDoc, Reply reply );
    void entrySaved( Document oldDoc, Document newDoc, Reply reply );
    void entryDeleted( Document doc, Reply reply );
    void beforeUpdateChanges();
    void reloadAll( Reply reply );
    
}
