/*
 * Keeps values under keys while also remembering an order of the keys, by pairing an ArrayList of
 * keys with a HashMap from key to value. Every mutator updates both structures, so each key sits
 * in the list at most once and exactly when it is in the map. Positional methods go through the
 * list and keyed lookups through the map. Index-based calls use List positions and throw
 * IndexOutOfBoundsException for invalid ones.
 */
package com.cyteto.v20.util;

import com.cyteto.v20.util.collections.KeyedList;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

// ---------------------------------------------------------------------------

public class HashVector<K, V> 

implements KeyedList<K, V> {

    public HashVector() {
    } // HashVector

    // ---------------------------------------------------------------------------

    public int size() {

        return list.size();

    } // size

    // ---------------------------------------------------------------------------

    public void add(K key, V content) {

        // A key that is already present is first taken out of its old position, so adding it again
        // moves it to the end and replaces its value; e.g. adding b to [a, b, c] gives [a, c, b].
        if ( containsKey( key ) ) {
            list.remove( getIndex( key ) );
        }

        list.add( key );
        map.put( key, content );

    } // add

    // ---------------------------------------------------------------------------

    public void insert(int index, K key, V content) {

        if ( map.containsKey( key ) ) {
            list.remove( getIndex( key ) );
        }

        // index applies to the list after any old position of key was removed, so for [a, b, c],
        // insert(2, a, v) gives [b, c, a]; index may equal the size to append.
        map.put( key, content );
        list.add( index, key );

    } // insert

    // ---------------------------------------------------------------------------

    public V remove(int index) {

        // The key must be read before its position is removed, because the map entry is found by
        // key; the removed value is returned.
        K key = list.get( index );
        list.remove( index );
        return map.remove( key );

    } // remove

    // ---------------------------------------------------------------------------

    public V remove(K key) {

        // Returns null both for a missing key and for a key stored with a null value.
        if ( containsKey( key ) ) {

            int index = getIndex( key );
            list.remove( index );
            return map.remove( key );

        } else {
            return null;
        }

    } // remove

    // ---------------------------------------------------------------------------

    public void move(int index, int target) {

        // target is a position in the list before the removal: the key ends up in front of the
        // element that was at target. Removing first shifts later elements down by one, hence the
        // decrement; e.g. move(0, 2) on [a, b, c, d] gives [b, a, c, d], and target equal to the
        // size moves to the end.
        K key = list.remove( index );
        if (target > index) --target;
        list.add( target, key );

    } // move

    // ---------------------------------------------------------------------------

    public void moveTo(int index, int target) {
        // Unlike move, target here is the key's final index: moving forward passes target + 1 so
        // that the decrement in move cancels out; e.g. moveTo(0, 2) on [a, b, c, d] gives [b, c,
        // a, d].
        if (target > index) {
            move( index, target + 1 );
        } else {
            move( index, target );
        }
    } // moveTo

    // ---------------------------------------------------------------------------

    public V get(int index) {

        return map.get( list.get( index ) );

    } // get

    // ---------------------------------------------------------------------------

    public V get(K key) {

        return map.get( key );

    } // get

    // ---------------------------------------------------------------------------

    public int getIndex(K key) {

        // Linear search by equals; -1 when the key is absent.
        return list.indexOf( key );

    } // getIndex

    // ---------------------------------------------------------------------------

    public K getKey(int index) {

        return list.get( index );

    } // getKey

    // ---------------------------------------------------------------------------

    public boolean containsKey(Object key) {

        return map.containsKey( key );

    } // containsKey

    // ---------------------------------------------------------------------------

    public String toString() {

        // Entries come out in list order, each added as a line such as 0: a = 'x' to a StringList
        // built with a newline.
        StringList result = new StringList( "\n" );

        for ( int i = 0; i < list.size(); ++i ) {
            K key = list.get( i );
            result.add( i + ": " + key + " = '" + map.get( key ) + "'" );
        }

        return result.toString();

    } // toString

    // ---------------------------------------------------------------------------

    public Collection<K> keys() {

        // This is the HashMap's key set, which iterates in hash order, not in the list order; use
        // getKey with an index for the stored order.
        return map.keySet(); 

    } // keys

    // ---------------------------------------------------------------------------

    private List<K> list = new ArrayList<K>();

    private Map<K, V> map = new HashMap<K, V>();


} // HashVector
