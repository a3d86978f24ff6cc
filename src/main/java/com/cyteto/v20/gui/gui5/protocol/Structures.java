/*
 * Maps view refs to their Structure in insertion order and creates a missing one when asked.
 */
package com.cyteto.v20.gui.gui5.protocol;

import com.cyteto.v20.gui.gui5.Gui5Ref;

import java.util.LinkedHashMap;

/**
 * The structures of a {@link Reply}, keyed by view ref.
 */
public class Structures
    extends LinkedHashMap<Gui5Ref, Structure>
{

    private static final long serialVersionUID = 1L;


    public void addView( Gui5Ref ref, Structure view ) {
        put( ref, view );
    }


    public Structure getView( Gui5Ref ref, boolean create ) {
        Structure view = get( ref );
        if ( view == null && create ) {
            view = new Structure();
            addView( ref, view );
        }
        return view;
    }


    public void addToReply( Reply reply ) {
        // Copies each entry into the reply's structures, creating those if needed; a structure
        // already stored there under the same ref is replaced.
        for ( Gui5Ref ref : keySet() ) {
            reply.getStructures( true )
                .addView(
                    ref,
                    getView( ref, false )
                );
        }
    }


}
