/*
 * Caches the formats used to display document fields, so each one is built only once per key.
 * getVisualFormat loads value-based formats from the Settings document named by the field's
 * "ValueBasedFormats" property, keyed per datastore, template type, field and client.
 * getTextFormat lazily builds a template-based text format, keyed without the client. reload
 * empties both caches so the next lookups rebuild them, and getInstance returns the copy
 * registered with the server.
 */
package com.cyteto.v20.document.format;

import com.cyteto.v20.access.AccessException;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.Server;
import com.cyteto.v20.application.components.ServerComponent;
import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.TemplateBasedValueFormat;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueFormat;
import com.cyteto.v20.document.template.DocumentTemplate;
import com.cyteto.v20.report.PersistentValueBasedFormats;
import com.cyteto.v20.util.SimpleCompoundKey;

import java.text.ParseException;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

public final class ValueFormatContainer implements ServerComponent{

  private static Logger logger = Logger.getLogger("bsm");

  private Map<Object, ValueBasedFormats> visualFormats = new HashMap<Object, ValueBasedFormats>();
  private Map<Object, ValueFormat> textFormats = new HashMap<Object, ValueFormat>();


  public ValueBasedFormats getVisualFormat(Application application, DocumentTemplate template, String field) {
    ValueBasedFormats formats = null;
    String datastoreName = template.getDatastore();
    // A template without a datastore falls back to "$undefined", so it still gets a usable key.
    if(datastoreName == null)
      datastoreName = "$undefined";
    Object key = new SimpleCompoundKey(datastoreName, template.getType(), field, application.getClientId());
    // containsKey is used rather than a null check because null results are cached too. A field
    // without the property, or whose format document failed to load, is not looked up again until
    // reload.
    if(visualFormats.containsKey(key)) {
      formats = visualFormats.get(key);
    }
    else {
      Value valueBasedFormatName = template.getField(field).getProperty("ValueBasedFormats");

      if(valueBasedFormatName != null) {

        try {
          DocumentLink link = new DocumentLink("Settings", "ValueBasedFormat", valueBasedFormatName);
          link.setAccessControl(false);
          Document formatDocument = application.getDocument(application.getClientId(), link, false);
          // If any of these calls throws a caught exception, formats stays null, and that null is
          // what gets cached below.
          formats = new PersistentValueBasedFormats(formatDocument);
        } catch (AccessException | DataNotFoundException e) {
        } catch (ParseException ex) {
          logger.error("Error parsing value based format", ex);
        }
      }

      visualFormats.put(key, formats);
    }
    return formats;
  }

  public ValueFormat getTextFormat(DocumentTemplate template, String field) {
    String datastoreName = template.getDatastore();
    if(datastoreName == null)
      datastoreName = "$undefined";
    // Text formats are not per client, so this key has only three parts and one instance is shared
    // by all clients.
    Object key = new SimpleCompoundKey(datastoreName, template.getType(), field);
    ValueFormat result = textFormats.get(key);
    if(result == null) {
      result = new TemplateBasedValueFormat(template, field);
      textFormats.put(key, result);
    }

    return result;
  }


  public void reload() {
    textFormats.clear();
    visualFormats.clear();
  }

  public static ValueFormatContainer getInstance() {
    return Server.getServer().getComponentOfType(ValueFormatContainer.class);
  }
}
