package com.cyteto.v20.report.selection;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.gui.View;
import com.cyteto.v20.util.Fileset;

/**
 * Result of performing a ReportSelection. Either some files were generated (e.g. in RTF format)
 * or a viewer presenting the result (document, chart, etc.). A result can also only be a View (without
 * a viewer) presenting some error.
 */
public class ReportResult {


    private Fileset files;
    private View view;
    private Application application;


    public ReportResult( Application application, Exception e, String caption ) {
        // The message view becomes this result's view, so the application is taken from that view,
        // not from the argument.
        this( application.createMessageView( e, caption ), null );
    }

    public ReportResult( View view ) {
        this( view, null );
    }
    
    /**
     * The view must not be null: the application is read from it and later used by show().
     */
    public ReportResult( View view, Fileset fileset ) {
        this.view = view;
        this.files = fileset;
        this.application = view.getApplication();
    }
    
    
    /**
     * Leaves every field null, so show() on an instance built only this way fails unless a
     * subclass sets the application.
     */
    protected ReportResult() {
    }
    
    
    public Fileset getFiles() {
        return files;
    }
    
    
    public View getView() {
        return view;
    }


    /**
     * Show the result in a suitable manner, e.g. show in a window, open the browser or
     * whatsoever, depending on the application's behaviour.
     */
    public void show() {
        application.show( getView() );
    }


}
