/*
 * Plain data holder describing a message box; every field is public.
 */
package com.cyteto.v20.gui.gui5.protocol;

public class MessageBox 
{
	
	
	public String mode;
	
	public String type;

	public String title;

	public String msg;
	

	public String ref;
	
	public String action;
	
	

}
