/*
 * Keeps the database access state for the whole program in static fields and hands it out through
 * static methods. On first use, checkConfig reads a properties resource, opens a pool of read-only
 * connections, and fills caches of system, company, Vertreter and Produzent values from database
 * tables. Callers then get a shared read connection in turn from register. They can also open
 * private write connections with openWriteConnection, which are tracked in registry entries keyed
 * by an int code, and later committed and closed with closeWriteConnection. The getters for cached
 * values do not trigger loading, so they return null until some call that runs checkConfig has
 * finished loading. Logging goes to the server when one exists and to log4j otherwise.
 */
package com.velnolor.persival;

import com.cyteto.v20.application.Server;
import com.cyteto.v20.util.ThreadUtils;
import com.velnolor.persival.data.FormatWertFor;
import com.velnolor.persival.data.Produzent;
import com.velnolor.persival.data.Vertreter;

import java.io.InputStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.DateFormat;
import java.util.Date;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**----------------------------------------------------------------------------------
 *---- Persival Management Class um die Verbindung zur Datenbank zu überwachen.
 *----------------------------------------------------------------------------------
 */
public class Peril {

  /**
   * The single instance, created in checkConfig and returned by getPeril. Other code here creates
   * throwaway instances only to reach the inner class and the factory methods.
   */
  private static Peril peril=null;
  /**
   * Settings from the properties resource. It stays null until the resource has loaded and at
   * least one read connection has opened, and openWriteConnection returns null while it is null.
   */
  private static Properties ourProps=null;
  /**
   * Pool of read-only, auto-commit connections that register hands to every caller. Element 0 also
   * runs all the loading queries in checkConfig.
   */
  private static Vector<Connection> readCons=null;
  /**
   * Round-robin cursor into readCons. It is advanced under the readCons monitor in register and
   * reset to 0 whenever a new pool is built.
   */
  private volatile static int nextReadCon=0;
  /**
   * Registry entries, one per object code. The list is created lazily by checkRegistered, whose
   * first call returns null.
   */
  private volatile static Vector<PRegistry> registered=null;
  /**
   * Per-login property maps keyed by login name. checkConfig creates the map even when
   * configuration fails, so users can be registered without a database.
   */
  private volatile static Hashtable<String, UserRegistry> userProps=null;
  /**
   * Vertreter keyed by user name, emptied and refilled each time the system properties are loaded.
   */
  private volatile static Hashtable<String, Vertreter> vtrProps=null;
  /**
   * Produzent keyed by user name, rebuilt the same way as vtrProps.
   */
  private volatile static Hashtable<String, Produzent> produzentProps=null;
  /**
   * Global settings from the mmprop, xfirma, xuser and xprop tables plus runtime values. The
   * database load runs only while this map is null, so a setSystemProperty call before the first
   * checkConfig creates the map and the load is then skipped.
   */
  private volatile static Hashtable<String, Object> systemProps=null;
  /**
   * Firm settings, keyed by the firm reference and the field name joined with "#".
   */
  private volatile static Hashtable<String, Object> companyProps=null;
  /**
   * Threads marked as registered, each mapped to a caller-supplied object. It is created in
   * checkConfig, which registerThread therefore calls first.
   */
  private volatile static Hashtable<Thread, Object> hThreads=null;
  /**
   * Flags that make each once-only step in checkConfig run a single time. versionUpdated and
   * outUpdated both trigger dbVersionUpdate, once before and once after the system property load.
   */
  private static boolean versionUpdated=false;
  private static boolean outUpdated=false;
  private static boolean dbChecked=false;
  /**
   * Lifetime of registry entries in ms. checkConfig replaces it with the MaxLebensDauer setting in
   * seconds times 1000, so the default of 7200 gives 7,200,000 ms. It only feeds killTime, which
   * refreshAllReadConnections prints.
   */
  private static long maxLebensDauer=360000l; // Lebensdauer der RegisterEinträge in ms

/**
 * One entry per object code: the code, its creation time, creation time plus maxLebensDauer, and
 * every write connection opened under that code. It is an inner class, so each instance needs an
 * enclosing Peril.
 */
class PRegistry {public int objCode=0; public int noOfWrite=0;
                 public long initTime=0; public long killTime=0;
                 public Vector<Connection> writeCons=null;}

/**
 * Factory needed because PRegistry is an inner class. Static code calls it as new
 * Peril().newPRegistry().
 */
PRegistry newPRegistry() {
     return new PRegistry();
     }

/**
 * Factory used by checkConfig when building the Vertreter cache.
 */
Vertreter newVertreter() {
     return new Vertreter();
     }

/**
 * Factory used by checkConfig when building the Produzent cache.
 */
Produzent newProduzent() {
     return new Produzent();
     }

/**
 * Only logs. Every new Peril() in this class, including the throwaway ones, therefore writes a
 * level-2 log line.
 */
protected Peril() {
        log(2,"Peril.BatchConstructor()");
        }


// Initialisierung: Das Konfigurationsfile wird eingelesen, die Leseverbindungen geöffnet und die Systemeigenschaften geladen.
private final static synchronized void checkConfig() {
         // Everything below runs only while ourProps is still null. ourProps is set only after the
         // properties file has loaded without an exception and at least one read connection has
         // opened, so a failed load is retried on the next call, and a successful one turns every
         // later call into a no-op.
         if (ourProps!=null) return;
         log(2,"Peril.checkConfig");
         // The instance is created once and stays even if loading the configuration fails.
         if (peril==null) peril=new Peril();
         // If the resource is missing, iS is null and Properties.load throws a
         // NullPointerException. The outer catch logs it and ourProps stays null, so the next call
         // tries again.
         if (ourProps==null) {InputStream iS=new Peril().getClass().getResourceAsStream("/com/velnolor/persival/Einstellungen.props");
               Properties iProps=new Properties();
               try {iProps.load(iS);
                    String url,user,pass;
                    // Loads the driver class so that DriverManager can open connections. The class
                    // name comes from DBDriver, with a built-in default.
                    Class.forName(iProps.getProperty("DBDriver","org.gjt.mm.mysql.Driver"));

                    // A value that is not a number throws into the outer catch. A value of 0 opens
                    // no connection, so the pool is empty and ourProps stays null.
                    int no_of_read=Integer.parseInt(iProps.getProperty("AnzahlLeseVerbindungen", "1"));
                    url=iProps.getProperty("DBURL","jdbc:mysql://localhost/promode");
                    user=iProps.getProperty("DBBenutzer","pub");
                    pass=iProps.getProperty("DBPasswort","pub");
                    // The setting is given in seconds. If it cannot be parsed, only a log line is
                    // written and the previous value stays.
                    try {maxLebensDauer=Long.parseLong(iProps.getProperty("MaxLebensDauer", "7200"))*1000l;}
                    catch (Exception ex) {log(ex,"Peril.checkConfig() maxLebensDauer Exception: "+ex.getMessage());}
                    // Each attempt builds a fresh pool, which replaces any pool left by an earlier
                    // failed attempt.
                    try {readCons = new Vector<Connection>();
                         Connection reader=null;
                         for (int i=0; i < no_of_read; i++) {
                             // If opening fails partway, the connections opened so far stay in
                             // readCons. A partial pool, for example 2 of 4, still counts as
                             // success below.
                             reader=DriverManager.getConnection(url, user, pass);
                             reader.setReadOnly(true);
                             // Read connections read uncommitted data and commit automatically. If
                             // the driver rejects either setting, a log line is written and the
                             // connection is kept.
                             try {reader.setTransactionIsolation(Connection.TRANSACTION_READ_UNCOMMITTED);} catch (Exception e) {log(e,"Peril.checkConfig() Exception: "+e.getMessage());}
                             try {reader.setAutoCommit(true);} catch (Exception e) {log(e,"Peril.checkConfig() Exception: "+e.getMessage());}
                             log(-2,"Peril.checkConfig() url="+url+" Connection="+reader);
                             readCons.addElement(reader);
                             }
                         nextReadCon = 0;
                         }
                    catch (SQLException sqle) {log(sqle,"Peril.checkConfig() Datenbankverbindungsfehler: User="+user+", url="+url);
                         }
                    catch (Exception e)       {log(e,"Peril.checkConfig() Exception: User="+user+", url="+url);}

                    // A single open read connection is enough to mark the configuration as loaded.
                    // With none, every later call repeats the whole attempt.
                    if (readCons.size()>0) ourProps=iProps;
                    }
               catch (Exception e) {log(e,"Peril.checkConfig() Exception: "+e.getMessage());}
               }
         // Created outside the ourProps test, so the user registry exists even when the database
         // is unreachable.
         if (userProps==null) {userProps=new Hashtable<String, UserRegistry>();log(2,"Peril.checkConfig userProps angelegt...");}
         // No cache loading happens until the configuration and pool exist.
         if (ourProps==null) return;
         // First run of the configured update class, before any table has been read.
         if (!versionUpdated) {versionUpdated=true; dbVersionUpdate();}

         Statement readStmt=null;
         ResultSet readRs=null;
         boolean sqlHatGrossKlein=false;
         int tableNamesLowerCase=0;
         String query="";
         String ruser="";
         // The formatter is chosen from the first read connection's driver. It renders values as
         // literals in the query text below.
         FormatWertFor formatter=getFormatter(readCons.elementAt(0));
         // This block runs once. A non-null systemProps skips it, along with the Vertreter and
         // Produzent caches it builds.
         if (systemProps==null) {
            systemProps=new Hashtable<String, Object>();
            try {readStmt=readCons.elementAt(0).createStatement();
                  // Asks for the table under a mixed-case name. If the server reports the name in
                  // lower case, or reports no row at all, names are treated as lower case.
                  try {ruser=formatter.formatString("rUser"); query="SHOW TABLES LIKE "+ruser;
                       log(2,"Peril.checkConfig() query="+query);
                       readRs=readStmt.executeQuery(query);
                       if (readRs.next()) {String tableName=readRs.getString(1);
                                           if (tableName!=null) sqlHatGrossKlein=tableName.equals("ruser");
                                           }
                       else sqlHatGrossKlein=true;
                       // Trace: row "ruser" gives 1, row "rUser" gives 0, no row gives 1, and an
                       // exception leaves 0. The value is stored as the string "1" or "0".
                       tableNamesLowerCase=sqlHatGrossKlein?1:0;
                       }
                  catch (Exception ex) {log(ex,"Peril.checkConfig() sqlHatGrossKlein Exception: "+ex.getMessage());}
                  setSystemProperty("tableNamesLowerCase",""+tableNamesLowerCase);

                  // mmprop rows come first, so later sources that set the same name overwrite
                  // them.
                  query="SELECT propname, propvalue FROM mmprop"; log(2,"Peril.checkConfig() query="+query);
                  readRs=readStmt.executeQuery(query);
                  String propName="";
                  String propValue="";
                  while (readRs.next()) {propName=readRs.getString("propName");
                                         propValue=readRs.getString("propValue");
                                         setSystemProperty(propName,propValue);
                                         }

                  // For each firm with a reference, stores its language under "company_language_"
                  // plus the reference, defaulting to DE. It stores its id under "companyid_" plus
                  // the reference, defaulting to "000".
                  query="SELECT * FROM xfirma"; log(2,"Peril.checkConfig() query="+query);
                  readRs=readStmt.executeQuery(query);
                  while (readRs.next()) {String xFirmaRef=readRs.getString("xfirmaref");
                                         if (xFirmaRef==null) continue;
                                         String firmaID=readRs.getString("firmaid");
                                         if (firmaID==null) firmaID="000";
                                         String firmaSpr=readRs.getString("spr");
                                         if (firmaSpr==null) firmaSpr="DE";
                                         setSystemProperty("company_language_"+xFirmaRef,firmaSpr);
                                         setSystemProperty("companyid_"+xFirmaRef,firmaID);
                                         }

                  // Stores each user's language under "user_language_" plus the user name,
                  // defaulting to DE. Rows without a user name are skipped.
                  query="SELECT spr, username FROM xuser"; log(2,"Peril.checkConfig() query="+query);
                  readRs=readStmt.executeQuery(query);
                  while (readRs.next()) {String userName=readRs.getString("username");
                                         if (userName==null) continue;
                                         String userSpr=readRs.getString("spr");
                                         if (userSpr==null) userSpr="DE";
                                         setSystemProperty("user_language_"+userName,userSpr);
                                         }

                  /* Vertreter: Benutzer mit einem xtabv-Eintrag 'Vertreter' */
                  query="SELECT xuserref, username, wert FROM xuser, xtabv"+
                             " WHERE xtabv.parentref = xuser.xuserref"+
                             " AND xtabv.dbfeld = "+formatter.formatString("Vertreter");
                  // The existing map is emptied and refilled rather than replaced.
                  if (vtrProps==null) vtrProps=new Hashtable<String, Vertreter>();
                  else vtrProps.clear();
                  log(2,"Peril.checkConfig() query="+query);
                  readRs=readStmt.executeQuery(query);
                  while (readRs.next()) {String userName=readRs.getString("username");
                                         String xuserRef=readRs.getString("xuserref");
                                         String wert=readRs.getString("wert");
                                         // Only a wert that starts with "xkonto" counts. The wert
                                         // is kept as the account reference. A later row for the
                                         // same user name replaces the earlier one.
                                         if (wert!=null && wert.startsWith("xkonto") && xuserRef!=null && userName!=null) {
                                            Vertreter vtr=(new Peril()).newVertreter();
                                            vtrProps.put(userName, vtr);
                                            vtr.username=userName;
                                            vtr.xuserref=xuserRef;
                                            vtr.xkontoref=wert;
                                            // rid is taken from xuserref as a number. A reference
                                            // that is not numeric is logged, and rid stays as it
                                            // was.
                                            try {vtr.rid = new Integer(xuserRef);}
                                            catch (Exception ex) {log(ex,"Peril.checkConfig() Exception: "+ex.getMessage());}
                                            }
                                         }
                  // Zu jedem Vertreter die Provisionsart und die zugeordneten Pools (vgrrefs) nachladen.
                  for (Vertreter vertreter : vtrProps.values()) {vertreter.vgrrefs="";
                                                                 // The left join returns one row even for an account
                                                                 // with no pool, with a null vgrref. Only pool links
                                                                 // with a status below 90 are joined.
                                                                 query="SELECT xkonto.provart, xkontovgr.vgrref"+
                                                                       " FROM xkonto"+
                                                                       " LEFT JOIN xkontovgr ON (xkontovgr.xkontoref = xkonto.xkontoref AND xkontovgr.kontovgrstat < "+formatter.formatInt(90)+")"+
                                                                       " WHERE xkonto.xkontoref = "+formatter.formatString(vertreter.xkontoref);
                                                                 log(2,"Peril.checkConfig() query="+query);
                                                                 readRs=readStmt.executeQuery(query);
                                                                 String vgrRef=null;
                                                                 while (readRs.next()) {vertreter.provart=readRs.getInt("provart");
                                                                                        vgrRef=readRs.getString("vgrref");
                                                                                        // Pool references are joined with the felddelim
                                                                                        // system property. With ";" and pools A and B, the
                                                                                        // result is "A;B". felddelim must already be set
                                                                                        // here, which means it has to come from mmprop,
                                                                                        // because xprop rows are read only later.
                                                                                        if (vgrRef!=null && vgrRef.length()>0) vertreter.vgrrefs=vertreter.vgrrefs+(vertreter.vgrrefs.length()>0?((String) getSystemProperty("felddelim")):"")+vgrRef;
                                                                                        }
                                                                 if (vertreter.vgrrefs==null) vertreter.vgrrefs="";
                                                                 }

                  /* nun analog mit den Produzenten */
                  query="SELECT xuserref, username, wert FROM xuser, xtabv"+
                             " WHERE xtabv.parentref = xuser.xuserref"+
                             " AND xtabv.dbfeld = "+formatter.formatString("Produzent");
                  if (produzentProps==null) produzentProps=new Hashtable<String, Produzent>();
                  else produzentProps.clear();
                  log(2,"Peril.checkConfig() query="+query);
                  readRs=readStmt.executeQuery(query);
                  while (readRs.next()) {String userName=readRs.getString("username");
                                         String xuserRef=readRs.getString("xuserref");
                                         String wert=readRs.getString("wert");
                                         // Same filter as for Vertreter: a wert starting with
                                         // "xkonto", a reference and a user name are all required.
                                         if (wert!=null && wert.startsWith("xkonto") && xuserRef!=null && userName!=null) {
                                            Produzent produzent=(new Peril()).newProduzent();
                                            produzentProps.put(userName, produzent);
                                            produzent.username=userName;
                                            produzent.xuserref=xuserRef;
                                            try {produzent.rid = new Integer(xuserRef);
                                                 // wert may hold several account references separated
                                                 // by "#", so "xkonto1#xkonto2" adds two entries. If
                                                 // xuserref is not numeric, the exception above skips
                                                 // this step and hXkontoref stays empty.
                                                 StringTokenizer t=new StringTokenizer(wert, "#");
                                                 while (t.hasMoreTokens()) {produzent.hXkontoref.add(t.nextToken());}
                                                 }
                                            catch (Exception ex) {log(ex,"Peril.checkConfig() Exception: "+ex.getMessage());}
                                            }
                                         }

                  /* Nun die globalen Properties (ohne parentref, ohne Nummernkreise) */
                  query="SELECT xpropref, propname, propvalue, parentref FROM xprop"; log(2,"Peril.checkConfig() query="+query);
                  readRs=readStmt.executeQuery(query);
                  while (readRs.next()) {String parentRef=readRs.getString("parentref");
                                         String xpropRef=readRs.getString("xpropref");
                                         if (xpropRef==null) xpropRef="numkr";
                                         if (parentRef!=null && (parentRef.length()!=0 || xpropRef.startsWith("numkr"))) continue;
                                         propName=readRs.getString("propname");
                                         if (propName==null) propName="";
                                         propValue=readRs.getString("propvalue");
                                         if (propValue==null) propValue="";
                                         // Global xprop values overwrite mmprop values of the same
                                         // name.
                                         setSystemProperty(propName,propValue);
                                         }
                  // und dann setzen wir noch zusätzliche Variablen die auf dem Server sinnvoll sind:
                  setSystemProperty("doclinkdelim","|");

                  for (Iterator<String> t=systemProps.keySet().iterator(); t.hasNext(); ) {String key=t.next();
                                                                                           log(1,"Peril.checkConfig() SystemProperty="+key+"="+systemProps.get(key));}

                  // On the success path, the statement is closed here.
                  readStmt.close();
                  }
            catch (Exception ex) {log(ex,"Peril.checkConfig() Exception: "+ex.getMessage());
            // On failure, systemProps stays non-null with whatever was loaded so far, so later
            // calls do not retry the load.
            try {readStmt.close();} catch (Exception ex2) {log(ex2,"Peril.checkConfig() Exception: "+ex2.getMessage());}
            }
            }
         // Second run of the configured update class, now that the system properties are
         // available.
         if (!outUpdated) {outUpdated=true; dbVersionUpdate();}
         // Tabelle der Threads anlegen, welche zur Zeit registriert sind
         if (hThreads==null) hThreads=new Hashtable<Thread, Object>();
         // Firmeneigenschaften aus xtabv laden
         if (companyProps==null && readCons!=null && readCons.size()>0) {companyProps=new Hashtable<String, Object>();
            try {readStmt=readCons.elementAt(0).createStatement();
                  // Only rows with a status below 91 are read.
                  query="SELECT xfirma.xfirmaref, xtabv.dbfeld, xtabv.wert FROM xfirma, xtabv"+
                              " WHERE xtabv.parentref = xfirma.xfirmaref AND xtabv.tabvstat < 91"; log(2,"Peril.checkConfig() query="+query);
                  readRs=readStmt.executeQuery(query);
                  String xfirmaRef="";
                  String dbFeld="";
                  String wert="";
                  while (readRs.next()) {xfirmaRef=readRs.getString("xfirmaref");
                                         dbFeld=readRs.getString("dbfeld");
                                         wert=readRs.getString("wert");
                                         // A null wert is stored as "". Rows with a null firm
                                         // reference or field name are ignored by
                                         // setCompanyProperty.
                                         if (wert==null) wert="";
                                         setCompanyProperty(xfirmaRef,dbFeld,wert);
                                         }

                  readStmt.close();
                  }
            catch (Exception ex) {log(ex,"Peril.checkConfig() Exception: "+ex.getMessage());
                  try {readStmt.close();} catch (Exception ex2) {log(ex2,"Peril.checkConfig() Exception: "+ex2.getMessage());}
                  }
            }
         // jetzt noch den DBCheck veranlassen
         if (!dbChecked) {dbChecked=true; dbCheck();}
         }

/**
 * Runs an update by instantiating the class named in persival.DBVersionUpdate through its
 * no-argument constructor. Without that setting nothing happens, and any failure is only logged.
 */
private static void dbVersionUpdate() {
         try {String updateClass=ourProps.getProperty("persival.DBVersionUpdate");
              if (updateClass!=null) Class.forName(updateClass).newInstance();
              }
         catch (Exception ex1)    {log(ex1,"Peril.dbVersionUpdate() Exception: "+ex1.getMessage());}
         }

private static void dbCheck() {
         // Runs a check by instantiating the class named in persival.DBCheck, falling back to a
         // built-in class name. Any failure is only logged.
         try {String checkClass=ourProps.getProperty("persival.DBCheck","de.bundrinno.promode.service.DBCheck");
              if (checkClass!=null) Class.forName(checkClass).newInstance();
              }
         catch (Exception ex1)    {log(ex1,"Peril.dbCheck() Exception: "+ex1.getMessage());}
         }

/**
 * Calls checkConfig first, replaces any registry already stored for the login, and stamps it with
 * the current date under loginTime.
 */
public static void registerUser(String loginName, UserRegistry iReg) {
         checkConfig();
         if (loginName==null) return;
         if (userProps==null) log(0,"Peril.registerUser userProps=null");
         userProps.put(loginName,iReg);
         iReg.put("loginTime",new Date());
         }

/**
 * Removes the login's registry. An unknown or null login is ignored.
 */
public static void deRegisterUser(String loginName) {
         checkConfig();
         if (loginName==null) return;
         if (!userProps.containsKey(loginName)) return;
         userProps.remove(loginName);
         }

/**
 * Works without checkConfig. An unknown login gets a new registry, so afterwards it counts as
 * registered for getUserProperty.
 */
public static void setUserProperty(String loginName, String iPropertyName, Object iWert) {
         if (userProps==null) userProps=new Hashtable<String, UserRegistry>();
         if (loginName==null || iPropertyName==null) return;
         UserRegistry reg=null;
         if (userProps.containsKey(loginName)) reg=userProps.get(loginName);
         else reg=new UserRegistry();
         reg.put(iPropertyName,iWert);
         userProps.put(loginName,reg);
         }

/**
 * Returns null for null arguments, before any user is registered, or when the login or the
 * property is absent.
 */
public static Object getUserProperty(String loginName, String iPropertyName) {
         if (userProps==null || loginName==null || iPropertyName==null) return null;
         // Wir prüfen gleich ob wir den User überhaupt registriert haben:
         if (!userProps.containsKey(loginName)) return null;
         // Jetzt prüfen wir ob wir die entsprechende Property bereit stehen haben:
         UserRegistry uProp=userProps.get(loginName);
         if (!uProp.containsKey(iPropertyName)) return null;
         // Nun, jetzt war wohl alles Ok und wir geben den Wert zurück:
         return uProp.get(iPropertyName);
         }

/**
 * Returns true only when an existing entry was actually removed.
 */
public static boolean removeUserProperty(String loginName, String iPropertyName) {
         boolean removed=false;
         if (userProps==null || loginName==null || iPropertyName==null) return removed;
         // Wir prüfen gleich ob wir den User überhaupt registriert haben:
         if (!userProps.containsKey(loginName)) return removed;
         // Jetzt prüfen wir ob der Eintrag überhaupt existiert:
         UserRegistry uProp=userProps.get(loginName);
         if (!uProp.containsKey(iPropertyName)) return removed;
         // So, dann entfernen wir ihn mal
         uProp.remove(iPropertyName); removed=true;
         return removed;
         }

/**
 * Returns null before the first load, for a null name, or for an unknown name. Values read from
 * the database are Strings.
 */
public static Object getSystemProperty(String iPropertyName) {
         Object retVal=null;
         if (systemProps==null || iPropertyName==null) return retVal;
         // Jetzt prüfen wir ob wir die entsprechende Property bereit stehen haben:
         if (systemProps.containsKey(iPropertyName)) retVal=systemProps.get(iPropertyName);
         return retVal;
         }

/**
 * systemProps is a Hashtable, which rejects null values, so iObj must not be null.
 */
public static void setSystemProperty(String iPropertyName, Object iObj) {
         if (systemProps==null) systemProps=new Hashtable<String, Object>();
         if (iPropertyName!=null) systemProps.put(iPropertyName,iObj);
         }

/**
 * Looks up the composite key: firm "F1" and property "Logo" give "F1#Logo". Returns null before
 * loading or when any part is missing.
 */
public static Object getCompanyProperty(String iXfirmaref, String iPropertyName) {
         Object retVal=null;
         if (companyProps==null || iPropertyName==null || iXfirmaref==null) return retVal;
         iPropertyName=iXfirmaref+"#"+iPropertyName;
         // Jetzt prüfen wir ob wir die entsprechende Property bereit stehen haben:
         if (companyProps.containsKey(iPropertyName)) retVal=companyProps.get(iPropertyName);
         return retVal;
         }

/**
 * Stores under the same composite key. A null firm or name is ignored, and a null value is
 * rejected by the Hashtable.
 */
public static void setCompanyProperty(String iXfirmaref, String iPropertyName, Object iWert) {
         if (companyProps==null) companyProps=new Hashtable<String, Object>();
         if (iXfirmaref!=null && iPropertyName!=null) companyProps.put(iXfirmaref+"#"+iPropertyName,iWert);
         }

/**
 * Returns true only when the composite key existed and was removed.
 */
public static boolean removeCompanyProperty(String iXfirmaref, String iPropertyName) {
         boolean removed=false;
         if (companyProps==null || iXfirmaref==null || iPropertyName==null) return removed;
         iPropertyName=iXfirmaref+"#"+iPropertyName;
         if (companyProps.containsKey(iPropertyName)) {companyProps.remove(iPropertyName); removed=true;}
         return removed;
         }


// Methoden zur Datenbankverbindungsverwaltung:
//-----------------------------------------------------------------------------------------------------------------------------------
// register:            Liefert reihum eine der offenen Leseverbindungen. iObj wird nicht ausgewertet.
// openWriteCon:        Öffnet eine neue Schreibverbindung (ohne AutoCommit) und merkt sie unter dem hashCode von iObj vor.
// closeWriteCon:       Wenn man fertig ist mit der Datenbankschreiberei muss closeWriteCon ausgeführt werden (commit und close).
//
public static Connection register(Object iObj) {Connection retVal=null;
         checkConfig();
         if (readCons!=null) synchronized (readCons) {if (readCons.size()>0) {
            // The pool can shrink in refreshAllReadConnections, so the cursor is wrapped before
            // use.
            if (nextReadCon>=readCons.size()) nextReadCon=0;
            retVal=readCons.elementAt(nextReadCon); nextReadCon++;
            }}
         return retVal;
         }


/**
 * The entry key is the object's hashCode, so two objects with equal hash codes share one registry
 * entry. A null object gives null.
 */
public static final Connection openWriteConnection(Object iObj) {if (iObj==null) return null;
         return openWriteConnection(iObj.hashCode());
         }

/**
 * Each call opens a new connection with auto-commit off, so one code can hold several at once.
 * Returns null before configuration or when opening fails.
 */
public static final Connection openWriteConnection(int iObjCode) {Connection retVal=null;
         checkConfig();
         if (ourProps==null) return null;
         // The very first call creates the registry list and returns null, so an entry is created
         // here in that case too.
         PRegistry iReg=checkRegistered(iObjCode);
         if (iReg==null) {iReg=(new Peril()).newPRegistry();
                         iReg.noOfWrite=0;
                         iReg.objCode=iObjCode;
                         iReg.initTime=System.currentTimeMillis();
                         // Only used for the report in refreshAllReadConnections.
                         iReg.killTime=System.currentTimeMillis()+maxLebensDauer;
                         iReg.writeCons=new Vector<Connection>();
                         registered.addElement(iReg);
                         }
         String url,user,pass;
         url=ourProps.getProperty("DBURL","jdbc:mysql://localhost/promode");
         user=ourProps.getProperty("DBBenutzer","pub");
         pass=ourProps.getProperty("DBPasswort","pub");
         try {Class.forName(ourProps.getProperty("DBDriver","org.gjt.mm.mysql.Driver"));
              retVal=DriverManager.getConnection(url, user, pass);
              try {retVal.setAutoCommit(false);} catch (Exception e) {log(e,"Peril.openWriteConnection() Exception: "+e.getMessage());}
              // Added only after a successful open. On failure, the entry is still kept with no
              // new connection.
              iReg.writeCons.add(retVal);
              }
         catch (SQLException sqle) {log(sqle,"Peril.openWriteConnection() Datenbankverbindungsfehler: User="+user+", url="+url);
              retVal=null;
              }
         catch (Exception e)       {log(e,"Peril.openWriteConnection() Exception: User="+user+", url="+url);
              retVal=null;
              }
         // Aufrufende Klassen aus dem Stacktrace für die Debugausgabe ermitteln
         Exception e=new Exception("debug");
         String callMethod="Datastore";
         StackTraceElement ste[]=e.getStackTrace(); int zaehler=0;
         for (int i=0; i<ste.length; i++) {if (ste[i].getClassName().startsWith("de.bundrinno")) {
                                              if (zaehler==0) callMethod=ste[i].getClassName();
                                              else callMethod=callMethod+"\n"+ste[i].getClassName(); zaehler++;}
                                           }
         System.err.println("Peril.openWriteConnection()  Con="+retVal+" iObjCode="+iObjCode+" class="+callMethod);
         return retVal;
         }


/**
 * Uses the same hashCode key as openWriteConnection, so the object passed must be the one used to
 * open.
 */
public static final void closeWriteConnection(Object iObj, Connection iCon) {if (iObj==null) return;
         closeWriteConnection(iObj.hashCode(),iCon);
         }

/**
 * Closes only a connection registered under the same code. Any other connection returns without
 * being committed or closed. The entry itself stays, even when empty, until deRegister.
 */
public static final void closeWriteConnection(int iObjCode, Connection iCon) {
         checkConfig();
         PRegistry iReg=checkRegistered(iObjCode);
         System.err.println("Peril.closeWriteConnection() Con="+iCon+" iObjCode="+iObjCode+" iReg.null="+(iReg==null)
                                                                +" iReg.contains(con)="+(iReg!=null && iReg.writeCons.contains(iCon)));
         if (iCon!=null && iReg!=null) {
            if (!iReg.writeCons.contains(iCon)) return;
            // The connection is removed from the entry before the commit, so it is untracked even
            // if the commit or close fails.
            iReg.writeCons.removeElement(iCon);
            try {
            // A failed commit is logged and the connection is still closed, so uncommitted work is
            // not kept.
            try {iCon.commit();} catch (Exception ee) {log(ee,"Peril.closeWriteConnection()  Exception: "+ee.getMessage());}
            iCon.close();
            }
            catch (Exception e) {log(e,"Peril.closeWriteConnection()  Exception: "+e.getMessage());}
            }
         }

/**
 * Synchronized on the class and searched linearly, returning the first entry whose code matches.
 * The first call only creates the list and returns null.
 */
private static synchronized PRegistry checkRegistered(int iObjCode) {
         if (registered==null) {registered=new Vector<PRegistry>();
                                return null;}
         PRegistry iReg=null;
         for (int i=0; i<registered.size(); i++) {iReg=registered.elementAt(i);
                                                  if (iObjCode==iReg.objCode) return iReg;
                                                  }
         return null;
         }

public static void deRegister(Object iObj) {if (iObj==null) return;
         deRegister(iObj.hashCode());
         }

/**
 * The registry entry for the code is removed from the list. Write connections still held in it
 * are neither committed nor closed.
 */
public static synchronized void deRegister(int iObjCode) {
                log(2,"Peril.deRegister() "+getDateTimeString()+" Peril.deRegister(iObjCode) iObjCode="+iObjCode);
                // checkRegistered runs first, since it creates the list on its first call.
                PRegistry iReg=checkRegistered(iObjCode);
                // When no entry matches, iReg is null and this removal changes nothing.
                registered.removeElement(iReg);
                }

/**
 * Picks the formatter class by name suffix. A driver name containing PROGRESS in any case gives
 * the PROGRESS suffix, otherwise the reported database product name is used. A failing metadata
 * call also falls back to PROGRESS. Returns null if the class cannot be loaded or created.
 */
public static FormatWertFor getFormatter(Connection iConnection) {String dbProd="MySQL";
         FormatWertFor formatter=null;
         try {if (iConnection.getMetaData().getDriverName().toUpperCase().indexOf("PROGRESS")>(-1)) dbProd="PROGRESS";
              else dbProd=iConnection.getMetaData().getDatabaseProductName();
              }
         catch (Exception e) {log(e,"Peril.getFormatter() Exception: "+e.getMessage());dbProd="PROGRESS";}
         String dbFormatter="com.velnolor.persival.data.FormatWertFor"+dbProd;
         try {Class<?> fClass=Class.forName(dbFormatter);
              formatter=(FormatWertFor) fClass.newInstance();
              }
         catch (Exception e) {log(e,"Peril.getFormatter() Exception: "+e.getMessage());}
         return formatter;
         }

/**
 * Returns true only when the commit succeeded. A null connection returns false.
 */
public static boolean doCommit(Connection iConnection) {boolean retVal=false;
         if (iConnection!=null) {try {iConnection.commit(); retVal=true;}
                                 catch (Exception e) {log(e,"Peril.doCommit() Exception: "+e.getMessage());}
                                 }
         return retVal;
         }

/**
 * Returns true only when the rollback succeeded. A null connection returns false.
 */
public static boolean doRollback(Connection iConnection) {boolean retVal=false;
         if (iConnection!=null) {try {iConnection.rollback(); retVal=true;}
                                 catch (Exception e) {log(e,"Peril.doRollback() Exception: "+e.getMessage());}
                                 }
         return retVal;
         }

/**
 * checkConfig runs first because it creates hThreads. The table is a Hashtable, so iObj must not
 * be null.
 */
public static void registerThread(Thread iThread, Object iObj) {
         checkConfig();
         if (iThread==null) return;
         hThreads.put(iThread,iObj);
         }

public static void deRegisterThread(Thread iThread) {
         // Removes the thread only if it is present, and logs the removal.
         if (iThread!=null && hThreads!=null && hThreads.containsKey(iThread)) {
            hThreads.remove(iThread);
            log(-2,"Peril.deRegisterThread() Thread ["+iThread+"] deregistered!");
            }
         }

/**
 * True only if the thread was registered and not yet deregistered.
 */
public static boolean checkRegisteredThread(Thread iThread) {boolean retVal=false;
         if (iThread!=null && hThreads!=null && hThreads.containsKey(iThread)) retVal=true;
         return retVal;
         }

/**
 * Delegates to Server.getServer(). The debug, logging and caption methods below treat a null
 * server as running without a server.
 */
public static Server getServer() {return Server.getServer();}

/**
 * Current date and time in the default locale, medium style for both.
 */
public static String getDateTimeString() {
         return DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM).format(new Date());
         }

