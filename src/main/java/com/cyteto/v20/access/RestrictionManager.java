/*
 * Keeps a registry of access restrictions, holding at most one per restriction class and grouping
 * them by the document type each one reports. For each type it also records the lowest access
 * level any of its restrictions imposes. checkRestriction takes a caller's access level for a
 * document and lowers it to the smallest restricted level among that type's restrictions that
 * apply to the document and context. When it lowers the level it also marks the optional
 * AccessInfo. The shown code only adds restrictions, reload does nothing, and size counts the
 * registered classes.
 */
package com.cyteto.v20.access;

import com.cyteto.v20.access.constants.AccessContext;
import com.cyteto.v20.access.model.AccessMode;
import com.cyteto.v20.application.components.ServerComponent;
import com.cyteto.v20.document.Document;

import java.io.Serializable;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class RestrictionManager implements ServerComponent, Serializable {

	
	
	private static final long serialVersionUID = 1L;
	private Set< Class< ? extends AccessRestriction > > restrictionsByClass =
		new HashSet< Class< ? extends AccessRestriction > >();
	private Map< String, Set< AccessRestriction > > restrictionsByDocumentType =
		new HashMap< String, Set< AccessRestriction > >();
	private Map< String, Byte > minRestrictionsByDocumentType =
		new HashMap< String, Byte >();

	
	
	/**
	 * A second instance of a class that is already registered is ignored, even when it reports a
	 * different document type.
	 */
	public void add( AccessRestriction restriction ) {
		if ( ! this.restrictionsByClass.contains( restriction.getClass() ) ) {
			restrictionsByClass.add( restriction.getClass() );
			String documentType = restriction.getDocumentType();
			Set< AccessRestriction > restrictions =
				restrictionsByDocumentType.get( documentType );
			if ( restrictions == null ) {
				restrictions = new HashSet< AccessRestriction >();
				restrictionsByDocumentType.put( documentType, restrictions );
			}
			restrictions.add( restriction );

			Byte minimumAccess = minRestrictionsByDocumentType.get(
				documentType );
			// Keeps the per-type minimum; for example, levels 5, then 2, then 3 leave 2 stored.
			if ( minimumAccess == null ||
			     restriction.getRestrictedAccess() < minimumAccess ) {
				minRestrictionsByDocumentType.put( documentType,
					new Byte( restriction.getRestrictedAccess() ) );
			}
		}
	}



	public byte checkRestriction( Document document,
			AccessContext context, AccessInfo accessInfo, byte unrestricted ) {
		
		String documentType = document.getType();
		Set< AccessRestriction > restrictions =
			this.restrictionsByDocumentType.get ( documentType );
		if ( restrictions == null ) {
			return unrestricted;
		}
		
		byte minAccess =
			this.minRestrictionsByDocumentType.get ( documentType );
		// No restriction of this type goes below minAccess, so a lower level is returned without
		// calling applies; for example, a minimum of 2 and an incoming 1 gives 1.
		if ( unrestricted < minAccess ) {
			return unrestricted;
		}

		for ( AccessRestriction restriction : restrictions ) {
			if ( restriction.applies ( document, context ) ) {
				// The level only ever goes down, so the result never exceeds the incoming value;
				// when several restrictions apply, the smallest wins.
				if ( restriction.getRestrictedAccess() < unrestricted ) {
					unrestricted = restriction.getRestrictedAccess();
					if ( accessInfo != null ) {
						accessInfo.setAccessMode(
							AccessMode.ACCESS_RESTRICTION );
					}
				}
			}
		}
		return unrestricted;
	}
	
	
	
    @Override
    public void reload() {
    }



    public int size() {
        return this.restrictionsByClass.size();
    }
	
	
	
}
