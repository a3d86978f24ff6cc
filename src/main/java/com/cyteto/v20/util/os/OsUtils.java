/*
 * Static helpers that query and control the host system and this JVM. Platform flags, read once
 * from system properties, choose the command that kill and taskList run. Every command passes
 * through the exec overloads, which drop null arguments and hand a token array to Runtime.exec.
 * taskList output feeds isRunning and ps. The remaining methods turn process, OS, JVM, disk and
 * heap facts into text, and cache the process name and id in static fields.
 */
package com.cyteto.v20.util.os;

import com.cyteto.v20.J;
import com.cyteto.v20.application.BsmLogger;
import com.cyteto.v20.application.BsmVersion;
import com.cyteto.v20.application.Fullname;
import com.cyteto.v20.util.StringList;
import com.cyteto.v20.util.lang.MemoryUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.management.ManagementFactory;
import java.lang.management.OperatingSystemMXBean;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Properties;
import java.util.regex.Pattern;

public class OsUtils {
  
  
  /**
   * Evaluated once at class load from the lower-cased os.name prefix.
   */
  public static final boolean WINDOWS = System.getProperty( "os.name" ).toLowerCase().startsWith( "windows" ); 
  
  /**
   * Every non-Windows system counts as Unix-like, Mac included.
   */
  public static final boolean UNIXLIKE = !WINDOWS;
  
  public static final boolean MAC = System.getProperty( "os.name" ).toLowerCase().startsWith( "mac" );

  /**
   * Reflects the JVM data model, not the OS, so a 32-bit JVM on a 64-bit Windows takes the tskill
   * branch.
   */
  public static final boolean x64 = System.getProperty( "sun.arch.data.model" ).equals( "64" );

  
  
  /**
   * Returns as soon as the kill command is started; it does not wait for it, and its exit status
   * is ignored.
   */
  public static void kill( String programName ) throws IOException {
    
    if ( WINDOWS ) {
      
      if ( !x64 ) {
        exec( "tskill", programName );
      } else {
        // /F forces termination and /IM matches by image name, so programName should be an
        // executable name such as "app.exe".
        exec( "taskkill", "/F", "/IM", programName );
      }
      
    } else {
      
      // -9 sends SIGKILL, which the target cannot catch, to every process with that name.
      exec( "killall", "-9", programName );
      
    }
    
  }

  
  
  /**
   * Checks if a program is running
   */
  public static boolean isRunning( Pattern namePattern ) {
      
      List<String> taskList = taskList();

      for ( String taskEntry : taskList ) {
        // matches() needs the whole line to match, so a pattern like ".*java.*" is needed to find
        // "java" inside a row with other columns.
        if ( namePattern.matcher( taskEntry ).matches() ) {
          return true;
        }
      }
      
      return false;
      
  }
  
  
  /**
   * Checks if a program is running (very expensive)
   */
  public static boolean isRunning( String programName ) {
    
    // Spawns a new ps/tasklist process on every call; use the list overload to test several names
    // against one listing.
    return isRunning( programName, taskList() );

  }


  /**
   * Checks if a program is running. A task list passed in is used instead 
   * of creating one from a ps/tasklist call. 
   */
  public static boolean isRunning( String programName, List<String> taskList ) {
    
	for ( String taskEntry : taskList ) {
      // Plain substring test, so "java" also matches "javaw" or a path in another process's
      // arguments.
      if ( taskEntry.indexOf(programName) != -1 ) {
          return true;
        }
      }
	
	return false;
	  
  }

  
  
  public static List<String> taskList() {
    
    List<String> taskList = new ArrayList<String>();

    Process process = null;
        
    try {
      
      if ( WINDOWS ) {
        // /NH leaves out the column header, whereas the ps variants below keep their header line
        // in the result.
        process = exec( "tasklist", "/NH" );
      } else if ( MAC ) {
        process = exec( "ps", "xua" );
      } else {
        // Mac's ps gets its options without a leading dash; other Unix-like systems get "-xua".
        process = exec( "ps", "-xua" );
      }
      
    } catch( Throwable ex ) {
      
      // Start failures become unchecked exceptions, so callers such as isRunning and ps need no
      // throws clause.
      throw new RuntimeException( "Cannot create tasklist on '" + System.getProperty( "os.name" ) + "'", ex );
      
    }
    
    if ( process == null ) {
      throw new RuntimeException( "Cannot create tasklist on '" + System.getProperty( "os.name" ) + "'" );
    }
    
    try {
      
      // Only stdout is read, and the process is not waited for. Its streams are closed and the
      // process destroyed afterwards. The reader uses the platform default charset.
      BufferedReader in = new BufferedReader( new InputStreamReader( process.getInputStream() ) );
      
      // Reading ends at end of stream, when the command closes its stdout.
      String line = in.readLine();
      
      while ( line != null ) {
        taskList.add( line );
        line = in.readLine();
      }
      
    } catch( Throwable ex ) {
      
      throw new RuntimeException( "Cannot create tasklist on '" + System.getProperty( "os.name" ) + "'", ex );
      
    } finally {
      
      // Runs even when reading fails, so all three pipes are closed and the process destroyed on
      // every path after it starts.
      J.close( process.getInputStream() );
      J.close( process.getErrorStream() );
      J.close( process.getOutputStream() );
      process.destroy();
      
    }

    return taskList;
    
  }

  
  
