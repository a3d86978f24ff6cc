/*
 * Holds what a flow run needs: the application, log, translator, triggering event, and a state
 * that starts as SUCCESS. Every constructor ends in the four-argument one. The shorter forms use
 * the application as translator, take the application's FlowLog component as log, and leave the
 * event null unless one is given. When an event is given, the application is taken from that
 * event.
 */
package com.cyteto.v20.flow.base;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.event.Event;
import com.cyteto.v20.flow.FlowContext;
import com.cyteto.v20.flow.FlowState;
import com.cyteto.v20.locale.Translator;
import com.cyteto.v20.log.Log;

public class SimpleFlowContext
   implements FlowContext {


  private Application application;
  private Translator translator;
  private Log log;
  private Event event;
  /**
   * Starts as SUCCESS and changes only through setState.
   */
  private FlowState state = FlowState.SUCCESS;


  public SimpleFlowContext(
    Application application, Log log, Translator translator,
      Event event ) {
    setApplication( application );
    setLog( log );
    setTranslator( translator );
    setEvent( event );
  }


  public SimpleFlowContext(
    Application application, Log log, Translator translator ) {
    this( application, log, translator, null );
  }


  public SimpleFlowContext(
    Application application, Log log ) {
    // The application itself is passed as translator, so Application must be assignable to
    // Translator.
    this( application, log, application, null );
  }


  public SimpleFlowContext(
    Application application ) {
    // For a context built from the application alone, the log is the component of type FlowLog
    // that the application returns.
    this( application,
          (FlowLog) application.getComponentOfType( FlowLog.class ),
          application, null );
  }


  public SimpleFlowContext( Event event, Log log ) {
    this( event.getApplication(), log, event.getApplication(), event );
  }


  public SimpleFlowContext( Event event ) {
    this( event.getApplication(),
      (FlowLog) event.getApplication().getComponentOfType( FlowLog.class ),
      event.getApplication(), event );
  }


  @Override
  public Log getLog() {
    return log;
  }


  public void setLog( Log log ) {
    this.log = log;
  }


  @Override
  public Application getApplication() {
    return application;
  }


  public void setApplication( Application application ) {
    this.application = application;
  }


  @Override
  public Translator getTranslator() {
    return translator;
  }


  public void setTranslator( Translator translator ) {
    this.translator = translator;
  }


  @Override
  public Event getEvent() {
    return event;
  }


  public void setEvent( Event event ) {
    this.event = event;
  }


  @Override
  public FlowState getState() {
    return state;
  }


  @Override
  public void setState( FlowState state ) {
    this.state = state;
  }


}
