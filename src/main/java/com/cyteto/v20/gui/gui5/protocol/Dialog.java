/*
 * Describes a dialog through public fields. getStructure creates the structure on first call and
 * so never returns null. Reading the field directly can still give null.
 */
package com.cyteto.v20.gui.gui5.protocol;

import com.cyteto.v20.gui.gui5.Gui5Ref;

public class Dialog {

    public String title;
    public Gui5Ref ref;
    public String mode;
    public Boolean asDetail;
    public String width;
    public  String height;
    public Structure structure;

    public Structure getStructure() {
        if( structure == null ) {
            structure = new Structure();
        }
        return structure;
    }
}
