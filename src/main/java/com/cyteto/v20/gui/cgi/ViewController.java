package com.cyteto.v20.gui.cgi;

/**
 * 
 * A controller handles events caused by elements embedded in the GUI.
 *
 */
public interface ViewController {

   /**
    * Handles a button click.
    * @param buttonIdentifier Identifier of the clicked button
    */
   public void button( String buttonIdentifier );

}
