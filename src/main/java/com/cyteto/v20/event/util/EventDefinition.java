/*
 * Describes a change to one field of a document through chained calls, then registers it as an
 * event route that forwards matching changes to an actor. doc(), field(), from()/to() and
 * onChange() each set state on the instance and return it, so they can be chained in any order
 * before act(). act() reads that state at the moment it is called and builds a ChangeValueMask
 * from it. It pairs the mask with an ActorEventListener in a SimpleRoute and adds the route to
 * BshRouteProvider. A setter called after act() changes only this instance, not a mask already
 * built.
 */
package com.cyteto.v20.event.util;

import com.cyteto.v20.J;
import com.cyteto.v20.application.Server;
import com.cyteto.v20.common.Comparator;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.event.EventListener;
import com.cyteto.v20.event.EventRoute;
import com.cyteto.v20.event.dispatch.SimpleRoute;
import com.cyteto.v20.event.listener.ActorEventListener;
import com.cyteto.v20.event.provider.BshRouteProvider;
import com.cyteto.v20.event.sender.ChangeValueCondition;
import com.cyteto.v20.event.sender.ChangeValueMask;
import com.cyteto.v20.flow.Actor;
import com.cyteto.v20.flow.base.FlowLog;
import com.cyteto.v20.log.Log;
import com.cyteto.v20.util.SimpleFastIdGenerator;

import java.util.ArrayList;
import java.util.List;

public class EventDefinition {


    /**
     * Package-private and created once per EventDefinition; each act() call draws one id from it
     * for the new listener.
     */
    SimpleFastIdGenerator ids = new SimpleFastIdGenerator();

    /**
     * documentType and datastore select which documents the mask watches; act() passes "Default"
     * in place of an empty datastore.
     */
    private String documentType;
    private String datastore;

    /**
     * field names the document field whose change is tested; oldValueCondition and
     * newValueCondition test the value before and after the change, and act() passes either one
     * through even when it is null.
     */
    private String field;
    private ChangeValueCondition oldValueCondition;
    private ChangeValueCondition newValueCondition;


    public String getDocumentType() {
        return documentType;
    }


    public void setDocumentType( String documentType ) {
        this.documentType = documentType;
    }


    public String getDatastore() {
        return datastore;
    }


    public void setDatastore( String datastore ) {
        this.datastore = datastore;
    }


    public String getField() {
        return field;
    }

    public void setField( String field ) {
        this.field = field;
    }

    /**
     * field() and doc() are chaining forms of setField and setDocumentType.
     */
    public EventDefinition field( String field ) {
        setField( field );
        return this;
    }

    public EventDefinition doc( String documentType ) {
        setDocumentType( documentType );
        return this;
    }


    public ChangeValueCondition getOldValueCondition() {
        return oldValueCondition;
    }


    public void setOldValueCondition( ChangeValueCondition oldValueCondition ) {
        this.oldValueCondition = oldValueCondition;
    }


    public ChangeValueCondition getNewValueCondition() {
        return newValueCondition;
    }


    public void setNewValueCondition( ChangeValueCondition newValueCondition ) {
        this.newValueCondition = newValueCondition;
    }


    /**
     * Clears any old-value condition and sets a new-value condition built from Value.CONTAINS and an
     * empty string, replacing whatever from()/to() set earlier.
     */
    public EventDefinition onChange() {

        setOldValueCondition( null );
        setNewValueCondition( new ChangeValueCondition( Value.CONTAINS, "" ) );

        return this;
    }


    /**
     * Each call registers one more route, so calling act() twice on the same definition adds two
     * routes, each with its own listener and an id drawn from the same generator.
     */
    public void act( Actor actor ) {

        // The log is looked up from the server on every call rather than held by the instance.
        Log log = Server.getServer().getComponentOfType( FlowLog.class );

        EventListener listener = new ActorEventListener( ids.newId(), actor, log );

        // Datastore falls back when J.isEmpty is true, for example null gives "Default" and
        // "orders" stays "orders"; the third mask argument is always null here.
        ChangeValueMask mask = new ChangeValueMask(
            J.isEmpty( datastore ) ? "Default" : datastore,
            documentType,
            null,
            field,
            oldValueCondition,
            newValueCondition
        );

        EventRoute route = new SimpleRoute(
            mask,
            listener
        );

        // Registration goes through a static method, so the route is held by BshRouteProvider and
        // not by this instance.
        BshRouteProvider.add( route );

    }


    /**
     * Builds a single-value condition with an explicit comparator and replaces any old-value
     * condition set earlier.
     */
    public EventDefinition from( Comparator.Type comparator, String value ) {

        setOldValueCondition( new ChangeValueCondition( comparator, new Value( value ) ) );

        return this;
    }


    public EventDefinition to( Comparator.Type comparator, String value ) {

        setNewValueCondition( new ChangeValueCondition( comparator, new Value( value ) ) );

        return this;
    }


    /**
     * The single-string forms go through fromTo and so build a list condition, not a comparator
     * condition as in from(Comparator.Type, String).
     */
    public EventDefinition from( String value ) {

        return fromTo( true, value );
    }


    public EventDefinition to( String value ) {

        return fromTo( false, value );
    }


    /**
     * The fixed-arity overloads all delegate to the varargs fromTo and behave the same as
     * from(String...) with the same values.
     */
    public EventDefinition from( String value1, String value2 ) {

        return fromTo( true, value1, value2 );
    }


    public EventDefinition to( String value1, String value2 ) {

        return fromTo( false, value1, value2 );
    }


    public EventDefinition from( String value1, String value2, String value3 ) {

        return fromTo( true, value1, value2, value3 );
    }


    public EventDefinition to( String value1, String value2, String value3 ) {

        return fromTo( false, value1, value2, value3 );
    }


    /**
     * Called with no arguments, this sets an old-value condition built from an empty list.
     */
    public EventDefinition from( String... values ) {

        return fromTo( true, values );
    }


    public EventDefinition to( String... values ) {

        return fromTo( false, values );
    }

    /**
     * Wraps each string in a Value, keeping argument order, and builds one ChangeValueCondition
     * from the list; for example from("A","B") sets the old condition to [Value("A"), Value("B")]
     * and leaves the new condition untouched.
     */
    private EventDefinition fromTo( boolean from, String... values ) {

        List<Value> list = new ArrayList<>();

        for( String value: values ) {

            list.add( new Value( value ) );
        }

        // true selects the old-value condition and false selects the new-value condition; only one
        // of the two is replaced per call.
        if( from == true ) {

            setOldValueCondition( new ChangeValueCondition( list ) );
        }
        else {

            setNewValueCondition( new ChangeValueCondition( list ) );
        }

        return this;
    }

}
