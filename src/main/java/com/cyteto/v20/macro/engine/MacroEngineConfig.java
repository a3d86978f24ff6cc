package com.cyteto.v20.macro.engine;

import com.cyteto.v20.bean.Beans;
import com.cyteto.v20.document.Document;

/**
 * Holds the settings for a macro engine run. fromDocument creates a fresh instance, whose field
 * initializers supply the starting values, and passes it with the configuration document to
 * Beans.document2bean to be filled. Below the marker, the fields concern a particular engine:
 * browser type, URL, sleep, login details and driver locations. Each field has a plain getter and
 * setter, and none of the values is validated.
 */
public class MacroEngineConfig {

    public static MacroEngineConfig fromDocument(Document configDocument) {
        MacroEngineConfig config = new MacroEngineConfig();
        // The third argument to document2bean is passed as null.
        Beans.document2bean(configDocument, config, null);
        return config;
    }

    /**
     * The type is free text, with no check against MacroEngineType, whose only constant is
     * Webtest.
     */
    private String type;

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    /**
     * Starts at 1; any int is accepted.
     */
    private int concurrent = 1;

    public int getConcurrent() {
        return concurrent;
    }

    public void setConcurrent(int concurrent) {
        this.concurrent = concurrent;
    }

    // ---------------- Engine specific start here --------------------

    private int number = 1;
    private String browserType;
    private String url;
    /**
     * Starts at 0, with randomSleep false; neither is checked here.
     */
    private long sleep;
    private boolean randomSleep;
    private String login;
    private String password;
    private String driverDir;
    private String chromeDriver;
    private String operaDriver;

    public int getNumber() {
        return number;
    }

    public void setNumber(int number) {
        this.number = number;
    }

    public String getBrowserType() {
        return browserType;
    }

    public void setBrowserType(String browserType) {
        this.browserType = browserType;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public long getSleep() {
        return sleep;
    }

    public void setSleep(long sleep) {
        this.sleep = sleep;
    }

    public boolean getRandomSleep() {
        return randomSleep;
    }

    public void setRandomSleep(boolean randomSleep) {
        this.randomSleep = randomSleep;
    }

    public String getLogin() {
        return login;
    }

    public void setLogin(String login) {
        this.login = login;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getDriverDir() {
        return driverDir;
    }

    public void setDriverDir(String driverDir) {
        this.driverDir = driverDir;
    }

    public String getChromeDriver() {
        return chromeDriver;
    }

    public void setChromeDriver(String chromeDriver) {
        this.chromeDriver = chromeDriver;
    }

    public String getOperaDriver() {
        return operaDriver;
    }

    public void setOperaDriver(String operaDriver) {
        this.operaDriver = operaDriver;
    }

    /**
     * Starts as true. MacroRunner reads a field of the same name from webtest Config, not from
     * this class.
     */
    private boolean shutDownAfterRun = true;

    public boolean getShutDownAfterRun() {
        return shutDownAfterRun;
    }

    public void setShutDownAfterRun(boolean shutDownAfterRun) {
        this.shutDownAfterRun = shutDownAfterRun;
    }

}
