/*
 * Serializes a default ChartConfig to JSON and checks that its grid line color comes out as a CSS
 * rgba string.
 */
package com.cyteto.v20.report.chart.gui5;

import static org.junit.Assert.assertEquals;

import com.cyteto.v20.ajax.json.JSONObject;
import com.cyteto.v20.pojo.Pojos;

import org.junit.Test;

public class JSONColorTest {


    @Test
    public void colorsBecomeCssStringsInTheChartJson() throws Exception {
        JSONObject json = new JSONObject( Pojos.createJson( new ChartConfig() ).toString() );
        assertEquals( "rgba(0,0,0,0.05)", json.getString( "scaleGridLineColor" ) );
    }
}
