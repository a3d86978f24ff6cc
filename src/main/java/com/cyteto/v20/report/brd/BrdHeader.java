/*
 * Header record holding a format version and the number of data rows.
 */
package com.cyteto.v20.report.brd;

import com.thoughtworks.xstream.annotations.XStreamAlias;

@XStreamAlias( "BrdHeader" )
public class BrdHeader
{

    @XStreamAlias( "Version" )
    public int version = 1;

    @XStreamAlias( "RowCount" )
    public int rowCount = 0;


}
