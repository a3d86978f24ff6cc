/*
 * A typesafe enumeration of three edit actions, Delete, SaveAsCollection and SetValue, which also
 * serves as a ProgrammingConstants component. The private constructor numbers each constant from a
 * static counter. That ordinal orders the constants in compareTo and, in readResolve, maps any
 * deserialized copy back onto the matching entry in VALS. The public constructor builds the server
 * collection named EditAction and adds the name of every constant to it.
 */
package com.cyteto.v20.area.constants;

import com.cyteto.v20.application.ServerCollectionManager;
import com.cyteto.v20.application.components.ProgrammingConstants;
import com.cyteto.v20.application.components.SimpleServerCollection;
import com.cyteto.v20.application.components.impl.ReloadableCollection;
import com.cyteto.v20.document.Value;

import java.io.ObjectStreamException;
import java.io.Serializable;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

public class EditAction implements Comparable, Serializable, ProgrammingConstants {

   public static final String COLLECTION_NAME = "EditAction";

   /**
    * Builds a component instance rather than a constant: its name is null, and it adds each
    * constant's name, in VALS order, to a new EditAction server collection.
    */
   public EditAction( ServerCollectionManager serverCollectionManager ) {
      name = null;
      ReloadableCollection collection
         = new SimpleServerCollection(
			serverCollectionManager, COLLECTION_NAME );
      for ( Iterator i = getAll().iterator(); i.hasNext(); ) {
	 EditAction elem = ( EditAction ) i.next();
	 collection.add( Value.create( elem.getName() ) );
      }
   }

   @Override
   public String getCollectionName() {
      return COLLECTION_NAME;
   }

   /**
    * This must stay above the constant declarations, because static initializers run in text
    * order; DELETE then gets ordinal 0, SAVE_AS_COLLECTION 1 and SET_VALUE 2.
    */
   private static int nextOrdinal = 0;
   private final int ordinal = nextOrdinal++;
   private final String name;

   private EditAction( String name ) {
      this.name = name;
   }

   @Override
   public String getName() {
      return name;
   }

   @Override
   public String toString() {
      return getName();
  }

   @Override
   public int compareTo(Object o) {
      // Subtracts the ordinals, so constants sort in declaration order; for example, DELETE
      // against SET_VALUE gives 0 - 2 = -2.
      return ordinal - (( EditAction ) o).ordinal;
  }

   public static final EditAction DELETE = new EditAction("Delete");
   public static final EditAction SAVE_AS_COLLECTION = new EditAction("SaveAsCollection");
   public static final EditAction SET_VALUE = new EditAction("SetValue");
   public static final EditAction DEFAULT = null;

   /**
    * The order here must match the ordinals, because readResolve indexes this array by ordinal.
    */
   private static final EditAction[] VALS = {
	     DELETE, SAVE_AS_COLLECTION, SET_VALUE
   };

   private Object readResolve() throws ObjectStreamException {
      return VALS[ ordinal ];
   }

   /**
    * Remember to catch this exception.
    */
   public static EditAction forName( String s ) throws ClassNotFoundException {
      // Matches names exactly and case-sensitively; an unknown or null name falls through to the
      // exception.
      for ( int i = 0; i < VALS.length; i++ ) {
	 if ( VALS[ i ].name.equals( s ) ) return VALS[ i ];
      }
      throw new ClassNotFoundException( "Invalid EditAction name: '" + s + "'" );
   }

   public EditAction create( String name ) throws ClassNotFoundException {
      return forName( name );
   }

   @Override
    public void reload() {
    }

   @Override
    public List getAll() {
      // A fixed-size list backed by VALS.
      return Arrays.asList( VALS );
    }

   public static EditAction[] all() {
      return VALS;
    }

   @Override
    public ProgrammingConstants getDefault() {
      return DEFAULT;
    }

   @Override
    public void start() {
    }

   @Override
    public void stop() {
    }

    public int getOrder() {
      return Integer.MIN_VALUE;
    }
}
