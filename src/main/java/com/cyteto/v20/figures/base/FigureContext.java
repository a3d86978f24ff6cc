/*
 * Holds everything a JavaFigure needs during one run: the client id, figure id, parameter, figures
 * manager and maximum age. It passes the parameter's document up to ContextParameters. The figure
 * reports its outcome through one of the two setResult overloads, either as a finished Result or
 * as a bare Value. A bare Value is wrapped into a BasicResult keyed by this figure id and the
 * parameter's id.
 */
package com.cyteto.v20.figures.base;

import com.cyteto.v20.document.DatedValue;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.base.SimpleDatedValue;
import com.cyteto.v20.figures.FigureAgeDefinition;
import com.cyteto.v20.figures.FigureId;
import com.cyteto.v20.figures.FigureParam;
import com.cyteto.v20.figures.FigureParamId;
import com.cyteto.v20.figures.FiguresManager;
import com.cyteto.v20.figures.Result;
import com.cyteto.v20.figures.ResultId;
import com.cyteto.v20.scripting.bsh.ContextParameters;

import java.util.Date;

public class FigureContext extends ContextParameters {
    
    private String clientId;
    
    private FigureParam figureParam;
    
    private FiguresManager figuresManager;
    
    private FigureAgeDefinition maxAge;
    
    private Result result;
    
    private FigureId figureId;
    
    public FigureContext(
            String clientId,
            FigureId figureId,
            FigureParam figureParam,
            FiguresManager figuresManager,
            FigureAgeDefinition maxAge ) {
        
        // figureParam must be non-null, because its document is read before any field is set.
        super( figureParam.getDocument() );
                
        this.clientId = clientId;
        this.figureParam = figureParam;
        this.figuresManager = figuresManager;
        this.maxAge = maxAge;
        this.figureId = figureId;
        
    }


    public String getClientId() {
        return clientId;
    }

    public void setClientId( String clientId ) {
        this.clientId = clientId;
    }

    public FigureParam getFigureParam() {
        return figureParam;
    }

    public void setFigureParam( FigureParam figureParam ) {
        this.figureParam = figureParam;
    }

    public FiguresManager getFiguresManager() {
        return figuresManager;
    }

    public void setFiguresManager( FiguresManager figuresManager ) {
        this.figuresManager = figuresManager;
    }

    public FigureAgeDefinition getMaxAge() {
        return maxAge;
    }

    public void setMaxAge( FigureAgeDefinition maxAge ) {
        this.maxAge = maxAge;
    }

    /**
     * Stays null until the running figure calls one of the setResult overloads.
     */
    @Override
    public Result getResult() {
        return result;
    }

    public void setResult( Result result ) {
        this.result = result;
    }


    public FigureId getFigureId() {
        return figureId;
    }
    
    
    /**
     * The current figureParam and figureId are read at call time, so values given to the setters
     * before this call go into the result id.
     */
    public void setResult( Value value ) {
        
        FigureParamId paramId = figureParam.getId();        
        ResultId resultId = new SimpleResultId( figureId, paramId );
        // The timestamp is the moment setResult is called, not the moment the context was created.
        DatedValue datedValue = new SimpleDatedValue( value, new Date() );
        Result result = new BasicResult( resultId, datedValue );
        
        // Because the local is typed Result, this resolves to the setResult(Result) overload
        // rather than recursing.
        setResult( result );
        
    }
    
    
}
