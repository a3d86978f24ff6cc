/*
 * Routes a Request to handler methods in three stages, preHandle, handle and postHandle; each
 * stage takes a TransactionTrace and may throw InvocationTargetException.
 */
package com.cyteto.v20.gui.cgi;

import com.cyteto.v20.trace.TransactionTrace;

import java.lang.reflect.InvocationTargetException;

public interface RequestToMethodMapper {

    public abstract void preHandle(Request request, TransactionTrace transactionTrace) throws InvocationTargetException;

    public abstract void postHandle(Request request, TransactionTrace transactionTrace) throws InvocationTargetException;

    public abstract void handle(Request request, TransactionTrace transactionTrace) throws InvocationTargetException;
}
