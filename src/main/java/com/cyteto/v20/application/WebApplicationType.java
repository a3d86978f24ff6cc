package com.cyteto.v20.application;

/**
 * The kinds of web front end the application can run.
 */
public enum WebApplicationType {

    /**
     * BSM 4.x Web application
     */
    FOUR,
    
    /**
     * BSM 5.x Web application
     */
    FIVE,
    
    /**
     * BSM 5.x mobile Web application
     */
    MOBILE

}
