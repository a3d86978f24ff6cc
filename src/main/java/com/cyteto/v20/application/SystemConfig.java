/*
 * Gives typed access to system settings held in a Properties set fetched from SystemProperties.
 * The constructor and reload build a new Data holder and put a fresh Properties into it. Each
 * getter looks up one key, trims and parses it where needed, and falls back to a fixed default
 * when the key is absent. Several getters store their parsed result in Data fields on the first
 * call, and those values stay fixed until reload discards them with the old Data. getInstance
 * prefers a test instance, then the running server's component, and otherwise builds a new object.
 */
package com.cyteto.v20.application;

import com.cyteto.v20.BSM;
import com.cyteto.v20.application.components.ServerComponent;
import com.cyteto.v20.application.components.impl.SystemProperties;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.MalformedDocumentLinkException;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.util.CollectionUtils;
import com.cyteto.v20.util.StringUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

public class SystemConfig
implements ServerComponent, Serializable {

    private static final long serialVersionUID = 1L;


    public static final boolean DEFAULT_SHOW_WARNING_ON_INVALID_LOGOUT =
        true;

    public static final boolean DEFAULT_BSM_DATASTORE_SQL_TEST_GROUPBY =
        false;

    public static final String DEFAULT_WAP_DIR =
        "thirdparty/tomcat/webapps/projectile";

    public static final String DEFAULT_TMP_DIR =
        "tmp";

    public static final String DEFAULT_MASTER_KEY_FILE =
        "config/MASTER.KEY";

    public static final boolean DEFAULT_ACTIVATE_FEATURE_PREVIEW =
        false;
        
    public static final String SEND_ACTION_MAIL_INTERNALLY =
        "internally";

    public static final String SEND_ACTION_MAIL_EXTERNALLY =
        "externally";

    public static final String SEND_ACTION_MAIL_NOT =
        "not";
        
    /**
     * When non-null, getInstance returns this object before consulting the server, so a test can
     * inject its own configuration.
     */
    public static SystemConfig testInstance;

    /**
     * @param p A set of system properties
     */
    public SystemConfig( SystemProperties p ) {
        // Must be assigned before reload, because reload reads from it.
        this.systemProperties = p;
        reload();
    }
    
    
    public void reload() {
        // Replacing the whole Data object drops every cached value at once, so getters that cache
        // recompute from the newly fetched properties.
        data = new Data();
        data.properties = systemProperties.getProperties();
    }


    public String getApplicationTitle() {
        // Any non-null value, even an empty string, wins over the built-in title.
        if ( data.properties.getProperty( "ApplicationTitle" ) != null ) {
            return data.properties.getProperty( "ApplicationTitle" );
        } else {
            return "BSM - Business Software Modeller (C) Information Desire Software";
        }
    }


    public int getTimeDifference() {
        String value = data.properties.getProperty( "TimeDifference" );
        // Missing or whitespace-only values count as unset and give 0. Anything else must be a
        // whole number, since Integer.parseInt throws otherwise: " 2 " gives 2, but "2.5" throws
        // NumberFormatException.
        if ( value != null && value.trim().length() > 0 ) {
            return Integer.parseInt( value.trim() );
        } else {
            return 0;
        }

    }


    public boolean getUseNTLMBasedSSOAuthentication() {
        // A null wrapper means not yet computed. The first call stores the parsed flag, or false
        // when the key is missing, and later calls return that stored value until reload.
        if ( data.useNTLMBasedSSOAuthentication == null ) {
            String value = data.properties.getProperty( "UseNTLMSSO" );
            if ( value != null ) {
                this.data.useNTLMBasedSSOAuthentication =
                    Value.toBoolean( value );
            } else {
                this.data.useNTLMBasedSSOAuthentication = false;
            }
        }
        return data.useNTLMBasedSSOAuthentication;
    }


    public int getTimedActionPeriod() {
        String value = data.properties.getProperty( "TimedActionPeriod" );
        if ( value != null && value.trim().length() > 0 ) {
            return Integer.parseInt( value.trim() );
        } else {
            return 0;
        }
        
    }
    

    public int getBeginOfPeriodUntilNow() {
        // Cached like the NTLM flag: a blank or missing value stores 0, and a non-numeric value
        // throws on every call because nothing gets stored.
        if ( data.beginOfPeriodUntilNow == null ) {
            String value =
                data.properties.getProperty( "BeginOfPeriodUntilNow" );
            if ( value != null && value.trim().length() > 0 ) {
                data.beginOfPeriodUntilNow = Integer.parseInt( value.trim() );
            } else {
                data.beginOfPeriodUntilNow = 0;
            }
        }
        return data.beginOfPeriodUntilNow;
    }
    
    
    public int getAddYearFromNow() {
        if ( data.addYearFromNow == null ) {
            String value =
                data.properties.getProperty( "AddYearFromNow" );
            if ( value != null && value.trim().length() > 0 ) {
                data.addYearFromNow = Integer.parseInt( value.trim() );
            } else {
                // Default of 10 when the key is missing or blank.
                data.addYearFromNow = 10;
            }
        }
        return data.addYearFromNow;
    }    


    public boolean getTimedActionAsEmail() {
        String value = data.properties.getProperty( "TimedActionAsEmail" );
        if ( value != null ) {
            return Value.toBoolean( value );
        } else {
            // Unlike the internal-mail variant, a missing key means true here.
            return true;
        }
    }


    public boolean getTimedActionAsInternalMail() {
        String value =
            data.properties.getProperty( "TimedActionAsInternalMail" );
        if ( value != null ) {
            return Value.toBoolean( value );
        } else {
            return false;
        }
    }


    public boolean getBackgroundActionAsEmail() {
        String value = data.properties.getProperty( "BackgroundActionAsEmail" );
        if ( value != null ) {
            return Value.toBoolean( value );
        } else {
            return false;
        }
    }

    
    public String getActionMailMode() {

        // The raw string is returned without checking it against the three SEND_ACTION_MAIL_
        // constants. A missing key gives SEND_ACTION_MAIL_INTERNALLY.
        String value = data.properties.getProperty( "ActionMailMode" );
        if ( value != null ) {
            return value;
        } else {
            return SEND_ACTION_MAIL_INTERNALLY;
        }
        
    }
    
    
    public String getActionMailSubject() {
        // No default, so a missing key yields null.
        return data.properties.getProperty( "ActionMailSubject" );
    }
    
    
    public String getActionMailMessage() {
        return data.properties.getProperty( "ActionMailMessage" );
    }

    public boolean getBackgroundActionAsInternalMail() {
        String value =
            data.properties.getProperty( "BackgroundActionAsInternalMail" );
        if ( value != null ) {
            return Value.toBoolean( value );
        } else {
            return true;
        }
    }


    public String getApplicationURL() {
        if ( data.applicationUrl == null ) {
            String value = data.properties.getProperty( "ApplicationURL" );
            if ( value != null ) {
                this.data.applicationUrl = value;
            } else {
                // The empty string is non-null, so after the first call without the key, later
                // calls return the cached "" without looking up the key again.
                this.data.applicationUrl = "";
            }
        }

        return data.applicationUrl;
    }


    public boolean showWarningOnInvalidLogout() {

        String value =
            data.properties.getProperty( "ShowWarningOnInvalidLogout" );

        if ( value != null ) {
            return new Value( value ).booleanValue();
        } else {
            return DEFAULT_SHOW_WARNING_ON_INVALID_LOGOUT;
        }
    }


    public boolean getQueryManagerCachedResults() {
        // Cached after the first call; a missing key stores true.
        if ( data.queryManagerCachedResults == null ) {
            String value =
                data.properties.getProperty( "QueryManagerCachedResults" );
            if ( value != null ) {
                this.data.queryManagerCachedResults =
                    new Value( value ).booleanValue();
            } else {
                this.data.queryManagerCachedResults = true;
            }
        }
        return data.queryManagerCachedResults;
    }


    public String getWAPDir() {
        // Cached after the first call; a missing key stores DEFAULT_WAP_DIR.
        if ( data.wapDir == null ) {
            String value = data.properties.getProperty( "WAPDir" );
            if ( value != null ) {
                this.data.wapDir = value;
            } else {
                this.data.wapDir = DEFAULT_WAP_DIR;
            }
        }
        return data.wapDir;
    }


    public String getTmpDir() {

        String value = data.properties.getProperty( "TmpDir" );

        if ( value != null ) {
            return value;
        } else {
            return DEFAULT_TMP_DIR;
        }
    }


    public List<String> getLoginExtraLinks() {
        // A new list is built on each call and stays empty when the LoginExtraLinks collection is
        // null.
        List<String> result = new ArrayList<String>();
        // CollectionUtils.map2Value wraps the LoginExtraLinks property as a Value, and each
        // element of its collection form is added to the result as a string.
        ValueList c =
            CollectionUtils.map2Value( data.properties,
                                       "LoginExtraLinks" ).collectionValue();

        for ( int i = 0; c != null && i < c.size(); i++ ) {
            result.add( c.get( i ).stringValue() );
        }
        return result;
    }


    public String getMasterKeyFile() {
        // A missing key yields null.
        return data.properties.getProperty( "MasterKeyFile" );
    }


    public boolean getActivateFeaturePreview() {
        return true;
    }


    public String getClasspath() {
        return data.properties.getProperty( "Classpath" );
    }


    public DocumentLink getDefaultSmtpServer() {
        String text = data.properties.getProperty( "DefaultSmtpServer" );
        DocumentLink result = null;
        // Null or empty text gives a null result without attempting a parse.
        if ( !StringUtils.isEmpty( text ) ) {
            try {
                result = new DocumentLink( text );
            } catch ( MalformedDocumentLinkException ex ) {
                // A malformed link is reported through BSM.fatal; if that call returns, the method
                // returns null.
                BSM.fatal( ex,
                             "Property for DefaultSmtpServer is no valid"
                             + " document link: '" + text + "'" );
            }
        }
        return result;
    }
    
    
    public String getDokuwikiHome() {
        return data.properties.getProperty( "DokuwikiHome" );
    }


    public String getDokuwikiURL() {
        return data.properties.getProperty( "DokuwikiURL" );
    }    

    
    // -------------------------------------------------------------------------
    // data
    // -------------------------------------------------------------------------

    private Data data = new Data();
    private SystemProperties systemProperties;


    public static SystemConfig getInstance() {
        if ( testInstance != null ) {
            return testInstance;
        } else {
            // Once the server is up, the container's shared component is used, so cached values
            // are shared across callers.
            if ( Server.hasStarted() ) {
                return Server.getServer().instance(
                    SystemConfig.class );
            } else {
                // Before startup, each call builds a new SystemConfig that reads the properties
                // again and shares no cache with other calls.
                return new SystemConfig( SystemProperties.getInstance() );
            }
        }
    }


    public long getMaxRequestSize() {
        if ( data.maxRequestSize == null ) {
            // The value is read with get and concatenated to "" so that a non-String value is
            // converted as well.
            if ( data.properties.containsKey( "MaxRequestSize" ) ) {
                data.maxRequestSize =
                    Value.toLong(
                        "" + data.properties.get( "MaxRequestSize" ) );
                // Values below 30 * 1024 are raised to 30720 bytes, so a configured 1000 becomes
                // 30720. A missing key gives 100 * 1024 * 1024 = 104857600.
                if ( data.maxRequestSize < 30 * 1024 ) {
                    data.maxRequestSize = 30 * 1024L;
                }
            } else {
                // 100 MB default
                data.maxRequestSize = 100 * 1024 * 1024L;
            }
        }
        return data.maxRequestSize;
    }


    public boolean useUniLogin() {
        // A missing key is passed to Value.toBoolean as "0".
        return Value.toBoolean(
            data.properties.getProperty( "bsm.login.universal", "0" ) );
    }

    // -------------------------------------------------------------------------
    // Data
    // -------------------------------------------------------------------------

    class Data {
        /**
         * Properties fetched at the most recent reload; every getter reads from it. The other
         * fields are lazily filled caches, where null means not yet computed.
         */
        public Properties properties;
        public Long maxRequestSize = null;
        public Boolean useNTLMBasedSSOAuthentication;
        public Integer beginOfPeriodUntilNow;
        public Integer addYearFromNow;
        public String applicationUrl;
        public Boolean queryManagerCachedResults;
        public String wapDir;
    }

}