/**
 * Tests each pooled read connection and replaces those that fail, then prints the write
 * connections that are still registered.
 */
public static void refreshAllReadConnections() {
         int size=0; if (readCons!=null) size=readCons.size();
         log(-2,"Peril.refresAllReadConnections() readCons.size()="+size);
         if (size==0) return;
         Connection readCon=null;
         Statement readStmt=null;
         ResultSet readRs=null;
         // A connection whose test query fails is closed and replaced by a new one. If that cannot
         // be opened, it is removed from the pool. The index is then stepped back so that the next
         // connection, which moved into this slot, is not skipped.
         for (int i=0; i<readCons.size(); i++) {readCon=readCons.elementAt(i);
                                                try {readStmt=readCon.createStatement();
                                                     // The result set is not closed on its own. Closing
                                                     // the statement closes it under JDBC.
                                                     readRs=readStmt.executeQuery("select count(*) from xfirma");
                                                     readStmt.close();
                                                     }
                                                catch (Exception e) {log(e,"Peril.refresAllReadConnections() ReadConnection closed ="+readCon);
                                                     try {readStmt.close();} catch (Exception ex) {log(ex,"Peril.refresAllReadConnections() ReadConnection closed ="+ex.getMessage());}
                                                     try {readCon.close();} catch (Exception ex) {log(ex,"Peril.refresAllReadConnections() ReadConnection closed ="+ex.getMessage());}
                                                     try {Connection reader=DriverManager.getConnection(ourProps.getProperty("DBURL","jdbc:mysql://localhost/promode"), ourProps.getProperty("DBBenutzer","pub"), ourProps.getProperty("DBPasswort","pub"));
                                                          reader.setReadOnly(true);
                                                          try {reader.setTransactionIsolation(Connection.TRANSACTION_READ_UNCOMMITTED);} catch (Exception ex2) {log(ex2,"Peril.refresAllReadConnections() Exception: "+ex2.getMessage());}
                                                          try {reader.setAutoCommit(true);} catch (Exception ex2) {log(ex2,"Peril.refresAllReadConnections() Exception: "+ex2.getMessage());}
                                                          // The new connection takes the old slot, so the pool
                                                          // keeps its size and order.
                                                          readCons.set(i, reader);
                                                          }
                                                     catch (Exception ex) {readCons.remove(i); i--; log(ex,"Peril.refresAllReadConnections() Exception: "+ex.getMessage());}
                                                     }
                                                }
         // Number of registry entries, printed in the header line.
         int anz=0; if (registered!=null) anz=registered.size();
         System.err.println( "============================ openWriteCon's "+anz+
                             " "+DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM).format(new Date())+
                             " ===================================");
         PRegistry iReg=null;
         for (int i=0; registered!=null && i<registered.size(); i++) {iReg=registered.elementAt(i);
                                                                      if (iReg.writeCons!=null) anz=iReg.writeCons.size();
                                                                      else anz=0;
                                                                        // Nur Registrierungen ausgeben, die älter als 5 Sekunden sind
                                                                        if ((System.currentTimeMillis()-iReg.initTime)>5000) {
                                                                          for (int y=0; (iReg.writeCons!=null)&(y<iReg.writeCons.size()); y++)
                                                                              {System.err.println("openWriteConnection:  Con="+iReg.writeCons.elementAt(y)+
                                                                                                                           " iObjCode="+iReg.objCode+" Time="+(new Date(iReg.killTime)).toString());}}
                                                                      }

         System.err.println( "=====================================================================================================");

         }


