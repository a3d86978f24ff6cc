package com.cyteto.v20.document;

/**
 * Helper class to temporarily suspend notifications for a document. Use following
 * code snippet to define the notification scope and also to reactivate notifications 
 * at the end of the scope.
 * <p>
 * 
 * <code>
 *    StopNotify sn = document.stopNotify ();
 *    
 *    ...
 *    
 *    sn.restart();
 * </code>
 */
public class StopNotify {

    /**
     * The document resumes notifications in restartNotify, using this token. wasActive records the
     * state before the stop, so nested stops can bring back the earlier state.
     */
    private Document document;
    private boolean wasActive;

    
    public StopNotify(Document document, boolean wasActive) {
        this.document = document;
        this.wasActive = wasActive;
    }
    

    /**
     * @return true, if notification was active before receiving this object 
     * from document.stopNotify ()
     */
    public boolean wasActive() {
        return wasActive;
    }

    
    /**
     * Restart notification scope previously stopped by document.stopNotify();
     */    
    public void restart() {
        document.restartNotify(this);
    }
    

}
