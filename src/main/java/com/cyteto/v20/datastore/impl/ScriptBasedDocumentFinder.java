/*
 * Runs a BeanShell script file as a document finder in two phases. The constructor runs the script
 * with cmd=install, and the script must leave a DocumentFinderProperties object in the context
 * under "Properties". perform runs the same script again with cmd=perform, the application and
 * that same properties object, and takes the CollectionDocument the script leaves under "result".
 * Nearly every other method reads or changes the shared properties object, so the name, types,
 * user parameters and inputs all live there and reach the script on the next perform.
 */
package com.cyteto.v20.datastore.impl;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.datastore.DocumentFinder;
import com.cyteto.v20.datastore.util.QueryUtils;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.multiclient.ClientAccess;
import com.cyteto.v20.scripting.bsh.BshUtils;
import com.cyteto.v20.scripting.bsh.ContextParameters;

import java.io.File;
import java.util.Collection;
import java.util.List;
import java.util.Map;

public class ScriptBasedDocumentFinder
implements DocumentFinder {


    /**
     * Kept so that both perform and cloneQuery can run the same script again.
     */
    private File scriptFile;
    /**
     * Filled from the install run and never null once construction succeeds, because the
     * constructor throws otherwise; all delegating methods share this one instance.
     */
    private DocumentFinderProperties properties;


    public ScriptBasedDocumentFinder( File scriptFile ){

        this.scriptFile = scriptFile;

        ContextParameters context = new ContextParameters();
        context.put( "cmd", "install" );

        try{
            // Any failure inside the script, checked or not, is rethrown wrapped in a
            // RuntimeException, so the constructor declares no checked exceptions.
            BshUtils.runAsClass( scriptFile, context );
        } catch( Exception ex ){
            throw new RuntimeException( ex );
        }
        // The cast throws ClassCastException if the script stored some other type under this key.
        properties = (DocumentFinderProperties)context.get( "Properties" );
        if( properties == null ){
            throw new RuntimeException( "Script must return a valid DocumentFinderProperties in context property \"Properties\" when called with cmd=install" );
        }

    }




    @Override
    public CollectionDocument perform( Application application ){

        ContextParameters context = new ContextParameters( application );
        context.put( "cmd", "perform" );
        // Passes the instance filled at install time, so user inputs set through setUserInputs or
        // replaceDefaultParameters are visible to the script.
        context.put( "Properties", properties );

        try{
            BshUtils.runAsClass( scriptFile, context );
        } catch( Exception ex ){
            throw new RuntimeException( ex );
        }
        // As at install time, a wrong type under "result" fails at this cast, and a missing value
        // fails at the null check below.
        CollectionDocument result = (CollectionDocument)context.get( "result" );
        if( result == null ){
            throw new RuntimeException( "Script must return a CollectionDocument object in conext parameter \"result\" when called with cmd=perform" );
        }

        return result;

    }




    @Override
    public String getType(){
        return properties.getDocumentType();
    }




    @Override
    public List<UserParameter> getUserParameters(){
        return properties.getUserParameters();
    }




    @Override
    public String getDocumentType(){
        return properties.getDocumentType();
    }




    /**
     * defaultInputs is not consulted; the answer is true as soon as the script declared at least
     * one user parameter.
     */
    @Override
    public boolean hasUserInputs2( Map<String, String> defaultInputs ){
        return properties.getUserParameters().size() > 0;
    }




    @Override
    public String getName(){
        return properties.getName();
    }




    @Override
    public String getDatastore(){
        return properties.getDatastore();
    }




    @Override
    public void setAccessControl( boolean accessControl ){
        properties.setAccessControl( accessControl );
    }




    @Override
    public void setDatastore( String datastore ){
    }




    @Override
    public ClientAccess getClientAccess(){
        return null;
    }




    @Override
    public Collection<String> getTypes(){
        return properties.getTypes();
    }




    @Override
    public int getTypeCount(){
        return properties.getTypeCount();
    }




    /**
     * Runs the install phase again and gets fresh properties from the script, so a name,
     * access-control flag or inputs set on this instance are not carried over to the copy.
     */
    @Override
    public DocumentFinder cloneQuery(){
        return new ScriptBasedDocumentFinder( scriptFile );
    }




    @Override
    public void setName( String name ){
        properties.setName( name );
    }




    @Override
    public void replaceDefaultParameters( Map<String, String> defaultInputs ){
        properties.replaceDefaultParameters( defaultInputs );
    }




    @Override
    public void setUserInputs( List<String> inputs ){
        properties.setUserInputs( inputs );
    }




    @Override
    public void setUserInputs( Map<String, String> inputs, Application application ){
        // Converts the name/value map into parameters through QueryUtils with this finder as
        // context, then hands them on together with the application.
        properties.setUserInputs( QueryUtils.createParametersFromMap( this, inputs ), application );
    }




}
