/*
 * Callback that receives an int index through setIndex.
 */
package com.cyteto.v20.gui.selectfield;

public interface SelectfieldIndexListener {

   void setIndex( int index );

}
