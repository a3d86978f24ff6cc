package com.cyteto.v20.sql;

/**
 * A callback for values of link or relation fields.
 */
public interface RelationCallback {
    
    public void initializeField( String fieldName );
    
    
    public void initializeFields( Iterable<String> fieldNames );
    
    
    /**
     * The boolean result presumably tells the caller whether to continue. Its meaning is left to
     * the implementation.
     */
    public boolean processRelation(
        String fieldName, 
        String sourceId,
        Long targetId,
        TargetValue targetValue );

}