  /**
   * The short overloads each pass null for the next slot until the eight-parameter form, so no
   * argument is ever added for a missing slot.
   */
  public static Process exec( String program ) throws IOException {
    return exec( program, (String) null );
  }

    
  
  public static Process exec( String program, String param1 ) throws IOException {
    return exec( program, param1, null );
  }

  
  
  public static Process exec( String program, String param1, String param2 ) throws IOException {
    return exec( program, param1, param2, null );
  }


  
  public static Process exec( String program, String param1, String param2, String param3 ) throws IOException {
    return exec( program, param1, param2, param3, null );
  }

  
  
  public static Process exec( String program, String param1, String param2, String param3, String param4 ) throws IOException {
    return exec( program, param1, param2, param3, param4, null );
  }

  
  
  public static Process exec( String program, String param1, String param2, String param3, String param4, String param5 ) throws IOException {
    return exec( program, param1, param2, param3, param4, param5, null );
  }

  
  
  public static Process exec( String program, String param1, String param2, String param3, String param4, String param5, String param6 ) throws IOException {
    return exec( program, param1, param2, param3, param4, param5, param6, null );
  }

  
  
  public static Process exec( String program, String param1, String param2, String param3, String param4, String param5, String param6, String param7 ) throws IOException {
    return exec( program, param1, param2, param3, param4, param5, param6, param7, null );
  }

  
  
  /**
   * Any null is skipped, not only trailing ones: exec("a", null, "b") runs a with the single
   * argument b.
   */
  public static Process exec( String program, String param1, String param2, String param3, String param4, String param5, String param6, String param7, String param8 ) throws IOException {
    
    List<String> params = new ArrayList<String>();
    
    if ( param1 != null ) {
      params.add( param1 );
    }
    
    if ( param2 != null ) {
      params.add( param2 );
    }
    
    if ( param3 != null ) {
      params.add( param3 );
    }
    
    if ( param4 != null ) {
      params.add( param4 );
    }
    
    if ( param5 != null ) {
      params.add( param5 );
    }
    
    if ( param6 != null ) {
      params.add( param6 );
    }
    
    if ( param7 != null ) {
      params.add( param7 );
    }
    
    if ( param8 != null ) {
      params.add( param8 );
    }
    
    return exec( program, params );
    
  }
  
  
  
  public static Process exec( String program, List<String> params ) throws IOException {
    
    List<String> tokens = new ArrayList<String>();
    tokens.add( program );
    tokens.addAll( params );
    
    return exec( tokens );
    
  }
  
    
  
  /**
   * No shell is involved, so each token reaches the program as one argument, with no quoting,
   * wildcard or variable expansion.
   */
  public static Process exec( List<String> tokens ) throws IOException {
    
    return Runtime.getRuntime().exec( 
        tokens.toArray( new String[ tokens.size() ] ) );
    
  }
    
  
  
  public static String ps() {
    return ps( (String) null );
  }
  
  
  
  /**
   * A null name keeps every line; otherwise only lines containing name are kept, collected in a
   * StringList built with a newline separator.
   */
  public static String ps( String name ) {
    
    StringList ps = new StringList( "\n" );
    
    for ( String line : taskList() ) {
      
      if ( name == null || line.indexOf( name ) != -1 ) {
        ps.add( line );
      }
      
    }
    
    return ps.toString();
    
  }
  
  
  
  
  /**
   * Both are filled together by getProcessName on first use and reused afterwards.
   */
  private static String processId;
  private static String processName;
  
  
  
