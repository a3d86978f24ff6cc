package com.cyteto.v20.datastore;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.components.SimpleApplicationCollection;
import com.cyteto.v20.document.ValueComparator;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.util.StringUtils;

import java.util.Set;

/**
 * <p>Special collection that is based on NewDocuments.
 * Adds only rows for document-types that may be created.</p>
 * 
 */
public class NewDocumentsCreatable extends SimpleApplicationCollection {

  private static final long serialVersionUID = 1L;

  public static final String COLLECTION_NAME = "NewDocumentsCreatable";

  /**
   * The application.
   */
  protected Application application;

  /**
   * Name of datastore this collection has been created for.
   */
  private String datastoreName;

  /**
   * Creates a collection that contains only creatable document-types.
   * 
   * @param application
   */
  public NewDocumentsCreatable( Application application ) {

    // The collection is filled right away. The subclass constructor does not do this, so
    // subclasses must reload themselves.
    super( application.getCollectionManager(), COLLECTION_NAME );

    this.application = application;

    reload();

  }

  /**
   * Constructor for subclasses.
   * 
   * @param application
   * @param collectionName Individual name.
   */
  public NewDocumentsCreatable( Application application, String collectionName ) {

    super( application.getCollectionManager(), collectionName );

    this.application = application;

  }

  /**
   * @see com.cyteto.v20.application.components.SimpleApplicationCollection#reload()
   */
  @Override
  public void reload() {

    clear();

    ValueList newDocuments = application.getCollectionManager().getCollection( "NewDocuments" );
    // Only the entries found both in NewDocuments and among the current user's creatable types are
    // kept.
    Set<String> creatableDocuments = application.getUser().getCreatableDocuments( application.getAccessManager() );

    for ( int i = 0; i < newDocuments.size(); i++ ) {

      if ( creatableDocuments.contains( newDocuments.get( i ).stringValue() ) )
        add( newDocuments.get( i ) );

    }

    // The result is sorted by the Document value, so it does not follow the order of NewDocuments.
    sort( new ValueComparator( application, "Document" ) );

  }

  /**
   * @see com.cyteto.v20.application.components.ApplicationCollection#getCollectionName()
   */
  @Override
  public String getCollectionName() {

    // The collection is refreshed when its name is read, so a datastore switch is picked up
    // lazily.
    checkForUpdate();

    return super.getCollectionName();

  }

  /**
   * Checks if the collection needs an update because
   * the datastore has been changed.
   */
  public void checkForUpdate() {

    if (
      ! StringUtils.equal(
          application.getCurrentDatastoreName(),
          datastoreName,
          true,
          true,
          false
        )
    ) {

      // The collection is reloaded before the datastore name is stored; if reload throws, the next
      // call tries again.
      reload();

      datastoreName = application.getCurrentDatastoreName();

    }

  }

}
