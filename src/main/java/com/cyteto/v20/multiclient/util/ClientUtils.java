package com.cyteto.v20.multiclient.util;

import com.cyteto.v20.locale.LocalizedString;
import com.cyteto.v20.multiclient.ClientAccess;
import com.cyteto.v20.multiclient.InvalidMultiClientIdException;
import com.cyteto.v20.util.StringUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

/**
 * Helpers for client ids, access masks and per-client directory lookup.
 */
public class ClientUtils {


  public static final String ALLOWED = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";


  public static final String WILDCARD = "*";


  /**
   * Hash code from the client id and access mask, the two parts that equalClientAccess compares, so
   * equal access objects of different classes hash alike.
   */
  public static int hashClientAccess( ClientAccess clientAccess ) {
    return 31 * clientAccess.getClientId().hashCode() + Objects.hashCode( clientAccess.getAccessMask() );
  }


  /**
   * Blank or null ids mean the standard client "0"; otherwise the id is trimmed, must be at most
   * 10 characters and contain only ASCII letters and digits.
   */
  public static String normalizeId( String id ) throws InvalidMultiClientIdException {


    // Simplest case
    if ( id == null || id.trim().length() == 0 ) {
      return "0";
    }


    // A few basic checks
    id = id.trim();
    if ( id.length() > 10 ) {
      throw new InvalidMultiClientIdException(
          id,
          new LocalizedString( "Error", "Longer than $0 characters", "10" )
      );
    }


    // Check for valid letters
    for ( int i = 0; i < id.length(); ++i ) {
      char c = id.charAt(i);
      if ( ALLOWED.indexOf(c) == -1 ) {
        throw new InvalidMultiClientIdException(
            id,
            new LocalizedString( "Error", "Invalid character '$0'", "" + c )
        );
      }
    }


    // Return interned ID
    return id.intern();

  }



  /**
   * Normalizes a cleint access mask, which is either of:
   * 1. <Client Id> = a valid id of at most 10 characters
   * 2. <Client Id prefix><wildcard> = exactly one trailing wildcard
   * 3. <wildcard> = all clients
   */
  public static String normalizeMask( String accessMask )
      throws InvalidMultiClientIdException {

    // Simplest case (standard client)
    if ( accessMask == null || accessMask.trim().length() == 0 ) {
      return "0";
    }

    // Simplest case (all clients)
    accessMask = accessMask.trim();
    // The lone wildcard is returned as is, before the trailing-wildcard handling would strip it to
    // an empty prefix.
    if ( isAllClients(accessMask) ) {
      return accessMask;
    }

    // Strip trailing asterisk
    boolean matcher = false;
    if ( isMultiClient(accessMask) ) {
      matcher = true;
      // The prefix before the wildcard is validated like an id, so "ab*" checks "ab" and then gets
      // the asterisk back.
      accessMask = accessMask.substring( 0, accessMask.length() - 1 );
    }


    // Normalize id
    accessMask = normalizeId( accessMask );


    // Re-add asterisk
    if ( matcher ) {
      accessMask = accessMask + "*";
    }


    // done
    return accessMask;

  }


  /**
   * Checks, whether an access mask contains the given client name.
   *
   */

  public static boolean contains( String accessMask, String clientName ) {


    // A null or empty mask grants nothing; a null client name with a non-empty mask throws.
    if ( accessMask == null || accessMask.length() == 0 ) {
      return false;
    }

    if ( isAllClients(accessMask) ) {
      return true;
    }

    if ( isMultiClient(accessMask) ) {
      // Prefix match: mask "ab*" accepts "ab" and "abc" but not "a".
      accessMask = accessMask.substring( 0, accessMask.length() - 1 );
      int maskLength = accessMask.length();
      if ( clientName.length() < maskLength ) {
        return false;
      }
      clientName = clientName.substring( 0, maskLength );
      return clientName.equals( accessMask );
    }
    else {
      return accessMask.equals( clientName );
    }

  }


  /**
   * Checks, whether the given access mask ends with the wildcard.
   *
   */

  public static boolean isMultiClient( String accessMask ) {

    return accessMask.endsWith( "*" );

  }


  /**
   * Checks, whether the given access mask is the wildcard alone (all clients).
   *
   */

  public static boolean isAllClients( String accessMask ) {

    return accessMask.equals( "*" );

  }


  /**
   * Find all directories for a given client
   *
   */

  public static List<File> findDirsForClient(
      File baseDir,
      boolean multiClientMode,
      ClientAccess clientAccess ) {


    // In single-client mode the base directory is the only result, whatever the client access.
    if ( multiClientMode == false ) {


      // Base dir IS the serving root
      return Collections.singletonList( baseDir );


    }
    else {


      List<File> result = new ArrayList<File>();


      // Standard client can always access root directory as well
      if ( clientAccess.isAllClients() || clientAccess.isStandardClient() ) {
        result.add( baseDir );
      }


      // Look for sub directories with prefix "cl_"
      File[] dirs = baseDir.listFiles( new ClientDirFilter(clientAccess) );
      // listFiles returns null if the base is not a readable directory, which yields no client
      // subdirectories.
      for ( int i = 0; dirs != null && i < dirs.length; ++i ) {
        result.add( dirs[i] );
      }


      // done
      return result;


    }


  }



  /**
   * Tests, whether the given client is the standard client.
   *
   */

  public static boolean isStandardClient( String clientId ) {
    // Null or blank ids count as the standard client, matching what normalizeId returns for them.
    if ( clientId == null || clientId.trim().length() == 0 ) {
      return true;
    }
    return StringUtils.equal( clientId, "0", true, true, true );
  }


}
