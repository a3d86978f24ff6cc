/*
 * One entry returned by ListLoader.getRows; handleLoad sends its caption, index, icon and group to
 * the client.
 */
package com.cyteto.v20.ajax.extjs;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.Value;

public interface ListRow {
    public String getCaption();

    public Value getValue();

    public int getIndex();

    public String getIcon();
    
    public Document loadAsDocument (Application application);
    
    public String getGroup ();
}
