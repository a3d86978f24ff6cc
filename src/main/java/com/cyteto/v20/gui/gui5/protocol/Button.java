/*
 * A button cell element made of public fields. xtype and role default to "button" and "trigger".
 * rowspan and colspan are boxed and stay null until they are set.
 */
package com.cyteto.v20.gui.gui5.protocol;

public class Button implements CellElement {
    
    public String name;
    public String text;
    public String tooltip; //'...'   
    public String icon; //'data:image/png;base64, ...',   
    public String xtype = "button"; //'button'   
    public String role = "trigger"; //'trigger'   
    public String action; //  'doEditReadonlyInline'
    public String ref;
    public Integer rowspan;
    public Integer colspan;    

    @Override
    public void setRowspan( int rowspan ) {
        this.rowspan = rowspan;
    }

    @Override
    public void setColspan( int colspan ) {
        this.colspan = colspan;
    }
    
}
