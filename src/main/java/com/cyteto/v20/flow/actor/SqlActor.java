package com.cyteto.v20.flow.actor;

import com.cyteto.v20.application.BsmLogger;
import com.cyteto.v20.common.constants.LogLevel;
import com.cyteto.v20.datastore.JDBC;
import com.cyteto.v20.datastore.sql.ConnectionPool;
import com.cyteto.v20.datastore.sql.ConnectionPools;
import com.cyteto.v20.datastore.sql.PooledConnection;
import com.cyteto.v20.document.DataItem;
import com.cyteto.v20.flow.Actor;
import com.cyteto.v20.flow.FlowContext;
import com.cyteto.v20.gui.velocity.engine.VelocityComponent;
import com.cyteto.v20.locale.LocalizedString;
import com.cyteto.v20.log.base.SimpleLogMessage;

import java.io.StringWriter;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.apache.velocity.Template;
import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.event.EventCartridge;
import org.apache.velocity.app.event.ReferenceInsertionEventHandler;

public class SqlActor implements Actor {


  /**
   * Stands in the merged text for an inserted value until it becomes a statement parameter.
   */
  private static final String PARAMETER = "\u0000";

  private VelocityComponent velocityComponent;

  private String sqlStatementTemplate;

  private ConnectionPool connectionPool;


  public SqlActor( VelocityComponent velocityComponent,
                   String sqlStatementTemplate,
                   ConnectionPools connectionPools,
                   JDBC jdbcConfiguration ) throws ClassNotFoundException {
    this.velocityComponent = velocityComponent;
    this.sqlStatementTemplate = sqlStatementTemplate;
    this.connectionPool = connectionPools.get( jdbcConfiguration );
  }


  @SuppressWarnings("resource")
  @Override
  public void act( DataItem item, FlowContext context ) {

    Template velocityTemplate = null;
    PreparedStatement statement = null;
    ResultSet resultSet = null;
    PooledConnection pooledConnection = null;

    try {

      velocityTemplate = velocityComponent.getTemplate( sqlStatementTemplate );
      StringWriter text = new StringWriter();
      // Each inserted value is bound as a parameter in its order, not written into the statement
      final List<String> values = new ArrayList<String>();
      VelocityContext velocityContext = new VelocityContext( new ItemTemplateContext( item ) );
      EventCartridge eventCartridge = new EventCartridge();
      eventCartridge.addEventHandler( new ReferenceInsertionEventHandler() {
        @Override
        public Object referenceInsert( String reference, Object value ) {
          if ( value == null ) return null;
          values.add( value.toString() );
          return PARAMETER;
        }
      } );
      eventCartridge.attachToContext( velocityContext );
      velocityTemplate.merge( velocityContext, text );
      // A value the template puts in quotes, as in '$Name', is a parameter without them
      String sqlStatement =
        text.toString().replace( "'" + PARAMETER + "'", "?" ).replace( PARAMETER, "?" );

      pooledConnection = connectionPool.getConnection(
        context.getApplication() + " SqlActor: " + sqlStatement );
      Connection connection = pooledConnection.getConnection();

      statement = connection.prepareStatement( sqlStatement );
      for ( int i = 0; i < values.size(); i++ ) {
        statement.setString( i + 1, values.get( i ) );
      }
      statement.execute();

    }
    catch ( SQLException ex ) {
      BsmLogger.logger.error( "Error while connecting to sql server", ex );
      context.getLog().log(
        new SimpleLogMessage(
          LogLevel.ERROR,
          new LocalizedString(
            "Sql", "Error while connecting to sql server" ), ex ));
    }
    catch ( Exception ex ) {
      BsmLogger.logger.error( "Error while creating sql statement", ex );
      context.getLog().log(
        new SimpleLogMessage(
          LogLevel.ERROR,
          new LocalizedString(
            "Sql", "Error while creating sql statement" ), ex ));
    }
    finally {
      if ( statement != null ) {
        try {
          statement.close();
        }
        catch ( SQLException ex ) {
          // Irrelevant
        }
      }
      if ( resultSet != null ) {
        try {
          resultSet.close();
        }
        catch ( SQLException ex ) {
          // Irrelevant
        }
      }
     if ( pooledConnection != null ) {
       connectionPool.returnConnection( pooledConnection );
     }
    }

  }


}
