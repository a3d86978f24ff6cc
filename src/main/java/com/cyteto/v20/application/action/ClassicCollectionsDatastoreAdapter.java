/*
 * Declares an empty public class with no declared members.
 */
package com.cyteto.v20.application.action;

public class ClassicCollectionsDatastoreAdapter {

}
