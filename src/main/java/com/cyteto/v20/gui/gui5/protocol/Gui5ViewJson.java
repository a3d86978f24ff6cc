/*
 * Collects the structures and actions produced for one view, then either copies them into a Reply
 * or merges them into the collector of an enclosing view.
 */
package com.cyteto.v20.gui.gui5.protocol;

import java.util.ArrayList;
import java.util.List;

public class Gui5ViewJson
{
	
	
	private Structures structures = new Structures();
	
	
	private List< Action > actions = new ArrayList<>();
	
	
	public void addToReply( Reply reply )
	{
		
		structures.addToReply( reply );
		
		reply.getActions().addAll( actions );
		
	}
	
	
	public void addToParent( Gui5ViewJson parent )
	{
		
		parent.getStructures().putAll( structures );
		
		parent.getActions().addAll( actions );
		
	}


	public Structures getStructures() 
	{
		return structures;
	}


	public List<Action> getActions() 
	{
		return actions;
	}

	
	
	
	

}
