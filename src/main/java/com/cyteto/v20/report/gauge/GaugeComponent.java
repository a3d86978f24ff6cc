/*
 * Holds an ordered list of gauges for a view component and names the template used to render it.
 * Callers fill it through addGauge, while createSampleData adds two random demo gauges.
 */
package com.cyteto.v20.report.gauge;

import com.cyteto.v20.gui.Geometry;
import com.cyteto.v20.gui.view.AbstractViewComponent;
import com.cyteto.v20.gui.view.VelocityBasedComponent;

import java.util.ArrayList;
import java.util.List;

/**
 * A component containing a list of gauges.
 * 
 */
public class GaugeComponent extends AbstractViewComponent implements VelocityBasedComponent{
    
    
    public final static String TEMPLATE_NAME = "gauge1";
    
    
    private List<Gauge> gauges = new ArrayList<>();
    
    
    public GaugeComponent( String caption, Geometry geometry ){
        super(GAUGE, caption, geometry);
    }
    
    
    public void createSampleData(){
        // A level is on when its ordinal is below d, so d = 3.7 turns on levels 0 to 3 and leaves
        // six off.
        double d = Math.random() * 10;
        Gauge gauge = new Gauge( "Projektstatus " + d, 300 );
        for( GaugeLevels10 levelColor : GaugeLevels10.values() ){
            boolean on = levelColor.ordinal() < d;
            gauge.addLevel( new GaugeLevel( on, levelColor.getColor() ) );
        }
        addGauge( gauge );

        // Uses the same rule with five levels and d in [0,5); for example, d = 4.2 turns all five
        // on.
        d = Math.random() * 5;
        gauge = new Gauge( "Rechnungswert " + d, 300 );
        for( GaugeLevels5 levelColor : GaugeLevels5.values() ){
            boolean on = levelColor.ordinal() < d;
            gauge.addLevel( new GaugeLevel( on, levelColor.getColor() ) );
        }
        addGauge( gauge );
        
    }
    
    
    @Override
    public String getTemplateName(){
        return TEMPLATE_NAME;
    }
    
    
    public void addGauge( Gauge gauge ){
        gauges.add( gauge );
    }
    
    
    public List<Gauge> getGauges(){
        return gauges;
    }
    
}
