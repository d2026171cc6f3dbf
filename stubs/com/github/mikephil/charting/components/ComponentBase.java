// Stand-in for MPAndroidChart 2.0.x, which no registry here serves: it keeps what it is given and draws nothing.
package com.github.mikephil.charting.components;

public class ComponentBase {
    protected boolean enabled = true;

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
}
