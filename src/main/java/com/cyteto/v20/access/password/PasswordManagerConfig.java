/*
 * Holds the password policy and login settings for one configuration, filled from a Document by
 * load or copied from another instance. load gives the document the global "Config" template for
 * its type when it has none. It then maps the document's fields onto the bean properties through
 * Beans.document2bean, passing the shared static mappingExceptions table. Booleans start as false
 * and the PW counts as 0. PWMaxAgeDays, maxLoginAttempts, the mail texts, name and role start as
 * null and stay so unless a document or setter fills them.
 */
package com.cyteto.v20.access.password;

import com.cyteto.v20.application.BsmLogger;
import com.cyteto.v20.bean.BeanHelper;
import com.cyteto.v20.bean.Beans;
import com.cyteto.v20.bean.MappingExceptions;
import com.cyteto.v20.config.ConfigBean;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.template.Templates;

public class PasswordManagerConfig extends ConfigBean
{
    /**
     * Shared by every instance and filled once by the static block below, where each of the seven
     * PW-prefixed property names is registered with the same name on both sides.
     */
    private static MappingExceptions mappingExceptions = new MappingExceptions();
    private String name;

    static
    {
        mappingExceptions.map( "PWMinLength", "PWMinLength" );
        mappingExceptions.map( "PWMinDigits", "PWMinDigits" );
        mappingExceptions.map( "PWMinSpecialChar", "PWMinSpecialChar" );
        mappingExceptions.map( "PWMinUpperCase", "PWMinUpperCase" );
        mappingExceptions.map( "PWMinLowerCase", "PWMinLowerCase" );
        mappingExceptions.map( "PWMinSpace", "PWMinSpace" );
        mappingExceptions.map( "PWMaxAgeDays", "PWMaxAgeDays" );
    }

    public PasswordManagerConfig()
    {
    }

    public PasswordManagerConfig( Document doc )
    {
        load( doc );
    }

    /**
     * Copies the properties of config into this object through a BeanHelper told not to copy null
     * values; any failure is rethrown inside a RuntimeException.
     */
    public PasswordManagerConfig(PasswordManagerConfig config)
    {
        try{BeanHelper beanHelper = new BeanHelper();
            beanHelper.setCopyNullValues(false);
            beanHelper.copyProperties(this, config);
        }catch (Exception ex){throw new RuntimeException(ex);}
    }

    /**
     * Errors of any kind, including a null doc, are only logged and swallowed, so the bean keeps
     * its earlier values, or whatever was set before the failure, and the caller gets no signal.
     */
    public void load( Document doc )
    {
        try
        {
            // Only a missing template is replaced, so a template already set on doc is kept and
            // the default one is looked up by the document's own type.
            if ( doc.getTemplate() == null )
            {
                doc.setTemplate( Templates.getGlobalTemplate( "Config", doc.getType() ) );
            }

            Beans.document2bean( doc, this, null, mappingExceptions );
        }
        catch ( Exception ex )
        {
            BsmLogger.log( ex );
        }
    }

    public String getName() {
        return name;
    }

    public void setName( String name ) {
        this.name = name;
    }



    /**
     * This and the other flags use Boolean wrappers, so a setter may store null and the getter
     * then returns null despite the false default.
     */
    private Boolean     checkPasswordQuality    =   false;
    public Boolean      getCheckPasswordQuality() {
        return checkPasswordQuality;
    }
    public void         setCheckPasswordQuality( Boolean checkPasswordQuality )      {
        this.checkPasswordQuality = checkPasswordQuality;
    }

    private Boolean     checkPasswordQualityAtLogin =   false;
    public Boolean      getCheckPasswordQualityAtLogin() {
        return checkPasswordQualityAtLogin;
    }
    public void setCheckPasswordQualityAtLogin( Boolean checkPasswordQuality )   {
        this.checkPasswordQualityAtLogin = checkPasswordQuality;
    }

