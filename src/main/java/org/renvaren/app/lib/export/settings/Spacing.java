/*
 * A spacing setting made of a mode and three numeric values, which start at NONE and 0.0 until
 * they are set; Settings fills four of these with its defaults.
 */
package org.renvaren.app.lib.export.settings;

public class Spacing {
    private SpacingMode mode = SpacingMode.NONE;
    private double primary = 0.0;
    private double secondary = 0.0;
    private double tertiary = 0.0;
    
    public void setSecondary(double secondary) {
        this.secondary = secondary;
    }
    
    public void setMode(SpacingMode mode) {
        this.mode = mode;
    }
    
    public void setPrimary(double primary) {
        this.primary = primary;
    }
    
    public void setTertiary(double tertiary) {
        this.tertiary = tertiary;
    }
}
