/*
 * Defines comparison operators as the Type enum and publishes their names as a server collection
 * called NAME when constructed. Static methods convert between Type and a byte code, and between
 * Type and a short symbol. Byte codes follow declaration order from Equal 0 to LinksTo 10, so
 * fromByte(toByte(t)) returns t for each type. Likewise, fromShort maps each symbol that toShort
 * returns back to its type, and it also accepts extra aliases.
 */
package com.cyteto.v20.common;

import com.cyteto.v20.application.ServerCollectionManager;
import com.cyteto.v20.application.components.ServerComponent;
import com.cyteto.v20.application.components.SimpleServerCollection;
import com.cyteto.v20.document.Value;

import org.picocontainer.Startable;

/**
 * This component ensures that the comparator values are available
 * 
 *
 */
public class Comparator
extends SimpleServerCollection
implements Startable, ServerComponent {
    
    /**
     * Adding a constant requires matching branches in toByte, fromByte and toShort; otherwise
     * those methods throw for it.
     */
    public enum Type {
        Equal,
        NotEqual,
        Less,
        LessOrEqual,
        Greater,
        GreaterOrEqual,
        StartsWith, 
        EndsWith,
        ContainsText,
        ContainsElement,
        LinksTo;

        /**
         * Delegates to the static toByte, so it throws for any constant without a branch there.
         */
        public byte toByte() {
            return Comparator.toByte( this );
        }
    }

    
    public static String NAME = "Comparator";
    

    /**
     * Adds one Value per Type name, in declaration order, to the collection registered under NAME.
     */
    public Comparator( ServerCollectionManager serverCollectionManager ) {
        super( serverCollectionManager, NAME );
        for ( Type type: Type.values() ) {
            add( new Value( type.name() ) );
        }
    }
    

    /**
     * All values are added at construction, so there is nothing to do on start or stop.
     */
    @Override
    public void start() {
        // nothing to do here
    }

    @Override
    public void stop() {
        // nothing to do here
    }
    
    
    /**
     * Branches use ==, so a null argument falls through to the else branch and throws "Invalid
     * comparator null" rather than a NullPointerException.
     */
    public static byte toByte( Type comparator ) {
        if ( comparator == Type.Equal ) {
            return 0;
        } else if ( comparator == Type.NotEqual ) {
            return 1;
        } else if ( comparator == Type.Less ) {
            return 2;
        } else if ( comparator == Type.LessOrEqual ) {
            return 3;
        } else if ( comparator == Type.Greater ) {
            return 4;
        } else if ( comparator == Type.GreaterOrEqual ) {
            return 5;
        } else if ( comparator == Type.StartsWith ) {
            return 6;
        } else if ( comparator == Type.EndsWith ) {
            return 7;
        } else if ( comparator == Type.ContainsText ) {
            return 8;
        } else if ( comparator == Type.ContainsElement ) {
            return 9;
        } else if ( comparator == Type.LinksTo ) {
            return 10;
        } else {
            throw new RuntimeException( "Invalid comparator " + comparator );
        }
    }
    
    
    /**
     * Reverses toByte; for example, 4 gives Greater. Any byte outside 0 to 10, such as -1, throws.
     */
    public static Type fromByte( byte comparator ) {
        if ( comparator == 0 ) {
            return Type.Equal;
        } else if ( comparator == 1 ) {
            return Type.NotEqual;
        } else if ( comparator == 2 ) {
            return Type.Less;
        } else if ( comparator == 3 ) {
            return Type.LessOrEqual;
        } else if ( comparator == 4 ) {
            return Type.Greater;
        } else if ( comparator == 5 ) {
            return Type.GreaterOrEqual;
        } else if ( comparator == 6 ) {
            return Type.StartsWith;
        } else if ( comparator == 7 ) {
            return Type.EndsWith;
        } else if ( comparator == 8 ) {
            return Type.ContainsText;
        } else if ( comparator == 9 ) {
            return Type.ContainsElement;
        } else if ( comparator == 10 ) {
            return Type.LinksTo;
        } else {
            throw new RuntimeException( "Invalid comparator " + comparator );
        }
    }
    
    
    /**
     * Matching is exact and case-sensitive: "like" and "LIKE" are accepted but "Like" throws. A
     * null shorthand throws NullPointerException.
     */
    public static Type fromShort( String shortHand ) {
        // Both "=" and "==" mean Equal, and both "!=" and "<>" mean NotEqual.
        if ( shortHand.equals( "=" ) ) {
            return Type.Equal;
        } else if ( shortHand.equals( "==" ) ) {
            return Type.Equal;
        } else if ( shortHand.equals( "!=" ) ) {
            return Type.NotEqual;
        } else if ( shortHand.equals( "<>" ) ) {
            return Type.NotEqual;
        } else if ( shortHand.equals( "<" ) ) {
            return Type.Less;
        } else if ( shortHand.equals( "<=" ) ) {
            return Type.LessOrEqual;
        } else if ( shortHand.equals( ">" ) ) {
            return Type.Greater;
        } else if ( shortHand.equals( ">=" ) ) {
            return Type.GreaterOrEqual;
        } else if ( shortHand.equals( "~*" ) ) {
            return Type.StartsWith;
        } else if ( shortHand.equals( "*~" ) ) {
            return Type.EndsWith;
        } else if ( shortHand.equals( "~" ) ) {
            return Type.ContainsText;
        } else if ( shortHand.equals( "like" ) ) {
            return Type.ContainsText;
        } else if ( shortHand.equals( "LIKE" ) ) {
            return Type.ContainsText;
        } else if ( shortHand.equals( "contains" ) ) {
            return Type.ContainsElement;
        } else if ( shortHand.equals( "CONTAINS" ) ) {
            return Type.ContainsElement;
        } else if ( shortHand.equals( "->" ) ) {
            return Type.LinksTo;
        } else {
            throw new RuntimeException( "Invalid comparator " + shortHand );
        }
    }
    
    
    /**
     * Returns one canonical symbol per type: "=" rather than "==", "!=" rather than "<>", "~"
     * rather than "like", and lowercase "contains".
     */
    public static String toShort( Type comparator ) {
        if ( comparator == Type.Equal ) {
            return "=";
        } else if ( comparator == Type.NotEqual ) {
            return "!=";
        } else if ( comparator == Type.Less ) {
            return "<";
        } else if ( comparator == Type.LessOrEqual ) {
            return "<=";
        } else if ( comparator == Type.Greater ) {
            return ">";
        } else if ( comparator == Type.GreaterOrEqual ) {
            return ">=";
        } else if ( comparator == Type.StartsWith ) {
            return "~*";
        } else if ( comparator == Type.EndsWith ) {
            return "*~";
        } else if ( comparator == Type.ContainsText ) {
            return "~";
        } else if ( comparator == Type.ContainsElement ) {
            return "contains";
        } else if ( comparator == Type.LinksTo ) {
            return "->";
        } else {
            throw new RuntimeException( "Invalid comparator " + comparator );
        }
    }
    
}
