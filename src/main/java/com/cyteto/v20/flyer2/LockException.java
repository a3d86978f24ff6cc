package com.cyteto.v20.flyer2;

import com.cyteto.v20.application.BsmRuntimeException;
import com.cyteto.v20.flyer2.base.FlyerUtils;
import com.cyteto.v20.locale.Loc;
import com.cyteto.v20.locale.LocalizeableObject;

/**
 * Thrown when a client or user tries to perform a lock-protected operation
 * on a file.
 */
public class LockException extends BsmRuntimeException {


    private static final long serialVersionUID = 1L;


    private Lock lock;


    private LocalizeableObject message;


    private FlyerUtils flyerUtils;


    /**
     * flyerUtils may be null; the message then falls back to the lock's text.
     */
    public LockException( Lock lock, FlyerUtils flyerUtils ) {
        this.lock = lock;
        this.flyerUtils = flyerUtils;
    }


    public Lock getLock() {
        return lock;
    }


    @Override
    public LocalizeableObject getMessageObject() {
        // The message is built on first request and cached for later calls.
        if ( message == null ) {
            if ( flyerUtils != null ) {
                message = flyerUtils.createMessage( lock );
            } else {
                // no flyer utils available: fall back to the lock's plain text
                message = Loc.untranslated( lock.toString() );
            }
        }
        return message;
    }


}
