/*
 * Holds a validity level with a plain or localized comment and heads a singly linked list through
 * more, so several findings for one field can be combined. add appends at the tail and raises the
 * level on the way, so the head reports the highest level added; it also gathers resolve actions.
 * getLocalizedComment and toString walk the same list to join the comments, and flatten returns
 * the nodes in the order they were added.
 */
package com.cyteto.v20.document;

import com.cyteto.v20.action.Action;
import com.cyteto.v20.locale.LocalizeableChain;
import com.cyteto.v20.locale.LocalizeableObject;
import com.cyteto.v20.locale.LocalizedString;
import com.cyteto.v20.locale.SimpleLocalizeableChain;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class FieldValidity implements Serializable {
	
	
	private static final long serialVersionUID = 1L;
	
	private byte validity;
	private String comment;
	/**
	 * Set only by the localized constructors; when null, the plain comment is used instead.
	 */
	private LocalizeableChain localizedComment;
	
	
	// next FieldValidity object in linked list 
	private FieldValidity more;
	
	// the style of the localizedComment (0 or 1)
	byte style;
	private List<Action> resolveActions = new ArrayList<Action>();
	
	public FieldValidity( byte validity, String comment, 
			byte style ) {
		
		this.validity = validity;
		this.comment = comment;
		this.style = style;
	}

	
	public FieldValidity( byte validity, 
			LocalizeableObject localizedComment, byte style ) {
		this( validity, localizedComment, style, 
				null // no ResolveAction
				);
	}

	public FieldValidity( byte validity, 
			LocalizeableObject localizedComment, byte style, 
			Action resolveAction ) {
		
		this.validity = validity;
		this.style = style;
		if( resolveAction != null ) {
			resolveActions.add( resolveAction );
		}
		
		// Anything not already a chain is wrapped, so append can later be called on it.
		if( localizedComment instanceof LocalizeableChain ) {
			this.localizedComment = (LocalizeableChain)localizedComment;
		} else {
			this.localizedComment = new SimpleLocalizeableChain( localizedComment );
		}
	}

	
	public String toString() {
		return ( comment != null ? comment : "" ) + 
			( localizedComment != null ? "" + localizedComment : "" ) +
			( more == null ? "" : more.toString() );
	}


	/**
	 * Returns the localized FieldValidity comments. In case there are subsequent
	 * FieldValidity objects, the comments are appended using \c ", "
	 * as separator string.  
	 */
	public LocalizeableChain getLocalizedComment() {
		return getLocalizedComment( true, ", " );
	}
	

	public LocalizeableChain getLocalizedComment( boolean includeSubs ) {
		return getLocalizedComment( includeSubs, ", " );
	}

	
	/**
	 * Example: nodes with comments A, B and C and sep ", " give "A, B, C". With a null sep each
	 * step replaces its own result with the rest of the list, leaving only C.
	 */
	public LocalizeableChain getLocalizedComment( boolean includeSubs, String sep ) {

		LocalizeableChain result = null;
		
		if( localizedComment != null ) {
			if( style == DocumentValidity.STYLE_ALL ) {
				result = new SimpleLocalizeableChain( localizedComment );
			}
			else if( style == DocumentValidity.STYLE_MESSAGE_ONLY ) {
				result = new SimpleLocalizeableChain( localizedComment );
			}
		} else {
			result = new LocalizedString( "Validity", comment );
		}
		
		// Reached when a localized comment has a style other than the two handled above; the empty
		// string keeps append usable.
		if( result == null ) {
			result = new LocalizedString( null, "" );
		}		
		if( includeSubs && more != null ) {
			if( sep == null ) {
				result = more.getLocalizedComment( includeSubs, sep );
			} else {
				result.append(
					sep,
					more.getLocalizedComment( includeSubs, sep )
				);
			}
		}
		return result;
	}
	
	
	/**
	 * Every node passed on the way to the tail also takes the higher level and fv's actions, so
	 * the head ends with the maximum level and all actions added through it.
	 */
	public void add( FieldValidity fv ) {

		if( fv.validity > validity ) {
			validity = fv.validity;
		}
		
		if( more == null ) {
			more = fv;
		}
		else {
			more.add( fv );
		}
		
		resolveActions.addAll( fv.getResolveActions() );
	}
	

	public byte getValidity() {
		
		return validity;
	}
	
	
	public List<Action> getResolveActions() {
		return resolveActions;
	}
	

	/**
	 * Returns a list of FieldValidity objects, and this object is the first item
	 * of the list, and all other items are the subsequent FieldValidity objects.
	 */
	public List<FieldValidity> flatten() {
		
		List<FieldValidity> list = new ArrayList<FieldValidity>();
		list.add( this );
		if( more != null ) {
			list.addAll( more.flatten() );
		}
		
		return list;
	}
}
