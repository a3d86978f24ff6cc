package com.cyteto.v20.ajax.drill;

/** One row in a DrillData object.
 *
 *
 *
 */
public interface DrillRow {

}
