/*
 * Turns figure id strings and request strings into FigureId and FigureRequest objects, with a
 * cache for each. Strings with an expression, bshclass or java prefix go to their own branch. Any
 * other string is split on underscores into type, source and document type. Every branch ends in
 * the shared getId or getRequest builders, which create the type and source through the injected
 * factories and check the parts. reload drops both caches so the next lookups parse again.
 */
package com.cyteto.v20.figures.base;

import com.cyteto.v20.J;
import com.cyteto.v20.application.BsmLogger;
import com.cyteto.v20.application.Fullname;
import com.cyteto.v20.application.components.ServerComponent;
import com.cyteto.v20.controlling.drill.FigureRequest;
import com.cyteto.v20.figures.FigureId;
import com.cyteto.v20.figures.FigureIdManager;
import com.cyteto.v20.figures.FigureSource;
import com.cyteto.v20.figures.FigureType;
import com.cyteto.v20.figures.FigureUtils;
import com.cyteto.v20.figures.exceptions.InvalidIdException;
import com.cyteto.v20.locale.LocalizedString;

import java.io.File;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.WeakHashMap;

public class BasicIdManager implements FigureIdManager, ServerComponent {
	
	private static final int MAX_LENGTH_FIGURE_SOURCE = 20;
	
	private FigureType figureTypes;
	private FigureSource figureSources;
	/**
	 * Weak keys let entries drop once no caller holds the name string, so lookups may parse again;
	 * reload() clears both the id cache and requestCache.
	 */
	private Map<String, FigureId> cache = new WeakHashMap<String, FigureId>();
	/**
	 * Request names are cached the same way as ids. Only successful parses are stored, because a
	 * failed parse throws before the put.
	 */
	private Map<String, FigureRequest> requestCache = new WeakHashMap<String, FigureRequest>();

	public BasicIdManager( FigureType figureType,  FigureSource figureSource ) {
		this.figureTypes = figureType;
		this.figureSources = figureSource;
	}
	
	/**
	 * Parse figure id from a string
	 * @param idName Something like figureType_figureSource_documentType
	 * @return Figure ID
	 */
	public FigureId getId( String idName ) throws InvalidIdException {
		FigureId id = cache.get(idName);
		if( id==null ) {
			id = parse(idName);
			// parse either returns an id or throws, so no null is ever cached. The check-then-put
			// has no lock, so two concurrent misses on the same name may both parse, and the later
			// put wins.
			cache.put(idName, id);
		}
		return id;
	}
	
	public FigureRequest getRequest(String requestName) throws InvalidIdException {
		FigureRequest request = requestCache.get(requestName);
		if(request==null) {
			request = parseRequest(requestName);
			requestCache.put(requestName, request);
		}
		return request;
	}
	
	/**
	 * Parse figure id from a string
	 * @param idName Something like figureType_figureSource_documentType
	 * @return Figure ID
	 */
	public FigureId parse( String idName ) throws InvalidIdException {
		// The prefixes are tested in a fixed order: expression, then bshclass, then java. Only a
		// string matching none of them is split on underscores.
		if( FigureUtils.isExpression(idName) ) {
			idName = J.after(idName, "expression:");
			return new ExpressionFigureId(idName);
		}
		else if( FigureUtils.isBsh(idName) ) {
			idName = J.after(idName, "bshclass:");
			// The script path is resolved under scripts/ through Fullname, and the file's bare
			// name becomes the document type. The type and source are fixed to bsh and figure.
			File bshFile = new File( Fullname.fullname("scripts/"+idName));
			String figureTypeName = "bsh";
			String figureSourceName = "figure";
			String documentType = bshFile.getName();
			return getId( bshFile, null, figureTypeName, figureSourceName, documentType );
		}
		else if( FigureUtils.isJava(idName) ) {
			idName = J.after(idName, "java:");
			String figureTypeName = "java";
			String figureSourceName = "figure";
			JavaFigure javaFigure = null;
			try {
				String className = idName;
				// Only the part before the first '?' names the class, but documentType keeps the
				// whole text. For example, "java:a.B?x=1" loads class a.B and uses "a.B?x=1" as
				// the document type.
				if( className.indexOf('?')!=-1 ) {
					className = J.beforeFirst(className, "?");
				}
				// The class is created through its no-argument constructor. A missing class, a
				// failed instantiation, denied access, or a class that is not a JavaFigure all
				// become InvalidIdException.
				Class<? extends JavaFigure> c = (Class<? extends JavaFigure>)Class.forName(className);
				javaFigure = c.newInstance();
			} catch( ClassNotFoundException ex ) {
				throw new InvalidIdException(ex);
			} catch (InstantiationException ex) {
				throw new InvalidIdException(ex);
			} catch (IllegalAccessException ex) {
				throw new InvalidIdException(ex);
			} catch (ClassCastException ex) {
				throw new InvalidIdException(ex);
			}
			String documentType = idName;
			return getId( null, javaFigure, figureTypeName, figureSourceName, documentType );
		}
		else {
			String figureTypeName = null;
			String figureSourceName = null;
			String documentType = null;
			// Take "sales_daily_order": it yields type sales, source daily and document type
			// order. Tokens after the third are ignored. StringTokenizer skips empty tokens, so
			// "a__b" gives only two parts. Missing parts stay null and are rejected in getId.
			StringTokenizer tokens = new StringTokenizer( idName, "_" );
			if( tokens.hasMoreTokens() ) {
				figureTypeName = tokens.nextToken();
			}
			if( tokens.hasMoreTokens() ) {
				figureSourceName = tokens.nextToken();
			}
			if( tokens.hasMoreTokens() ) {
				documentType = tokens.nextToken();
			}
			return getId( figureTypeName, figureSourceName, documentType );
		}
	}
	
