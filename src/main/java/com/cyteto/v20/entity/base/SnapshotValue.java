/*
 * Holds one value in one of three slots: a Value built from a primitive, string, date, link or
 * another Value; a Collection; or an Entity. Each constructor fills exactly one slot. The typed
 * readers read from the Value slot and return defaults when it is empty, while the collection and
 * the entity come back only from their own slots.
 */
package com.cyteto.v20.entity.base;

import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.entity.Entity;
import com.cyteto.v20.util.DateTime;

import java.util.Collection;
import java.util.Date;

/**
 * A very simple representation of a snapshot value.
 * The value can only be read.
 */
public class SnapshotValue {
    
    public SnapshotValue( boolean value ){
        this.value = new Value( value );
    }

    public SnapshotValue( int value ){
        this.value = new Value( value );
    }

    public SnapshotValue( long value ){
        this.value = new Value( value );
    }

    public SnapshotValue( float value ){
        this.value = new Value( value );
    }

    public SnapshotValue( double value ){
        this.value = new Value( value );
    }

    public SnapshotValue( String value ){
        this.value = new Value( value );
    }

    public SnapshotValue( Date value ){
        // The Date is wrapped in a DateTime before it goes into the Value. The date readers unwrap
        // it again through getTime.
        this.value = new Value( new DateTime( value ) );
    }

    public SnapshotValue( DocumentLink value ){
        this.value = new Value( value );
    }

    public SnapshotValue( Collection value ){
        collection = value;
    }

    public SnapshotValue( Entity value ){
        entity = value;
    }

    public SnapshotValue( Value value ){
        this.value = new Value( value );
    }

    public boolean isNull(){
        // Since && binds tighter than ||, this is true when all three slots are empty or when the
        // Value reports null. For example, new SnapshotValue((Entity) null) gives true, while a
        // snapshot holding a non-null Collection gives false.
        return value == null && collection == null && entity == null || value != null && value.isNull();
    }

    public int intValue(){
        // Collection and entity snapshots have no Value, so the numeric readers give 0,
        // booleanValue gives false, and the string and date readers give null.
        return value == null ? 0 : value.intValue();
    }

    public boolean booleanValue(){
        return value == null ? false : value.booleanValue();
    }

    public Collection collectionValue(){
        // Returned exactly as held, never converted from the Value slot, so snapshots that hold a
        // Value answer null here.
        return collection;
    }

    public String stringValue(){
        return value == null ? null : value.stringValue();
    }

    public Date dateValue(){
        DateTime dateTime = value == null ? null : value.dateValue();
        return dateTime == null ? null : dateTime.getTime(); // TODO: Better return a DateTime?
    }

    public Date dateTimeValue(){
        DateTime dateTime = value == null ? null : value.dateTimeValue();
        return dateTime == null ? null : dateTime.getTime(); // TODO: Better return a DateTime?
    }

    public Date timeValue(){
        DateTime dateTime = value == null ? null : value.timeValue();
        return dateTime == null ? null : dateTime.getTime(); // TODO: Better return a DateTime?
    }

    public Entity entityValue(){
        return entity;
    }

    public double doubleValue(){
        return value == null ? 0 : value.doubleValue();
    }

    private Value value;

    private Collection collection;

    private Entity entity;

}
