package com.cyteto.v20.common;

/**
 * A list of common consts
 * 
 *
 */
public interface Constants {

    /**
     * The scope over which a context is shared.
     */
    public enum SessionContext {

        /**
         * The context is shared by the whole server
         */
        SERVER,

        /**
         * The context is shared by all transactions of one session
         */
        SESSION,

        /**
         * The context is temporarily only for one transaction
         */
        TRANSACTION;

    }

}
