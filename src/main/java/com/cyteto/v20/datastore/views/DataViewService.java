/*
 * Contract for a service that queries, loads, saves and calculates view documents. The field specs
 * and CompoundSpec call back into it to resolve compound specs and to tell calculated fields from
 * stored ones.
 */
package com.cyteto.v20.datastore.views;

import com.cyteto.v20.access.AccessException;
import com.cyteto.v20.access.LoadedDocument;
import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.datastore.DatastoreException;
import com.cyteto.v20.datastore.DuplicateKeyException;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;

import java.util.Set;

public interface DataViewService {

	
	
	
	/**
	 * Hook that a query passes through before it runs. The returned query is the one to use.
	 */
	public Query beforeQuery( Query query );
	
	
	
	
	public CollectionDocument afterQuery(
		Query query,
		CollectionDocument documents );
	
	
	
	


	/**
	 * CompoundFieldSpec calls this while parsing, and any exception there becomes a
	 * ParseException.
	 */
	public CompoundSpec getCompoundSpec(
		String documentType );



	public boolean handles( Document document );
	
	
	
	
	
	public boolean handles( DocumentLink documentLink );
	
	
	
	
	
	public void load( Document document )
			throws DataNotFoundException;	
	
	
	
	
	
	public LoadedDocument load( DocumentLink documentLink )
			throws DataNotFoundException, AccessException;
	
	
	
	
	
	public void insert( Document document )
			throws DuplicateKeyException, DatastoreException;
	
	
	
	
	
	/**
	 * changedFields has the shape that CompoundSpec.updateSources accepts as update hints.
	 */
	public void update( Document document, Set<String> changedFields )
			throws DataNotFoundException, DatastoreException;
	
	
	
	
	
	public void delete( Document document )
			throws DataNotFoundException, DatastoreException;
	

	
	
	
	public boolean hasCalculatedFields( Document document );
	
	
	
	
	
	public boolean calculateViewFields( Document document );
	
	
	
	
	
	/**
	 * CompoundSpec checks this in both copy directions, so a field reported as calculated is never
	 * copied between compound and source documents.
	 */
	public boolean isCalculatedField( Document document, String field );
	
	
	
	
	
	public void clearViewFields( Document document );	
	

}
