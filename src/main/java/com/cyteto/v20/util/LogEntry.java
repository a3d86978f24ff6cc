/*
 * A LogMessage that is built from the old byte levels in Logs. Every constructor converts the byte
 * through LogUtils.newLevel before calling super. getType converts the stored level back with
 * LogUtils.oldLevel, so callers using the byte constants get back the same byte.
 */
package com.cyteto.v20.util;

import com.cyteto.v20.locale.LocalizeableObject;
import com.cyteto.v20.locale.Translator;
import com.cyteto.v20.log.LogMessage;
import com.cyteto.v20.log.util.LogUtils;

public class LogEntry extends LogMessage implements Logs
{
    public LogEntry( byte type, LocalizeableObject message )
    {
        // The cast is needed because a bare null would be ambiguous between the String, String[]
        // and Throwable overloads.
        this( type, message, (String)null );
    }

    public LogEntry( byte type, LocalizeableObject message, String icon )
    {
        super( LogUtils.newLevel( type ), message, icon );
    }

    public LogEntry( byte type, LocalizeableObject message, String[] icons )
    {
        super( LogUtils.newLevel( type ), message, icons );
    }

    public LogEntry( byte type, LocalizeableObject message, Throwable rootCause )
    {
        super( LogUtils.newLevel( type ), message, rootCause );
    }

    public LogEntry( byte type, LocalizeableObject message, Throwable rootCause, String icon )
    {
        super( LogUtils.newLevel( type ), message, rootCause, icon );
    }

    public LogEntry( byte type, LocalizeableObject message, Throwable rootCause, String[] icons )
    {
        super( LogUtils.newLevel( type ), message, rootCause, icons );
    }

    @Override
    public String toString()
    {
        return toString( (Translator)null );
    }

    public byte getType()
    {
        // This reverses the newLevel conversion done in the constructors.
        return LogUtils.oldLevel( getLevel() );
    }

}
