/*
 * Adapts a JavaFigure to the FigureFactory contract. For each request, create builds a fresh
 * FigureContext and copies the query parameters found in the figure id's document type into it. It
 * then runs the figure and returns the result the figure stored, and a run that stores none is an
 * error. createInitialTotal calls create with a zero maximum age and a total parameter, then
 * rewraps the value as an InitialTotalResult. Bulk creation is not provided: createBulk returns
 * null, while supportsFlatFigure returns true.
 */
package com.cyteto.v20.figures.base;

import com.cyteto.v20.J;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.BsmRuntimeException;
import com.cyteto.v20.common.constants.TimeInterval;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentId;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.figures.FigureAgeDefinition;
import com.cyteto.v20.figures.FigureFactory;
import com.cyteto.v20.figures.FigureId;
import com.cyteto.v20.figures.FigureParam;
import com.cyteto.v20.figures.FiguresManager;
import com.cyteto.v20.figures.Result;
import com.cyteto.v20.figures.constants.FigureRange;
import com.cyteto.v20.locale.Loc;
import com.cyteto.v20.util.TimePeriod;

import java.util.Collection;

public class JavaFigureFactory implements FigureFactory {

    private JavaFigure javaFigure;
    
    private FigureId figureId;
    
    public JavaFigureFactory( JavaFigure javaFigure, FigureId figureId ) {
        this.javaFigure = javaFigure;
        this.figureId = figureId;
    }
    
    
    @Override
    public Result create( String clientId, FigureParam figureParam, FiguresManager figuresManager, FigureAgeDefinition maxAge ) {
        
        FigureContext context = new FigureContext( clientId, figureId, figureParam, figuresManager, maxAge );
        
        // Special: parse the query and add the parameters to the Java context object
        String path = figureId.getDocumentType();
        // The document type must not be null here. Query parsing happens only when it contains
        // '?'; otherwise the context carries just the constructor data.
        if( path.indexOf( '?' ) != -1 ) {
            
            String paramsLine = J.afterFirst( path, "?" );
            
            for( String param : J.tokenize( paramsLine, "&" ) ) {
                // Entries without '=' are skipped, so a bare flag in the query adds nothing to the
                // context.
                if( param.indexOf( '=' ) != -1 ) {
                    context.put(
                            J.beforeFirst( param, "="),
                            J.afterFirst( param, "=") );
                }
            }
            
        }
                
        // Parameters must be in the context before run is called, because the figure reads them
        // during this call.
        javaFigure.run( context );
        
        Result result = context.getResult();
        // A figure that never called setResult makes create throw, so create never returns null.
        if( result == null ) {
            throw new BsmRuntimeException( Loc.error( "Figure without result is not allowed '$0'", figureId ) );
        }
        return result;
        
    }

    
    @Override
    public Result createInitialTotal( DocumentId documentId, Document document ) {
        
        // A new zero maximum age and a total parameter are built here, because the caller supplies
        // only the document.
        FigureAgeDefinition age = new FigureAgeDefinition( 0.0 );
        FigureParam param = BasicParam.total( document, false );
        Application application = document.getApplication();
        // The figures manager is looked up from the document's application, so the document must
        // be attached to one.
        FiguresManager figuresManager = application.getComponentOfType( FiguresManager.class );
        Result result = create( document.getClientId(), param, figuresManager, age );
        
        Value value = null;
        // Only the inner Value is kept; the ResultType and timestamp of the created result are
        // dropped and replaced by InitialTotalResult's Valid type and a new timestamp.
        if( result != null && result.getValue() != null ) {
            value = result.getValue().getValue();
        }
        
        return new InitialTotalResult( this.figureId, documentId, value );
        
    }
    
    
    @Override
    public FigureId getFigureId() {
        return figureId;
    }

    
    @Override
    public boolean supportsFlatFigure() {
        return true;
    }

    
    @Override
    public Collection<Result> createBulk( String clientId, FigureRange range, TimeInterval interval, Collection<Document> documents,
            Collection<TimePeriod> timePeriods, FiguresManager figuresManager, FigureAgeDefinition maxAge, boolean isFlat ) {
        
        // Callers receive null here, not an empty collection.
        return null;
        
    }
    
    

}
