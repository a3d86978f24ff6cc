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
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import org.apache.velocity.Template;

public class SqlActor implements Actor {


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
    Statement statement = null;
    ResultSet resultSet = null;
    PooledConnection pooledConnection = null;

    try {

      velocityTemplate = velocityComponent.getTemplate( sqlStatementTemplate );
      StringWriter text = new StringWriter();
      velocityTemplate.merge( new ItemTemplateContext( item ), text );
      String sqlStatement = text.toString();

      pooledConnection = connectionPool.getConnection(
        context.getApplication() + " SqlActor: " + sqlStatement );
      Connection connection = pooledConnection.getConnection();

      statement = connection.createStatement();
      statement.execute( sqlStatement );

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