    private Boolean     changePasswordAtFirstLogin =   false;
    public Boolean      getChangePasswordAtFirstLogin() {
        return changePasswordAtFirstLogin;
    }
    public void setChangePasswordAtFirstLogin( Boolean changePasswordAtFirstLogin )   {
        this.changePasswordAtFirstLogin = changePasswordAtFirstLogin;
    }

    private Boolean     newRandomPassword       =   false;
    public Boolean      getNewRandomPassword() {
        return newRandomPassword;
    }
    public void         setNewRandomPassword( Boolean newRandomPassword )            {
        this.newRandomPassword = newRandomPassword;
    }

    /**
     * The PW minimums all start at 0, while PWMaxAgeDays below has no initializer and starts as
     * null.
     */
    private Integer     PWMinLength             =   0;
    public Integer      getPWMinLength() {
        return PWMinLength;
    }
    public void         setPWMinLength( Integer PWMinLength )                        {
        this.PWMinLength = PWMinLength;
    }

    private Integer     PWMinDigits             =   0;
    public Integer      getPWMinDigits() {
        return PWMinDigits;
    }
    public void         setPWMinDigits( Integer PWMinDigits )                        {
        this.PWMinDigits = PWMinDigits;
    }

    private Integer     PWMinSpecialChar        =   0;
    public Integer      getPWMinSpecialChar() {
        return PWMinSpecialChar;
    }
    public void         setPWMinSpecialChar( Integer PWMinSpecialChar )  {
        this.PWMinSpecialChar = PWMinSpecialChar;
    }

    private Integer     PWMinUpperCase          =   0;
    public Integer      getPWMinUpperCase() {
        return PWMinUpperCase;
    }
    public void         setPWMinUpperCase( Integer PWMinUpperCase )  {
        this.PWMinUpperCase = PWMinUpperCase;
    }

    private Integer     PWMinLowerCase          =   0;
    public Integer      getPWMinLowerCase() {
        return PWMinLowerCase;
    }
    public void         setPWMinLowerCase( Integer PWMinLowerCase )  {
        this.PWMinLowerCase = PWMinLowerCase;
    }

    private Integer     PWMinSpace              =   0;
    public Integer      getPWMinSpace(){
        return PWMinSpace;
    }
    public void         setPWMinSpace(Integer PWMinSpace){
        this.PWMinSpace = PWMinSpace;
    }

    private Integer     PWMaxAgeDays;
    public Integer getPWMaxAgeDays(){
        return PWMaxAgeDays;
    }
    public void setPWMaxAgeDays(Integer PWMaxAgeDays){
        this.PWMaxAgeDays = PWMaxAgeDays;
    }

    private Boolean     forceRealChange         =   false;
    public Boolean      getForceRealChange() {
        return forceRealChange;
    }
    public void         setForceRealChange( Boolean forceRealChange )            {
        this.forceRealChange = forceRealChange;
    }


    /**
     * Starts as null, like PWMaxAgeDays, unlike the zero-initialised PW counts.
     */
    private Integer     maxLoginAttempts;
    public Integer      getMaxLoginAttempts() {
        return maxLoginAttempts;
    }
    public void         setMaxLoginAttempts( Integer maxLoginAttempts )          {
        this.maxLoginAttempts = maxLoginAttempts;
    }

    private String      mailSubject;
    public String       getMailSubject(){
        return this.mailSubject;
    }
    public void         setMailSubject(String mailSubject){
        this.mailSubject = mailSubject;
    }
    private String      mailMessage;
    public String       getMailMessage(){
        return this.mailMessage;
    }
    public void         setMailMessage(String mailMessage){
        this.mailMessage = mailMessage;
    }


    /**
     * RoleBasedConfigs files a config under this role as its key, or takes it as the default
     * config when the role fails its J.isNull check.
     */
    private String      role;
    public String       getRole() {
        return role;
    }
    public void         setRole( String role )                                       {
        this.role = role;
    }


}