/**
 * Returns null until checkConfig has run once.
 */
public static Peril getPeril() {return peril;}

/**
 * The server's debug level, or 1 when there is no server.
 */
public static int getDebugLevel() {
         if (getServer()!=null) return getServer().debug() ;
         return 1;
         }

/**
 * Clamps the level to the range -2..4, so 7 becomes 4 and -5 becomes -2. Without a server, the
 * call does nothing.
 */
public static void setDebugLevel(int iDebugLevel) {
         if (iDebugLevel<-2) iDebugLevel=-2;
         if (iDebugLevel>4) iDebugLevel=4;
         if (getServer()!=null) getServer().setDebug(iDebugLevel);
         }

/**
 * Without a server, messages go to the log4j logger "promode.direct". Levels up to
 * getDebugLevel() are logged at INFO, higher ones at DEBUG.
 */
public static void log(int iDebugLevel, String iMess) {if (iMess==null) return;
         if (getServer()!=null) getServer().log(iDebugLevel, iMess);
         else Logger.getLogger("promode.direct").log(iDebugLevel<=getDebugLevel()?Level.INFO:Level.DEBUG, iMess);
}

/**
 * Exceptions without a server are logged at level ERROR, with the trace appended to the message.
 */
public static void log(Throwable ex, String iMess) {if (iMess==null) return;
         if (getServer()!=null) getServer().log(ex, iMess);
         else Logger.getLogger("promode.direct").log(Level.ERROR, iMess+"\n"+ThreadUtils.getNiceTrace(ex));
}

