// Stand-in for MPAndroidChart 2.0.x, which no registry here serves: it keeps what it is given and draws nothing.
package com.github.mikephil.charting.data;

import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.utils.ValueFormatter;

import java.util.List;

public class DataSet<T extends Entry> {
    protected final List<T> yVals;
    protected final String label;
    protected int color;
    protected float valueTextSize;
    protected boolean drawValues = true;
    protected ValueFormatter valueFormatter;
    protected YAxis.AxisDependency axisDependency = YAxis.AxisDependency.LEFT;

    /**
     * Only keeps the list and label; MPAndroidChart's constructor also works out the set's
     * minimum, maximum and sum.
     */
    public DataSet(List<T> yVals, String label) {
        this.yVals = yVals;
        this.label = label;
    }

    public List<T> getYVals() {
        return yVals;
    }

    public int getEntryCount() {
        return yVals.size();
    }

    public void setColor(int color) {
        this.color = color;
    }

    public void setValueTextSize(float size) {
        valueTextSize = size;
    }

    public void setDrawValues(boolean enabled) {
        drawValues = enabled;
    }

    public void setValueFormatter(ValueFormatter formatter) {
        valueFormatter = formatter;
    }

    public void setAxisDependency(YAxis.AxisDependency dependency) {
        axisDependency = dependency;
    }
}