	public FigureRequest parseRequest(String requestName) throws InvalidIdException {
		String figureTypeName = null;
		String figureSourceName = null;
		// This works like the plain id split but reads only two tokens. Extra tokens are ignored,
		// and a missing part stays null until getRequest rejects it.
		StringTokenizer tokens = new StringTokenizer( requestName, "_" );
		if( tokens.hasMoreTokens() ) {
			figureTypeName = tokens.nextToken();
		}
		if( tokens.hasMoreTokens() ) {
			figureSourceName = tokens.nextToken();
		}
		return getRequest( figureTypeName, figureSourceName );
	}

	public void reload() {
		cache.clear();
		requestCache.clear();
	}

	@Override
	public FigureId getId(String figureTypeName, String figureSourceName,
			String documentType) throws InvalidIdException {
		return getId( null, null, figureTypeName, figureSourceName, documentType );
	}
	
	/**
	 * Type and source are created before any null check, so an unknown name fails as "Invalid ..."
	 * before the missing-part checks run. A null document type is reported before a null type or
	 * source. When both a script file and a Java figure are given, the script file wins.
	 */
	public FigureId getId( File bshFile, JavaFigure javaFigure, String figureTypeName, String figureSourceName,
			String documentType) throws InvalidIdException {
		FigureType figureType = null;
		FigureSource figureSource = null;
		try{
			figureType = figureTypes.create(figureTypeName);
		} catch( ClassNotFoundException ex ) {
			throw new InvalidIdException(ex, new LocalizedString( "System", "Invalid figure class" ));
		}
		try {
			figureSource = figureSources.create(figureSourceName);
			// An overlong source name is only logged, not rejected; the id is still built. This
			// runs after create and is skipped when the name is null.
			if( figureSourceName!=null && MAX_LENGTH_FIGURE_SOURCE<figureSourceName.length() ) {
				BsmLogger.log( new InvalidIdException( new LocalizedString( "System", "Figure source name too long: "+figureSourceName ) ) );
			}
		} catch( ClassNotFoundException ex ) {
			throw new InvalidIdException(ex, new LocalizedString( "System", "Invalid figure source" ));
		}
		if( documentType==null ) {
			throw new InvalidIdException( new LocalizedString( "System", "Missing document type" ));
		}
		if( figureType==null ) {
			throw new InvalidIdException( new LocalizedString( "System", "Missing figure class" ));
		}
		if( figureSource==null ) {
			throw new InvalidIdException( new LocalizedString( "System", "Missing figure source" ));
		}
		if( bshFile!=null ) {
			return new BshFigureId( bshFile, figureType, figureSource, documentType );
		} else if( javaFigure!=null ) {
			return new JavaFigureId( javaFigure, figureType, figureSource, documentType );
		} else {
			return new SimpleFigureId( figureType, figureSource, documentType );
		}
	}
	
	/**
	 * This follows the same rules as the five-argument getId, but with no document type check and
	 * no source length logging.
	 */
	public FigureRequest getRequest( String figureTypeName, String figureSourceName ) throws InvalidIdException {
		FigureType figureType = null;
		FigureSource figureSource = null;
		try{
			figureType = figureTypes.create(figureTypeName);
		} catch( ClassNotFoundException ex ) {
			throw new InvalidIdException(ex, new LocalizedString( "System", "Invalid figure class" ));
		}
		try {
			figureSource = figureSources.create(figureSourceName);
		} catch( ClassNotFoundException ex ) {
			throw new InvalidIdException(ex, new LocalizedString( "System", "Invalid figure source" ));
		}
		if( figureType==null ) {
			throw new InvalidIdException( new LocalizedString( "System", "Missing figure class" ));
		}
		if( figureSource==null ) {
			throw new InvalidIdException( new LocalizedString( "System", "Missing figure source" ));
		}
		return new FigureRequest( figureType, figureSource );
	}

}
