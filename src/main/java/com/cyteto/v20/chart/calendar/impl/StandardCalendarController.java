/*
 * Abstract controller that turns calendar entries into action names and sends request actions back
 * to them. getId gives each distinct entry key a sequential string id and records the entry under
 * that id. createHrefAction and createInputAction put the id into an "Open_<id>" action, which
 * actOpen later resolves back to the entry before calling open. actCreateNew reads a column index,
 * a date and a time from an underscore-separated suffix and passes them to createNew. Both maps
 * belong to the controller instance and nothing here clears them, so ids stay valid for as long as
 * the instance lives.
 */
package com.cyteto.v20.chart.calendar.impl;

import com.cyteto.v20.chart.calendar.CalendarController;
import com.cyteto.v20.chart.calendar.CalendarEntry;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.gui.cgi.Request;
import com.cyteto.v20.gui.cgi.ServletApplication;
import com.cyteto.v20.gui.cgi.base.AbstractController;
import com.cyteto.v20.util.DateTime;
import com.cyteto.v20.util.SimpleCompoundKey;
import com.cyteto.v20.util.time.Time;

import java.util.HashMap;
import java.util.Map;
import java.util.StringTokenizer;

public abstract class StandardCalendarController extends AbstractController
      implements CalendarController {

   
   /**
    * Maps an entry's compound key to its id; getId also uses the map's size as the counter for the
    * next id.
    */
   private Map<SimpleCompoundKey, String> ids =
         new HashMap<SimpleCompoundKey, String>();
   
   /**
    * Reverse lookup from id to entry. getId fills it in step with ids so that actOpen can resolve
    * a suffix.
    */
   private Map<String, CalendarEntry> entries =
      new HashMap<String, CalendarEntry>();
   
   
   public StandardCalendarController( ServletApplication application ) {
      super( application, ServletApplication.LATE_PERFORMER );
   }

   
   @Override
   public String createHrefAction( CalendarEntry entry ) {
      return createHrefAction( "Open_" + getId( entry ) );
   }

   
   @Override
   public String createInputAction( CalendarEntry entry ) {
      // Produces the same "Open_<id>" action as createHrefAction, so an input control and a link
      // open the same entry.
      return createHrefAction( "Open_" + getId( entry ) );
   }

   
   /**
    * The first key seen gets "0" and the next new key gets "1". A later entry with an already
    * known key reuses that id, and entries keeps the entry object that was registered first.
    */
   private String getId( CalendarEntry entry ) {
      String id = ids.get( entry.getKey() );
      if ( id == null ) {
         // Before the put, ids.size() equals the number of ids already assigned, so ids come out
         // dense and distinct.
         id = "" + ids.size();
         ids.put( entry.getKey(), id );
         entries.put( id, entry );
      }
      return id;
   }

   
   public void preHandle() {
   }
   
   
   public boolean isPreHandle( String methodName ) {
      return false;
   }
   
   
   /**
    * Every action is handled in the main phase; the pre and post phases are never used.
    */
   public boolean isHandle( String methodName ) {
      return true;
   }
   
   
   public boolean isPostHandle( String methodName ) {
      return false;
   }
   
   
   /**
    * suffix is the id after "Open_". An id that was never assigned is ignored without error.
    */
   public void actOpen( Request request, String suffix, String value ) {
      CalendarEntry entry = entries.get( suffix );
      if ( entry != null ) {
         open( entry );
      }
   }
   
   
   public void actCreateNew(
         Request request,
         String suffix,
         String value ) {
      
      // Expects "column_dateMillis_timeMillis". For example " 2_1000_3600000 " yields column 2,
      // date 1000 and time 3600000. Fewer than three tokens make nextToken throw
      // NoSuchElementException.
      StringTokenizer tokens = new StringTokenizer( suffix.trim(), "_" );
      int columnIndex = Value.toInt( tokens.nextToken() );
      long dateMillis = Value.toLong( tokens.nextToken() );
      long timeMillis = Value.toLong( tokens.nextToken() );
      // The date comes from dateMillis, and setTime then replaces its time of day with timeMillis.
      DateTime dateAndTime = new DateTime( dateMillis );
      dateAndTime.setTime( new Time( timeMillis ) );
      createNew( columnIndex, dateAndTime );
   }

}
