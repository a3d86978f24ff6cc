/*
 * Decides whether a document, document link or datastore passes a set of include and exclude
 * rules. Each rule is a datastore name plus a document type, where null stands for any. Rules come
 * from datastore,type strings, singly or from a ValueList, or from a separate datastore and type.
 * accept requires a match among the include rules when there are any, then rejects on any matching
 * exclude rule. acceptDatastore applies the same scheme to datastore names alone.
 */
package com.cyteto.v20.util;

import com.cyteto.v20.datastore.Datastore;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.ValueList;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Include/exclude Rules for a set of documents based on datastore,
 * document type.
 */
public class DocumentIncludeExclude implements Serializable {

  private static final long serialVersionUID = 1L;
  /**
   * Rules are kept in insertion order; duplicates are allowed and change no outcome.
   */
  private List<Rule> includes = new ArrayList<>();
  private List<Rule> excludes = new ArrayList<>();

  public DocumentIncludeExclude() {
  }

  /**
   * Every list entry must use the datastore,type form, and malformed entries are reported by add
   * and skipped.
   */
  public DocumentIncludeExclude(ValueList includes, ValueList excludes) {
    this();
    include(includes);
    exclude(excludes);
  }

  public void include(ValueList list) {
    for (int i = 0; i < list.size(); i++) {
      add(true, list.get(i).stringValue());
    }
  }

  public void exclude(ValueList list) {
    for (int i = 0; i < list.size(); i++) {
      add(false, list.get(i).stringValue());
    }
  }

  public void exclude(String datastore, String type) {
    excludes.add(new Rule(datastore, type));
  }

  public void include(String datastore, String type) {
    includes.add(new Rule(datastore, type));
  }

  public boolean accept(Document doc) {
    // A document not attached to a datastore is rejected before any rule is checked.
    if (doc.getDatastore() == null) {
      return false;
    }
    return accept(doc.getDatastore().getName(), doc.getType());
  }

  public boolean accept(DocumentLink linkedDocument) {
    return accept(linkedDocument.getDatastore(), linkedDocument.getType());
  }

  /**
   * Example with include Main,* and exclude Main,Log: (Main, Person) is accepted, (Main, Log) is
   * rejected by the exclude rule, and (Other, Person) is rejected because no include rule matches.
   * With no rules at all, everything is accepted.
   */
  public boolean accept(String datastore, String documentType) {
    boolean ok = false;
    if (includes.size() != 0) {
      // if there are include rules, one of them should apply first
      for (int i = 0; i < includes.size(); i++) {
        Rule rule = includes.get(i);
        if (rule.evaluate(datastore, documentType)) {
          ok = true;
          break;
        }
      }
    } else {
      ok = true;
    }
    if (!ok) {
      return false;
    }

    for (int i = 0; i < excludes.size(); i++) {
      Rule rule = excludes.get(i);
      if (rule.evaluate(datastore, documentType)) {
        ok = false;
        break;
      }
    }

    return ok;
  }

  public boolean acceptDatastore(Datastore ds) {
    return acceptDatastore(ds.getName());
  }

  /**
   * Include rules are matched on the datastore only, so include Main,Person makes datastore Main
   * acceptable.
   */
  public boolean acceptDatastore(String datastore) {
    boolean ok = false;
    if (includes.size() != 0) {
      // if there are include rules, one of them should apply first
      for (int i = 0; i < includes.size(); i++) {
        Rule rule = includes.get(i);
        if (rule.evaluateDatastore(datastore, false)) {
          ok = true;
          break;
        }
      }
    } else {
      ok = true;
    }
    if (!ok) {
      return false;
    }

    for (int i = 0; i < excludes.size(); i++) {
      Rule rule = excludes.get(i);
      // Only exclude rules with a wildcard type reject a datastore: exclude Main,* rejects Main,
      // but exclude Main,Log does not.
      if (rule.evaluateDatastore(datastore, true)) {
        ok = false;
        break;
      }
    }

    return ok;
  }

  /**
   * A single datastore and type pair, in which a null field matches any value.
   */
  class Rule implements Serializable {

    private static final long serialVersionUID = 1L;
    String datastore;
    String documentType;

    Rule(String datastore, String documentType) {
      this.datastore = datastore;
      this.documentType = documentType;
      // Blank or * values become null, meaning any. The trim is used only for this check, so a
      // value such as " Main" is kept with its space.
      if (this.datastore != null) {
        if (this.datastore.trim().length() == 0
            || this.datastore.trim().equals("*")) {
          this.datastore = null;
        }
      }
      if (this.documentType != null) {
        if (this.documentType.trim().length() == 0
            || this.documentType.trim().equals("*")) {
          this.documentType = null;
        }
      }
    }

    /**
     * A wildcard field matches anything, including null. A rule with a set type never matches a
     * null documentType, because equals(null) is false.
     */
    boolean evaluate(String datastore, String documentType) {
      if (this.datastore != null) {
        if (datastore == null) {
          return false;
        }
        if (!this.datastore.equals(datastore)) {
          return false;
        }
      }
      if (this.documentType != null) {
        return this.documentType.equals(documentType);
      }
      return true;
    }

    /**
     * When checking exclude rules, a rule with a set type never matches, so excluding one type
     * never excludes the whole datastore.
     */
    boolean evaluateDatastore(String datastore, boolean forcheckingExcludeRule) {
      if (this.datastore != null) {
        if (datastore == null) {
          return false;
        }
        if (!this.datastore.equals(datastore)) {
          return false;
        }
      }
      if (forcheckingExcludeRule && this.documentType != null) {
        return false; // only datastore (and not documenttype) shall be checked
                      // for exclude rules
      }
      return true;
    }

    @Override
    public String toString() {
      // Wildcards print as *, mirroring the input syntax, so a rule for any type in Main prints as
      // Main.*.
      return (datastore == null ? "*" : datastore) + "."
              + (documentType == null ? "*" : documentType);
    }

  }

  @Override
  public String toString() {
    return "include: " + includes + " exclude: " + excludes;
  }

  /**
   * Adds an include rule like datastore,doctype
   * 
   * @param documentTypeString rule in the form datastore,doctype
   */
  public void include(String documentTypeString) {
    add(true, documentTypeString);
  }

  public void exclude(String documentTypeString) {
    add(false, documentTypeString);
  }

  /**
   * Splits at the first comma without trimming: Main,Person gives Main and Person, a,b,c gives
   * datastore a and type b,c, and Main, Person gives a type with a leading space. Text with no
   * comma prints a message to standard error and adds no rule.
   */
  public void add(boolean include, String documentTypeString) {
    if (documentTypeString.indexOf(",") == -1) {
      System.err
          .println("Rule '" + documentTypeString
              + "' is incorrect. Syntax: <datastore>,<document type>"
              + " Use * for <all>.");
    } else {
      String dataStoreName = documentTypeString.substring(0,
          documentTypeString.indexOf(","));
      String type = documentTypeString.substring(documentTypeString
          .indexOf(",") + 1);
      if (include) {
        include(dataStoreName, type);
      } else {
        exclude(dataStoreName, type);
      }
    }
  }
}
