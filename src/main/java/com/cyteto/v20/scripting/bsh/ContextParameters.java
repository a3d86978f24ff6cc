/*
 * Holds what a script run needs. Going in are the application, document, view, output writer and
 * triggering source. Coming back are result slots: a value, a collection, a condition flag or any
 * result. Scripts see it as the variable parameters and can also exchange named values through its
 * string-keyed map, which iteration walks by name. The constructors fill in what they can derive,
 * taking the document from the view and the application from the document.
 */
package com.cyteto.v20.scripting.bsh;

import bsh.Interpreter;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.components.ApplicationComponent;
import com.cyteto.v20.cache.Lifetime;
import com.cyteto.v20.condition.ConditionContext;
import com.cyteto.v20.condition.EvaluationResult;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.EvaluationContext;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.gui.View;
import com.cyteto.v20.util.autonumber.AutoNumberScriptContext;

import java.io.PrintWriter;
import java.io.Serializable;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Context to be passed to scripts (bsh).
 * 
 */
public class ContextParameters
		implements
			ApplicationComponent,
			Iterable<String>,
			Serializable {

	private static final long serialVersionUID = 1L;
	
	/**
	 * The application, writer and view are transient, so after deserialization they are null and
	 * must be set again.
	 */
	private transient Application application;
	
	private transient PrintWriter out;
	
	private Document document;
	
	private EvaluationContext evaluationContext; // Might be null
	
	private transient View view;
	
	/**
	 * The source object, that was the cause to trigger the action.
	 */
	private Object source;
	
	private ValueList resultCollection;
    private Value resultValue;
	
	/**
	 * The view must have a document, since the application is read straight from it.
	 */
	public ContextParameters( View view ) {
		this.view = view;
		this.document = view.getDocument();
		this.application = document.getApplication();
	}
	
	public ContextParameters( View view, PrintWriter out ) {
		this( view );
		this.out = out;
	}
	
	/**
	 * Only the application is set; the document, view and all other fields stay null.
	 */
	public ContextParameters( Application application ) {
		
		this.application = application;
		
	}

	public ContextParameters( Document document ) {
		
		this.document = document;
		this.application = document.getApplication();
		
	}
	
	/**
	 * Every field starts null, and conditionResult starts false.
	 */
	public ContextParameters() {
	}

	public Application getApplication() {
		return application;
	}

	public void setApplication( Application application ) {
		this.application = application;
	}

	/**
	 * @return the appropriate document, or perhaps <code>null</code>, if none is available.
	 */
	public Document getDocument() {
		
		return document;
		
	}

	public void setDocument( Document document ) {
		this.document = document;
	}

	public void setEvaluationContext( EvaluationContext context ) {
		evaluationContext = context;
	}

	public EvaluationContext getEvaluationContext() {
		return evaluationContext;
	}

	public View getView() {
		return view ;
	}
	
	public void setView( View view ) {
		this.view = view;
	}

    public View getview() {
        return getView();
    }

    public void setview( View view ) {
        setView( view );
    }

	public Object getSource() {
		return source;
	}

	public void setSource( Object source ) {
		this.source = source;
	}

	public PrintWriter out() {
		// Without a writer, each call wraps standard output in a new PrintWriter.
		return out == null ? new PrintWriter( System.out ) : out;
	}
	
	public ValueList getResultCollection() {
		return resultCollection;
	}

    /**
     * Same as setResultCollection.
     */
    public void setCollection( ValueList collection ) {
        setResultCollection( collection );
    }

	public void setResultCollection( ValueList resultCollection ) {
		this.resultCollection = resultCollection;
	}

	public Value getResultValue() {
		return resultValue;
	}

	public void setResultValue( Value resultValue ) {
		this.resultValue = resultValue;
	}
	
	private boolean conditionResult = false;

	public boolean getConditionResult() {
		return conditionResult;
	}

	public void setConditionResult( boolean conditionResult ) {
		this.conditionResult = conditionResult;
	}

	private EvaluationResult evaluationResult = null;
	private Lifetime lifetime;
	/**
	 * Set by CompiledBshClass.execute to the interpreter of the class being run.
	 */
	private Interpreter interpreter;
	private AutoNumberScriptContext autoNumberScriptContext;

	public EvaluationResult getEvaluationResult() {
		return evaluationResult;
	}

	public void setEvaluationResult(
			EvaluationResult evaluationResult ) {
		this.evaluationResult = evaluationResult;
	}

	public Lifetime getLifetime() {
		return lifetime;
	}

	public void setLifetime( Lifetime lifetime ) {
		this.lifetime = lifetime;
	}

	public Interpreter getInterpreter() {
		return interpreter;
	}

	public void setInterpreter( Interpreter interpreter ) {
		this.interpreter = interpreter;
	}
	
	public AutoNumberScriptContext getAutoNumberScriptContext() {
		return autoNumberScriptContext;
	}

	public void setAutoNumberScriptContext(
			AutoNumberScriptContext autoNumberScriptContext ) {
		this.autoNumberScriptContext = autoNumberScriptContext;
	}

	/**
	 * Named values shared with the script; a put with an existing name replaces the old value.
	 */
	private Map< String, Object > data = new HashMap< String, Object >();

	public < T > void put( String name, T obj ) {
		data.put( name, obj );
	}

	@SuppressWarnings( "unchecked" )
	public < T > T get( String name ) {
		// The cast is unchecked, so a wrong target type fails only where the caller assigns the
		// result, as a ClassCastException.
		return (T)data.get( name );
	}

	public Collection< String > getNames() {
		// This is the live key set of the map, so later puts show up in it.
		return data.keySet();
	}

	@Override
	public Iterator< String > iterator() {
		return data.keySet().iterator();
	}

	private ConditionContext conditionContext;

	public ConditionContext getConditionContext() {
		return conditionContext;
	}

	public void setConditionContext( ConditionContext conditionContext ) {
		this.conditionContext = conditionContext;
	}

	private Object result;

	@SuppressWarnings( "unchecked" )
	public < T > T getResult() {
		// Unchecked like get: the type is whatever the caller assigns the result to.
		return (T)result;
	}

	public < T > void setResult( T result ) {
		this.result = result;
	}

}
