/*
 * Server component that defines the datastore layout of a stored message and hands out a template
 * for it per datastore. The layout is built once in the constructor from field definitions.
 * createTemplate only wraps that shared document, and reload does nothing.
 */
package com.cyteto.v20.message;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.components.ServerComponent;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentHelper;
import com.cyteto.v20.document.template.DocumentTemplate;
import com.cyteto.v20.document.template.impl.DocumentBasedTemplate;

public class MessageTemplatesAdapter implements ServerComponent {

  
  private Document template;
  
  
  
  public MessageTemplatesAdapter( Application application ) {
    DocumentHelper dh = new DocumentHelper();
    dh.put( "DocumentType=Message" );
    // Queue and Id are both key fields, so together they identify a stored message.
    dh.put( "FieldName=Queue IsKey=1 Type=STRING Size=255 Null=0 Descriptive=1" );
    dh.put( "FieldName=Id IsKey=1 Type=STRING Size=255 Null=0 Descriptive=1" );
    dh.put( "FieldName=Date IsKey=0 Type=DATETIME Null=0 Descriptive=1" );
    dh.put( "FieldName=IntraSecondIndex IsKey=0 Type=INTEGER Null=0 Descriptive=1" );
    dh.put( "FieldName=Key IsKey=0 Type=STRING Size=255 Descriptive=1" );
    // Ten 255-character text columns follow, and only the first is marked descriptive.
    dh.put( "FieldName=Text IsKey=0 Type=STRING Size=255 Descriptive=1" );
    dh.put( "FieldName=Text2 IsKey=0 Type=STRING Size=255 Descriptive=0" );
    dh.put( "FieldName=Text3 IsKey=0 Type=STRING Size=255 Descriptive=0" );
    dh.put( "FieldName=Text4 IsKey=0 Type=STRING Size=255 Descriptive=0" );
    dh.put( "FieldName=Text5 IsKey=0 Type=STRING Size=255 Descriptive=0" );
    dh.put( "FieldName=Text6 IsKey=0 Type=STRING Size=255 Descriptive=0" );
    dh.put( "FieldName=Text7 IsKey=0 Type=STRING Size=255 Descriptive=0" );
    dh.put( "FieldName=Text8 IsKey=0 Type=STRING Size=255 Descriptive=0" );
    dh.put( "FieldName=Text9 IsKey=0 Type=STRING Size=255 Descriptive=0" );
    dh.put( "FieldName=Text10 IsKey=0 Type=STRING Size=255 Descriptive=0" );
    dh.put( "FieldName=Priority IsKey=0 Type=INTEGER Descriptive=1" );
    template = dh.getDocument( application );
  }
  
  
  
  public DocumentTemplate createTemplate( String datastore ) {
    return new DocumentBasedTemplate( template, datastore, true );
  }
  
  
  
  
  
  @Override
  public void reload() {
    
  }
  
  
  
}
