package com.cyteto.v20.chart;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.util.SimpleNode;

import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.InputSource;

/**
 * This class filters chart parameter input.
 * 
 * Starting from the user's input, it follows the paths given in the 
 * configuration file and returns the inputs, by type.
 */
public class ChartInputDataFilter {


  protected List<Path> paths = new ArrayList<Path>();
  protected Filter filter;
  protected Application application;
  
  
  /**
   * The factory is shared across instances and created and used under a class lock. It is set up
   * only on first use.
   */
  private static DocumentBuilderFactory parserFactory;
  
  
  public ChartInputDataFilter(
    Application application,
    Filter filter,
    String configFile) {
    this.application = application;
    this.filter = filter;
    synchronized ( ChartInputDataFilter.class ) {
      if ( parserFactory == null ) {
        parserFactory = DocumentBuilderFactory.newInstance();
        parserFactory.setNamespaceAware(true);
        // Do not resolve external entities or DTDs
        try {
          parserFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
          parserFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
          parserFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        } catch ( ParserConfigurationException ex ) {
          application.log(ex);
        }
      }
    }
    // Any error here, such as a missing file or bad XML, is logged and leaves paths empty or
    // partly filled.
    try ( FileReader reader = new FileReader(new File(configFile)) ) {
      DocumentBuilder parser;
      synchronized ( ChartInputDataFilter.class ) {
        parser = parserFactory.newDocumentBuilder();
      }
      InputSource xmlIn = new InputSource(reader);
      SimpleNode config = new SimpleNode(parser.parse(xmlIn));
      config = config.get("Paths");
      for ( int i=0; i<config.size(); i++ ) {
        // Each child of the Paths element becomes one path, in document order.
        paths.add(new Path(application, config.get(i)));
      }
    } catch ( Exception ex ) {
      application.log(ex);
    }
  }


  /**
   * Returns all inputs that the chart will manage, by type.
   */
  public Map<String, CollectionDocument> getSourceData(Document userData) {
    return getSourceData(userData, true);
  }


  /**
   * Returns all inputs that the chart will manage, by type.
   */
  public Map<String, CollectionDocument> getSourceData(Document userData, boolean useAccessControl) {
    final Map<String, CollectionDocument> baseData = filter.filter(userData, useAccessControl);
    // The paths run in order, so a later path can use a type that an earlier path added.
    for (int i=0; i<pathCount(); i++) {
      final CollectionDocument newData = getDocuments(i, baseData, useAccessControl);
      insertInto(baseData, newData, type(i));
    }
    return baseData;
  }


  protected String type(int index) {
    final Path path = getPath(index);
    return path.getTargetType();
  }

  
  protected CollectionDocument getDocuments(int index, Map userCollection, boolean useAccessControl) {
    final Path path = getPath(index);
    // A base type with no collection passes null to go.
    return path.go((CollectionDocument) userCollection.get(path.getBaseType()), useAccessControl);
  }
  
  
  protected void insertInto(
    final Map<String, CollectionDocument> baseData, 
    final CollectionDocument newData, 
    final String type ) {

    // newData can be null, if an intermediate step in the path had no results
    if ( newData == null ) {
      return;
    }

    // Once a type exists, later paths only narrow it with shrinkTo and never widen it.
    final CollectionDocument already = baseData.get(type);
    if ( already == null ) {
      baseData.put(type, newData);
      return;
    }

    already.shrinkTo(newData);
  }

  
  protected Path getPath(int index) {
    // An index out of range gives null, which callers here do not check.
    if (index < 0 || index >= pathCount()) {
      return null;
    }
    return paths.get(index);
  }


  protected int pathCount() {
    return paths.size();
  }


}
