/*
 * Assembles a processing flow from filters added in call order, then links them into a chain when
 * create is called. The fluent helpers each push a filter onto the stack: rename and fixed merge
 * into the previous filter when it is of the same class, while the other helpers always add a new
 * one. create then links the tap to the first filter, each filter to the next, and the last filter
 * to the outlet. Filters are built with a null first argument, and linking happens only in create,
 * so all filters must be added before create is called.
 */
package com.cyteto.v20.flow.util;

import com.cyteto.v20.common.Comparator;
import com.cyteto.v20.condition.Condition;
import com.cyteto.v20.condition.condition.FieldValueCondition;
import com.cyteto.v20.condition.condition.MandatoryFieldsCondition;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.flow.Flow;
import com.cyteto.v20.flow.Outlet;
import com.cyteto.v20.flow.Tap;
import com.cyteto.v20.flow.Target;
import com.cyteto.v20.flow.Trigger;
import com.cyteto.v20.flow.filter.ConcatFilter;
import com.cyteto.v20.flow.filter.CopyFieldFilter;
import com.cyteto.v20.flow.filter.DropFilter;
import com.cyteto.v20.flow.filter.FindDocumentFilter;
import com.cyteto.v20.flow.filter.FindDocumentsFilter;
import com.cyteto.v20.flow.filter.FixValueFilter;
import com.cyteto.v20.flow.filter.ParseDateTimeFilter;
import com.cyteto.v20.flow.filter.RenameFilter;

import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;
import java.util.Stack;

public class EasyFlow {
    
    /**
     * The stack is used as an ordered list. Index 0 is the first filter after the tap and the top
     * is the last one added.
     */
    private Stack< Target > stack = new Stack<>();
    
    private String name;
    
    
    public EasyFlow( String name ) {
        this.name = name;
    }

    
    public EasyFlow rename( String source, String target ) {
        // Consecutive rename calls share one RenameFilter, but a rename that follows any other
        // filter starts a new one.
        if ( lastIs( RenameFilter.class )) {
            ((RenameFilter)last()).add( source, target );
        }
        else {
            RenameFilter filter = new RenameFilter( null, new HashMap<>() );
            // The filter is pushed before its first mapping is added, so a later rename can reach
            // it through last().
            add( filter );
            filter.add( source, target );
        }
        return this;
    }

    
    public void add( Target target ) {
        stack.push( target );
    }
    
    
    private Target last() {
        return stack.peek();
    }
    
    
    /**
     * This needs an exact class match, so subclasses do not count. An empty stack gives false.
     */
    private boolean lastIs( Class<?> cls ) {
        if ( !stack.isEmpty() ) {
            return stack.peek().getClass().equals( cls );
        }
        return false;
    }


    public Flow create( Trigger trigger, Tap tap, Outlet outlet ) {
        // With no filters, the tap feeds the outlet directly.
        if ( stack.isEmpty() ) {
            tap.link( outlet );
        }
        else {
            tap.link( stack.get( 0 ));
        }
        // For filters A, B and C this links A to B, B to C, and C to the outlet, after the tap was
        // linked to A.
        for ( int i = 0; i < stack.size(); i++ ) {
            Target target = stack.get( i );
            if ( i < stack.size() - 1 ) {
                target.link( stack.get( i + 1 ));
            }
            else {
                target.link( outlet );
            }
        }
        // The returned Flow receives only the name and the trigger. The chain exists through the
        // links made on the tap and the filters.
        return new Flow( name, trigger );
    }

    
    public EasyFlow fixed( String field, Value value ) {
        if ( lastIs( FixValueFilter.class )) {
            ((FixValueFilter)last()).add( field, value );
        }
        else {
            FixValueFilter filter = new FixValueFilter( null, new HashMap<>() );
            add( filter );
            filter.add( field, value );
        }
        return this;
    }


    public EasyFlow parseDate( String fieldName, String formatSpec ) {
        // The field name is passed as both arguments, and a new SimpleDateFormat is built from
        // formatSpec on every call.
        add( new ParseDateTimeFilter( null, fieldName, fieldName, new SimpleDateFormat( formatSpec )));
        return this;
    }


    public EasyFlow copy( String source, String target ) {
        // Unlike rename and fixed, copy never merges, so each call adds its own filter.
        CopyFieldFilter filter = new CopyFieldFilter( null, new HashMap<>() );
        add( filter );
        filter.add( source, target );
        return this;
    }


    /**
     * The single field is wrapped in a one-element set for MandatoryFieldsCondition.
     */
    public void dropIfEmpty( String field ) {
        Set< String > fields = new HashSet<>();
        fields.add( field );
        dropIf( new MandatoryFieldsCondition( field, fields, true, null, true ));
    }


    public void dropIf( Condition condition ) {
        add( new DropFilter( null, condition ));
    }
    
    
    /**
     * The string overloads narrow step by step: the text becomes a Value, the comparator's short
     * form is resolved by Comparator.fromShort, and the last overload builds a FieldValueCondition
     * on the field that a DropFilter uses.
     */
    public void dropIf( String field, String comparator, String value ) {
        dropIf( field, comparator, new Value( value ));
    }
    

    public void dropIf( String field, String comparator, Value value ) {
        dropIf( field, Comparator.fromShort( comparator ), new Value( value ));
    }
    

    public void dropIf( String field, Comparator.Type comparator, Value value ) {
        dropIf( new FieldValueCondition( field, field, comparator, value, false, false, null, false ));
    }


    public void findDocument( String field, Query query ) {
        add( new FindDocumentFilter( null, field, query, false, true ));
    }


    public void findDocuments( String field, Query query ) {
        add( new FindDocumentsFilter( null, field, query ));
    }


    public void concat( String field1, String field2, String separator, String targetField ) {
        add( new ConcatFilter( null, field1, field2, targetField, separator ));
    }
    

}
