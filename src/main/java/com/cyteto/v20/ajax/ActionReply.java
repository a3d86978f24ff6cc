/*
 * Carries the outcome of an action back to the client: a reload instruction, an optional message
 * with its severity, and optionally a clipboard list. toJson turns the reload info, message and
 * severity into a JSON object; the clipboard is not part of that JSON and is only reachable
 * through getClipboard.
 */
package com.cyteto.v20.ajax;

import com.cyteto.v20.ajax.json.JSONException;
import com.cyteto.v20.ajax.json.JSONObject;
import com.cyteto.v20.document.ValueList;

/**
 * A reply to an action.
 *
 *
 */
public class ActionReply {


    /**
     * Shared reply for an action with nothing to report: no reload, a null message and Info
     * severity.
     */
    public static ActionReply NO_REPLY =
            new ActionReply( ReloadInfo.NoReload, null, Severity.Info );


    public static ActionReply RELOAD_PAGE =
            new ActionReply( ReloadInfo.ReloadPage, null, Severity.Info );


    public static ActionReply SUBMIT =
            new ActionReply( ReloadInfo.Submit, null, Severity.Info );



    private ReloadInfo reloadInfo;

    private String message;

    private Severity severity;


    private ValueList clipboard; // may be null if not set by action



    /**
     * Create a new reply.
     * @param reloadInfo
     * @param message
     */
    public ActionReply( final ReloadInfo reloadInfo, final String message, final Severity severity ) {
        // The three-argument constructor leaves clipboard null.
        this.reloadInfo = reloadInfo;
        this.message = message;
        this.severity = severity;
    }

    /**
     * Create a new reply.
     * @param reloadInfo
     * @param message
     */
    public ActionReply( final ReloadInfo reloadInfo, final String message, final Severity severity, final ValueList clipboard ) {
        this.reloadInfo = reloadInfo;
        this.message = message;
        this.severity = severity;
        this.clipboard = clipboard;
    }


    public ReloadInfo getReloadInfo() {
        return reloadInfo;
    }

    public void setReloadInfo( final ReloadInfo reloadInfo ) {
        this.reloadInfo = reloadInfo;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage( final String message ) {
        this.message = message;
    }

    public Severity getSeverity() {
        return severity;
    }

    public void setSeverity( final Severity severity ) {
        this.severity = severity;
    }

    public ValueList getClipboard() {
        return clipboard;
    }


    @Override
    public String toString() {
        return severity + " (" + reloadInfo + ") " + message;
    }



    public JSONObject toJson() throws JSONException {
        final JSONObject json = new JSONObject();
        json.put( "message", message );
        // Severity and reload info are nested as their own JSON objects; for example, severity
        // Info becomes {"name":"Info"}.
        json.put( "severity", severity.toJson() );
        json.put( "reloadInfo", reloadInfo.toJson() );
        return json;
    }


}
