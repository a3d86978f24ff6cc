/*
 * Keeps the state of one drill-down through controlling figures and turns it into list documents.
 * restrict narrows the restriction through the backend and pushes a history entry, and up pops
 * one. createList builds a template with one Field_i column per level plus the current dimension
 * and one Figure_k column per requested figure, then fills one document per row with values from
 * the backend. The history depth ties these steps together: restrict, createTemplate and
 * createListEntry all derive field names from history.size().
 */
package com.cyteto.v20.controlling.drill.impl;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.components.ApplicationComponent;
import com.cyteto.v20.application.components.InstantiatingComponent;
import com.cyteto.v20.common.constants.TimeInterval;
import com.cyteto.v20.controlling.drill.DrillBackend;
import com.cyteto.v20.controlling.drill.DrillDimension;
import com.cyteto.v20.controlling.drill.DrillInstance;
import com.cyteto.v20.controlling.drill.Drilling;
import com.cyteto.v20.controlling.drill.FigureRequest;
import com.cyteto.v20.controlling.drill.Restriction;
import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.document.template.DocumentTemplate;
import com.cyteto.v20.document.template.Templates;
import com.cyteto.v20.document.template.impl.DocumentBasedTemplate;
import com.cyteto.v20.figures.FigureAgeDefinition;
import com.cyteto.v20.figures.constants.FigureAgeMode;
import com.cyteto.v20.figures.constants.FigureRange;
import com.cyteto.v20.figures.exceptions.InvalidIdException;
import com.cyteto.v20.util.DateTime;
import com.cyteto.v20.util.DateUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Stack;

/**
 * Standard base implementation of a Drilling.
 * 
 * @see ApplicationComponent
 */
