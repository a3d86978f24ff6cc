/*
 * Holds up to five actors, one for each outcome: after a delete, an update, an insert or an error,
 * and when there are no changes. The fields are public and start null, and each setter only
 * assigns its field.
 */
package com.cyteto.v20.flow;

public class OutletActors {

    public Actor afterDelete;
    public Actor afterUpdate;
    public Actor afterInsert;
    public Actor afterError;
    public Actor onNoChanges;

    public void setAfterDelete( Actor afterDelete ) {
        this.afterDelete = afterDelete;
    }


    public void setAfterUpdate( Actor afterUpdate ) {
        this.afterUpdate = afterUpdate;
    }


    public void setAfterInsert( Actor afterInsert ) {
        this.afterInsert = afterInsert;
    }


    public void setAfterError( Actor afterError ) {
        this.afterError = afterError;
    }


    public void setOnNoChanges( Actor onNoChanges ) {
        this.onNoChanges = onNoChanges;
    }

}
