package com.cyteto.v20.report.gauge;

import java.util.ArrayList;
import java.util.List;

/**
 * A gauge made of colored levels, each of which is either on or off.
 * 
 */
public class Gauge {
    
    
    private String caption;
    private List<GaugeLevel> levels = new ArrayList<>();
    private int width;
    
    
    public Gauge( String caption, int width ){
        this.caption = caption;
        this.width = width;
    }
    
    
    public String getCaption(){
        return caption;
    }
    
    
    public void setCaption( String caption ){
        this.caption = caption;
    }
    
    
    public List<GaugeLevel> getLevels(){
        return levels;
    }
    

    public void addLevel( GaugeLevel level ){
        levels.add( level );
    }
    
    
    /**
     * Integer division: width 300 with 10 levels gives 30, and width 305 also gives 30. With no
     * levels this throws ArithmeticException.
     */
    public int getLevelWidth(){
        return width / levels.size();
    }
    
    
    /**
     * Returns the color of the last level in the leading run of levels that
     * are on, or the first level's color if no level is on. Without levels,
     * white is returned.
     */
    public String getColor(){
        // Example: levels on, on, off, on return the second level's color, because the scan stops
        // at the first level that is off.
        String color = null;
        if( ! levels.isEmpty() ){
            for( GaugeLevel level : levels ){
                if( ! level.getOn() ){
                    break;
                } else {
                    color = level.getColor();
                }
            }
            if( color == null ){
                color = levels.get(0).getColor();
            }
        } else {
            color = "#ffffff";
        }
        return color;
    }
    
    
    public static Gauge create10Levels( double minValue, double maxValue, double currentValue, String caption, int width ){
    
        Gauge gauge = new Gauge(caption, width);
        int levelCount = 10;
        // Example: min 0, max 100 gives a gap of 10. Level i is on when current >= 10*i, so 35
        // lights levels 0 to 3. Level 0 is on whenever current >= min.
        double levelGap = (maxValue - minValue) / levelCount;
        for( int i = 0; i < levelCount; i++ ){
            // Indexes values() by 0..9, so GaugeLevels10 must keep at least ten constants, in
            // gauge order.
            GaugeLevels10 enumLevel = GaugeLevels10.values()[i];
            boolean on = currentValue >= minValue + levelGap*i;
            GaugeLevel level = new GaugeLevel(on, enumLevel.getColor());
            gauge.addLevel( level );
        }
        return gauge;
    }
    
}
