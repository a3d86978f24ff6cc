/*
 * Contract for a record of Value fields reached by string key. Per key it reports search and key
 * flags and a localized text, and it also gives access to linked values. It further carries a
 * client id, supports copying and field removal, and can recalculate its figures for a
 * FigureAgeDefinition.
 */
package com.cyteto.v20.document;

import com.cyteto.v20.figures.FigureAgeDefinition;

import java.util.Iterator;

public interface DataItem {

	public String getDescription();
	public String getType();
	public boolean has( String key );
	public Value get( String key );

	public void set( String key, Value value );	
	public void set( String key, Value value, boolean indexed );
	
	public Iterator<String> getNames();
	public DataItem duplicate();
	
	public boolean isFreetextSearchable(String key);	
	public boolean searchDisplayedFieldsOnly();	
	public boolean isInSearchResult(String key);
	public boolean isKey( String key );
	
	public String getLocalizedValue(String key);
	public String debug();
	
	public int size();
	public boolean hasLinked( String key );
	public Value getLinked( String key );
	
	public String getClientId();
	public void setClientId( String id );
	
	public void removeField(String name);
	
	public boolean recalculateFigures( FigureAgeDefinition figureAgeDefinition, boolean includeLinks, boolean onlyIfNull );
	public boolean recalculateFigure( String name, FigureAgeDefinition figureAgeDefinition, boolean includeLinks, boolean includeRI, boolean onlyIfNull );
	public boolean hasFigures();

}
