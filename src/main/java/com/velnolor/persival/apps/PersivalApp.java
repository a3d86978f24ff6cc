package com.velnolor.persival.apps;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.document.template.DocumentTemplate;
import com.velnolor.persival.data.Wert;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Persival Model Object<br><br>
 * PersivalApp ist das Interface der universalen Persistenz- und Business-Logic-Objects.<br><br>
 * Ein Object vom Typ PersivalApp hat die folgenden Lebenszyklus-Methoden:<br>
 * <br>New Instance> init> [ preinit > postInit ]
 * > [ read|write|delete ]
 * <br><b>Was beinhalten und in welcher Reihenfolge die Aufrufe geschehen müssen</b>
 * <ul>
 * <li>INIT: Initialisierung der Variablenzuordnung, der Connection und des Users</li>
 * <li>PREINIT: Zusätzlich zum Standard-Init nicht automatisch notwendige zusätzliche Initialisierungen
 * <ul>
 *     <li>Instantiierung der Domain-Objecte, Select Options-Arrays etc.</li>
 *     <li>Hat z.B. der Benutzer keine Rechte auf das Basis-Objekt muß hier eine Exception eingebaut werden,
 *     die vom implementierenden Programm erkannt und gesondert behandelt werden muß.</li>
 *  </ul>
 * </li>
 * <li>POSTINIT: Zusätzliche auf die Initialisierung folgende Nachbehandlung:
 * <ul>
 *    <li>Initiales Lesen des Default Datensatzes</li>
 *    <li>Erstes Speichern (Neuer Datensatz)</li> 
 * </ul>
 * </ul>
 * 
 *
 */
public interface PersivalApp  {	  
	  
	  /**
	   * Collects a message for a field; the collected messages are returned by getErrors.
	   */
	  public void addError(String iFieldName, String iErrorString);
	  /**
	   * Like addError, but the messages go to getHints.
	   */
	  public void addHint(String iFieldName, String iErrorString);

	  /**
	   * Returns whether the named value could be set.
	   */
	  public boolean setValue(String name, Wert wert);
	  public Wert getValue(String name);
	  public int getDataType(String name);
	  public String listProperties();
	  public String listKeyProperties();
	  public void setReadConnection(Connection iConnection);
	  public Connection getReadConnection();
	  public void setWriteConnection(Connection iConnection);
	  public Connection getWriteConnection();
	  public void setUserLanguage(String iLang);
	  public String getUserLanguage(); 
	  public void setCompanyLanguage(String iLang);
	  public String getCompanyLanguage(); 
	  public void setUserName(String iUserName);
	  public String getUserName(); 

	  /**
	   * Must be called first, as it sets the connections, user, languages and application context
	   * used by all later calls.
	   */
	  public void init(
				Connection iReadConnection,
		  		Connection iWriteConnection,
		  		String iUserName,
		  		String iUserLanguage,
		  		String iCompanyLanguage,
		  		Application iApplicationContext);
	  /**
	   * Extra setup after init that is not done automatically, such as creating domain objects; it
	   * may throw to signal missing rights on the base object.
	   */
	  public void preinit();
	  /**
	   * Follow-up after setup, such as reading the default record or saving a new one first.
	   */
	  public void postinit();
	  public int read();
	  public int write();
	  /**
	   * The flag chooses whether the document intersection is created along with the record.
	   */
	  public int write(boolean iCreateDocumentIntersection);
	  public int delete();
	  /**
	   * The flag chooses whether document intersections are deleted along with the record.
	   */
	  public int deleteFromDB(boolean iDeleteDocumentIntersections);
	  public int deleteFromDB();
	  
	  /** Überprüft die Einträge auf Plausibilität und Vollständigkeit. 
	   * Dient als Callback für die GUI und wird nicht automatisch
	   * innerhalb des Life-Cycles aufgerufen*/
	  public int check();

	public  String getModelName();
	public  String getCompany();
	public  void setCompany(String iCompany);
	public  String getErrors();
	public  String getHints();
	public  void setModelName(String iModelName);
	public  boolean loadValues(ResultSet iResultSet);
	public  void setToDefault();
	/**
	 * The returned result set's statement stays open until closeQueryStatement is called.
	 */
	public  ResultSet normalQuery(String iParameter, String iOrderByClause, Hashtable<String, String> iFieldHash);
	public  String whereClause(Query iQuery, DocumentTemplate templ, Hashtable<String, String> iWorkHash);
	public  String getTableName(String iModelName);
	public  String getColumnName(String iTableName, String iModelName);
	public  void closeResultSet(ResultSet iResultSet);
	public  void closeStatement(Statement iStatement);
	/**
	 * The flag chooses descending instead of ascending order.
	 */
	public  String orderByClause(DocumentTemplate templ, Query iQuery, Vector<String> iFieldVector, boolean xDescOrder);
	public  void closeQueryStatement();
}
