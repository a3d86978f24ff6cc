/*
 * Copies each flow item and writes every field whose name changes under either a name map or a
 * regex replacement onto the copy under its new name. The old name can optionally be removed.
 * Names and values are read from the unchanged source, so each value comes from before any rename.
 * Map mode is used whenever a map was supplied, and the regex pair is only consulted otherwise.
 */
package com.cyteto.v20.flow.filter;

import com.cyteto.v20.application.BsmLogger;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.flow.FlowContext;
import com.cyteto.v20.flow.FlowItem;
import com.cyteto.v20.flow.Target;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * Filter that renames fields, either using a map of old to new names
 * or using a regex replacement on the field names.
 * The renamed fields are copied, and the old fields are optionally removed.
 */
public class RenameFilter extends AbstractFilter {

    private Map<String,String> renames;

    private String regex;

    private String replacement;

    private boolean removeOldFields;


    public RenameFilter( Target target, Map<String,String> renames ) {
        this( target, renames, false );
        this.renames = renames;
    }


    public RenameFilter( Target target, String regex, String replacement ) {
        this( target, regex, replacement, false );
    }


    public RenameFilter( Target target, Map<String,String> renames, boolean removeOldFields ) {
        super( target);
        this.renames = renames;
        this.removeOldFields = removeOldFields;
    }


    public RenameFilter( Target target, String regex, String replacement, boolean removeOldFields ) {
        super( target );
        this.regex = regex;
        this.replacement = replacement;
        this.removeOldFields = removeOldFields;
    }



    @Override
    public FlowItem filter(FlowItem source, FlowContext context) {
        FlowItem result = source.duplicateFlowItem();
        Iterator<String> i = source.getNames();
        Set<String> written = new HashSet<>();
        while ( i.hasNext()) {
            String oldName = i.next();
            Value value = source.get( oldName );
            String newName = rename( oldName );
            // A name absent from the map, or a failed regex replacement, leaves the field under
            // its old name.
            if ( newName == null ) {
                newName = oldName;
            }

            if ( !oldName.equals( newName )) {
                result.set( newName, value );
                written.add( newName );
                // The written set protects a field that a rename has just written. With renames
                // a→b and b→c, b ends up holding a's old value and c holding b's old value,
                // whichever name is visited first, because b is not removed once it has been
                // written.
                if ( removeOldFields && !written.contains( oldName )) {
                    result.removeField( oldName );
                }
            }
        }
        return result;
    }



    private String rename( String oldName ) {
        if ( renames != null ) {
            return renames.get( oldName );
        } else {

            try {
                // String.replaceAll compiles the regex again for each field name, and an invalid
                // regex is caught and logged once per field.
                return oldName.replaceAll( regex, replacement );
            } catch ( Exception ex ) {

                BsmLogger.logger.error(
                        "Error renaming field '" + oldName + "' using regex '" + regex + "' and replacement '" + replacement + "'",
                        ex );

                return null;
            }
        }
    }



    public void add( String source, String target ) {
        // Changes the caller's map, because the constructor keeps that reference.
        renames.put( source, target );
    }

}
