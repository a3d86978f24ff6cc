/*
 * MySQL storage engines; MappingService passes the name as the Engine table parameter.
 */
package com.cyteto.v20.sql;

public enum MysqlEngine {
    
    MyISAM,
    InnoDB;
    
}