public class StandardDrilling implements
		ApplicationComponent, InstantiatingComponent, Drilling {

	public final static String DOCUMENT_TYPE = "Drilling";

	public final static String DATASTORE_NAME = DOCUMENT_TYPE;

	private Application application;
	/**
	 * Default figure age, Double.MAX_VALUE with REPORT_DISPLAY mode; it is passed unchanged to
	 * every backend.getFigure call.
	 */
	private FigureAgeDefinition figureAge = new FigureAgeDefinition(
			Double.MAX_VALUE, FigureAgeMode.REPORT_DISPLAY );
	private Date end;
	private Date start;
	private TimePeriods periods;
	private Restriction restriction;
	/**
	 * Monthly unless set; TimePeriodsNode replaces it with the user's choice.
	 */
	private TimeInterval timeInterval = TimeInterval.MONTHLY;
	private DateTime firstDate;
	private DateTime lastDate;
	private DrillBackend backend;
	/**
	 * Stack of DrillHistoryEntry, one for each restrict call not yet undone by up; its size is the
	 * current drill depth.
	 */
	private Stack history = new Stack();
	/**
	 * Ordered figure requests, where index k becomes the Figure_k column; addFigure keeps each
	 * request at most once.
	 */
	private List figures = new ArrayList();
	/**
	 * Dimension listed at the next level; null means a single row computed over the whole
	 * restriction. restrict resets it to null.
	 */
	private DrillDimension currentDimension;

	/**
	 * Constructor
	 * @param application
	 * @param backend
	 */
	public StandardDrilling( Application application,
			DrillBackend backend ) {
		this.application = application;
		this.backend = backend;
	}

	/**
	 * Copies the settings but starts with empty history and figures and no current dimension, so
	 * it serves as a fresh context for one restriction call. Start and end come through the base's
	 * getters, so a StandardDrilling base supplies its default year bounds when they are unset.
	 */
	public StandardDrilling( Drilling base ) {
		this.application = base.getApplication();
		this.figureAge = base.getFigureAge();
		this.start = base.getStart();
		this.end = base.getEnd();
		this.timeInterval = base.getTimeInterval();
		this.restriction = base.getRestriction();
		this.backend = base.getBackend();
	}

	@Override
	public TimeInterval getTimeInterval() {
		return timeInterval;
	}

	@Override
	public void setTimeInterval( TimeInterval timeInterval ) {
		this.timeInterval = timeInterval;
	}

	@Override
	public Date getStart() {
		// Defaults lazily to 1 January of the current year, built from a day.month.year string; if
		// that throws, the exception is dropped, null is returned, and the next call tries again.
		if ( start == null ) {
			try {
				start = new DateTime( "1.1." + new DateTime().get( Calendar.YEAR ),
						true ).getTime();
			}
			catch ( Exception ex ) {};
		}
		return start;
	}

	@Override
	public void setStart( Date start ) {
		this.start = start;
	}

	@Override
	public Date getEnd() {
		// Same lazy default as getStart, here 31 December of the current year.
		if ( end == null ) {
			try {
				end = new DateTime( "31.12." + new DateTime().get( Calendar.YEAR ),
						true ).getTime();
			}
			catch ( Exception ex ) {};
		}
		return end;
	}

	@Override
	public void setEnd( Date end ) {
		this.end = end;
	}

	@Override
	public TimePeriods getTimePeriods() {
		return periods;
	}

	@Override
	public void setTimePeriods( TimePeriods periods ) {
		this.periods = periods;
	}

	@Override
	public Application getApplication() {
		return application;
	}

	@Override
	public FigureAgeDefinition getFigureAge() {
		return figureAge;
	}

	@Override
	public void setFigureAge( FigureAgeDefinition figureAge ) {
		this.figureAge = figureAge;
	}

	@Override
	public Date findFirst() {
		// Cached after the first call as the moment ten years before that call.
		if ( firstDate == null ) {
			firstDate = new DateTime();
			firstDate.add( Calendar.YEAR, -10 );
		}
		return firstDate.getTime();
	}

	@Override
	public Date findLast() {
		// Cached after the first call as the moment ten years after that call.
		if ( lastDate == null ) {
			lastDate = new DateTime();
			lastDate.add( Calendar.YEAR, 10 );
		}
		return lastDate.getTime();
	}

	/**
	 * @return the backend
	 */
	@Override
	public DrillBackend getBackend() {
		return backend;
	}

	/**
	 * Restrict the current restriction
	 * 
	 * @param dimension DrillDimension
	 * @param dimensionMembers ValueList of values
	 */
	@Override
	public void restrict( DrillDimension dimension, ValueList dimensionMembers ) {

		final List values = new ArrayList();
		// Each member document carries this level's value in Field_<depth>, the column the
		// template added for the current dimension; with two history entries that is Field_2.
		final String name = "Field_" + history.size();
		
		for ( int i = 0; i < dimensionMembers.size(); i++ ) {
			Document document = dimensionMembers.get( i ).documentLinkValue().getDocument();
			values.add( document.get( name ) ); // die Werte werden über den Namen referenziert
		}

		// The old restriction is saved before the backend replaces it, so that up can return to
		// it.
		final Restriction restrictionBefore = restriction;
		restriction = backend.restrict( this, restriction, dimension, values );
		history.push(
				new DrillHistoryEntry(
						dimension,
						new Value( new ValueList( values ) ),
						restrictionBefore ) );
		// After narrowing, no dimension is selected, so the next createList gives one row until
		// setCurrentDimension is called.
		currentDimension = null;
	}

	@Override
	public Restriction getRestriction() {
		return restriction;
	}


	@Override
	public void setRestriction( Restriction restriction ) {
		this.restriction = restriction;
	}


	@Override
	public CollectionDocument createList() throws DataNotFoundException {

		final CollectionDocument createList = new CollectionDocument( application );
		final Collection spawn;
		// The template is rebuilt and registered again on every call, since its columns depend on
		// the current history, dimension and figures.
		final DocumentTemplate template = createTemplate( currentDimension );
		
		// With a dimension set, there is one row for each instance the backend returns under the
		// current restriction; without one, there is a single row.
		if ( currentDimension != null ) {

			spawn =
				backend.getAll( application, this, restriction, currentDimension );
			final Iterator i = spawn.iterator();

			while ( i.hasNext() ) {
				final DrillInstance instance = (DrillInstance) i.next();
				final Document document = createListEntry( template, instance );
				createList.addDocument( document );
			}			

		} 
		else {

			final Document document = createListEntry( template, null );
			createList.addDocument( document );

		}
		
		return createList;

	}
	
	
	/**
	 * Create one entry for the collection data source before using it in
	 * a listview, calculate and set values for this entry
	 *  
	 * @param template matching template
	 * @param instance corresponding DrillInstance, may be null
	 * 
	 * @return Complete document to be used in a list view
	 * @throws DataNotFoundException
	 */
	private Document createListEntry(
			DocumentTemplate template,
			DrillInstance instance )
	throws DataNotFoundException {
		
		// Equals the index of the current dimension's column in the template; with two history
		// entries, the instance value goes into Field_2.
		final int valueField = history.size();
		final Document document = template.createNew( application, null );
		
		if ( currentDimension == null ) {
			
			// With no dimension, the figures span the drilling's start-to-end range, and the
			// interval is derived from those two dates.
			for ( int f = 0; f < figures.size(); f++ ) {
				FigureRequest figureRequest = (FigureRequest) figures.get( f );
				Value value = null;
				try {
					value = backend.getFigure( restriction, figureRequest,
							FigureRange.PERIOD, DateUtils.findInterval(
									getStart(), getEnd() ), getStart(), getEnd(), figureAge );
					document.setValue( "Figure_" + f, value );
				}
				catch ( InvalidIdException ex ) {
					value = new Value( ex.getMessageObject().toString( application ) );
				}
			}
			
		} 
		else {
			

			document.setValue( "Field_" + valueField, instance.getValue() );

			// Identity comparison against the shared dimension constant; instances of that
			// dimension are TimePeriod objects, hence the cast.
			if ( currentDimension == TimePeriodDimension.TIME_PERIOD ) {

				TimePeriod timePeriod = (TimePeriod) instance;

				for ( int f = 0; f < figures.size(); f++ ) {
					FigureRequest figureRequest = (FigureRequest) figures.get( f );
					Value value = null;
					try {
						// The period's bounds are kept apart from the drilling's own start and end,
						// so later rows and calls still use the drilling's range.
						Date periodStart = timePeriod.getPeriod().getStart().getTime();
						Date periodEnd = timePeriod.getPeriod().getEnd().getTime();
						// Each row uses its own period's bounds and interval, so the figures are
						// computed per period.
						value = backend.getFigure( restriction, figureRequest,
								FigureRange.PERIOD, timePeriod.getInterval(),
								periodStart, periodEnd, figureAge );
						document.setValue( "Figure_" + f, value );
					}
					catch ( InvalidIdException ex ) {
						value = new Value( ex.getMessageObject().toString( application ) );
					}
				}

			} else {

				// A throwaway copy of this drilling is the context for narrowing to just this
				// instance, which leaves this drilling's restriction and history untouched.
				Drilling localContext = new StandardDrilling( this );
				Restriction localRestriction = backend.restrict(
						localContext, restriction,
						instance.getDimension(), Collections.singleton( instance.getValue() ) );

				for ( int f = 0; f < figures.size(); f++ ) {
					FigureRequest figureRequest = (FigureRequest) figures.get( f );
					Value value = null;
					try {
						value = backend.getFigure( localRestriction,
								figureRequest, FigureRange.PERIOD, DateUtils.findInterval( start, end ),
								start, end, figureAge );
						document.setValue( "Figure_" + f, value );
					}
					catch ( InvalidIdException ex ) {
						value = new Value( ex.getMessageObject().toString( application ) );
					}
				}

			}
		}
		return document;		
	}

	/**
	 * Create a template for drilling documents len( history ) level deep
	 * 
	 * @return DocumentTemplate a template
	 */
	private DocumentTemplate createTemplate( DrillDimension dimension ) {

		// Rebuilt on each call from the history, the given dimension and the figures.
		final Document document = new Document( application );

		document.setType( DOCUMENT_TYPE );

		// Id is auto-numbered with $UID after creation and is neither visible nor descriptive.
		document.addValue( "Id", new Value( Value.STRING ), true );
		document.setProperty( "Id", "AutoNumber", "$UID" );
		document.setProperty( "Id", "AutoNumberAfterCreate",
				new Value( true ) );
		document.setProperty( "Id", "Visible", new Value( false ) ); // always computed
		document.setProperty( "Id", "Descriptive",
				new Value( false ) ); // always computed

		// One column per history level, Field_0 to Field_{n-1}, each prefilled with the values
		// chosen at that level and captioned with that level's dimension name.
		for ( int i = 0; i < history.size(); i++ ) {
			DrillHistoryEntry entry = (DrillHistoryEntry) history.get( i );
			final String name = "Field_" + i;
			document.addValue( name, entry.getValue(), false );
			document.setProperty( name, "Caption",
					entry.getDimension().getName() );
			document.setProperty( name, "Descriptive", new Value( true ) );
		}

		// The current dimension takes the next index, Field_n, with the type the backend gives for
		// that dimension.
		if ( dimension != null ) {
			final String name = "Field_" + history.size();
			document.addValue( name,
					new Value( backend.getDimensionType( dimension ) ), false );
			document.setProperty( name, "Caption", dimension.getName() );
			document.setProperty( name, "Descriptive", new Value( true ) );
		}

		// Figure columns are numbered in list order to match the Figure_f names written in
		// createListEntry; each caption joins the figure type name and the source name with an
		// underscore.
		final Iterator i = figures.iterator();
		int index = 0;
		while ( i.hasNext() ) {
			final FigureRequest figureRequest = (FigureRequest) i.next();
			final String name = "Figure_" + index++;
			document.addValue( name,
					new Value( backend.getFigureType( figureRequest ) ), false );
			document.setProperty( name, "Caption",
					figureRequest.getFigureType().getName() + "_"
							+ figureRequest.getFigureSource().getName() );
			document.setProperty( name, "Descriptive", new Value( true ) );
		}

		final DocumentTemplate template = new DocumentBasedTemplate( document,
				DOCUMENT_TYPE, false );
		// Registered under the Drilling type on every call.
		Templates.addGlobalTemplate( DOCUMENT_TYPE, template );

		return template;

	}

	/**
	 * Go up again in the dimension hierarchy
	 */
	@Override
	public void up() {
		// Does nothing when there is no step to undo.
		if ( history.size() > 0 ) {
			final DrillHistoryEntry entry = (DrillHistoryEntry) history.pop();
			// When the stack becomes empty, the restriction is cleared to null.
			if ( history.size() == 0 ) {
				restriction = null;
			} else {
				// The restriction is restored from the entry just removed: the one saved before
				// its step.
				restriction = entry.getRestriction();
			}
		}
	}

	/* (non-Javadoc)
	 * @see com.cyteto.v20.controlling.drill.Drilling#addFigure(com.cyteto.v20.controlling.drill.FigureRequest)
	 */
	@Override
	public void addFigure( FigureRequest figureRequest ) {
		// Removes every equal copy and then appends, so re-adding moves a request to the end: [A,
		// B] plus A gives [B, A].
		while ( figures.contains( figureRequest ) ) {
			figures.remove( figureRequest );
		}
		figures.add( figureRequest );
	}

	/* (non-Javadoc)
	 * @see com.cyteto.v20.controlling.drill.Drilling#removeAllFigures()
	 */
	@Override
	public void removeAllFigures() {
		figures.clear();
	}
	
		
	/* (non-Javadoc)
	 * @see com.cyteto.v20.controlling.drill.Drilling#getFigures()
	 */
	@Override
	public Collection getFigures() {
		// Returns the live list; FiguresNode reads it to fill its view.
		return figures;
	}

	
	@Override
	public DrillDimension getCurrentDimension() {
		return currentDimension;
	}
	

	@Override
	public void setCurrentDimension( DrillDimension currentDimension ) {
		// Set by TimePeriodsNode before listing; restrict clears it again.
		this.currentDimension = currentDimension;
	}
	
	
}