  /**
   * processId is set only as a side effect of getProcessName.
   */
  public static String getProcessId() {
    if ( processId == null ) {
      getProcessName();
    }
    return processId;
  }
  
  
  
  public static String getProcessName() {
    if ( processName == null ) {
      try {
        processName = ManagementFactory.getRuntimeMXBean().getName();
        // On common JVMs the RuntimeMXBean name looks like "12345@host", and the id is taken from
        // it with J.beforeFirst on "@".
        processId = J.beforeFirst( processName, "@" );
      } catch ( Throwable ex ) {
        // Both fields become non-null on failure, so later calls neither retry nor return null.
        processId = "undefined";
        processName = "undefined";        
        BsmLogger.logger.fatal( "Cannot find process id and name", ex );        
      }
    }
    return processName;
  }


  
  public static Collection<String> getOSInfo() {
    
    List<String> result = new ArrayList<String>();
    
    try {

      OperatingSystemMXBean osMBean = ManagementFactory.getOperatingSystemMXBean();
      
      double load = osMBean.getSystemLoadAverage();
      
      int proc = osMBean.getAvailableProcessors();
      
      result.add( "Name: " + osMBean.getName() );
      result.add( "Version: " + osMBean.getVersion() );
      result.add( "Arch: " + osMBean.getArch() );
      
      result.add( "Cores: " + proc );
      
      // getSystemLoadAverage returns a negative value when the platform cannot supply a load
      // average.
      if ( load < 0.0 ) {
        result.add( "Avg. Load: not available on this JVM" );
      } else {
        // The percentage is load per core, e.g. load 2.0 on 4 cores gives 2.0 / 4 * 100 = 50%; it
        // goes above 100% when more runnable tasks than cores are queued.
        result.add( "Avg. Load: " + load + " (" + (int) ( load / proc * 100.0 ) + "%)" );
      }
      
    } catch (  Exception ex ) {
      
      result.add( "OperatingSystemMXBean not available" );
      
    }
    
    return result;
    
  }
  
  
  
  public static Collection<String> getJVMInfo() {
    
    List<String> result = new ArrayList<String>();

    Properties properties = System.getProperties();
    
    // Prefix matching also picks keys like java.vm.name or java.vendor.url; output order follows
    // the Properties hash order, not sorted.
    for ( Object key : properties.keySet() ) {
      
      String keyString = (String) key;
      
      if ( keyString.startsWith( "java.vendor" ) ||
           keyString.startsWith( "java.vm" ) ||
           keyString.startsWith( "java.version" ) ) {
        
        result.add( keyString + ": " + properties.getProperty( keyString ) );
        
      }
      
    }
    
    return result;
    
  }
  
  

  /**
   * Measures the partition holding the directory Fullname.fullname(".") names; getTotalSpace and
   * getUsableSpace return 0 for a path that does not exist.
   */
  public static String diskUsage() {
    File baseDir = new File( Fullname.fullname( "." ) );
    long t0 = baseDir.getTotalSpace();
    long t1 = baseDir.getUsableSpace();
    double diskTotal = MemoryUtils.gigaBytes( t0 );
    // Used is total minus space usable by this JVM, so space the OS reserves counts as used: 100
    // GB total with 25 GB usable gives 75%.
    double diskUsed = MemoryUtils.gigaBytes( t0 - t1 );
    double diskFree = MemoryUtils.gigaBytes( t1 );
    // With a zero total, 0.0 / 0.0 is NaN and the int cast yields 0%.
    int diskShare = (int) ( diskUsed / diskTotal * 100.0 );
    return "used: " + diskShare + "% of " + diskTotal + " GB, free: " + diskFree + " GB";
  }
  
  

  public static String usageLine() {
    
    Runtime runtime = Runtime.getRuntime();
    
    long max    = runtime.maxMemory();
    long free   = runtime.freeMemory();
    long total  = runtime.totalMemory();
    
    long used   = total - free;
    // The share is of the currently committed heap, not the maximum: total 512 MB with 128 MB free
    // gives 384 MB used, 75%.
    int percent = (int) ( (double) used / total * 100.0 );
    
    return 
        "Software version: " + BsmVersion.getName() +
        " Build times: " + BsmVersion.getJarTimestampText() +
        " Heap space " + percent + "% used = " + MemoryUtils.humanReadable( used ) + 
        " of " + MemoryUtils.humanReadable( total ) + 
        " (max: " + MemoryUtils.humanReadable( max ) + ")";
    
  }

  
  
}
