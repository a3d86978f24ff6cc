package com.cyteto.v20.report.data;

/**
 * Some data printed by the report engine.
 *
 */
public interface DataCell {

    /**
     * Cell type codes returned by getType, used to tell cell kinds apart without an instanceof
     * check.
     */
    byte CELLTYPE_INDEX = 1;
    byte CELLTYPE_HEADER = 2;
    byte CELLTYPE_VALUE = 3;
    byte CELLTYPE_TOTAL = 4;
    byte CELLTYPE_SUBTOTAL = 5;
    byte CELLTYPE_EXTRA_HEADER = 6;

    public byte getType();

}