/**
 * Accepts null. A close failure is logged and not thrown.
 */
public static void closeResultSet(ResultSet resultSet) {if (resultSet!=null) {try {resultSet.close();}
                                                               catch (Exception resErr) {log(resErr,"Peril.closeResultSet() ReadConnection closed ="+resErr.getMessage());}
                                                               }
         }

/**
 * Accepts null. A close failure is logged and not thrown.
 */
public static void closeStatement(Statement stmt) {if (stmt!=null) {try {stmt.close();}
                                                          catch (Exception resErr) {log(resErr,"Peril.closeStatement() ReadConnection closed ="+resErr.getMessage());}
                                                          }
         }

/**
 * An empty caption returns "", and no server returns the caption unchanged. A language that is not
 * exactly two characters becomes DE, and an empty category becomes Document. So ("", "Save",
 * "english") looks up ("Document", "Save", "DE").
 */
public static String getCaption(String iCategory, String iCaption, String iLanguage) {
         if (iCaption==null || iCaption.length()==0) return "";
         if (getServer()==null) return iCaption;
         if (iLanguage==null || iLanguage.length()!=2) iLanguage="DE";
         if (iCategory==null || iCategory.length()==0) iCategory="Document";
         return getServer().getCaptions().get(iCategory, iCaption, iLanguage);
         }

    /**
     * Returns null before the cache is loaded or for an unknown user. vtrProps is a Hashtable, so
     * a null name throws.
     */
    public static Vertreter getVertreter(String iUserName) {
         if (vtrProps!=null && vtrProps.containsKey(iUserName)) {
            return vtrProps.get(iUserName);
            }
         return (Vertreter) null;
         }

    /**
     * True only for a user found in the loaded Vertreter cache.
     */
    public static boolean isVertreter(String iUserName) {
         if (vtrProps!=null && vtrProps.containsKey(iUserName)) {
            return true;
            }
         return false;
         }

    /**
     * Returns null before the cache is loaded or for an unknown user. A null name throws, as with
     * getVertreter.
     */
    public static Produzent getProduzent(String iUserName) {
         if (produzentProps!=null && produzentProps.containsKey(iUserName)) {
            return produzentProps.get(iUserName);
            }
         return (Produzent) null;
         }

    /**
     * True only for a user found in the loaded Produzent cache.
     */
    public static boolean isProduzent(String iUserName) {
         if (produzentProps!=null && produzentProps.containsKey(iUserName)) {
            return true;
            }
         return false;
         }
}
