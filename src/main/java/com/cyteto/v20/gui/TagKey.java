/*
 * Compound key of tab and name; a null tab becomes "0".
 */
package com.cyteto.v20.gui;

import com.cyteto.v20.util.SimpleCompoundKey;

public class TagKey
    extends SimpleCompoundKey
{


    public TagKey( String tab, String name )
    {
        super( tab == null ? "0" : tab, name );
    }


}
