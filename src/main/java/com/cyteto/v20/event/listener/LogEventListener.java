package com.cyteto.v20.event.listener;

import com.cyteto.v20.event.Event;
import com.cyteto.v20.event.EventListener;

import java.io.StringWriter;

import org.apache.log4j.Logger;
import org.apache.log4j.Priority;
import org.apache.velocity.Template;
import org.apache.velocity.VelocityContext;
import org.apache.velocity.context.Context;

/**
 * Raises a log message when events are received.
 */
public class LogEventListener implements EventListener {
	
	
	
	private Logger logger;
	private String id;
	private Template messageTemplate;
	private Priority priority;
	
	
	
	/**
	 * @param id Id of the listener
	 * @param logger Log facility
	 * @param priority priority to raise the logging
	 * @param messageTemplate Message template for creating messages from events
	 */
	public LogEventListener( String id, Logger logger, Priority priority, Template messageTemplate ) {
		this.id 				= id;
		this.logger 			= logger;
		this.priority 			= priority;
		this.messageTemplate 	= messageTemplate;
	}

	
	
	public String getId() {
		return id;
	}
	
	

	public void receive(Event event) {
		
		// The template sees the event under the name "event"; templates must refer to it by that
		// key.
		Context context = new VelocityContext();
		context.put( "event", event );
		StringWriter writer = new StringWriter();
		try {
			messageTemplate.merge( context, writer );			
			logger.log( priority, writer.toString() );			
		} catch( Exception ex ) {
			logger.error( "Error while logging event " + event, ex );
		}
	}

	
	
}
