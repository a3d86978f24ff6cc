/*
 * Sets out what a view must offer to be saved. It reports state (needSave, isSubView, the
 * edit-list kinds), runs save steps for sub-views, editors and invisible documents, and gives
 * feedback through messages, errors and validity display. The interface itself does not fix the
 * order in which these calls are made.
 */
package com.cyteto.v20.gui.gui5.migration;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentValidity;
import com.cyteto.v20.gui.cgi.impl.ViewTag;
import com.cyteto.v20.locale.LocalizeableObject;

import javax.transaction.SystemException;
import javax.transaction.UserTransaction;

public interface SaveView {

    boolean isEditListDocumentView();

    boolean needSave();

    void willSaveNow();
    
    boolean isSubView();
    
    void notifyEditorsOnBeforeSave();
    
    Application getApplication();
    
    void redisplayEditListViews();
    
    public void showValidity( DocumentValidity validity, boolean isSave );
    
    boolean reuseParentTable();
    
    ViewTag getParentViewTag();
    
    void saveSubViews();
    
    void saveEditors();
    
    Document getDocument();
    
    boolean isEditListView();
    
    /**
     * Runs inside the caller's UserTransaction and may throw that API's IllegalStateException or
     * SystemException.
     */
    void saveInvisibleDocuments( UserTransaction utx )
            throws IllegalStateException,
                    SystemException;
    
    void fireCallback( boolean leaveView );
    
    void registerView();
    
    void showMessage( String message );
    
    void showError( LocalizeableObject message );
    
    void showError( LocalizeableObject message, Exception ex );
    
    void updateOpenViews();
    
}
