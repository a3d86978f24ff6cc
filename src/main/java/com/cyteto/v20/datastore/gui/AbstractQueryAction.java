/*
 * Menu action that runs a named query and shows its result, either standalone or inside the area
 * browse view identified by areaKey. Subclasses supply the query name and the DocumentFinder.
 * perform looks up the IDQL document for that name and finds an area view, or in gui4 mode opens
 * one. It then either shows the report output or fills the view's collection. When user inputs are
 * needed, it first opens a QueryParameterDialog that calls back into actionPerformed, carrying the
 * area view as its data.
 */
package com.cyteto.v20.datastore.gui;

import com.cyteto.v20.access.acl.AccessControlKey;
import com.cyteto.v20.action.Action;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.ApplicationException;
import com.cyteto.v20.application.ExtendedActionListener;
import com.cyteto.v20.area.Area;
import com.cyteto.v20.area.AreaUtils;
import com.cyteto.v20.area.impl.AreaBrowseView;
import com.cyteto.v20.build.BuildKey;
import com.cyteto.v20.datastore.DocumentFinder;
import com.cyteto.v20.datastore.QueryManager;
import com.cyteto.v20.datastore.QueryParameterDialog;
import com.cyteto.v20.datastore.idql.IdqlQueryManager;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.gui.browse.BrowseUtils;
import com.cyteto.v20.gui.cgi.ServletApplication;
import com.cyteto.v20.intro.base.StandardSearchAction;
import com.cyteto.v20.locale.LocalizedString;

import java.awt.event.ActionEvent;
import java.util.Map;

public abstract class AbstractQueryAction implements Action,
                                                     ExtendedActionListener {
    
    private static final long serialVersionUID = 1L;
    
    /**
     * When null, no area view is searched for, and perform always shows results through
     * QueryManager.perform.
     */
    private BuildKey areaKey;
    private LocalizedString caption;
    private AccessControlKey accessControlKey;
    private String icon;
    
    public AbstractQueryAction( BuildKey areaKey,
                                AccessControlKey accessControlKey,
                                String icon ) {
        this.areaKey = areaKey;
        this.accessControlKey = accessControlKey;
        this.icon = icon;
    }

    public AccessControlKey getAccessControlKey() {
        return accessControlKey;
    }

    @Override
    public LocalizedString getCaption() {
        // Built on first call and then reused.
        if ( caption == null ) {
            caption = new LocalizedString( "Query", getQueryName() );
        }
        return caption;
    }
    
    protected abstract String getQueryName();
    
    protected abstract DocumentFinder getQuery() throws Exception;
    
    @Override
    public String getIcon() {
        return icon;
    }

    @Override
    public void perform( Application application ) {
        // An existing area browse view is preferred. A new one is created and shown only when none
        // is found, areaKey is set, gui4 is on, and an area with that key's name exists.
        AreaBrowseView areaBrowseView = null;
        if ( this.areaKey != null ) {
            areaBrowseView = BrowseUtils.findAreaBrowseView(
                    (ServletApplication)application,
                    this.areaKey );
        }
        IdqlQueryManager idqlQueryManager =
                application.getComponentOfType( IdqlQueryManager.class );
        // May be null; every later read of its Report value checks for null first.
        Document idqlDocument =
                idqlQueryManager.getIdqlDocument( getQueryName() );
        if ( areaBrowseView == null && this.areaKey != null
             && application.gui4() ) {
            Area area = AreaUtils.getArea(
                    application,
                    this.areaKey.getName() );
            if ( area != null ) {
                areaBrowseView =
                        new AreaBrowseView(
                                application,
                                area );
                application.show( areaBrowseView );
            }
        }
        
        // With no area view, the query result is shown directly. Any exception, including one from
        // getQuery, is shown to the user.
        if ( areaBrowseView == null ) {
            try {
                application.show( QueryManager.perform(
                        application,
                        getQuery(),
                        idqlDocument ) );
            } catch ( Exception ex ) {
                application.show( ex );
            }
        } else {
            try {
                DocumentFinder query = getQuery();
                Map<String,String> defaultInputs =
                        application.createQueryDefaultInputs();
                // Defaults are applied before the parameter check, which receives the same map of
                // default inputs.
                query.replaceDefaultParameters( defaultInputs );
                boolean hasParameters = query.hasUserInputs2( defaultInputs );
                if ( hasParameters ) {
                    QueryParameterDialog dialog = new QueryParameterDialog(
                            application,
                            query,
                            hasParameters,
                            false,
                            this,
                            "UserParameters",
                            idqlDocument );
                    // The area view travels with the dialog, so actionPerformed knows where to put
                    // the results.
                    dialog.setData( areaBrowseView );
                    application.show( dialog );
                } else {
                    // A non-null Report value sends the result to a report view. The area view is
                    // then closed because it would stay empty.
                    if ( idqlDocument != null
                         && idqlDocument.hasValue( "Report" )
                         && !idqlDocument.getValue( "Report" ).isNull() ) {
                        application.show( QueryManager.perform(
                                application,
                                query,
                                idqlDocument ) );
                        application.close( areaBrowseView );
                    } else {
                        // Otherwise the result collection replaces the view's contents, its
                        // columns are configured from the result, and the view is redrawn.
                        CollectionDocument searchResult =
                                application.perform( query );
                        areaBrowseView.setCollection(
                                searchResult.getCollection() );
                        StandardSearchAction.configureSearchResultColumns(
                                application,
                                searchResult,
                                areaBrowseView,
                                "Collection" );
                        areaBrowseView.redisplay();
                    }
                }
            } catch ( ApplicationException ex ) {
                application.show( ex );
            } catch ( Exception ex ) {
                application.show( ex );
            }
        }
    }
    
    @Override
    public void actionPerformed( ActionEvent actionEvent ) throws Exception {
        QueryParameterDialog dialog = (QueryParameterDialog)actionEvent.getSource();
        Application application = dialog.getApplication();
        if ( actionEvent.getActionCommand().equals( "UserParametersOk" ) ) {
            AreaBrowseView areaBrowseView =
                (AreaBrowseView)dialog.getData();
            Document idql = dialog.getIdqlDocument();
            if ( idql != null && idql.hasValue( "Report" )
                 && !idql.getValue( "Report" ).isNull() ) {
                application.show( QueryManager.perform(
                        application,
                        dialog.getQuery(),
                        idql ) );
                application.close( areaBrowseView );
            } else {
                areaBrowseView.setCollection(
                        application.perform( dialog.getQuery() )
                              .getCollection() );
            }
        }
        // Reached for every command, so the dialog is closed whether or not the query ran.
        application.close( dialog );
    }

    @Override
    public String getGroup() {
        return null;
    }
    
    private boolean ajax = false;
    
    private boolean confirmOnFrontend;
    
    public boolean getAjax() {
        return ajax;
    }

    public void setAjax( boolean ajax ) {
        this.ajax = ajax;
    }
    
    public boolean getConfirmOnFrontend() {
        return confirmOnFrontend;
    }

    public void setConfirmOnFrontend( boolean confirmOnFrontend ) {
        this.confirmOnFrontend = confirmOnFrontend;
    }

}
