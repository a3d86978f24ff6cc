/*
 * Supplies the attic record template to a template factory for a datastore, "Attic" unless another
 * name is passed. Each call to create builds a new AtticDocument template document with eight
 * fields and returns it as the only entry of a new list. As a server component it has nothing to
 * reload, and its order value places it with the template containers.
 */
package com.cyteto.v20.history;

import com.cyteto.v20.access.Access;
import com.cyteto.v20.access.model.CreateAccessRights;
import com.cyteto.v20.access.model.GeneralAccessRights;
import com.cyteto.v20.application.components.OrderedReloadable;
import com.cyteto.v20.application.components.ServerComponent;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.template.DocumentTemplate;
import com.cyteto.v20.document.template.TemplateFactory;
import com.cyteto.v20.document.template.impl.DocumentBasedTemplate;

import java.util.ArrayList;
import java.util.Collection;

public class AtticTemplates extends TemplateFactory
	implements ServerComponent, OrderedReloadable {
  
  
  public static final String DATASTORE_NAME = "Attic";
  public static final String DOCUMENT_TYPE = "AtticDocument";
  
  
  public AtticTemplates() {
    
    super(DATASTORE_NAME);
    
  }
  
  
  public AtticTemplates(String datastore) {
    
    super(datastore);
    
  }
  
  
  public Collection<DocumentTemplate> create() {
  	
    Collection<DocumentTemplate> result = new ArrayList<DocumentTemplate>();
    // Rights come from Access.ALL_RIGHTS and Access.READ, and no create rights are given, so car
    // stays null.
    GeneralAccessRights gar = new GeneralAccessRights( Access.ALL_RIGHTS, Access.READ);
    CreateAccessRights car = null;
    Document doc = new Document(true, gar, car, "0");
    doc.setType(DOCUMENT_TYPE);
    // The first four fields are added with true as the third argument: the linked document, the
    // deletion time, millis and sub-transaction. The last four are added with false: order,
    // document type, datastore and user.
    doc.addValue("Attic_Document", new Value(Value.DOCUMENT_LINK), true);
    doc.addValue("Attic_Deleted", new Value(Value.DATETIME), true);
    doc.addValue("Attic_Millis", new Value(Value.INTEGER), true);
    doc.addValue("Attic_SubTransaction", new Value(Value.INTEGER), true);
    doc.addValue("Attic_Order", new Value(Value.INTEGER), false);
    doc.addValue("Attic_DocumentType", new Value(Value.STRING), false);
    doc.addValue("Attic_Datastore", new Value(Value.STRING), false);
    doc.addValue("Attic_User", new Value(Value.STRING), false);
    // Millis and SubTransaction are marked not descriptive, and the next four calls disable order,
    // type, datastore and user.
    doc.setProperty("Attic_Millis", "Descriptive",
                    new Value(false));
    doc.setProperty("Attic_SubTransaction", "Descriptive",
                    new Value(false));
    doc.setProperty("Attic_Order", "Enabled", new Value(false));
    doc.setProperty("Attic_DocumentType", "Enabled",
                    new Value(false));
    doc.setProperty("Attic_Datastore", "Enabled",
                    new Value(false));
    doc.setProperty("Attic_User", "Enabled", new Value(false));
    doc.setProperty("DefaultView", 
        new Value("java:com.cyteto.v20.archive.gui.ArchiveDocumentView$Start"));
    // Wraps the document as a template under the string "Reports", with true as the flag argument.
    result.add(new DocumentBasedTemplate(doc, "Reports", true));
    return result;
    
  }
  
  
  public void reload() {
    
  
  }

  
  public int getOrder() {

    return TEMPLATE_CONTAINERS;

  }

  
}
